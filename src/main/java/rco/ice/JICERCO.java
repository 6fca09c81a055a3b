/*
 * Builds a Swing panel that shows up to three grayscale images in image panels above an
 * ImageCombiner display, with buttons and radio buttons that open scatter, histogram and 3D plots
 * and switch the combiner's mouse mode. The constructor parses an XML startup file into per-image
 * file names or real-time settings, loads latitude and longitude grids when any image is
 * real-time, reads applet parameters, then builds and places every component at offsets xgui and
 * ygui. actionPerformed and itemStateChanged route the events to the combiner; recombine pushes
 * the math or RGB settings into it and first runs on the first paint. update and updateOnePanel
 * reload panels by starting ImageRetriever threads with the current location, magnification and
 * band.
 */
package rco.ice;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.NonValidator;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLEntityResolver;

import rco.RCO;
import rco.util.SwingWorker;

/**
   The Java ICE RCO. 
   
   Shows up to three image panels, a combined image and tools for
   scatter plots, histograms, transects and probing.

   The images are described by an XML startup file; further options are
   read from the parent applet's parameters:

     if you want to use the ImageMathPanel in extended math mode
   <param name="do_extended_math" value="no_data_needed" />

     to show initial values in the ImageMathPanel text and choice boxes
   <param name="initial_math" value="2,1,1,4,3" />

     to show the animation controls
   <param name="do_animation" value="no_data_needed" />

   optional color tables to be used when bringing up Java
   <param name="colortable_filenames" value="blue2tan.lut,color.lut" />
   <param name="colortable_labels" value="Blue to Tan,Color" />

   <param name="image_colortables" value="g1,g2,g2" /> optional

   <param name="include_3D" value="true" /> optional
   <param name="probe_number_format" value="..." /> optional
*/
public class JICERCO  extends RCO implements ActionListener, ItemListener {

  final boolean debug = false;

  /**
   * Always allocated with three slots; in math and images-only mode they hold ImageMathPanel
   * objects, in RGB mode ImageRGBPanel objects.
   */
  ImagePanel[] ip; // image panels

  /**
   * Both are changed only by panel_selected events in images-only mode, and are read by the
   * scatter and 3D histogram handlers to pair panels.
   */
  int selectedPanel; // img panel selected for scatter, histo
  int lastSelectedPanel; // other img panel for scatter

  final int WIDTH = 670, HEIGHT = 700;  // default RCO dims
  /**
   * Receives all image, math, zoom, probe and plot-region settings; its action events box_on,
   * box_off, zoomed and unzoomed drive the enabled state of the plot and Restore buttons.
   */
  ImageCombiner comb; 
  ColorBar cbar;
  JButton scatter, probe, histo, scat3d, histo3d, restore;
  JRadioButton zoombox, selectbox, outlinebox, transectbox, distance;
  JButton earthloc, animate, step, extrap, compute;
  JLabel[] imageName;
  GrayScaler gs;

  /**
   * Toggle flags that mirror the Animate, Probe and Extrapolate buttons; each press tells the
   * combiner the opposite of the current flag, then flips the flag.
   */
  boolean isAnimating, probeEnabled, extrapEnabled;

  boolean doingMath = false;
  /**
   * Set from which img slots are null; at most one of the two ends up true, and numberOfImages
   * follows them as 3, 2 or 1.
   */
  boolean doingOnlyTwo = false, doingOnlyOne = false;
  boolean doingExtendedMath = false;
  boolean doingAnim = false;
  /**
   * True only when neither animation, math nor RGB is on; it makes panel clicks choose the shown
   * image and makes the scatter and 3D histogram pair panels by click order.
   */
  boolean doingImagesOnly = false; // no math or rgb mode
  boolean doingColors = false;
  boolean doingRGB = false;
  boolean firstPaint = true;
  /**
   * Holds five entries once initial_math is given: first coefficient, first operator index, second
   * coefficient, second operator index, third coefficient.
   */
  String[] initialMath = null;

  JComboBox[] ops;
  JTextField[] tf;
  /**
   * One 768-byte table per loaded color table file, in the order of the colorChoice entries from
   * index 2 on; slots past the loaded ones stay null.
   */
  byte[][] colorTables = null;
  /**
   * Three slots, one per image position, filled from image_colortables; a slot stays null when no
   * table is named for it or its file cannot be opened.
   */
  byte[][] imageColorTables = null;
  JComboBox colorChoice = null;
  ButtonGroup dragGroup;

  /**
   * Per image, entries 0 to 255 are the label strings for each gray level and entry 256 is the
   * unit, where a single space means no unit is appended to axis names.
   */
  String[][] calib;
  int numberOfImages;
  /**
   * Gray value that marks a missing pixel in the values returned by comb.getSelected; such pixels
   * are left out of every plot.
   */
  int missing = -1;

  JApplet parent;                   /* Parent applet */
  /**
   * Both resolutions start at 1.0 and take the same value from the Resolution element; they reach
   * the combiner only when resSupplied is true.
   */
  double linRes = 1.0;
  double eleRes = 1.0;
  boolean resSupplied = false;
  String distanceUnits = "";
  public static final int MAX_IMAGES = 3;       /* Maximum number of images */
  ImageGrayPixels[] img = null;                 /* Image objects */
  String[] imageFilenames = null;               /* Image filename URLs */
  String[] imageType = null;                    /* Image type, ("FB" or "RT")*/
  String[] centerLat = null;                    /* Image center latitude */
  String[] centerLon = null;                    /* Image center longitude */
  String[] position = null;                    /* Earth position type */
  int[] bandIndex = null;                       /* Band index */
  private static final String FILE_BASED = "FB";/* File Based image type */
  private static final String REAL_TIME = "RT"; /* Real Time image type */
  boolean realTime = false;                     /* Real Time data supplied */
  /**
   * Indexed [x][y] with x from 0 to 719 and y from 0 to 359, filled from the bundled grids when
   * any image is real-time; update reads them to turn a grid position into a location.
   */
  int[][] latArray = new int[720][360];         /* LAT coordinate array */
  int[][] lonArray = new int[720][360];         /* LON coordinate array */
  ImageIcon earthIcon;                          /* Earth basemap image */

  /* Java GUI fields */
  static final DecimalFormat DF2 = new DecimalFormat("0.00");
  int numImages;

  /**
   * One Vector per image slot, passed both to ImageGrayPixels when the images are first built and
   * to each ImageRetriever on reload.
   */
  Vector[] missingValues;
  /**
   * Offsets added to every component position; xgui leaves room for the color bar on the left, and
   * a negative ygui pulls components up when fewer controls are shown above them.
   */
  int xgui, ygui;
  boolean do3DGraphs;

  /* EarthFrame fields */
  float curLat = 0.00f;
  /**
   * Kept as floats and passed as strings to ImageRetriever; update sets both from the grids before
   * reloading.
   */
  float curLon = 0.00f;
  /**
   * Eight labels handed to each image panel only when real-time data is present, and, together
   * with bands, which also has eight entries, to every ImageRetriever.
   */
  String[] channels = {
    "645 nm", "858.5 nm", "469 nm", "555 nm",
    "1240 nm", "2130 nm", "6715 nm", "11030 nm"};
  int[] bands = {
    1, 2, 3, 4, 5, 7, 27, 31};

  SwingWorker worker = null; /* One thread of execution */
  /**
   * Magnification string passed to ImageRetriever; update replaces it with the value it is given.
   */
  String magFactor = "1";

  JLabel busy;  /* Busy indicator label */

  /* Default band indicies for first three panels */
  public static final int PANEL1_DEFAULT_BAND_INDEX = 0;
  /**
   * These go into bandIndex slots 0 to 2 at startup and, for real-time images, into the
   * ImageGrayPixels too; updateOnePanel overwrites a slot when a panel asks for a new band.
   */
  public static final int PANEL2_DEFAULT_BAND_INDEX = 3;
  public static final int PANEL3_DEFAULT_BAND_INDEX = 2;

