/*
 * Drives the image tools end to end through Page helpers: each test opens a page, usually with the
 * "Math" configuration, presses a tool button on the event thread, feeds synthetic mouse events to
 * the combiner or a plot window, and checks the state those events leave in public fields. The
 * expected numbers assume the test image has red = x + y, green = 2x and blue = 50 + y at pixel
 * (x, y), with pixels of 2 km by 2 km, as the values checked below bear out. Page.closeAll runs
 * after every test.
 */
package rco.ice;

import static org.junit.Assert.assertArrayEquals;
import static rco.ice.Page.win;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

/** Probe, regions, plots, transect, distance, zoom and roam. */
public class ToolsTest {

  @After
  public void close() throws Exception {
    Page.closeAll();
  }

  /** Drags a box over image pixels 10..19 by 20..29. */
  static void selectBox(Page page) throws Exception {
    // The press, a midpoint and the release are all image pixels passed through win; the box
    // covers 10 columns by 10 rows, the 100 pixels the tests below count.
    Page.drag(page.comb, win(10), win(20), win(15), win(25), win(19), win(29));
  }

  static void clickOnEdt(JButton button) throws Exception {
    // doClick fires the button's listeners, so it goes through Page.onEdt to keep Swing work on
    // the event thread.
    Page.onEdt(() -> button.doClick());
  }

  @Test
  public void probeShowsTheValueUnderTheMouse() throws Exception {
    Page page = Page.open(Page.config("Math"));
    clickOnEdt(page.rco.probe);
    // The probe flag must be on before the move; the move alone does not switch it on.
    assertTrue(page.comb.probeEnabled);
    Page.mouse(page.comb, MouseEvent.MOUSE_MOVED, win(10), win(30), 0);
    // red + green + blue at (10, 30)
    Page.await(() -> page.comb.mathResult == 40 + 20 + 80);
  }

  @Test
  public void boxSelectionGivesAreaAverageAndEnablesThePlots() throws Exception {
    Page page = Page.open(Page.config("Math"));
    // Scatter and histogram stay disabled until a region is selected.
    assertFalse(page.rco.scatter.isEnabled());
    selectBox(page);
    assertTrue(page.rco.scatter.isEnabled() && page.rco.histo.isEnabled());
    // getSelected(0) gives the first image's values in row order, so index 1 is the pixel right of
    // index 0, at (11, 20).
    int[] red = page.comb.getSelected(0);
    assertEquals(100, red.length);
    assertEquals(Page.red(10, 20), red[0]);
    assertEquals(Page.red(11, 20), red[1]);
    // At the box centre (14.5, 24.5) the mean is 43.5 + 49 + 50 = 142.5; atotal[0] is 100 pixels
    // times 4 square km.
    Page.paint(page.comb);
    // 100 pixels of 2 km by 2 km; the mean of red + green + blue = 3x + 2y + 50
    assertEquals(400, page.comb.atotal[0], 0);
    assertEquals(3 * 14.5 + 2 * 24.5 + 50, page.comb.atotal[1], 1e-3);
  }

  @Test
  public void outlineSelectsTheClosedRegion() throws Exception {
    Page page = Page.open(Page.config("Math"));
    Page.onEdt(() -> page.rco.outlinebox.doClick());
    // The outline runs round the square from (10, 10) to (20, 20) and back by way of (10, 12);
    // closing it selects the 100 pixels with x and y from 10 to 19.
    Page.drag(page.comb, win(10), win(10), win(20), win(10), win(20), win(20),
              win(10), win(20), win(10), win(12), win(10), win(10));
    assertTrue(page.rco.scatter.isEnabled());
    int[] red = page.comb.getSelected(0);
    assertEquals(100, red.length);
    int sum = 0;
    for (int v : red) sum += v;
    // Red is x + y, so its sum over those pixels is 100 times the mean x of 14.5 plus the mean y
    // of 14.5.
    assertEquals(100 * (14.5 + 14.5), sum, 0);
    Page.paint(page.comb);
    assertEquals(400, page.comb.atotal[0], 0);
    // With x and y both averaging 14.5, 3x + 2y + 50 equals 5 * 14.5 + 50 = 122.5.
    assertEquals(5 * 14.5 + 50, page.comb.atotal[1], 1e-3);
  }

