/*
 * Stand-in for the applet host (a browser's Java plug-in or an applet viewer), which JDK 17 no
 * longer has. It reads the <applet> tag of an HTML page (code, width, height and its <param>
 * tags), creates the applet, hands it a stub and context, calls init() and start(), and shows it
 * in a window of the page's size. Nothing more of a host is imitated.
 *
 * Run with the JDK's source launcher:
 *   java -cp "target/classes:target/lib/*" stubs/AppletViewer.java web/ice.html
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {
  final Map<String, String> params = new HashMap<String, String>();
  URL page, codeBase;
  Applet applet;

  public static void main(String[] args) throws Exception {
    File file = new File(args[0]).getAbsoluteFile();
    String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    Matcher tag = Pattern.compile("<applet\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    if (!tag.find()) throw new IllegalArgumentException("no <applet> tag in " + file);
    AppletViewer viewer = new AppletViewer();
    viewer.page = file.toURI().toURL();
    viewer.codeBase = file.getParentFile().toURI().toURL();
    String code = attribute(tag.group(1), "code").replaceAll("\\.class$", "");
    int width = Integer.parseInt(attribute(tag.group(1), "width"));
    int height = Integer.parseInt(attribute(tag.group(1), "height"));
    Matcher param = Pattern.compile("<param\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    while (param.find()) {
      viewer.params.put(attribute(param.group(1), "name").toLowerCase(), attribute(param.group(1), "value"));
    }

    viewer.applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    viewer.applet.setStub(viewer);
    viewer.applet.setSize(width, height);
    viewer.applet.init();
    viewer.applet.start();
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame(code);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.getContentPane().add(viewer.applet);
      frame.getContentPane().setPreferredSize(new java.awt.Dimension(width, height));
      frame.pack();
      frame.setVisible(true);
    });
  }

  /** The value of name="..." (or '...', or unquoted) in a tag's attributes, or null. */
  static String attribute(String attributes, String name) {
    Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
        Pattern.CASE_INSENSITIVE).matcher(attributes);
    if (!m.find()) return null;
    return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  // AppletContext
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  public void showDocument(URL url) { }
  public void showDocument(URL url, String target) { }
  public void showStatus(String status) { }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