  /* Modes */
  public static final int RGB_MODE = 0;         /* RGB mode */
  public static final int MATH_MODE = 1;        /* Math mode */
  /**
   * Stays -1 when the startup file has no Mode element; otherwise RGB_MODE or MATH_MODE, and it is
   * passed to every ImageRetriever.
   */
  int mode = -1;                                /* Current mode */
  int activeThreadCount = 0;                    /* Active thread count */

  /**
     Reads the XML startup file at the given URL and builds the GUI.
  */
  public JICERCO(JApplet mom, String data, String[] names, 
                 String[] longNames, String[][] cal, double[] nav,
                 Vector[] missingValues) {

    // Each loading stage below catches and logs its own failure to standard error and carries on
    // with whatever value it reached, so later stages see the null or default value left by a
    // failed one.
    parent = mom;
    calib = cal;
    this.missingValues = missingValues;

    setOpaque(true);

    /* First try and read in the Startup file */
    URL url = null;
    InputStream is = null;
    try {
      url = new URL(data);
    }
    catch (MalformedURLException mue) {
      System.err.println("Unable to create URL from: " + data);
      mue.printStackTrace();
    }

    /* Get URL stream, buffer and wrap in nanoxml stream reader */
    BufferedReader br = null;
    try {
      is = url.openStream();
      br = new BufferedReader(new InputStreamReader(is));
    }
    catch (IOException ioe) {
      System.err.println("Unable to open input stream from: " + url);
      ioe.printStackTrace();
    }

    /* Create a StdXMLParser */
    IXMLParser parser = null;
    // The nanoxml parser needs its reader, builder, resolver and validator set before parse;
    // NonValidator means no DTD checking, and parse returns the root element whose children are
    // read below.
    try {
      parser = new StdXMLParser();
      IXMLReader reader = new StdXMLReader(br);
      parser.setReader(reader);
      parser.setBuilder(new StdXMLBuilder());
      parser.setResolver(new XMLEntityResolver());
      parser.setValidator(new NonValidator());
    }
    catch (Exception e) {
      System.err.println("Unable to create XML parser");
      e.printStackTrace();
    }

    /* Begin parsing the XML */
    IXMLElement root = null;
    try {
      root = (IXMLElement) parser.parse();
    }
    catch (Exception e) {
      System.err.println("Unable to parse file: " + data);
      e.printStackTrace();
    }

    /* Now get the images and their labels */
    Vector rootVector = root.getChildren();
    // The arrays are sized for MAX_IMAGES whatever the file holds; a slot with no Image element
    // keeps a null file name and type.
    numImages = MAX_IMAGES;
    img = new ImageGrayPixels[numImages];
    imageFilenames = new String[numImages];
    imageType = new String[numImages];
    centerLat = new String[numImages];
    centerLon = new String[numImages];
    position = new String[numImages];
    bandIndex = new int[numImages];

    /* Assign default band indicies for first three panels */
    bandIndex[0] = PANEL1_DEFAULT_BAND_INDEX;
    bandIndex[1] = PANEL2_DEFAULT_BAND_INDEX;
    bandIndex[2] = PANEL3_DEFAULT_BAND_INDEX;

    // Advanced once per Image element, so Image elements fill slots 0, 1 and 2 in file order; a
    // fourth would index past the three-slot arrays and throw ArrayIndexOutOfBoundsException.
    int imageCounter = 0;

    /* Process the XML */
    for (int rootIdx = 0; rootIdx < rootVector.size(); rootIdx++) {
      XMLElement e = (XMLElement) rootVector.elementAt(rootIdx);
      // Content RGB selects RGB mode; any other content, including a misspelled one, selects math
      // mode. Without a Mode element neither flag is set here.
      if (e.getName().equals("Mode")) {
        String modeStr = e.getContent();
        if (modeStr.equals("RGB")) {
          System.err.println("Running in RGB mode...");
          mode = RGB_MODE;
          doingRGB = true;
        }
        else {
          System.err.println("Running in Math mode...");
          mode = MATH_MODE;
          doingMath = true;
        }
      }
      else if (e.getName().equals("Image")) {
        Vector imageChildren = e.getChildren();
        for (int imageIdx = 0; imageIdx < imageChildren.size();
             imageIdx++) {
          XMLElement imageChild =
            (XMLElement) imageChildren.elementAt(imageIdx);
          // Only the first FileName child is used. Any child other than FileBasedImage is read as
          // real-time settings, and since each child overwrites imageType, the last child decides
          // the slot's type.
          if (imageChild.getName().equals("FileBasedImage")) {
            Vector fileChildren = imageChild.getChildrenNamed("FileName");
            XMLElement fileChild = 
              (XMLElement) fileChildren.elementAt(0);
            imageFilenames[imageCounter] = fileChild.getContent();
            imageType[imageCounter] = FILE_BASED;
          }
          else {
            // CenterLat, CenterLon and Position are kept as raw strings; Magnification is matched
            // but not stored, and unknown elements are ignored.
            Vector rtChildren = imageChild.getChildren();
            for (int rtIdx = 0; rtIdx < rtChildren.size(); rtIdx++) {
              XMLElement rtChild =
                (XMLElement) rtChildren.elementAt(rtIdx);
              if (rtChild.getName().equals("CenterLat")) {
                centerLat[imageCounter] = rtChild.getContent();
              }
              else if (rtChild.getName().equals("CenterLon")) {
                centerLon[imageCounter] = rtChild.getContent();
              }
              else if (rtChild.getName().equals("Position")) {
                position[imageCounter] = rtChild.getContent();
              }
              else if (rtChild.getName().equals("Magnification")) {
              }
              
            }
            imageType[imageCounter] = REAL_TIME;
            realTime = true;            /* Real Time data supplied */
          }
        } 
        imageCounter++;
      }

      else if (e.getName().equals("Resolution")) {
        // A value such as 0.5 sets both linear and element resolution to 0.5 and marks them
        // supplied; an unparsable value leaves both at 1.0 with resSupplied false, and the null
        // check skips an element with no content.
        String res = e.getContent();
        if (res != null) {
          try {
            linRes = Double.valueOf(res);
            eleRes = linRes;
            resSupplied = true;
          }
          catch (NumberFormatException nfe) {
            System.err.println("Invalid resolution supplied, defaulting to unity.");
            nfe.printStackTrace();
          }
        }
      }
      else if (e.getName().equals("Units")) {
        // The units text replaces the empty default and is passed to the combiner's constructor
        // and, when a resolution was given, to setLengths.
        String units = e.getContent();
        if (units != null) {
          distanceUnits = units;
        }
      }
    }   

    /* We now have all of the image URLs, read in Lat/Lon coordinate tables */
    if (realTime) {
      // Both resources are read in step, so each must hold 360 rows of 720 two-byte values; a
      // short file ends the loop with an IOException that is only logged, leaving the rest of both
      // grids at zero.
      int latVal = 0;
      int lonVal = 0;

      /* LAT grid */
      InputStream inLat = parent.getClass().getResourceAsStream("/data/bbm.LAT");
      DataInputStream disLat = new DataInputStream(inLat);
      
      /* LON grid */
      InputStream inLon = parent.getClass().getResourceAsStream("/data/bbm.LON");
      DataInputStream disLon = new DataInputStream(inLon);
      
      /* Read in the data */
      try (disLat; disLon) {
        for (int yIdx = 0; yIdx < 360; yIdx++) {
          for (int xIdx = 0; xIdx < 720; xIdx++) {
            // Each value is little-endian signed 16-bit: the low byte is read unsigned and the
            // high byte signed, so bytes 0x2C, 0x01 give 44 + 256 = 300 and bytes 0x10, 0xFF give
            // 16 - 256 = -240.
            latVal = disLat.readUnsignedByte(); 
            latVal += (256 * disLat.readByte());
            latArray[xIdx][yIdx] = latVal;
            lonVal = disLon.readUnsignedByte(); 
            lonVal += (256 * disLon.readByte());
            // Longitudes are stored negated, so a file value of 300 becomes -300 in lonArray.
            lonVal = -lonVal;
            lonArray[xIdx][yIdx] = lonVal;
          }
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    /* Now get the images but prepare to use both the real time
       images and the file based ones */
    for (int imgIdx = 0; imgIdx < numImages; imgIdx++) {
      // Every slot must have a type here, since equals is called on it. Real-time slots are first
      // built from the bundled /images/test_image.jpg with their default band and are refilled
      // through updateOnePanel; file-based slots load their named file.
      if (imageType[imgIdx].equals(REAL_TIME)) {
        img[imgIdx] = new ImageGrayPixels(mom, "/images/test_image.jpg", 
                                          missingValues[imgIdx]);
        switch(imgIdx) {
        case 0:
          img[imgIdx].setBandIndex(PANEL1_DEFAULT_BAND_INDEX);
          break;
        case 1:
          img[imgIdx].setBandIndex(PANEL2_DEFAULT_BAND_INDEX);
          break;
        case 2:
          img[imgIdx].setBandIndex(PANEL3_DEFAULT_BAND_INDEX);
          break;
        }
      }
      else {
        img[imgIdx] = new ImageGrayPixels(mom,
                                          imageFilenames[imgIdx],
                                          missingValues[imgIdx]);
      }
    }

    // Its metrics set the height and vertical spacing of the three label lines under the combiner.
    Font boldfont = new Font("sansserif",Font.BOLD,12);
    FontMetrics bfm = getFontMetrics(boldfont);

    /////////////////////////////////////////////////////////////////
    // also extract parms from applet
    String extmath = parent.getParameter("do_extended_math");
    // Any value turns these on, since only the parameter's presence is checked, as with
    // do_animation.
    if (extmath != null) {
      doingExtendedMath = true;
      doingMath = true;
    }

    String iniMath = parent.getParameter("initial_math");
    if (iniMath != null) {
      // Always yields five entries, padding with "0": the value 2,1,1 gives 2, 1, 1, 0, 0. Entries
      // 1 and 3 later go through Integer.parseInt, so a non-integer there throws
      // NumberFormatException during construction.
      StringTokenizer stm = new StringTokenizer(iniMath, ",");
      initialMath = new String[5];
      for (int i=0; i<5; i++) {
        if (stm.hasMoreTokens()) {
          initialMath[i] = stm.nextToken().trim();
        } else {
          initialMath[i] = "0";
        }
      }
    }

    String anim = parent.getParameter("do_animation");
    if (anim != null) {
      doingAnim = true;
    }

    numberOfImages = MAX_IMAGES;

    // An empty third slot gives two-image mode, which keeps math but turns animation off when math
    // or RGB is on; both upper slots empty gives single-image mode with math, RGB and animation
    // all off.
    if (img[2] == null) {
      doingOnlyTwo = true;
      if (doingMath || doingRGB) doingAnim = false;
      doingOnlyOne = false;
      numberOfImages = 2;
    } 

    if (img[1] == null && img[2] == null) {
      doingMath = false;
      doingRGB = false;
      doingAnim = false;
      doingOnlyOne = true;
      doingOnlyTwo = false;
      numberOfImages = 1;
    }

    // Math and RGB exclude each other and math wins, so do_extended_math with an RGB startup file
    // runs in math mode.
    if (doingMath && doingRGB) {
      System.out.println("Cannot do_math and do_rgb at the same time!");
      doingRGB = false;
    }

    //////////////   handle new color tables
    String colorfiles = parent.getParameter("colortable_filenames");
    String colornames = parent.getParameter("colortable_labels");

    do3DGraphs = false;
    // Any value starting with t or T, such as true or TRUE, enables the 3D scatter and 3D
    // histogram buttons.
    String d3g = parent.getParameter("include_3D");
    if (d3g != null && d3g.toLowerCase().startsWith("t")) {
      do3DGraphs = true;
    }

    // setSize below gives 730 by 700 normally and 730 by 900 in single-image mode, where a ygui of
    // -200 lifts every control by 200 pixels because no image panels are shown.
    ygui = 0;
    xgui = 60;
    if (doingOnlyOne) {
      ygui = -200;
    }
    
    setLayout(null);
    setSize(WIDTH + xgui, HEIGHT - ygui);

    if (colorfiles != null) {
      if (colornames == null) {
        System.out.println("Problem: no colortable_labels parameter found!!");
      }

      // Filenames and labels are consumed in pairs. With fewer labels, nextToken throws
      // NoSuchElementException, which the catch logs, so the remaining files are skipped; a
      // missing colortable_labels is treated as no labels.
      StringTokenizer stcf = new StringTokenizer(colorfiles, ",");
      int ncf = stcf.countTokens();
      StringTokenizer stcn = new StringTokenizer(colornames == null ? "" : colornames, ",");
      if (ncf != stcn.countTokens()) {
        System.out.println("Problem: # color table filenames <> # of names");
      }
      colorTables = new byte[ncf][];
      // Entries 0 and 1 are fixed, so a loaded table's combo index is its colorTables index plus
      // 2; itemStateChanged relies on this offset.
      colorChoice = new JComboBox();
      colorChoice.addItem("Pick a color table");
      colorChoice.addItem("Original");
      colorChoice.addItemListener(this);

      for (int i=0; i<ncf; i++) {
        try {
                 
          String filename = stcf.nextToken();
          String label = stcn.nextToken();

          URL urlfn = new URL(parent.getDocumentBase(), filename);
          DataInputStream dis = new DataInputStream(urlfn.openStream());
          // A table file must supply 768 bytes (256 entries of 3). A shorter file makes readFully
          // throw, which is logged, and it is left out with its label. The tables that load fill
          // colorTables in the order of their combo entries.
          int k = colorChoice.getItemCount() - 2;
          colorTables[k] = new byte[768];
          try (dis) { dis.readFully(colorTables[k]); }
          colorChoice.addItem(label);
        } catch(Exception eio) {
          System.out.println("Problem reading colortable file: " + eio);
        }
      }
    }


    String imagecolors = parent.getParameter("image_colortables");
    // Tokens map to slots by position, so the first named table belongs to the first image; a
    // fourth token raises ArrayIndexOutOfBoundsException, which the catch logs.
    imageColorTables = new byte[3][];
    imageColorTables[0] = null;
    imageColorTables[1] = null;
    imageColorTables[2] = null;
    if (imagecolors != null) {
      StringTokenizer stcf = new StringTokenizer(imagecolors, ",");
      int ncf = stcf.countTokens();
      if (numberOfImages != ncf) {
        System.out.println("Problem: # image_colortable names <> # of names");
      }

      for (int i=0; i<ncf; i++) {
        try {

          String filename = stcf.nextToken();

          URL urlfn = new URL(parent.getDocumentBase(), filename);
          DataInputStream dis = new DataInputStream(urlfn.openStream());
          imageColorTables[i] = new byte[768];
          try (dis) { dis.readFully(imageColorTables[i]); }
        } catch(Exception eio) {
          System.out.println("Problem reading image_colortables file: " + eio);
        }
      }
    }


    if (doingMath) {
      // Math mode: the three panels are 176 by 162, placed 182 pixels apart from x offset 10, each
      // with its image's color table; the operator boxes and coefficient fields sit in the row
      // below at ygui 175 to 180.
      ip = new ImageMathPanel[3];
      selectedPanel = 0;
      lastSelectedPanel = 0;

      ip[0] = new ImageMathPanel(names[0], img[0], imageColorTables[0], 
                                 Color.red,
                                 realTime ? channels : null);
      ip[0].setBounds(xgui + 10, ygui + 10, 176, 162);
      ip[1] = new ImageMathPanel(names[1], img[1], imageColorTables[1],
                                 Color.green.darker(),
                                 realTime ? channels : null);
      ip[1].setBounds(xgui + 192, ygui + 10, 176, 162);
      ip[2] = new ImageMathPanel(names[2], img[2], imageColorTables[2], 
                                 Color.blue,
                                 realTime ? channels : null);
      ip[2].setBounds(xgui + 374, ygui + 10, 176, 162);

      ops = new JComboBox[2];
      // Item indices are what combine receives: 0 blank, 1 add, 2 subtract, 3 multiply, 4 divide
      // and 5 NDVI with extended math. The listener is added before the items, so the text fields
      // must exist before any setSelectedIndex call, because itemStateChanged reads them.
      ops[0] = new JComboBox();
      ops[0].addItemListener(this);
      ops[0].addItem("  ");
      ops[0].addItem("add");
      ops[0].addItem("subtract");
      ops[0].addItem("multiply");
      ops[0].addItem("divide");
      if (doingExtendedMath) {
        ops[0].addItem("NDVI");
      }
      ops[0].setBounds(xgui + 141, ygui + 180, 90,25);
      ops[1] = new JComboBox();
      ops[1].addItemListener(this);
      // With two images the first item reads Result instead of a blank; index 0 still means no
      // second operation.
      if (doingOnlyTwo) {
        ops[1].addItem("Result");
      } else {
        ops[1].addItem("  ");
      }
      ops[1].addItem("add");
      ops[1].addItem("subtract");
      ops[1].addItem("multiply");
      ops[1].addItem("divide");
      if (doingExtendedMath) {
        ops[1].addItem("NDVI");
      }
      ops[1].setBounds(xgui + 329, ygui + 180, 90,25);

      tf = new JTextField[3];
      // Defaults give 1.0 add 1.0 add 1.0 for three images; with two, the third coefficient is 0.0
      // and the second operator stays at index 0. With initial_math, entries 0, 2 and 4 fill the
      // fields and entries 1 and 3 the operators.
      if (initialMath == null) {
       
        tf[0] = new JTextField("1.0",8);
        tf[1] = new JTextField("1.0",8);
        ops[0].setSelectedIndex(1);
        if (!doingOnlyTwo) {
          tf[2] = new JTextField("1.0",8);
          ops[1].setSelectedIndex(1);
        } else {
          tf[2] = new JTextField("0.0",8);
          ops[1].setSelectedIndex(0);
        }
      } else {
        tf[0] = new JTextField(initialMath[0],8);
        tf[1] = new JTextField(initialMath[2],8);
        ops[0].setSelectedIndex(Integer.parseInt(initialMath[1]));
        if (!doingOnlyTwo) {
          tf[2] = new JTextField(initialMath[4],8);
          ops[1].setSelectedIndex(Integer.parseInt(initialMath[3]));
        } else {
          tf[2] = new JTextField("0.0",8);
          ops[1].setSelectedIndex(0);
        }
      }
      tf[0].setBounds(xgui + 78, ygui + 175, 40, 30);
      tf[1].setBounds(xgui + 260, ygui + 175, 40, 30);
      tf[2].setBounds(xgui + 442, ygui + 175, 40, 30);
      
      compute = new JButton("Compute");
      compute.addActionListener(this);
      compute.setBounds(xgui + 560, ygui + 180, 100,25);

    } else if (doingRGB) {
      // RGB mode: panels are 30 pixels taller than in math mode, and their labels stay disabled
      // until Earth Loc is pressed.
      ip = new ImageRGBPanel[3];
      ip[0] = new ImageRGBPanel(names[0], img[0], Color.red, 
                                realTime ? channels : null);
      ip[0].setBounds(xgui + 10, ygui + 10, 176, 192);
      ip[0].getLab().setEnabled(false);
      ip[1] = new ImageRGBPanel(names[1], img[1], Color.green.darker(),
                                realTime ? channels : null);
      ip[1].setBounds(xgui + 192, ygui + 10, 176, 192);
      ip[1].getLab().setEnabled(false);
      ip[2] = new ImageRGBPanel(names[2], img[2], Color.blue,
                                realTime ? channels : null);
      ip[2].setBounds(xgui + 374, ygui + 10, 176, 192);
      ip[2].getLab().setEnabled(false);

    } else {
      // Images-only mode uses math panels but has no operator row or Compute button.
      ip = new ImageMathPanel[3];
      ip[0] = new ImageMathPanel(names[0], img[0], imageColorTables[0], 
                                 Color.red,
                                 realTime ? channels : null);
      ip[0].setBounds(xgui + 10, ygui + 10, 176, 162);
      ip[1] = new ImageMathPanel(names[1], img[1], imageColorTables[1], 
                                 Color.green.darker(),
                                 realTime ? channels : null);
      ip[1].setBounds(xgui + 192, ygui + 10, 176, 162);
      // In two-image mode the third panel shows the first image, so slot 2 of names, img and
      // imageColorTables becomes the same object as slot 0; this panel is then not added to the
      // layout.
      if (doingOnlyTwo) {
        names[2] = names[0];    // reuse the first image for the third panel
        img[2] = img[0];
        imageColorTables[2] = imageColorTables[0];
      }
      ip[2] = new ImageMathPanel(names[2], img[2], imageColorTables[2], 
                                 Color.blue,
                                 realTime ? channels : null);
      ip[2].setBounds(xgui + 374, ygui + 10, 176, 162);

      // Moves the lower controls up 30 pixels, since there is no operator row between the panels
      // and the combiner.
      if (!doingOnlyOne) ygui = -30; // shift from text on screen
    }


    ///////////////////////////////////////

    setLayout(null);
    // No panels are added in single-image mode; the third is added with three images, or in math
    // mode even with two.
    if (!doingOnlyOne) {
      add(ip[0]);
      add(ip[1]);
      if (!doingOnlyTwo || doingMath) add(ip[2]);
    }
    if (doingMath) {
      add(tf[0]); 
      add(ops[0]); 
      add(tf[1]); 
      add(ops[1]); 
      add(tf[2]); 
    }

    /* Add the earth location button if we are dealing with real time data */
    if (imageType[0].equals(REAL_TIME)) {
      // Earth Loc and the busy label exist only when the first image is real-time; both are passed
      // to each ImageRetriever, and earthloc stays null otherwise.
      earthloc = new JButton("Earth Loc");
      earthloc.addActionListener(this);
      earthloc.setBounds(xgui + 560, ygui + 20, 100,25); 

      add(earthloc);
      busy = new JLabel("");
      busy.setBounds(xgui + 560, ygui + 50, 100,25); 
      add(busy);
    }

    // Plot buttons start disabled; the combiner's box_on event enables them, and box_off or a
    // switch to zoom or transect mode disables them again.
    scatter = new JButton("Scatter");
    scatter.addActionListener(this);
    scatter.setEnabled(false);
    scatter.setBounds(xgui + 560, ygui + 460, 100, 25);
    scat3d = new JButton("3D Scatter");
    scat3d.addActionListener(this);
    scat3d.setEnabled(false);
    scat3d.setBounds(xgui + 560, ygui + 490, 100, 25);
    histo = new JButton("Histogram");
    histo.addActionListener(this);
    histo.setEnabled(false);
    histo.setBounds(xgui + 560, ygui + 520, 100, 25);
    histo3d = new JButton("3D Histogram");
    histo3d.addActionListener(this);
    histo3d.setEnabled(false);
    histo3d.setBounds(xgui + 560, ygui + 550, 100, 25);

    // Animate and Step are created in every mode but only added when do_animation is given.
    animate = new JButton("Animate");
    animate.addActionListener(this);
    animate.setEnabled(true);
    isAnimating = false;
    animate.setBounds(xgui + 560, ygui + 330, 100, 25);

    step = new JButton("Step");
    step.addActionListener(this);
    step.setEnabled(true);
    step.setBounds(xgui + 560, ygui + 300, 100, 25);

    probe = new JButton("Probe");
    probe.addActionListener(this);
    probe.setEnabled(true);
    probeEnabled = false;
    probe.setBounds(xgui + 560, ygui + 270,100,25);
    probe.setVisible(true);

    extrap = new JButton("Extrapolate");  // not added to panel
    extrap.addActionListener(this);
    extrap.setEnabled(true);
    extrapEnabled = false;

    // group of radio buttons
    dragGroup = new ButtonGroup();
    // The ButtonGroup keeps one drag mode selected at a time; Select region starts selected,
    // matching comb.setEnableBox(true) further down.
    zoombox = new JRadioButton("Zoom & Roam", false);
    zoombox.addItemListener(this);
    zoombox.setEnabled(true);
    zoombox.setBounds(xgui + 560, ygui + 210, 120, 25);
    dragGroup.add(zoombox);

    selectbox = new JRadioButton("Select region", true);
    selectbox.addItemListener(this);
    selectbox.setEnabled(true);
    selectbox.setBounds(xgui + 560,ygui + 410, 120, 20);
    dragGroup.add(selectbox);

    outlinebox = new JRadioButton("Outline region", false);
    outlinebox.addItemListener(this);
    outlinebox.setEnabled(true);
    outlinebox.setBounds(xgui + 560,ygui + 435, 120, 20);
    dragGroup.add(outlinebox);

    transectbox = new JRadioButton("Plot transect", false);
    transectbox.addItemListener(this);
    transectbox.setEnabled(true);
    transectbox.setBounds(xgui + 560,ygui + 360, 120, 20);
    dragGroup.add(transectbox);

    distance = new JRadioButton("Distance", false);
    distance.addItemListener(this);
    distance.setEnabled(true);
    distance.setBounds(xgui + 560,ygui + 385, 120, 20);
    dragGroup.add(distance);

    // Enabled by the combiner's zoomed event or after a scatter-plot region is applied, and
    // disabled again when pressed, on unzoomed, or on switching to zoom below zoom factor 2.
    restore = new JButton("Restore");  // gets unzoomed image back
    restore.addActionListener(this);
    restore.setEnabled(false);
    restore.setBounds(xgui + 560, ygui + 240, 100, 25);

    if (doingMath) {
      add(compute);
    }

    add(selectbox);add(outlinebox);
    add(transectbox);add(distance);

    // Scatter needs at least two images, and 3D scatter three or math mode with two; both 3D
    // buttons also need include_3D.
    if (!doingOnlyOne) {
      add(scatter);
      if (!doingOnlyTwo || doingMath) {
        if (do3DGraphs) add(scat3d);
      }
      if (do3DGraphs) add(histo3d);
    }

    add(histo);

    if (doingAnim) {
      add(animate);
      add(step);
    } 

    // doingImagesOnly is fixed here, after all mode flags are final; the event handlers read it
    // from then on.
    if (!doingAnim && !doingMath && !doingRGB) {
      doingImagesOnly = true;
    } 

    add(probe);
    add(zoombox);
    add(restore);

    // The gray scaler is created and listened to in every mode, but placed on screen only in RGB
    // mode.
    gs = new GrayScaler(1,1,1);
    gs.addActionListener(this);

    if (doingRGB) {
      JPanel pgs = new JPanel();
      pgs.add(gs);
      pgs.setBounds(xgui + 400, ygui + 620, 139, 28);
      add(pgs);
    }

    // Label precedence is RGB, then math, then the first panel's name for animation or images-only
    // mode, else Image.
    String lbl = "Image";
    if (doingAnim || doingImagesOnly) {
      lbl = ip[0].getName();
    }
    if (doingMath) lbl = "Result";
    if (doingRGB) lbl = "Color combination";

    imageName = new JLabel[3];

    // Three stacked lines, each one bold font height tall; they are 530 wide, or 315 when the
    // color table box takes the space to their right.
    for (int i=0;i<3;i++) {
      imageName[i] = new JLabel("  ",SwingConstants.LEFT);
      imageName[i].setFont(boldfont);
      imageName[i].setBounds(xgui + 10, ygui + 620 + i*bfm.getHeight(), 
                             (colorChoice == null) ? 530 : 315, 
                             bfm.getHeight());
      add(imageName[i]);
    }

    // The same MPLabel is handed to the combiner below, so the constructor and the combiner write
    // to the same three label lines.
    MPLabel mplab = new MPLabel(imageName, bfm, 315);
    mplab.setText(lbl, 3);
    
    // The color bar sits 55 pixels left of the combiner's left edge, which an xgui of 60 keeps on
    // screen, and spans the combiner's height band.
    cbar = new ColorBar(60, 400, calib);
    cbar.setBounds(xgui - 55,ygui + 210,60,400);
    comb = new ImageCombiner(numberOfImages, calib, nav,  
                             distanceUnits, mplab, cbar);
    comb.addActionListener(this);
    comb.setBounds(xgui + 10,ygui + 210,540,405);
    comb.setDoingMath(doingMath);
    // The tables are passed only when the first image has one; a table named for the second or
    // third image alone is not passed.
    if (imageColorTables[0] != null)
      comb.setImageColorTables(imageColorTables);
    if (doingOnlyTwo) comb.setImageMathPanel((ImageMathPanel) ip[2]);
    add(cbar);
    add(comb);
 
    if (colorChoice != null) {
      colorChoice.setBounds(xgui + 330, ygui + 620, 200, 25);
      add(colorChoice);
    }

    validate();

    ////////////////////////////////////////////////////
    comb.setImageRed(img[0], longNames[0]);
    comb.setImageGreen(img[1], longNames[1]);
    comb.setImageBlue(img[2], longNames[2]);

    // Every panel reports to actionPerformed; panel 0 starts selected, so a first scatter plot
    // with no other selection pairs panel 0 with panel 1.
    ip[0].addActionListener(this);
    ip[0].setSelected(true);
    ip[1].addActionListener(this);
    ip[2].addActionListener(this);

    if (doingOnlyOne) {
      comb.setImageToShow(0);
    }

    // Without a Resolution element the combiner is never given lengths or units through
    // setLengths.
    if (resSupplied) { 
      comb.setLengths(linRes, eleRes, distanceUnits);
    }
    
    comb.setEnableBox(true);
    // probe types: 2 = read only, 1 = math, 0 = plain
    if (doingAnim) comb.setProbeType(2);
    else if (doingMath) {
      comb.setProbeType(1);
      // probe_number_format is read only in math mode; animation mode takes precedence over math
      // for the probe type.
      String pf = parent.getParameter("probe_number_format");
      if (pf != null)
        comb.setMathProbeFormat(pf);

    } else
      comb.setProbeType(0);

    setBorder(BorderFactory.createLineBorder(Color.BLACK));

    // Attempt to load earth image
    if (realTime) {
      // getImage returns without waiting for the basemap to load; the icon is handed to the Earth
      // Loc window when it opens.
      Image basemapImg = parent.getImage(parent.getCodeBase(),
                                         "images/bluemarb.jpg");
      earthIcon = new ImageIcon(basemapImg);
      if (earthIcon == null) {
        System.err.println("Basemap load failed.");
      }
    }

    validate(); // IMPORTANT !!

  }

  /* actionPerformed for JICE application. */
  public void actionPerformed(ActionEvent e) {
    // Most blocks below are plain if tests, so an event passes through every check that matches;
    // only reload_data, combiner and RBBActionEvent events return early.
    Object source = e.getSource();

    /* Check for re-load event first and process */
    if (e.getActionCommand().equals("reload_data")) {
      // A reload_data event carries the new band index in its ID, which updateOnePanel stores and
      // passes to the retriever.
      if (ip[0] != null) {
        if (source == ip[0]) {
          System.err.println("reload data Event came from Panel 1");
          updateOnePanel(0, e.getID());
        }
      }
      if (ip[1] != null) {
        if (source == ip[1]) {
          System.err.println("reload data Event came from Panel 2");
          updateOnePanel(1, e.getID());
        }
      }
      if (ip[2] != null) {
        if (source == ip[2]) {
          System.err.println("reload data Event came from Panel 3");
          updateOnePanel(2, e.getID());
        }
      }
      return;
    }

    /* Selected the earth location button */
    if (source == earthloc) {
      // Enables each panel's label, then opens a 760 by 500 window built around this object and
      // the basemap icon.
      if (ip[0] != null)
        ip[0].getLab().setEnabled(true);
      if (ip[1] != null)
        ip[1].getLab().setEnabled(true);
      if (ip[2] != null)
        ip[2].getLab().setEnabled(true);
      EarthPanel ep = new EarthPanel(this, "Select Earth Location",
                                     earthIcon);
      EarthFrame ef = new EarthFrame(this, ep,
                                     "Select Earth Location",
                                     "Select Earth Location");
      ef.setSize(760, 500);
      ef.show();
    }

    if (source == comb) {

      // box_on and box_off toggle all four plot buttons together; zoomed and unzoomed only toggle
      // Restore.
      if (e.getActionCommand().equals("box_off")) {
        scatter.setEnabled(false);
        scat3d.setEnabled(false);
        histo3d.setEnabled(false);
        histo.setEnabled(false);
        repaint();
      }
      if (e.getActionCommand().equals("box_on")) {
        scatter.setEnabled(true);
        scat3d.setEnabled(true);
        histo3d.setEnabled(true);
        histo.setEnabled(true);
        repaint();
      }

      if (e.getActionCommand().equals("zoomed")) {
        restore.setEnabled(true);
        repaint();
      }
      if (e.getActionCommand().equals("unzoomed")) {
        restore.setEnabled(false);
      }
      return;
    }

    if (e.getActionCommand().equals("RBBActionEvent")) {
      // Sent by a scatter plot registered through addRBBListener; null coordinates end the
      // handling without any change.
      int[] coor = ((GraphPlot) source).getRBBCoordinates();
      if (coor == null) return;

      // The mask replaces the display, so the color box is set back to Original, and a change
      // there triggers itemStateChanged, which calls comb.enhance(null); Restore is then offered.
      comb.makeMaskDisplay(coor);
      if (colorChoice != null) {
        colorChoice.setSelectedIndex(1);  // "original"
      }

      restore.setEnabled(true);
      return;
    }



    if (e.getActionCommand().equals("panel_selected") && doingImagesOnly) {
      // Clears the selection on every panel, then reselects only the source, making it the shown
      // image and moving the previous choice into lastSelectedPanel.
      for (int i=0; i<numberOfImages; i++) {
        if (ip[i] != null) {
          ip[i].setSelected(false);
          if (source == ip[i]) {
            ip[i].setSelected(true);
            comb.setImageToShow(i);
            lastSelectedPanel = selectedPanel;
            selectedPanel = i;
          }
        }
      }
    }

    if (e.getActionCommand().equals("gray_scaler_updated")) {
      if (source == gs) {
        // The same pointer array goes to all three panels, so their gray mappings stay identical,
        // and the combined image is then rebuilt.
        int[] ps = gs.getPointers();
        ip[0].setPointers(ps);
        ip[1].setPointers(ps);
        ip[2].setPointers(ps);
      }
      recombine();
    }


    if (source == scatter) {
      repaint();

      // handle scatter
      int inx[] = new int[] {-1, -1, -1};
      // Images-only mode pairs the last clicked panel with the one before it; if both are the
      // same, the next panel is used, wrapping past the last image. With two images and panel 1
      // clicked twice, lastSelectedPanel becomes 2, then wraps to 0.
      if (doingImagesOnly) {
        inx[0] = selectedPanel; 
        if (lastSelectedPanel == selectedPanel) {  // scatter against buddy
          lastSelectedPanel = selectedPanel+1;
          if (lastSelectedPanel > numberOfImages-1) {
            lastSelectedPanel = 0;
          }
        }
        inx[1] = lastSelectedPanel;

      } else {
        // Otherwise selected panels are gathered in index order. None selected gives 0 and 1; a
        // single one is paired with the next, where 3 is replaced by 1, so panel 2 alone gives 2
        // against 1; a third selection is cleared and ignored.
        int inxPointer = -1;
        for (int i=0; i<3; i++) {
          if (ip[i].isSelected()) {
            inxPointer++;
            inx[inxPointer] = i;
          }
        }
        if (inx[0] == -1) {
          ip[0].setSelected(true);
          inx[0] = 0;
          ip[1].setSelected(true);
          inx[1] = 1;
        }
        if (inx[1] == -1) {
          inx[1] = inx[0] + 1;
          if (inx[1] == 3) inx[1] = 1;
          ip[inx[1]].setSelected(true);
        }
        if (inx[2] != -1) {
          ip[inx[2]].setSelected(false);
        }
      }

      //////////////////////////////////////////////////////////////

      GraphPlot gplot = new GraphPlot(new Dimension(400,400));
      GraphFrame gf = new GraphFrame(gplot, "ICE Scatter Plot", 
                                     "ICE Scatter Plot");
      gplot.setBackground(Color.WHITE);
      gplot.setForeground(getForeground());

      // and listen
      gplot.addRBBListener(this, inx);

      // make axes
      double xyt[] = new double[] 
        {0., 32., 64., 96., 128., 160., 192., 224., 255.};
      // Nine ticks at gray levels 0, 32, ..., 224, 255; each tick label is the calibration string
      // for that level, and index 256 adds the unit in parentheses.
      String[] ys = new String[9];
      String[] xs = new String[9];

      String xlabel;
      if (calib[inx[0]][256].equals(" ")) {
        xlabel = ip[inx[0]].getName();
      } else {
        xlabel = ip[inx[0]].getName()+"  ("+calib[inx[0]][256] +")";
      }
      String ylabel;
      if (calib[inx[1]][256].equals(" ")) {
        ylabel = ip[inx[1]].getName();
      } else {
        ylabel = ip[inx[1]].getName()+"  ("+calib[inx[1]][256] +")";
      }
      for (int i=0; i<9; i++) {
        xs[i] = calib[inx[0]][(int) xyt[i]];
        ys[i] = calib[inx[1]][(int) xyt[i]];
      }

      gplot.addXAxis(xlabel, xs, xyt, ip[inx[0]].getNameColor());
      gplot.addYAxis(ylabel, ys, xyt, ip[inx[1]].getNameColor());

      // Points come in pixel pairs from the selected region; a pair with either value missing
      // becomes NaN on both axes instead of being dropped.
      int[] val0 = comb.getSelected(inx[0]);
      int[] val1 = comb.getSelected(inx[1]);
      double[] xp = new double[val1.length];
      double[] yp = new double[val1.length];
      for (int i=0; i<val1.length; i++) {
        if (val0[i] == missing || val1[i] == missing) {
          xp[i] = Double.NaN;
          yp[i] = Double.NaN;
        }
        else {
          xp[i] = val0[i];
          yp[i] = val1[i];
        }
      }

      gplot.setScatterPoints(xp, yp);

      gf.setSize(450, 450);
      gf.show();
    }
    if (source == scat3d) {
      repaint();

      // The 3D scatter always uses all three images and divides each gray level by 256, so 128
      // becomes 0.5 and 255 about 0.996; points with any missing value are skipped.
      XYZPlot p = new XYZPlot(new Dimension(400,400), ip[0].getName(),
                              ip[1].getName(), ip[2].getName());
      p.setBackground(Color.WHITE);

      int[] val1 = comb.getSelected(0);
      int[] val2 = comb.getSelected(1);
      int[] val3 = comb.getSelected(2);

      p.setLabelColors(ip[0].getNameColor(),ip[1].getNameColor(),
                       ip[2].getNameColor());

      p.setCenter(false);
      for (int i=0; i<val1.length; i++) {
        if (val1[i] != missing && val2[i] != missing && val3[i] != missing) {
          p.addPoint(val1[i]/256f, val2[i]/256f, val3[i]/256f);
        }
      }
      
      XYZFrame f = new XYZFrame(p, "ICE 3D Scatter plot");
      f.setSize(400,450);
      f.show();

    }
    if (source == histo) {
      repaint();

      // make histograms

      GraphPlot p = new GraphPlot(new Dimension(500, 500));
      GraphFrame gf = new GraphFrame(p, "ICE Histogram Plot", 
                                     "ICE Histogram Plot");
      p.setForeground(getForeground());
      p.setBackground(Color.WHITE);

      // make axes
      double xyt[] = new double[] 
        {0., 32., 64., 96., 128., 160., 192., 224., 255.};
      
      // One 33-bin count array per image, all sharing the same bin positions in bx.
      double[][] bc = new double[numberOfImages][];
      double[] bx = new double[33];

      double maxcnt = 0;
      for (int k=0; k<numberOfImages; k++) {
        String[] xlab = new String[9];
        for (int m=0; m<9; m++) {
          xlab[m] = calib[k][(int) xyt[m]];
        }

        String xlabel;
        if (calib[k][256].equals(" ")) {
          xlabel = ip[k].getName();
        } else {
          xlabel = ip[k].getName()+"  ("+calib[k][256] +")";
        }

        p.addXAxis(xlabel, xlab, xyt, ip[k].getNameColor());

        double cnt[] = new double[33];

        for (int m=0; m<33; m++) {
          cnt[m] = 0;
          bx[m] = 8*m;
        }
        bx[32] = 255 ;

        int[] val = comb.getSelected(k);
        for (int m=0; m< val.length; m++) {
          if (val[m] != missing) {
            // Bins are centred on multiples of 8: z = (v+4)/8, so 3 falls in bin 0, 4 in bin 1 and
            // 255 in bin 32, whose position is set to 255 rather than 256.
            int z = (val[m]+4)/8;
            if (z < 0) z = 0;              
            if (z > 32) z = 32;
            cnt[z]++;
            if (cnt[z] > maxcnt) {
              maxcnt = cnt[z];
            }
          }
        }

        bc[k] = cnt;

      }

      p.setBarPoints(bx, bc);
      gf.setSize(500, 500);
      gf.show();
    }

    if (source == histo3d) {
      repaint();
      // Panel pairing follows the same rules as for the 2D scatter plot above.
      int[] inx = new int[] {-1, -1, -1};
      if (doingImagesOnly) {
        inx[0] = selectedPanel; 
        if (lastSelectedPanel == selectedPanel) {  // hist against buddy
          lastSelectedPanel = selectedPanel+1;
          if (lastSelectedPanel > numberOfImages-1) {
            lastSelectedPanel = 0;
          }
        }
        inx[1] = lastSelectedPanel;

      } else {
        int inxPointer = -1;
        for (int i=0; i<3; i++) {
          if (ip[i].isSelected()) {
            inxPointer++;
            inx[inxPointer] = i;
          }
        }
        if (inx[0] == -1) {
          ip[0].setSelected(true);
          inx[0] = 0;
          ip[1].setSelected(true);
          inx[1] = 1;
        }
        if (inx[1] == -1) {
          inx[1] = inx[0] + 1;
          if (inx[1] == 3) inx[1] = 1;
          ip[inx[1]].setSelected(true);
        }
        if (inx[2] != -1) {
          ip[inx[2]].setSelected(false);
        }
      }

      //////////////////////////////////////////////////////////////
      int[] val1 = comb.getSelected(inx[0]);
      int[] val2 = comb.getSelected(inx[1]);
      XYZPlot p = new XYZPlot(new Dimension(400,400), ip[inx[0]].getName(),
                              ip[inx[1]].getName(), "Counts");

      p.setLabelColors(ip[inx[0]].getNameColor(),ip[inx[1]].getNameColor(),
                       Color.black);
      // 32 by 32 cells of 8 gray levels each; adding np2 = 4 rounds to the nearest cell and the
      // top is clamped, so 255 gives (255+4)/8 = 32, clamped to 31. The first grid index comes
      // from the second image, the second index from the first.
      int np = 32;
      int npd = 256/np;
      int np2 = npd/2;
      float[][] grid = new float[np][np];
      for (int i=0; i<np; i++) {
        for (int j=0; j<np; j++) {
          grid[i][j] = 0;
        }
      }

      for (int i=0; i<val1.length; i++) {

        if (val1[i] != missing && val2[i] != missing) {
          int ii = (val2[i]+np2)/npd;
          int jj = (val1[i]+np2)/npd;

          if (ii < 0) ii = 0;
          if (ii > np-1) ii = np-1;
          if (jj < 0) jj = 0;
          if (jj > np-1) jj = np-1;
          grid[ii][jj] += 1;
        }
      }

      p.addGrid(grid);
      XYZFrame f = new XYZFrame(p, "ICE 3D Histogram");
      f.setSize(400,450);
      f.show();
    
    }

    if (source == restore) {
      // At zoom factor 1, restoreImage undoes a changed display such as the scatter-plot mask;
      // otherwise the zoom is reset and roaming switched off.
      if (comb.getZoomFactor() == 1) {
        comb.restoreImage();
      } else {
        comb.resetZoom();
        comb.setRoamEnabled(false);
      }
      restore.setEnabled(false);
      repaint();
    }

    if (source == extrap) {
      if (extrapEnabled) {
        comb.setExtrapEnabled(false);
      } else {
        comb.setExtrapEnabled(true);
      }
      extrapEnabled = !extrapEnabled;
      repaint();
    }

    // Probe is a toggle: the combiner is told the opposite of the current flag, then the flag
    // flips.
    if (source == probe) {
      if (probeEnabled) {
        comb.setProbeEnabled(false);
      } else {
        comb.setProbeEnabled(true);
      }
      probeEnabled = !probeEnabled;
      repaint();
    }

    // Toggles animation and relabels the button; the color box returns to Original, clearing any
    // enhancement.
    if (source == animate) {
      if (isAnimating) {
        comb.stopAnimation();
        animate.setText("Animate");
      } else {
        comb.startAnimation();
        animate.setText("Stop");
      }
      isAnimating = !isAnimating;
      if (colorChoice != null) {
        colorChoice.setSelectedIndex(1);  // "original"
      }
      repaint();
    }

    if (source == step) {
      // Step stops any running animation, goes back to the original color table and shows the
      // next image in turn.
      if (isAnimating) {
        comb.stopAnimation();
        animate.setText("Animate");
      }
      isAnimating = false;
      if (colorChoice != null) {
        colorChoice.setSelectedIndex(1);  // "original"
      }
      comb.incrementImageToShow();
      repaint();
    }

   
    if (doingMath) {
      if (source == compute) recombine();
    }

  }

  /**
   * Rebuilds the combined image from the current settings: math mode sends coefficients and
   * operator indices, RGB mode the panels' color tables, and other modes the first image alone
   * with coefficient 1.
   */
  void recombine() {
    if (doingMath) {
      double val = 0;
      double val1 = 0;
      // An unparsable field logs the exception and counts as 0 in the checks below; if the first
      // field fails, the second is never read, so both count as 0.
      try {
        val = Double.parseDouble(tf[0].getText());
        val1 = Double.parseDouble(tf[1].getText());
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
      // A zero in either of the first two coefficients clears the first operator. With no first
      // operator and two nonzero coefficients, the second is forced to 0: 2 and 3 with a blank
      // operator leave 2 and 0.0.
      if (val == 0 || val1 == 0) {
        ops[0].setSelectedIndex(0);
      }
      if (ops[0].getSelectedIndex() == 0) {
        if (val != 0 && val1 != 0) {
          tf[1].setText("0.0");
          val1 = 0;
        }
      }
      double val2 = 0;
      try {
        val2 = Double.parseDouble(tf[2].getText());
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
      // A zero or unparsable third coefficient clears the second operator.
      if (val2 == 0) {
        ops[1].setSelectedIndex(0);
      }
      // The raw field texts go along with the parsed values.
      comb.combine(val, val1, val2, 
                   ops[0].getSelectedIndex(), ops[1].getSelectedIndex(),
                   tf[0].getText(), tf[1].getText(), tf[2].getText());
    }
    else if (doingRGB) {
      int[] c1 = ip[0].getRGBTable();
      int[] c2 = ip[1].getRGBTable();
      int[] c3 = ip[2].getRGBTable();
      comb.combine(c1, c2, c3);

      // Builds a 256-entry interleaved table for the color bar: entry i holds the panel 0, 1 and 2
      // values at 3i, 3i+1 and 3i+2, each cast to byte, so 200 is stored as -56 with the same low
      // 8 bits.
      byte nct[] = new byte[768];
      for (int i = 0; i < 256; i++) {
        nct[3*i] = (byte)c1[i];
        nct[3*i+1] = (byte)c2[i];
        nct[3*i+2] = (byte)c3[i];
      }
      cbar.setNewColorTable(nct);

    } else {
      comb.combine(1.0, 0.0, 0.0, 0, 0, "1", "0", "0");
    }
  }

  /**
   * Combo boxes report both deselection and selection; the color box handler reads the current
   * index either time, while each radio button handler runs only for its selected event.
   */
  public void itemStateChanged(ItemEvent e) {
    Object source = e.getSource();
    if (source == colorChoice) {
      // Index 0, Pick a color table, and index 1, Original, both clear the enhancement; index 2
      // upward selects colorTables[index - 2].
      int i = colorChoice.getSelectedIndex()-2;
      if (i > -1) {
        comb.enhance(colorTables[i]);
      } else {
        comb.enhance(null);
      }
      return;
    }

    // Zoom mode turns every other drag tool and the plot buttons off and hides any box; Restore
    // stays available only if the zoom factor is already 2 or more.
    if (source == zoombox && zoombox.isSelected()) {
      if (comb.getZoomFactor() < 2) restore.setEnabled(false);
      scatter.setEnabled(false);
      scat3d.setEnabled(false);
      histo.setEnabled(false);
      histo3d.setEnabled(false);
      comb.setEnableBox(false);
      comb.setEnableOutline(false);
      comb.setEnableTransect(false, null);
      comb.setEnableDistance(false);
      comb.setRoamEnabled(false);
      comb.setShowBox(false); // clean up if box
      comb.setZoomEnabled(true);
      repaint();
      return;
    }

    // Select and outline modes leave the plot buttons as they are; the combiner's box events then
    // set their enabled state.
    if (source == selectbox && selectbox.isSelected()) {
      comb.setEnableBox(true);
      comb.setRoamEnabled(false);
      comb.setZoomEnabled(false);
      comb.setEnableDistance(false);
      comb.setEnableTransect(false, null);
      repaint();
      return;
    }

    if (source == outlinebox && outlinebox.isSelected()) {
      comb.setEnableOutline(true);
      comb.setRoamEnabled(false);
      comb.setZoomEnabled(false);
      comb.setEnableDistance(false);
      comb.setEnableTransect(false, null);
      repaint();
      return;
    }
    if (source == distance && distance.isSelected()) {
      comb.setEnableBox(false);
      comb.setRoamEnabled(false);
      comb.setZoomEnabled(false);
      comb.setEnableTransect(false, null);
      comb.setEnableDistance(true);
      repaint();
      return;
    }

    // Picking an operator makes sure its operands are nonzero: a field that is 0 or unparsable is
    // reset to 1.0. For the second operator, the second coefficient is also checked when the first
    // operator is blank.
    if (doingMath) {
      if (source == ops[0]) {
        if (ops[0].getSelectedIndex() != 0) {
          double val = 0;
          try {
            val = Double.parseDouble(tf[0].getText());
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
          if (val == 0) {
            tf[0].setText("1.0");
          }
          val = 0;
          try {
            val = Double.parseDouble(tf[1].getText());
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
          if (val == 0) {
            tf[1].setText("1.0");
          }
        }
      } else if (source == ops[1]) {
        if (ops[1].getSelectedIndex() != 0) {
          double val = 0;
          try {
            val = Double.parseDouble(tf[2].getText());
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
          if (val == 0) {
            tf[2].setText("1.0");
          }
          if (ops[0].getSelectedIndex() == 0) {
            val = 0;
            try {
              val = Double.parseDouble(tf[1].getText());
            } catch (NumberFormatException nfe) {
              nfe.printStackTrace();
            }
            if (val == 0) {
              tf[1].setText("1.0");
            }
          }
        } 
      }
    }

    // Transect mode hands all panels to the combiner and turns off every other drag tool and the
    // plot buttons.
    if (source == transectbox && transectbox.isSelected()) {
      int[] inx = new int[] {-1, -1, -1};
      int inxPointer = -1;
      for (int i=0; i<3; i++) {
        if (ip[i].isSelected()) {
          inxPointer++;
          inx[inxPointer] = i;
        }
      }
      comb.setEnableTransect(true, ip);
      scatter.setEnabled(false);
      scat3d.setEnabled(false);
      histo.setEnabled(false);
      histo3d.setEnabled(false);
      comb.setEnableBox(false);
      comb.setEnableOutline(false);
      comb.setShowBox(false); // clean up if box
      comb.setRoamEnabled(false);
      comb.setZoomEnabled(false);
      comb.setEnableDistance(false);
      repaint();
      return;
    }

  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    // The initial combine happens only on the first paint; later paints only draw the component.
    if (!firstPaint) return;
    recombine();
    if (!doingMath && !doingRGB) {
      comb.setImageToShow(0);
    }
    firstPaint = false;
  }

  /**
   * Shows a wait cursor on the parent container and records the requested band before starting a
   * retriever thread for one panel with the current location strings, magnification and shared
   * components.
   */
  public void updateOnePanel(int panelIndex, int newBandIndex) {
    getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    bandIndex[panelIndex] = newBandIndex;

    ImageRetriever ir =
     new ImageRetriever(parent, (curLat + ""), (curLon + ""), magFactor,
                         missingValues[panelIndex], newBandIndex, panelIndex,
                         ip, channels, bands, comb, this, earthloc, busy,
                         xgui, ygui, mode, imageColorTables);
    ir.start();
  }

  public void update(int x, int y, String newMag) {
    // Grid values are divided by 100 and rounded to two decimals: a latArray value of 3456 gives
    // 34.56, and a lonArray value of -300 gives -3.0.
    curLat = Float.parseFloat(DF2.format(latArray[x][y]/100.0f));
    curLon = Float.parseFloat(DF2.format(lonArray[x][y]/100.0f));
    magFactor = newMag;
    // Every slot is reloaded with its current band, starting one ImageRetriever per image.
    for (int imgIdx = 0; imgIdx < numImages; imgIdx++) {
      updateOnePanel(imgIdx, bandIndex[imgIdx]);
    }
  }
}
