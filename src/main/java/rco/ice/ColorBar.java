/*
 * Draws a vertical grey gradient strip near the panel's right edge and labels it from a
 * calibration string table. When a TableEnhance is set, the strip is recoloured through the
 * current colour table. Moving the mouse over the strip sets the ruler row yCal and the level
 * calVal, then repaints. paint builds the gradient once and then draws the strip, the ruler with
 * the hovered level's label, and labels for the lowest and highest levels that are present.
 * setNewColorTable recolours only when a TableEnhance is already set; otherwise the table is used
 * when paint first builds the strip.
 */
package rco.ice;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;

public class ColorBar extends JPanel
implements MouseMotionListener
{
    Image img, grayScale, enhancedScale;
    byte[] colorTable, grayColorTable;
    TableEnhance te;
    /**
     * Strip geometry is derived from the panel size: 20 px wide, 40 px shorter than the panel, 20
     * px from the top and 2 px from the right edge.
     */
    int HEIGHT, WIDTH, scaleHeight, scaleWidth, scaleX, scaleY;
    /**
     * Indexed [calToShow][level], with levels 0..255. When missingTable is null, the text "- - - "
     * marks a level that has no value.
     */
    String[][] calib;
    boolean usingCal;
    int calToShow, calVal, yCal;
    boolean showCal;
    Font font;
    /**
     * When non-null, a true entry at index k marks level k as absent and replaces the "- - - "
     * text test in paint.
     */
    boolean missingTable[];

    public ColorBar(int w, int h, String[][] cal)
    {
        WIDTH = w;
        HEIGHT = h;

        calToShow = 0;
        calVal = 0;
        yCal = 0;
        missingTable = null;

        scaleWidth = 20;
        // For example, w=100 and h=300 give scaleHeight 260, a strip spanning y 20..279 and x
        // 78..97, and a starting ruler at y 150.
        scaleHeight = HEIGHT - 40;
        scaleX = WIDTH - 22;
        scaleY = 20;
        yCal = scaleY + scaleHeight / 2;
        img = null;
        grayScale = null;
        // Holds 256 interleaved RGB triples, one per level, starting as an identity grey ramp.
        // grayColorTable keeps the same ramp so it can be restored.
        colorTable = new byte[256 * 3];
        grayColorTable = new byte[256 * 3];
        calib = cal;
        usingCal = true;
        showCal = true;
        // Level 127 roughly matches the starting mid-strip ruler position.
        calVal = 127;
        for (int i = 0; i < 256; ++i)
        {
            colorTable[3 * i] = (byte)i;
            colorTable[3 * i + 1] = colorTable[3 * i];
            colorTable[3 * i + 2] = colorTable[3 * i];

            grayColorTable[3 * i] = colorTable[3 * i];
            grayColorTable[3 * i + 1] = colorTable[3 * i];
            grayColorTable[3 * i + 2] = colorTable[3 * i];
        }
        te = null;
        addMouseMotionListener(this);
        font = new Font("sans", Font.BOLD, 12);
    }

    public void setTableEnhance(TableEnhance t)
    {
        te = t;
    }

    public void setNewColorTable(byte[] ct)
    {
        // A null table makes colorTable share the grayColorTable array itself, not a copy.
        if (ct == null)
            colorTable = grayColorTable;
        else
            colorTable = ct;
        if (te == null)
            return;
        enhancedScale = te.enhanceImage(this, grayScale, colorTable);
        repaint();
    }

    public void mouseDragged(MouseEvent md)
    {
        mouseMoved(md);
    }

    public void mouseMoved(MouseEvent mm)
    {
        int y = mm.getY();
        if ((y >= scaleY) && (y <= (scaleY + scaleHeight)))
        {
            showCal = true;
            yCal = y;
            // Maps rows linearly, with the top at 255 and the bottom at 0. With scaleY 20 and
            // scaleHeight 260: y=20 gives 255, y=150 gives 255-127=128, and y=280 gives 0.
            calVal = 255 - (255 * (y - scaleY) / scaleHeight);
            repaint();
        }
        else
            showCal = false;
    }

    public void setCalToShow(int i, boolean[] t)
    {
        calToShow = i;
        missingTable = t;
        repaint();
    }

    public void setCalVal(String[][] cv)
    {
        calib = cv;
    }

    /**
     * Calls paint directly instead of the default update, which clears the background first.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    public void paint(Graphics gs)
    {
        super.paint(gs);
        // Drawn on a copy, which is disposed at the end; the caller's Graphics stays usable.
        gs = gs.create();

        // create scale if necessary
        if (grayScale == null)
        {
            // createImage needs a displayable component, so the strip is built on the first paint
            // rather than in the constructor.
            grayScale = createImage(scaleWidth, scaleHeight);
            Graphics gsg = grayScale.getGraphics();
            int sc2 = scaleHeight / 2;
            for (int i = 0; i < scaleHeight; ++i)
            {
                // Rounds 255*i/scaleHeight to the nearest integer so row 0 is white. With
                // scaleHeight 260, the last row 259 gives (66045+130)/260 = 254, so c = 1.
                int c = 255 - (255 * i + sc2)/scaleHeight;
                Color cg = new Color(c, c, c);
                gsg.setColor(cg);
                gsg.drawLine(0, i, scaleWidth - 1, i);
            }
            gsg.dispose();

            if (te != null)
                enhancedScale = te.enhanceImage(this, grayScale, colorTable);
            else
                enhancedScale = grayScale;
        }

        // show scale
        gs.setFont(font);
        FontMetrics fm = gs.getFontMetrics(font);
        gs.drawImage(enhancedScale, scaleX, scaleY, this);
        gs.setColor(Color.black);
        gs.drawRect(scaleX, scaleY, scaleWidth - 1, scaleHeight - 1);

        // show ruler and label
        if (showCal)
        {
            gs.setColor(Color.black);
            gs.drawLine(scaleX - 2, yCal, scaleX + scaleWidth + 1, yCal);
            gs.setColor(Color.white);
            gs.drawLine(scaleX - 2, yCal + 1, scaleX + scaleWidth + 1, yCal + 1);

            if (usingCal)
            {
                int w = fm.stringWidth(calib[calToShow][calVal]);
                int h = fm.getHeight();
                // Right-aligns the label against the strip's left edge, clamped to x=0. The
                // baseline sits half a line below the ruler.
                int xx = scaleX - w;
                if (xx < 0) xx = 0;
                gs.setColor(Color.black);
                gs.drawString(calib[calToShow][calVal], xx, yCal + fm.getHeight()/2);
            }
        }

        // show key calibration values
        boolean gotFirst = false;
        // After the loop, lastVal holds the highest present level, drawn above the strip. The
        // first present level is drawn below the strip, since the bottom is level 0. If no level
        // is present, only "- - - " is drawn above.
        String lastVal = "- - - ";
        for (int k = 0; k < 256; ++k)
            if (((missingTable != null) && (!missingTable[k])) ||
                ((missingTable == null) && (!calib[calToShow][k].equals("- - - ")))
               )
            {
                lastVal = calib[calToShow][k];
                if (!gotFirst)
                {
                    int w = fm.stringWidth(lastVal);
                    int xx = WIDTH - w;
                    if (xx < 0) xx = 0;
                    int h = fm.getHeight();
                    gs.drawString(lastVal, xx, scaleY + scaleHeight + h);
                    gotFirst = true;
                }

            }
        int w = fm.stringWidth(lastVal);
        int xx = WIDTH - w;
        if (xx < 0) xx = 0;
        gs.drawString(lastVal, xx, scaleY - 3);
        gs.dispose();
    }

    public static void main(String[] args)
    {
        Frame f = new Frame();
        f.addWindowListener( new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {System.exit(0); }
        }
                           );
        f.setSize(200, 400);
        // Demo rows have 258 entries, with extra strings at indices 256 and 257 that paint never
        // reads.
        String[][] cal = new String[3][258];
        for (int i = 0; i < 256; ++i)
        {
            cal[0][i] = String.valueOf(i);
            cal[1][i] = cal[0][i];
            cal[2][i] = cal[0][i];
        }
        cal[0][256] = " ";
        cal[1][256] = " ";
        cal[2][256] = " ";
        cal[0][257] = "unit 1";
        cal[1][257] = "unit 2";
        cal[2][257] = "unit 3";
        ColorBar cb = new ColorBar(100, 300, cal);
        f.add(cb);
        f.show();
    }
}
