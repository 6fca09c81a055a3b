/*
 * Tests the real-time imagery path. Picking a spot on the Earth map, or choosing another channel
 * in a panel, makes the page request bands from rt.do and refill its panels and combination.
 * Requests reach an HttpServer inside the test on loopback by way of the JVM's http.proxyHost and
 * http.proxyPort, which @After clears again. Every query is recorded so the tests can count and
 * inspect them. Setting failing makes the server answer 500, to check that a failed load leaves
 * the page usable.
 */
package rco.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Real-time band imagery. A small imagery server of the test's own answers rt.do on
 * loopback; the proxy settings point the applet's fixed servlet URL at it.
 */
public class RealTimeTest {
  HttpServer server;
  /**
   * The server thread appends while the test thread reads, so the list must allow concurrent use.
   */
  final List<String> requests = new CopyOnWriteArrayList<String>();
  /**
   * Written by the test thread and read by the server's handler thread.
   */
  volatile boolean failing;

  /** The gray level the test server sends for pixel i of a band. */
  static int level(int band, int i) {
    // Levels repeat every 7 bytes and differ by band, so a stored byte shows which band filled a
    // plane.
    return (band * 20 + i % 7) & 0xff;
  }

  @Before
  public void serve() throws Exception {
    // Port 0 takes a free port, which the proxy settings below pass on to the applet.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/sose/rt.do", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      requests.add(query);
      if (failing) {
        exchange.sendResponseHeaders(500, -1);
        exchange.close();
        return;
      }
      // The band is read from the digits after band= in the query.
      int band = Integer.parseInt(query.replaceAll(".*band=(\\d+).*", "$1"));
      // One byte per pixel for a 640×480 image, the size each request asks for.
      byte[] body = new byte[640 * 480];
      for (int i = 0; i < body.length; i++) body[i] = (byte) level(band, i);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  @After
  public void stop() throws Exception {
    Page.closeAll();
    server.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  static Page openRealTime() throws Exception {
    String image = "<Image><RealTimeImage><CenterLat>40</CenterLat><CenterLon>-105</CenterLon>"
        + "<Position>0</Position><Magnification>1</Magnification></RealTimeImage></Image>";
    Page page = Page.create("<Mode>Math</Mode>" + image + image + image);
    // A blank 720×360 JPEG is placed at images/bluemarb.jpg in the code base before start. The map
    // picks below range over 0 to 719 and 0 to 359.
    new File(page.base, "images").mkdir();
    ImageIO.write(new BufferedImage(720, 360, BufferedImage.TYPE_INT_RGB), "jpg",
        new File(page.base, "images/bluemarb.jpg"));
    page.start();
    return page;
  }

  /** Releases the mouse over the Earth map at map pixel x, y, read against the layout of that moment. */
  static void pick(EarthPanel map, int x, int y) throws Exception {
    Page.onEdt(() -> {
      // The label's location is given relative to earthPanel, so it is converted into the map's
      // coordinates to find the image's top left corner.
      Point corner = SwingUtilities.convertPoint(map.earthPanel, map.jl.getLocation(), map);
      map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
          corner.x + x, corner.y + y, 1, false, 1));
    });
  }

  static void awaitPanels(JICERCO rco, String... names) throws Exception {
    // The busy label must also be empty, since the names alone may change before loading ends.
    Page.await(() -> rco.ip[0].getName().equals(names[0]) && rco.ip[1].getName().equals(names[1])
        && rco.ip[2].getName().equals(names[2]) && rco.busy.getText().isEmpty());
  }

  @Test
  public void earthPickAndChannelChoiceRefillThePanelsFromTheServer() throws Exception {
    Page page = openRealTime();
    JICERCO rco = page.rco;
    // The real-time panels take the server's 640-pixel width, not the 108 of the file images.
    assertEquals(640, rco.img[0].getWidth());
    Page.onEdt(() -> rco.earthloc.doClick());
    EarthFrame frame = (EarthFrame) Page.window("Select Earth Location");
    pick(frame.ep, 150, 100);
    Page.onEdt(() -> {
      frame.magFactor.setSelectedItem("2");
      frame.update.doClick();
    });
    awaitPanels(rco, "645 nm", "555 nm", "469 nm");
    // Update sends exactly three requests, one per panel, for bands 1, 4 and 3.
    assertEquals(3, requests.size());
    for (String band : new String[] {"band=1", "band=4", "band=3"}) {
      // Each request carries the picked location, the chosen magnification of 2 and the 640×480
      // size.
      assertTrue(requests.toString(), requests.stream().anyMatch(q -> q.contains(band)
          && q.contains("lat=39.75") && q.contains("lon=-104.75") && q.contains("mag=2")
          && q.contains("width=640") && q.contains("height=480")));
    }
    // The second panel holds band 4, as its green plane shows.
    assertEquals(level(4, 1000), page.comb.green[1000] & 0xff);
    // red + green + blue, recombined from the new bands
    assertEquals(level(1, 9) + level(4, 9) + level(3, 9), page.comb.fcomb[9], 0);

    // another channel in the first panel's combo box
    Page.onEdt(() -> ((javax.swing.JComboBox<?>) rco.ip[0].getLab()).setSelectedIndex(1));
    // Only the first panel reloads, and the fourth request asks for band 2.
    awaitPanels(rco, "858.5 nm", "555 nm", "469 nm");
    assertTrue(requests.get(3).contains("band=2"));
    assertEquals(level(2, 1000), page.comb.red[1000] & 0xff);

    // a band the server fails to send leaves the panel as it was and gives the controls back
    failing = true;
    Page.onEdt(() -> ((javax.swing.JComboBox<?>) rco.ip[1].getLab()).setSelectedIndex(0));
    // The fifth request fails with 500. The panel keeps its name and its band 4 data, and both the
    // combo box and the Earth button are enabled again.
    Page.await(() -> requests.size() == 5);
    awaitPanels(rco, "858.5 nm", "555 nm", "469 nm");
    assertTrue(rco.ip[1].getLab().isEnabled() && rco.earthloc.isEnabled());
    assertEquals(level(4, 1000), page.comb.green[1000] & 0xff);
  }

  @Test
  public void mapPicksDecodeTheGridAndIgnoreTheMargin() throws Exception {
    Page page = openRealTime();
    JICERCO rco = page.rco;
    Page.onEdt(() -> rco.earthloc.doClick());
    EarthFrame frame = (EarthFrame) Page.window("Select Earth Location");
    pick(frame.ep, 719, 359);
    // A release left of the map is ignored, so the pick stays at the last cell.
    pick(frame.ep, -5, 100);
    assertEquals(719, frame.ep.getLatLonX());
    assertEquals(359, frame.ep.getLatLonY());
    Page.onEdt(() -> frame.update.doClick());
    // the last cell: the high bytes are negative for the south and, stored negated, the east
    assertEquals(-89.75f, rco.curLat, 0);
    // Map pixel (719, 359), the bottom right cell, gives the southernmost latitude and easternmost
    // longitude.
    assertEquals(179.75f, rco.curLon, 0);
    awaitPanels(rco, "645 nm", "555 nm", "469 nm");
    // A direct update call also changes the current location, and the panels are awaited so that
    // the load ends before the page closes.
    Page.onEdt(() -> rco.update(1, 0, "4"));
    assertEquals(89.75f, rco.curLat, 0);
    assertEquals(-179.25f, rco.curLon, 0);
    awaitPanels(rco, "645 nm", "555 nm", "469 nm");
  }
}
