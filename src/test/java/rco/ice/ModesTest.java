/*
 * Drives the whole page through what a user sees. The tests cover startup in Math mode,
 * calibration, missing-value and navigation parameters, the Math operators, RGB recombination
 * through gray scalers, the images-only view, animation, and color tables read from the code base.
 * Each test opens its own page, and the @After step disposes of every frame so that windows and
 * animation do not reach the next test. Expected pixels come from the test images: red = x + y,
 * green = 2x and blue = 50 + y.
 */
package rco.ice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The start, the page parameters, the modes, animation, color tables and the demo mains. */
public class ModesTest {

  @After
  public void close() throws Exception {
    Page.closeAll();
  }

  /**
   * The shown images are gray, so the low byte of an ARGB pixel, its blue channel, gives the
   * level.
   */
  static int gray(int argb) {
    return argb & 0xff;
  }

  @Test
  public void startShowsPanelsCombinedImageColorBarControlsAndResultLabel() throws Exception {
    Page page = Page.open(Page.config("Math"));
    JICERCO rco = page.rco;
    assertEquals("Green", rco.ip[1].getName());
    for (Component c : new Component[] {rco.ip[0], rco.ip[1], rco.ip[2], rco.cbar, page.comb,
                                        rco.compute, rco.probe, rco.zoombox, rco.histo}) {
      assertTrue(c.isShowing());
    }
    assertEquals("( Red + Green ) + Blue", rco.imageName[0].getText());
    // red + green + blue runs from 50 at (0, 0) to 531 at (107, 80), shown as gray 0 to 255
    assertEquals(3 * 10 + 2 * 20 + 50, page.comb.fcomb[10 + Page.W * 20], 0);
    // At (10, 20), 3x + 2y + 50 is 120. The shown image stretches the range 50 to 531 onto 0 to
    // 255, so the lowest corner is black and the highest is white.
    assertEquals(0, gray(page.shown(0, 0)));
    assertEquals(255, gray(page.shown(107, 80)));
    // an image that cannot be read leaves its loader without pixels
    assertNull(new ImageGrayPixels(page.applet, "none.png", new Vector<Integer>()).getPixels());
  }

  @Test
  public void pageParametersCalibrateMissAndNavigate() throws Exception {
    Page page = Page.open(Page.config(null),
        "long_labels", "Red band, ,Blue band",
        "calibration", "K,slope=0.5,intercept=100.0&^oC,0=-10.0,200=30.0",
        "missing_values", "0&5,7",
        "navigation", "40.0,-110.0,30.0,-100.0");
    ImageCombiner comb = page.comb;
    // The long label replaces Red, and the first calibration's unit, K, follows it in parentheses.
    assertEquals("Red band (K)", page.rco.imageName[0].getText());
    // In the slope form, level 10 gives 10 × 0.5 + 100 = 105.0.
    assertEquals("105.0", page.rco.cbar.calib[0][10]);
    // In the pair form, level 100 lies halfway between 0=-10.0 and 200=30.0, which gives 10.0. The
    // third image has no calibration of its own and reuses the last one given, with ^o written as
    // a degree sign.
    assertEquals("10.0", comb.calib[1][100]);
    assertEquals("\u00b0C", comb.calib[2][256]);
    boolean[] missing = page.rco.img[1].getMissingTable();
    // Image 1 marks 5 and 7 from its missing_values entry and also marks levels beyond its last
    // calibration pair. So 201 is missing, while 200, the pair's own level, is not.
    assertTrue(missing[5] && missing[7] && missing[201] && !missing[200]);
    assertTrue(page.rco.img[0].getMissingTable()[0]);
    // the color bar labels the level under the mouse from the calibration: its top is 255
    Page.mouse(page.rco.cbar, java.awt.event.MouseEvent.MOUSE_MOVED, 10, 20, 0);
    // The top of the bar is level 255, which calibrates to 255 × 0.5 + 100 = 227.5.
    assertEquals("227.5", page.rco.cbar.calib[page.rco.cbar.calToShow][page.rco.cbar.calVal]);
    assertEquals("Lat=40.0 Lon=-110.0", comb.getLatLongValue(Page.win(0), Page.win(0)));
    // Navigation spreads image pixels between the corners 40 N 110 W and 30 N 100 W. Row 40 of
    // rows 0 to 80 lands halfway in latitude, at 35.
    assertEquals("Lat=35.0 Lon=-104.9", comb.getLatLongValue(Page.win(54), Page.win(40)));
  }

