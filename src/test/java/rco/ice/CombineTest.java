/*
 * Checks the arithmetic of ImageCombiner.combine on the test page's three gray planes, where red
 * is x + y, green is 2x and blue is 50 + y. Every test shares one page opened with missing value
 * 7. Each combine call rewrites fcomb, so an assertion reads only the result of the call just
 * before it.
 */
package rco.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ImageCombiner.combine: each operator, weights, NDVI, the single-factor path, missing pixels. */
public class CombineTest {
  static Page page;

  @BeforeClass
  public static void open() throws Exception {
    page = Page.open(Page.config("Math"), "missing_value", "7");
  }

  @AfterClass
  public static void close() throws Exception {
    Page.closeAll();
  }

  /** Combines on the event-dispatch thread and gives the result at image pixel x, y. */
  static float combine(int x, int y, double r, double g, double b, int op1, int op2) throws Exception {
    // combine takes the three weights twice, as numbers and as text, and the label is built from
    // the text; so a weight of 2 shows as 2.0, as the label test below expects.
    Page.onEdt(() -> page.comb.combine(r, g, b, op1, op2, "" + r, "" + g, "" + b));
    // fcomb is row-major with one float per image pixel, so pixel (10, 30) is index 10 + 108 × 30.
    return page.comb.fcomb[x + Page.W * y];
  }

  @Test
  public void operatorsJoinWeightedPlanes() throws Exception {
    // red 40, green 20, blue 80 at (10, 30)
    assertEquals(40 - 20 - 80, combine(10, 30, 1, 1, 1, 2, 2), 0);
    // A blue weight of 2 doubles its plane, giving 40 × 20 × 160 = 128000.
    assertEquals(40 * 20 * 80 * 2, combine(10, 30, 1, 1, 2, 3, 3), 0);
    assertEquals(2 * 40 / (3 * 20.0), combine(10, 30, 2, 3, 0, 4, 0), 1e-6);
    // The operators apply left to right. 40 + 20 = 60 is then divided by 2 × 80 = 160, giving
    // 0.375, not 40 + 20 / 160.
    assertEquals((40 + 20) / (2 * 80.0), combine(10, 30, 1, 1, 2, 1, 4), 1e-6);
    assertEquals("( ( 2.0 \u00d7 Red ) / ( 3.0 \u00d7 Green ) )",
                 combineLabel(2, 3, 0, 4, 0));
  }

  @Test
  public void ndviIsTheNormalizedDifferenceOnEitherOperator() throws Exception {
    assertEquals((40 - 20) / 60.0, combine(10, 30, 1, 1, 0, 5, 0), 1e-6);
    // NDVI as the second operator takes the joined red + green, 60, against blue 80: (60 − 80) /
    // (60 + 80).
    assertEquals((60 - 80) / 140.0, combine(10, 30, 1, 1, 1, 1, 5), 1e-6);
  }

  @Test
  public void divisionByAZeroPixelFallsBackToTheWeightedDividend() throws Exception {
    // green is 0 in column 0: red 5 at (0, 5); 0 / 0 at (0, 0) stays NaN
    assertEquals(2 * 5, combine(0, 5, 2, 1, 0, 4, 0), 0);
    // Index 0 is pixel (0, 0), where red and green are both 0, so there is no nonzero dividend to
    // fall back on.
    assertTrue(Float.isNaN(page.comb.fcomb[0]));
  }

  @Test
  public void aSingleFactorIsDrawnUnscaled() throws Exception {
    assertEquals(3 * 20, combine(10, 30, 0, 3, 0, 0, 0), 0);
    // The drawn gray level equals the value 60 itself, with no stretch to the full 0 to 255 range.
    assertEquals(3 * 20, page.shown(10, 30) & 0xff);
    assertEquals("( 3.0 \u00d7 Green )", page.rco.imageName[0].getText());
    assertEquals(2 * 80, combine(10, 30, 0, 0, 2, 0, 0), 0);
  }

  @Test
  public void aPixelMissingInAnyPlaneIsLeftOut() throws Exception {
    // red is 7 at (3, 4) and (7, 0); blue never is
    assertTrue(Float.isNaN(combine(3, 4, 1, 1, 1, 1, 1)));
    // Index 7 is pixel (7, 0), where red is 7 + 0.
    assertTrue(Float.isNaN(page.comb.fcomb[7]));
  }

  @Test
  public void twoImagesCombineWithoutAMathPanel() throws Exception {
    JLabel[] labels = {new JLabel(), new JLabel(), new JLabel()};
    MPLabel label = new MPLabel(labels, labels[0].getFontMetrics(labels[0].getFont()), 315);
    String[][] cal = page.applet.cal;
    Page.onEdt(() -> {
      // This two-image combiner is built with null in place of a math panel, and it writes its
      // label to the first of the three JLabels.
      ImageCombiner two = new ImageCombiner(2, cal, null, "km", label, new ColorBar(60, 400, cal));
      two.setImageRed(page.comb.images[0], "Red");
      two.setImageGreen(page.comb.images[1], "Green");
      two.combine(1, 1, 0, 1, 0, "1", "1", "0");
    });
    assertEquals("( Red + Green )", labels[0].getText());
  }

  static String combineLabel(double r, double g, double b, int op1, int op2) throws Exception {
    combine(0, 0, r, g, b, op1, op2);
    return page.rco.imageName[0].getText();
  }
}