  @Test
  public void scatterPlotOfSelectedPixelsMasksAndRestores() throws Exception {
    Page page = Page.open(Page.config("Math"));
    selectBox(page);
    clickOnEdt(page.rco.scatter);
    GraphPlot plot = Page.graphPlot("ICE Scatter Plot");
    // The plot's first point is the first selected pixel, (10, 20), with red on x and green on y.
    assertEquals(Page.red(10, 20), plot.scatterX[0], 0);
    assertEquals(Page.green(10, 20), plot.scatterY[0], 0);
    assertEquals(100, plot.scatterY.length);
    // The drag waits until the plot has painted its off-screen image once.
    Page.await(() -> plot.offImage != null);

    int[] before = Page.pixels(page.comb.combinedImage, Page.W, Page.H);
    // Dragging from data point (30, 30) to (40, 20) draws a rubber band box; getRBBCoordinates
    // gives its red range in entries 0 and 1 and its green range in entries 2 and 3.
    Page.drag(plot, plot.getXLoc(30), plot.getYLoc(30), plot.getXLoc(40), plot.getYLoc(20));
    int[] box = plot.getRBBCoordinates();
    int[] masked = Page.pixels(page.comb.combinedImage, Page.W, Page.H);
    int painted = 0;
    for (int y = 0; y < Page.H; y++) {
      for (int x = 0; x < Page.W; x++) {
        int r = Page.red(x, y), g = Page.green(x, y);
        boolean in = r >= box[0] && r <= box[1] && g >= box[2] && g <= box[3];
        // A pixel whose red and green both fall in the box turns opaque magenta in the combined
        // image; any other pixel keeps its earlier value.
        assertEquals(in ? 0xffff00ff : before[x + Page.W * y], masked[x + Page.W * y]);
        if (in) painted++;
      }
    }
    assertTrue(painted > 0);
    assertTrue(page.rco.restore.isEnabled());
    // Restore puts back exactly the pixels saved before the mask.
    clickOnEdt(page.rco.restore);
    assertArrayEquals(before, Page.pixels(page.comb.combinedImage, Page.W, Page.H));
    // a press and release without a drag gives the pressed point, not the last box's end
    Page.click(plot, plot.getXLoc(50), plot.getYLoc(60), 1);
    // Only the first four entries, the box bounds, are compared.
    assertArrayEquals(new int[] {50, 50, 60, 60}, Arrays.copyOf(plot.getRBBCoordinates(), 4));
  }

  @Test
  public void histogramCountsTheSelectedPixelsOfEachImage() throws Exception {
    Page page = Page.open(Page.config("Math"));
    selectBox(page);
    clickOnEdt(page.rco.histo);
    GraphPlot plot = Page.graphPlot("ICE Histogram Plot");
    // red x + y runs 30..48: 36..43 round to the bar at 40
    assertEquals(64, plot.barCount[0][5], 0);
    // blue 50 + y runs 70..79: 70..75 at 72, 76..79 at 80
    assertEquals(60, plot.barCount[2][9], 0);
    assertEquals(40, plot.barCount[2][10], 0);
    // One row of bar counts per image: red, green and blue.
    assertEquals(3, plot.barCount.length);
  }

  @Test
  public void scatter3dPlotsTheThreeImagesAndRotates() throws Exception {
    Page page = Page.open(Page.config("Math"), "include_3D", "true");
    selectBox(page);
    clickOnEdt(page.rco.scat3d);
    XYZPlot plot = Page.xyzPlot("ICE 3D Scatter plot");
    // Each of the 100 selected pixels gives one point, each value divided by 256: pixel (10, 20)
    // has red 30, green 20 and blue 70.
    assertEquals(100, plot.pd.size());
    assertArrayEquals(new float[] {30 / 256f, 20 / 256f, 70 / 256f}, (float[]) plot.pd.elementAt(0), 0);
    float phi = plot.trans[2];
    Page.drag(plot, 100, 100, 120, 100);
    // A 20 pixel drag to the right lowers trans[2] by 0.2, so 0.01 per pixel.
    assertEquals(phi - 0.2f, plot.trans[2], 1e-5);
  }

