/*
 * Stand-in for the imagery servlet that rco.ice.ImageGrayPixels calls at
 * http://imagery.example/sose/rt.do. The real servlet cuts band images out of satellite passes;
 * this one computes a synthetic scene instead, so that each band, place and magnification gives
 * its own picture. It answers
 *   GET /sose/rt.do?lat=&lon=&pos=&width=&height=&band=&mag=&server=
 * with width x height raw bytes, one gray level per pixel, row by row.
 *
 * Run with the JDK's source launcher on a loopback port, then start the applet with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so that the request reaches it:
 *   java stubs/ImageryServer.java 8765
 */

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ImageryServer {

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/sose/rt.do", ImageryServer::answer);
    server.start();
    System.out.println("Imagery stand-in listening on 127.0.0.1:" + port);
  }

  static void answer(HttpExchange exchange) throws java.io.IOException {
    Map<String, String> q = new HashMap<String, String>();
    String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    System.out.println("rt.do " + q);
    byte[] body;
    try {
      body = scene(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")),
          Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")),
          Integer.parseInt(q.get("band")), Double.parseDouble(q.get("mag")));
    } catch (RuntimeException e) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * A pixel spans 0.01 degree divided by mag. Its surface (water, vegetation or bare ground)
   * follows from its latitude and longitude, and each band sees that surface with its own
   * reflectance; the thermal bands (27 and above) see a temperature that falls with latitude.
   */
  static byte[] scene(double lat, double lon, int width, int height, int band, double mag) {
    byte[] pixels = new byte[width * height];
    double step = 0.01 / mag;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        double la = lat + (height / 2 - y) * step;
        double lo = lon + (x - width / 2) * step;
        double terrain = Math.sin(la * 3.1) * Math.cos(lo * 2.3) + 0.5 * Math.sin((la + lo) * 7.7);
        double level;
        if (band >= 27) {
          level = 230 - Math.abs(la) * 1.5 - terrain * 20;
        } else if (terrain < -0.4) {                  // water: dark, darkest in the infrared
          level = band == 3 ? 70 : band == 4 ? 50 : 20;
        } else if (terrain > 0.3) {                   // vegetation: bright in the near infrared
          level = band == 2 || band == 5 ? 200 : band == 7 ? 90 : 40 + band * 5;
        } else {                                      // bare ground
          level = 110 + band * 8 + terrain * 30;
        }
        pixels[x + y * width] = (byte) Math.max(0, Math.min(255, Math.round(level)));
      }
    }
    return pixels;
  }
}