  @Test
  public void mathModeComputesFactorsOperatorsAndNdvi() throws Exception {
    Page page = Page.open(Page.config("Math"),
        "initial_math", "2,2,1,0,0", "do_extended_math", "yes", "probe_number_format", "0.00");
    JICERCO rco = page.rco;
    // 2 * red - green = 2y, from 0 to 160
    assertEquals(60, page.comb.fcomb[10 + Page.W * 30], 0);
    assertEquals("( ( 2 \u00d7 Red ) - Green )", rco.imageName[0].getText());
    assertEquals("0.00", rco.cbar.calib[0][0]);
    assertEquals("160.00", rco.cbar.calib[0][255]);
    // Row 40 holds 2 × 40 = 80, half of the 0 to 160 range, so it shows as 80 × 255 / 160 = 127.5,
    // rounded to 128.
    assertEquals(gray(page.shown(0, 40)), Math.round(80 * 255f / 160));

    // Index 5 of the first operator box is NDVI. The first weight field is set to 1, and compute
    // reruns the combination with both changes.
    Page.onEdt(() -> {
      rco.ops[0].setSelectedIndex(5);
      rco.tf[0].setText("1");
      rco.compute.doClick();
    });
    // (red - green) / (red + green) = (y - x) / (3x + y)
    assertEquals(20f / 60, page.comb.fcomb[10 + Page.W * 30], 1e-6);
    // At (0, 0) red and green are both 0, so 0 / 0 leaves NaN.
    assertTrue(Float.isNaN(page.comb.fcomb[0]));
    assertEquals("( Red NDVI Green )", rco.imageName[0].getText());
    // The bar's top is labeled with the largest NDVI on the image, which is 1 wherever x is 0,
    // written in the 0.00 format.
    assertEquals("1.00", rco.cbar.calib[0][255]);
  }

  @Test
  public void rgbModeRecombinesFromTheGrayScalers() throws Exception {
    Page page = Page.open(Page.config("RGB"));
    JICERCO rco = page.rco;
    assertEquals("Color combination", rco.imageName[0].getText());
    // red 180, green 200 and blue 130 at (100, 80); red 40, green 40, blue 70 at (20, 20)
    assertEquals(0xffb4c882, page.shown(100, 80));
    // the red panel's right pointer dragged to its lowest, 72: levels from 144 up turn white
    GrayScaler red = ((ImageRGBPanel) rco.ip[0]).getGs();
    // Dragging from 132 to 65 moves only the red scaler. Red 180 now saturates at 254, while green
    // and blue keep c8 and 82.
    Page.drag(red, 132, 12, 65, 12);
    assertEquals(0xfffec882, page.shown(100, 80));
    // the shared scaler moves all three
    Page.drag(rco.gs, 132, 12, 65, 12);
    // The shared scaler applies the same pointer to all three bands. Blue 130 becomes about 130 ×
    // 255 / 144 ≈ 230 (e6), and at (20, 20) the levels 40 and 70 become 46 and 7c in hex.
    assertEquals(0xfffefee6, page.shown(100, 80));
    assertEquals(0xff46467c, page.shown(20, 20));
  }

  @Test
  public void imagesOnlyShowsTheClickedPanel() throws Exception {
    // The first calibration, none, adds no unit to Red. The second gives Green the unit km and a
    // slope of 2.
    Page page = Page.open(Page.config(null), "calibration", "none,slope=1,intercept=0&km,slope=2.0,intercept=0.0");
    assertEquals("Red", page.rco.imageName[0].getText());
    Page.click(page.rco.ip[1].getImageCanvas(), 20, 20, 1);
    // Clicking a panel's canvas with no Mode set shows that image alone and switches the bar to
    // that image's calibration.
    assertEquals(1, page.comb.imageToShowIndex);
    assertEquals("Green (km)", page.rco.imageName[0].getText());
    assertEquals(1, page.rco.cbar.calToShow);
    // Level 10 times slope 2 is 20.0.
    assertEquals("20.0", page.rco.cbar.calib[1][10]);
    // A single shown image is drawn at its own levels, 2 × 30 = 60 at (30, 5).
    assertEquals(Page.green(30, 5), gray(page.shown(30, 5)));
    assertFalse(page.rco.ip[0].isSelected());
  }

  @Test
  public void animationShowsTheImagesInTurnUntilStopOrStep() throws Exception {
    Page page = Page.open(Page.config(null), "do_animation", "yes");
    JICERCO rco = page.rco;
    ImageCombiner comb = page.comb;
    // Step advances one image at a time from Red, and wraps back to Red after Blue.
    for (String next : new String[] {"Green", "Blue", "Red"}) {
      Page.onEdt(() -> rco.step.doClick());
      assertEquals(next, rco.imageName[0].getText());
    }
    Page.onEdt(() -> rco.animate.doClick());
    assertEquals("Stop", rco.animate.getText());
    // While animating, the images advance without clicks. Seeing Green and then Blue shows two
    // steps in order.
    Page.await(() -> rco.imageName[0].getText().equals("Green"));
    Page.await(() -> rco.imageName[0].getText().equals("Blue"));
    Page.onEdt(() -> rco.animate.doClick());
    // Clicking the button again, while it reads Stop, halts the run.
    assertFalse(comb.isRunning);
    assertEquals("Animate", rco.animate.getText());

    Page.onEdt(() -> rco.animate.doClick());
    assertTrue(comb.isRunning);
    // Stepping while the animation runs also stops it and resets the button's text.
    Page.onEdt(() -> rco.step.doClick());
    assertFalse(comb.isRunning);
    assertEquals("Animate", rco.animate.getText());
  }

