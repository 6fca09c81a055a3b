package rco.ice;

import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A test page: writes a startup file and three gray images to a temporary code base, starts
 * ICEWrapper on it with page parameters in a shown window, and drives it as a user's clicks do.
 */
@SuppressWarnings("removal")
class Page implements AppletStub {
  /** Image size: 108x81 shows at 540x405, so image pixel i covers window pixels 5i to 5i+4. */
  static final int W = 108, H = 81;

  static int red(int x, int y) { return x + y; }
  static int green(int x, int y) { return 2 * x; }
  static int blue(int x, int y) { return 50 + y; }

  /** Window coordinate of the middle of image pixel i. */
  static int win(int i) { return 5 * i + 2; }

  final Map<String, String> params = new HashMap<String, String>();
  File base;
  ICEWrapper applet;
  JICERCO rco;
  ImageCombiner comb;

  /** The startup file's inner elements for the three file-based images, with a Mode if given. */
  static String config(String mode) {
    String xml = mode == null ? "" : "<Mode>" + mode + "</Mode>";
    for (String name : new String[] {"red.png", "green.png", "blue.png"}) {
      xml += "<Image><FileBasedImage><FileName>" + name + "</FileName></FileBasedImage></Image>";
    }
    return xml + "<Resolution>2</Resolution><Units>km</Units>";
  }

  /** Starts the applet on a startup file holding config, with name, value, ... parameters. */
  static Page open(String config, String... nameValues) throws Exception {
    Page page = create(config, nameValues);
    page.start();
    return page;
  }

  /** Writes the code base of a page, not yet started. */
  static Page create(String config, String... nameValues) throws Exception {
    Page page = new Page();
    page.base = Files.createTempDirectory("ice").toFile();
    page.write("red.png", 0);
    page.write("green.png", 1);
    page.write("blue.png", 2);
    Files.write(new File(page.base, "config.xml").toPath(),
        ("<ICE>" + config + "</ICE>").getBytes("UTF-8"));
    page.params.put("configfile", "config.xml");
    page.params.put("labels", "Red,Green,Blue");
    for (int i = 0; i < nameValues.length; i += 2) page.params.put(nameValues[i], nameValues[i + 1]);
    return page;
  }

  void write(String name, int band) throws Exception {
    BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        img.getRaster().setSample(x, y, 0, band == 0 ? red(x, y) : band == 1 ? green(x, y) : blue(x, y));
      }
    }
    ImageIO.write(img, "png", new File(base, name));
  }

  void start() throws Exception {
    applet = new ICEWrapper();
    applet.setStub(this);
    applet.init();
    onEdt(() -> {
      JFrame frame = new JFrame("page");
      frame.getContentPane().add(applet);
      frame.setSize(760, 760);
      frame.setVisible(true);
    });
    rco = (JICERCO) applet.getContentPane();
    await(() -> !rco.firstPaint);
    comb = rco.comb;
    paint(comb);
  }

  /** Ends every window the test opened and any animation. */
  static void closeAll() throws Exception {
    onEdt(() -> {
      for (Frame f : Frame.getFrames()) f.dispose();
    });
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() {
    try { return new URL(getCodeBase(), "page.html"); } catch (Exception e) { throw new RuntimeException(e); }
  }
  public URL getCodeBase() {
    try { return base.toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); }
  }
  public String getParameter(String name) { return params.get(name); }
  /** A context whose getImage loads through the Toolkit; its other methods do nothing. */
  public AppletContext getAppletContext() {
    return (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletContext.class},
        (proxy, method, args) -> method.getName().equals("getImage")
            ? Toolkit.getDefaultToolkit().getImage((URL) args[0]) : null);
  }
  public void appletResize(int width, int height) { }

  interface Step { void run() throws Exception; }

  static void onEdt(Step step) throws Exception {
    Exception[] thrown = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try { step.run(); } catch (Exception e) { thrown[0] = e; }
    });
    if (thrown[0] != null) throw thrown[0];
  }

  /** Waits up to ten seconds for the condition, checked on the event-dispatch thread. */
  static void await(BooleanSupplier condition) throws Exception {
    boolean[] met = new boolean[1];
    for (int i = 0; i < 500; i++) {
      onEdt(() -> met[0] = condition.getAsBoolean());
      if (met[0]) return;
      Thread.sleep(20);
    }
    fail("condition not met in time");
  }

  static void paint(Component c) throws Exception {
    onEdt(() -> c.paint(c.getGraphics()));
  }

  /** Sends a mouse event as AWT does: id, position and button (1 or 3; 0 for a move). */
  static void mouse(Component c, int id, int x, int y, int button) throws Exception {
    int down = button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
    int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? down : 0;
    int b = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED ? button : 0;
    onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, b)));
  }

  /** Presses at the first point, drags through the others and releases at the last. */
  static void drag(Component c, int... xy) throws Exception {
    mouse(c, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], 1);
    for (int i = 2; i < xy.length; i += 2) mouse(c, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], 1);
    mouse(c, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], 1);
  }

  static void click(Component c, int x, int y, int button) throws Exception {
    mouse(c, MouseEvent.MOUSE_PRESSED, x, y, button);
    mouse(c, MouseEvent.MOUSE_RELEASED, x, y, button);
  }

  /** The ARGB pixel at image position x, y of the combiner's shown image. */
  int shown(int x, int y) throws Exception {
    return pixels(comb.combinedImage, W, H)[x + W * y];
  }

  static int[] pixels(Image img, int w, int h) throws Exception {
    PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, true);
    pg.grabPixels();
    return (int[]) pg.getPixels();
  }

  /** The plot in the showing GraphFrame with this title. */
  static GraphPlot graphPlot(String title) throws Exception {
    return (GraphPlot) ((GraphFrame) window(title)).can;
  }

  /** The plot in the showing XYZFrame with this title, between its label and its button. */
  static XYZPlot xyzPlot(String title) throws Exception {
    return (XYZPlot) window(title).getComponent(1);
  }

  /** The showing window with this title. */
  static Frame window(String title) throws Exception {
    Frame[] found = new Frame[1];
    await(() -> {
      for (Frame f : Frame.getFrames()) {
        if (f.isShowing() && title.equals(f.getTitle())) found[0] = f;
      }
      return found[0] != null;
    });
    return found[0];
  }
}
