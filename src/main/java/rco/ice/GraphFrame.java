/*
 * Shows a caller-supplied Canvas in a window, with an optional large heading at the top and a
 * Close button at the bottom. Both the Close button and the window's close control hide and
 * dispose the frame. The frame is displayed as soon as it is constructed.
 */
package rco.ice;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class GraphFrame extends Frame
implements ActionListener, WindowListener
{

    Canvas can;
    Button closer;

    public GraphFrame(Canvas c, String title, String lab)
    {
        // title - title for frame
        //c - canvas that will be added to frame
        //lab - optional label to display at top of frame
        super(title);
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        Panel pb = new Panel();
        pb.setLayout(new FlowLayout(FlowLayout.CENTER));
        closer = new Button("Close");
        closer.addActionListener(this);
        pb.add(closer);

        Font f2 = new Font("sansserif", Font.PLAIN, 20);

        if (lab != null){
            Label label = new Label(lab, Label.CENTER);
            label.setFont(f2);
            add("North", label);
        }

        can = c;
        add("Center", can);
        add("South", pb);
        addWindowListener(this);
        show();
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == closer)
        {
            // Only the Close button drops the canvas reference. The window-closing path keeps it.
            can = null;
            hide();
            dispose();
        }
    }

    public void windowActivated(WindowEvent e)
    {}
    public void windowClosed(WindowEvent e)
    {}
    public void windowClosing(WindowEvent e)
    {
        hide();
        dispose();
    }
    public void windowDeactivated(WindowEvent e)
    {}
    public void windowIconified(WindowEvent e)
    {}
    public void windowDeiconified(WindowEvent e)
    {}
    public void windowOpened(WindowEvent e)
    {}
}