  @Test
  public void histogram3dCountsPairsOfTwoImages() throws Exception {
    Page page = Page.open(Page.config("Math"), "include_3D", "true");
    selectBox(page);
    clickOnEdt(page.rco.histo3d);
    XYZPlot plot = Page.xyzPlot("ICE 3D Histogram");
    float total = 0;
    for (float[] row : plot.grid) for (float count : row) total += count;
    // Every selected pixel falls in exactly one cell, so the cells sum to 100.
    assertEquals(100, total, 0);
    // green 20..26 (bin 3) with red 30..35 (bin 4)
    assertEquals(18, plot.grid[3][4], 0);
  }

  @Test
  public void transectPlotsTheValuesAlongTheLine() throws Exception {
    Page page = Page.open(Page.config(null));
    Page.onEdt(() -> page.rco.transectbox.doClick());
    // The line runs along row 20 from column 10 to 30, so it samples 20 pixels; index 5 is column
    // 15.
    Page.drag(page.comb, win(10), win(20), win(20), win(20), win(30), win(20));
    assertTrue(Page.window("ICE Transect Plot").isShowing());
    GraphPlot plot = page.comb.ptran;
    assertEquals(20, plot.transpts[0].length);
    assertEquals(Page.red(15, 20), plot.transpts[0][5], 0);
    assertEquals(Page.green(15, 20), plot.transpts[1][5], 0);
    assertEquals(Page.blue(15, 20), plot.transpts[2][5], 0);
    // 20 pixels of 2 km
    assertArrayEquals(new String[] {"0", "5", "10", "15", "20", "25", "30", "35", "40"}, plot.translabs);
  }

  @Test
  public void distanceMeasuresTheLineInResolutionAndUnits() throws Exception {
    Page page = Page.open(Page.config("Math"));
    Page.onEdt(() -> page.rco.distance.doClick());
    // The hypotenuse of 3 and 4 is 5 pixels, which at 2 km gives the 10 km label.
    Page.drag(page.comb, win(10), win(10), win(13), win(14));
    // 3 by 4 pixels of 2 km
    assertEquals("10 km", page.comb.getDistanceLabel());
  }

  @Test
  public void zoomRoamUnzoomAndRestore() throws Exception {
    Page page = Page.open(Page.config("Math"));
    ImageCombiner comb = page.comb;
    Page.onEdt(() -> page.rco.zoombox.doClick());
    // In zoom mode each left click raises the zoom factor by one, from 1 to 2 here, and enables
    // Restore.
    Page.click(comb, 100, 100, 1);
    assertEquals(2, comb.getZoomFactor());
    assertTrue(page.rco.restore.isEnabled());
    int xZoom = comb.xZoom, yZoom = comb.yZoom;
    // With zoom on, a left drag roams: the total move of 20 by 10 window pixels is added to xZoom
    // and yZoom, and the factor is unchanged.
    Page.drag(comb, 100, 100, 110, 105, 120, 110);
    assertEquals(xZoom + 20, comb.xZoom);
    assertEquals(yZoom + 10, comb.yZoom);
    assertEquals(2, comb.getZoomFactor());
    // A right click (button 3) unzooms to 1 and disables Restore again.
    Page.click(comb, 100, 100, 3);
    assertEquals(1, comb.getZoomFactor());
    assertFalse(page.rco.restore.isEnabled());

    // Two more left clicks take the factor from 1 to 3.
    Page.click(comb, 100, 100, 1);
    Page.click(comb, 100, 100, 1);
    assertEquals(3, comb.getZoomFactor());
    // a drag starts a roam; Restore in the middle of it unzooms and ends it
    Page.mouse(comb, MouseEvent.MOUSE_PRESSED, 100, 100, 1);
    Page.mouse(comb, MouseEvent.MOUSE_DRAGGED, 110, 110, 1);
    assertTrue(comb.getRoamEnabled());
    clickOnEdt(page.rco.restore);
    assertEquals(1, comb.getZoomFactor());
    assertFalse(comb.getRoamEnabled());
  }
}
