package rco.ice;

import static org.junit.Assert.assertArrayEquals;
import static rco.ice.Page.win;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules under the region tools: window to image mapping, selections, missing data, distance. */
public class SelectionTest {

  @After
  public void close() throws Exception {
    Page.closeAll();
  }

  @Test
  public void windowPointsMapToImagePixelsClampedToTheImage() throws Exception {
    ImageCombiner comb = Page.open(Page.config("Math")).comb;
    assertArrayEquals(new int[] {54, 0}, comb.toImageXY(269, 0));
    assertArrayEquals(new int[] {0, 80}, comb.toImageXY(-10, 1000));
    assertArrayEquals(new int[] {107, 0}, comb.toImageXY(600, -3));
  }

  @Test
  public void missingPixelsAreLeftOutOfSelectionsAndPlots() throws Exception {
    Page page = Page.open(Page.config("Math"), "missing_value", "30");
    ToolsTest.selectBox(page);
    // red is 30 at (10, 20), the first pixel of the box; green is 30 in column 15
    assertEquals(-1, page.comb.getSelected(0)[0]);
    assertEquals(-1, page.comb.getSelected(1)[5]);
    Page.onEdt(() -> page.rco.histo.doClick());
    GraphPlot histogram = Page.graphPlot("ICE Histogram Plot");
    // red 30..35 rounds to the bar at 32: 21 pixels, less the missing one
    assertEquals(20, histogram.barCount[0][4], 0);
    double greens = 0;
    for (double count : histogram.barCount[1]) greens += count;
    assertEquals(90, greens, 0);
    Page.onEdt(() -> page.rco.scatter.doClick());
    GraphPlot scatter = Page.graphPlot("ICE Scatter Plot");
    assertTrue(Double.isNaN(scatter.scatterX[0]) && Double.isNaN(scatter.scatterY[5]));
    assertEquals(Page.green(11, 20), scatter.scatterY[1], 0);
  }

  @Test
  public void anOutlineWithNothingInsideSelectsNothing() throws Exception {
    Page page = Page.open(Page.config("Math"));
    Page.onEdt(() -> page.rco.outlinebox.doClick());
    Page.drag(page.comb, win(10), win(10), win(12), win(10), win(14), win(10),
              win(16), win(10), win(18), win(10), win(20), win(10));
    assertNull(page.comb.getSelected(0));
  }

  @Test
  public void navigatedDistanceIsAGreatCircleInTheUnit() throws Exception {
    Page page = Page.open(Page.config("Math").replace("km", "mi"),
        "navigation", "40.0,-110.0,30.0,-100.0");
    Page.onEdt(() -> page.rco.distance.doClick());
    // ten degrees of latitude, 69 miles each
    Page.drag(page.comb, win(0), win(0), win(0), win(80));
    assertEquals("690 mi", page.comb.getDistanceLabel());
    // ten degrees of longitude along 40 N span 7.66 degrees of arc
    Page.drag(page.comb, win(0), win(0), win(107), win(0));
    assertEquals(528.5, page.comb.getDistance(), 0.5);
  }
}
