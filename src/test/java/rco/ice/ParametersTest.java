/*
 * Checks the tables ICEWrapper builds from its page parameters: calibration strings, unit markers,
 * missing values, navigation and long names, read directly off the applet. Each calibration row
 * has levels 0 to 255, then the unit at 256 and, at 257, R when the values fall and a space
 * otherwise.
 */
package rco.ice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** ICEWrapper's page parameters: calibration forms, unit markers, missing values, navigation. */
public class ParametersTest {

  @After
  public void close() throws Exception {
    Page.closeAll();
  }

  @Test
  public void calibrationFormsMissingValuesNavigationAndLongNames() throws Exception {
    ICEWrapper applet = Page.open(Page.config("Math"),
        "calibration", "none,slope=0.25,intercept=-10.25&m^2,10=5.0,50=1.0",
        "missing_values", "3&4,6",
        "missing_value", "255",
        "navigation", "45.25,-120.5,44,-119",
        "long_names", "Long red, ,Long blue").applet;
    String[][] cal = applet.cal;
    // slope and intercept, to the decimals of the last value with a point
    assertEquals("-10.25", cal[0][0]);
    assertEquals("-10.00", cal[0][1]);
    // 0.25 × 255 − 10.25 = 53.50, shown with two decimals as in −10.25.
    assertEquals("53.50", cal[0][255]);
    assertEquals(" ", cal[0][256]);
    assertEquals(" ", cal[0][257]);
    // level=value pairs, interpolated between; outside them missing; falling values reversed
    assertEquals("- - - ", cal[1][9]);
    assertEquals("5.0", cal[1][10]);
    // Level 30 is halfway from 10 to 50, so its value is halfway from 5.0 to 1.0.
    assertEquals("3.0", cal[1][30]);
    assertEquals("1.0", cal[1][50]);
    assertEquals("- - - ", cal[1][51]);
    assertEquals("m\u00b2", cal[1][256]);
    assertEquals("R", cal[1][257]);
    // the last calibration given serves the images after it
    assertArrayEquals(cal[1], cal[2]);
    assertEquals(Arrays.asList(3, 255), applet.missingValues[0]);
    // Image 1 adds the levels outside its pairs, 0 to 9 and 51 to 255, to 4 and 6. Image 2 shares
    // that calibration and so also shares those missing levels.
    assertTrue(applet.missingValues[1].containsAll(Arrays.asList(4, 6, 0, 9, 51, 254, 255)));
    assertTrue(applet.missingValues[2].containsAll(Arrays.asList(0, 9, 51, 255)));
    // The size is the plain sum of the parts, so repeats are kept: 4, 6 and 255 each appear twice.
    assertEquals(2 + 10 + 205 + 1, applet.missingValues[1].size());
    assertArrayEquals(new double[] {45.25, -120.5, 44, -119, 2, 0}, applet.nav, 0);
    // The blank middle name keeps the label Green.
    assertArrayEquals(new String[] {"Long red", "Green", "Long blue"}, applet.longNames);
  }

  @Test
  public void unitMarkersReversedSlopeAndShortNavigation() throws Exception {
    ICEWrapper applet = Page.open(Page.config("Math"),
        "calibration", "^u^o^2^3^-,slope=-2,intercept=300&K,0=330.0,bad,255=200.0",
        "navigation", "1.0,2.0,3.0").applet;
    assertEquals("\u00b5\u00b0\u00b2\u00b3\u00ad", applet.cal[0][256]);
    // Level 1 gives −2 + 300 = 298, with no decimals since no given value has a point. The
    // negative slope sets R.
    assertEquals("298", applet.cal[0][1]);
    assertEquals("R", applet.cal[0][257]);
    // a pair without "=" is passed over
    assertEquals("330.0", applet.cal[2][0]);
    assertEquals("200.0", applet.cal[2][255]);
    assertEquals("R", applet.cal[2][257]);
    // Three values are too few for navigation, so nav is left null.
    assertNull(applet.nav);
  }
}
