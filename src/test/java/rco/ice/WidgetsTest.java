/*
 * Checks the widgets the tools build on, each test creating one directly rather than through a
 * page and driving it with Page helpers or direct calls. The tests cover how GrayScaler's three
 * pointers clamp and move under drags, how TableEnhance maps gray levels through color lists and
 * byte tables, how MPLabel breaks text across three labels, when GraphPlot and XYZPlot draw, and
 * which font RotateText measures with. Page.closeAll runs after each test.
 */
package rco.ice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Test;

/** The widgets the jobs rest on: gray scaler pointers, color tables, the result label, plots. */
public class WidgetsTest {

  @After
  public void close() throws Exception {
    Page.closeAll();
  }

  @Test
  public void grayScalerPointersKeepTheirOrderSpacingAndRange() throws Exception {
    // Drags use x = 5 + level, so a pointer at level p is pressed at component x 5 + p, on row 12.
    GrayScaler gs = new GrayScaler(1, 1, 1);
    List<String> events = new ArrayList<String>();
    gs.addActionListener(e -> events.add(e.getActionCommand()));
    Page.onEdt(() -> {
      Frame f = new Frame();
      f.add(gs);
      f.pack();
      f.setVisible(true);
    });
    // the left pointer stops 8 short of the middle, which keeps its share of the span
    Page.drag(gs, 5 + 0, 12, 5 + 100, 12);
    // The left pointer, dragged from 0 toward 100, stops at 56, and the middle moves to 92,
    // keeping its place about half way between the left and right pointers (56 + 71 / 2).
    assertArrayEquals(new int[] {56, 92, 127}, gs.getPointers());
    // One drag sends a dragged event and then a gray_scaler_updated event, in that order.
    assertEquals("[dragged, gray_scaler_updated]", events.toString());
    // the right pointer stops at 127, the middle 8 from the left one
    Page.drag(gs, 5 + 127, 12, 5 + 200, 12);
    // Dragging the right pointer past 127 leaves it there; the middle dragged to 0 stops at 64, 8
    // above the left pointer.
    Page.drag(gs, 5 + 92, 12, 5 + 0, 12);
    assertArrayEquals(new int[] {56, 64, 127}, gs.getPointers());
    // a press above the pointer row moves nothing; with two pointers in reach the later moves
    Page.drag(gs, 5 + 56, 2, 5 + 0, 2);
    // The press at 60 is within reach of both the left pointer at 56 and the middle at 64, and it
    // is the middle that moves, to 100.
    Page.drag(gs, 5 + 60, 12, 5 + 100, 12);
    assertArrayEquals(new int[] {56, 100, 127}, gs.getPointers());
    // the scale: black up to the left pointer, mid gray at the middle one
    Color[] grays = gs.getSelectedColors();
    assertEquals(0, grays[20].getRed());
    assertEquals(0, grays[56].getRed());
    assertEquals(128, grays[100].getRed());
    // At the right pointer the scale reaches 254, not 255.
    assertEquals(254, grays[127].getRed());
  }