  @Test
  public void colorTableRecolorsImageAndBarAndOriginalUndoesIt() throws Exception {
    Page page = Page.create(Page.config("Math"),
        "colortable_filenames", "short.lut,ramp.lut", "colortable_labels", "Short,Ramp");
    // A color table is 768 bytes, 256 RGB triples. This ramp runs from pure red at level 0 to pure
    // green at level 255, with blue always 0.
    byte[] ramp = new byte[768];
    for (int i = 0; i < 256; i++) {
      ramp[3 * i] = (byte) (255 - i);
      ramp[3 * i + 1] = (byte) i;
    }
    Files.write(new File(page.base, "ramp.lut").toPath(), ramp);
    // A 100-byte file is too short to hold the 768 bytes of a table.
    Files.write(new File(page.base, "short.lut").toPath(), new byte[100]);
    // Both files are written before start, so they are already in the code base when the page
    // starts.
    page.start();
    JICERCO rco = page.rco;
    // the short table is left out with its label
    assertEquals(3, rco.colorChoice.getItemCount());
    // Only the ramp is added; the short file and its label are both dropped.
    assertEquals("Ramp", rco.colorChoice.getItemAt(2));
    Page.onEdt(() -> rco.colorChoice.setSelectedIndex(2));
    // Level 0 at (0, 0) maps to the ramp's first entry, red, and level 255 at the far corner maps
    // to its last entry, green.
    assertEquals(0xffff0000, page.shown(0, 0));
    assertEquals(0xff00ff00, page.shown(107, 80));
    assertSame(rco.colorTables[0], rco.cbar.colorTable);
    Page.onEdt(() -> rco.colorChoice.setSelectedIndex(1));
    // Choosing entry 1 returns both the image and the bar to the gray table.
    assertEquals(0xff000000, page.shown(0, 0));
    assertSame(rco.cbar.grayColorTable, rco.cbar.colorTable);
    // without labels the tables are left out, and the page still starts
    assertEquals(2, Page.open(Page.config("Math"), "colortable_filenames", "ramp.lut").rco.colorChoice.getItemCount());
  }

  @Test
  public void imageColortablesColorEachShownImageWithItsOwn() throws Exception {
    Page page = Page.create(Page.config(null), "image_colortables", "r.lut,g.lut,b.lut");
    byte[][] tables = new byte[3][768];
    for (int k = 0; k < 3; k++) {
      // Table k puts level i in channel k alone, so r.lut gives red shades, g.lut green and b.lut
      // blue.
      for (int i = 0; i < 256; i++) tables[k][3 * i + k] = (byte) i;
      Files.write(new File(page.base, "rgb".charAt(k) + ".lut").toPath(), tables[k]);
    }
    page.start();
    // red 30 at (10, 20) in red; then the green image, 20 there, in green
    assertEquals(0xff1e0000, page.shown(10, 20));
    Page.click(page.rco.ip[1].getImageCanvas(), 20, 20, 1);
    // Green is 2 × 10 = 20 (0x14) at (10, 20), now drawn in the green channel, and the bar takes
    // the green image's table.
    assertEquals(0xff001400, page.shown(10, 20));
    assertSame(page.rco.imageColorTables[1], page.rco.cbar.colorTable);
    // a canvas set anew takes the old one's place, listener and table
    ImagePanel panel = page.rco.ip[0];
    ImageCanvas old = panel.getImageCanvas();
    // The new canvas takes the old one's place in the panel and keeps its RGB table. It also keeps
    // its click listener, since the click on the new canvas below selects panel 0.
    Page.onEdt(() -> panel.setImageCanvas(page.rco.img[2]));
    ImageCanvas canvas = panel.getImageCanvas();
    assertTrue(canvas.isShowing() && !old.isShowing());
    assertArrayEquals(old.getRGBTable(), canvas.getRGBTable());
    Page.click(canvas, 20, 20, 1);
    assertEquals(0, page.comb.imageToShowIndex);
  }

  @Test
  public void demoMainsOpenTheirTestFrames() throws Exception {
    GraphPlot.main(new String[0]);
    assertTrue(Page.window("Test bar frame").isShowing());
    XYZPlot.main(new String[0]);
    assertTrue(Page.window("Test frame").isShowing());
    GrayScaler.main(new String[0]);
    ColorBar.main(new String[0]);
    // The GrayScaler and ColorBar frames are not found by a title but by the type of their first
    // component.
    Page.await(() -> holds(GrayScaler.class) && holds(ColorBar.class));
  }

  static boolean holds(Class<?> type) {
    for (Frame f : Frame.getFrames()) {
      // Only showing frames count, so a frame disposed of earlier is not matched.
      if (f.isShowing() && type.isInstance(((Container) f).getComponent(0))) return true;
    }
    return false;
  }
}