  @Test
  public void tableEnhanceMapsGrayLevelsThroughItsTables() throws Exception {
    // Column i of the one-row image has gray level i in all three channels, so output column i
    // shows what the table does with level i.
    BufferedImage levels = new BufferedImage(256, 1, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 256; i++) levels.setRGB(i, 0, i * 0x010101);
    TableEnhance te = new TableEnhance();
    JPanel parent = new JPanel();
    // three colors share the levels 85 each; 255 is clamped to the last
    int[] out = Page.pixels(te.enhanceImage(parent, levels, new Color[] {Color.red, Color.green, Color.blue}), 256, 1);
    // Level 84 is the last of the first band of 85 levels and 85 opens the second.
    assertEquals(0xffff0000, out[84]);
    assertEquals(0xff00ff00, out[85]);
    assertEquals(0xff0000ff, out[255]);
    // a byte table of triples, read unsigned
    byte[] table = new byte[768];
    for (int i = 0; i < 256; i++) {
      table[3 * i] = (byte) (255 - i);
      table[3 * i + 1] = (byte) 200;
      table[3 * i + 2] = (byte) i;
    }
    out = Page.pixels(te.enhanceImage(parent, levels, table), 256, 1);
    // Level 10 reads the triple at 30, 31 and 32, that is 245, 200 and 10, packed opaque as
    // 0xfff5c80a; getRGB returns the same table entry.
    assertEquals(0xfff5c80a, out[10]);
    assertEquals(0xff000000 | 245 << 16 | 200 << 8 | 10, te.getRGB()[10]);
    // After a null image and a null table, the table maps each level to the same gray, opaque:
    // entry 7 is 0xff070707.
    te.enhanceImage(parent, (Image) null, (byte[]) null);
    assertEquals(0xff070707, te.getRGB()[7]);
    // pixels far from gray pass unchanged; near-gray ones take the entry of their blue level
    assertEquals(0x807a85, te.filterRGB(0, 0, 0x807a85));
    assertEquals(0xff858585, te.filterRGB(0, 0, 0x817f85));
  }

  @Test
  public void resultLabelBreaksLongTextAtBlanksOverThreeLines() throws Exception {
    JLabel[] labels = {new JLabel(), new JLabel(), new JLabel()};
    FontMetrics fm = labels[0].getFontMetrics(new Font("sansserif", Font.BOLD, 12));
    MPLabel label = new MPLabel(labels, fm, 200);
    // The text fits on the first label, the second is set to a single blank, and with 2 as the
    // second argument the third label's foreground is blue.
    label.setText("( A + B )", 2);
    assertEquals("( A + B )", labels[0].getText());
    assertEquals(" ", labels[1].getText());
    assertEquals(Color.blue, labels[2].getForeground());

    String words = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron "
        + "pi rho sigma tau upsilon phi chi psi omega";
    // The three labels joined by blanks must be a prefix of the text that ends just before a blank
    // and is shorter than the whole.
    label.setText(words, 3);
    String shown = labels[0].getText() + " " + labels[1].getText() + " " + labels[2].getText();
    assertTrue(shown, words.startsWith(shown) && words.charAt(shown.length()) == ' ');
    assertTrue(shown.length() < words.length());
    // Each label stays narrower than the 200 width less two widths of M.
    for (JLabel l : labels) assertTrue(fm.stringWidth(l.getText()) < 200 - 2 * fm.charWidth('M'));
    // getText keeps the whole text, not only the part shown.
    assertEquals(words, label.getText());
  }

  @Test
  public void pointsAndBarsSetOnAPaintedPlotShowAtTheNextPaint() throws Exception {
    GraphPlot plot = new GraphPlot(new Dimension(400, 400));
    Page.onEdt(() -> {
      GraphFrame f = new GraphFrame(plot, "Data", null);
      plot.addXAxis("x", new String[] {"0", "10"}, new double[] {0, 10}, Color.red);
      plot.addYAxis("y", new String[] {"0", "10"}, new double[] {0, 10}, Color.blue);
      f.setSize(400, 400);
      f.validate();
    });
    Page.await(() -> plot.getHeight() > 100);
    // Painting once before setting data checks that data set later is drawn at the next paint, not
    // only at the first.
    Page.paint(plot);
    Page.onEdt(() -> plot.setScatterPoints(new double[] {5}, new double[] {5}));
    Page.paint(plot);
    // The scatter point at (5, 5) is drawn black in the off-screen image.
    assertEquals(0xff000000, plotPixel(plot, 5, 5));
    Page.onEdt(() -> plot.setBarPoints(new double[] {2, 8}, new double[][] {{4, 10}}));
    Page.paint(plot);
    // One series of bars, 4 at x = 2 and 10 at x = 8; the bar at 8 reaches 10, so (8, 5) lies
    // inside it and is red.
    assertEquals(0xffff0000, plotPixel(plot, 8, 5));
  }

  static int plotPixel(GraphPlot plot, double x, double y) throws Exception {
    // Maps data coordinates to pixel positions with getXLoc and getYLoc and reads that pixel from
    // the off-screen image, stored row by row.
    int w = plot.offImage.getWidth(null);
    return Page.pixels(plot.offImage, w, plot.offImage.getHeight(null))[plot.getXLoc(x) + w * plot.getYLoc(y)];
  }

  @Test
  public void rotatedTextIsMeasuredInTheFontItIsDrawnIn() throws Exception {
    Frame f = new Frame();
    Page.onEdt(() -> {
      f.setBackground(Color.black);
      f.setSize(100, 100);
      f.setVisible(true);
    });
    BufferedImage img = new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    // The Graphics carries an 8 point font while the text is drawn in a 40 point one, so the
    // height of the result tells which font sized the text.
    g.setFont(new Font("sansserif", Font.PLAIN, 8));
    Font big = new Font("sansserif", Font.PLAIN, 40);
    Page.onEdt(() -> RotateText.draw(f, "WWWW", 100, 200, Color.white, big, g));
    // the text turned upright spans about its width in the big font
    int top = 400, bottom = 0;
    // The image starts black, as a new TYPE_INT_RGB image is all zero, so any non-black pixel
    // belongs to the text; its top and bottom rows bound the upright span.
    for (int y = 0; y < 400; y++) {
      for (int x = 0; x < 200; x++) {
        if ((img.getRGB(x, y) & 0xffffff) != 0) {
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    }
    // More than three quarters of the big font's width leaves room for a looser fit, yet a span
    // measured in the 8 point font would fall far short.
    assertTrue(bottom - top > f.getFontMetrics(big).stringWidth("WWWW") * 3 / 4);
  }

  @Test
  public void aGridIsDrawnFromItsSmallestValueUp() throws Exception {
    Frame f = new Frame();
    f.setLayout(new GridLayout(1, 2));
    XYZPlot[] plots = new XYZPlot[2];
    for (int k = 0; k < 2; k++) {
      plots[k] = new XYZPlot(new Dimension(300, 300));
      // Plot k gets the 2 by 2 grid 100k, 100k + 5, 100k + 5, 100k + 10: the same shape offset by
      // 100.
      plots[k].addGrid(new float[][] {{100 * k, 100 * k + 5}, {100 * k + 5, 100 * k + 10}});
      f.add(plots[k]);
    }
    Page.onEdt(() -> {
      f.setSize(600, 300);
      f.setVisible(true);
    });
    Page.await(() -> plots[1].getHeight() > 100);
    // values 100 to 110 lie where 0 to 10 do, labelled with their own range
    boolean[] same = new boolean[1];
    Page.onEdt(() -> {
      // Both paints and the comparison run on the event thread, where the rpg arrays of the two
      // plots must match.
      for (XYZPlot p : plots) p.paint(p.getGraphics());
      same[0] = Arrays.deepEquals(plots[0].rpg, plots[1].rpg);
    });
    assertTrue(same[0]);
    // The first grid label gives the plot's own smallest value, 100.
    assertEquals("100", plots[1].gLabels[0]);
  }

  @Test
  public void aPlotPaintedBeforeItsFrameIsSizedDrawsNothing() throws Exception {
    GraphPlot plot = new GraphPlot(new Dimension(400, 400));
    Page.onEdt(() -> {
      new GraphFrame(plot, "Unsized", "Unsized");
      // The frame is built but never sized or shown, so painting into a 1 by 1 image must leave
      // offImage null.
      plot.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
    });
    assertTrue(plot.getHeight() <= 0 || plot.getWidth() <= 0);
    assertEquals(null, plot.offImage);
  }
}
