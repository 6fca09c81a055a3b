/*
 * Displays up to three 8-bit gray image planes in a fixed 540×405 Swing panel, either merged into
 * an RGB composite through per-plane color maps, combined by arithmetic into a rescaled gray
 * result, or shown one at a time, including a timed cycle on a background thread. The three
 * setImage methods load the planes, with setImageRed first because it fixes the image size and
 * allocates the float result buffer the others rely on. Drawing always takes combinedImage, while
 * holdCombinedImage keeps the unenhanced base that each enhancement table or mask is reapplied to.
 * Mouse handlers drive zoom and roam, box or freehand outline selection with area and average
 * readouts, distance lines, transect plots and a value probe. All of these turn window positions
 * into image pixels through toImageXY, whose visible-window fields paint recomputes on each call.
 * Mode changes are reported to a single ActionListener as the commands "zoomed", "unzoomed",
 * "box_on" and "box_off".
 */
package rco.ice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Registers itself as its own mouse and mouse-motion listener in the constructor, and is the
 * Runnable passed to the animation thread.
 */
public class ImageCombiner extends JPanel 
               implements Runnable, MouseListener, MouseMotionListener {

   final boolean debug = false;

   /**
    * Pixel planes in row-major order, indexed x + imageWidth*y; values are always read with &0xff
    * so stored bytes give 0..255 rather than negative numbers.
    */
   byte red[], green[], blue[];
   /**
    * One float per pixel holding the arithmetic combine result; NaN marks a missing pixel, and the
    * code tests for it with the self-comparison v == v, which is false only for NaN.
    */
   float fcomb[];
   /**
    * Set by getPointValue to the fcomb value under the probe and shown by probe type 1.
    */
   float mathResult;
   /**
    * cmin and cmax span the non-missing fcomb values, and scale maps that span onto 0..255; the
    * three together also invert the mapping for color bar and transect axis labels.
    */
   float cmax, cmin, scale;
   /**
    * When true, area averages, transects and color bar labels read fcomb instead of a raw plane;
    * the RGB combine clears it and setDoingMath sets it.
    */
   boolean doingMath=false;
   String redName, greenName, blueName;
   /**
    * Per plane, entries 0..255 are display text for each raw value, entry 256 is a unit suffix
    * where " " means none, and [0][257] equal to "R" marks a reversed scale for the probe graph.
    */
   String[][] calib;
   /**
    * nav[0],nav[1] are latitude and longitude at image row 0, column 0; nav[2],nav[3] are those at
    * the last row and column; nav[4] is the number of decimals kept in getLatLongValue.
    */
   double nav[];
   boolean isNavigated=false;
   boolean isCalReversed=false;
   /**
    * Set by the matching setImage methods; both combine methods do nothing useful until the needed
    * flags are true.
    */
   boolean gotRed, gotGreen, gotBlue;

   Dimension mySize;

   /**
    * combinedImage is what paint draws, holdCombinedImage is the base copy enhancements and
    * restoreImage start from, and bufferImage is the off-screen drawing surface.
    */
   Image combinedImage=null, holdCombinedImage=null, 
         bufferImage=null;

   /**
    * Source objects for single-image display, indexed 0..2 like the planes.
    */
   ImageGrayPixels images[];
   Graphics bg;
   final int HEIGHT = 405;
   final int WIDTH = 540;
   /**
    * displayWidth and displayHeight are the window area covered by the image; unzoomed, paint
    * derives them from displayScale, the larger of xmpy and ympy, so the aspect ratio is kept: a
    * 1080×405 image gives scale 2 and a 540×203 display.
    */
   int displayHeight = HEIGHT;
   int displayWidth = WIDTH;
   double displayScale = 1.0;

   int imageHeight, imageWidth;

   /** value stored for missing data (default=-1)*/
   int missing = -1;
   /**
    * Per plane, indexed by raw value 0..255, true where that value counts as missing data.
    */
   boolean missingTable[][];
   boolean isDragging, showBox, enableBox, isOutline, isTransect, 
                 isDistance;

   int transectImage;
   String transectName;
   String[] transectNames;

   /**
    * Freehand selection in window coordinates, built point by point while dragging and closed on
    * release.
    */
   Polygon outline;

   /**
    * Press position, shared by box, outline, transect and distance modes as the start point.
    */
   int xMouseOrigin=0, yMouseOrigin=0;
   /**
    * xMouseEnd,yMouseEnd follow the drag; probeX,probeY are the probe position; probeType picks
    * the probe display: 0 values, 1 math result, anything else a small profile graph.
    */
   int xMouse=0, yMouse=0, xMouseEnd=0, yMouseEnd=0, probeX=0,
                probeY=0, probeType=0;
   int boxWidth=0, boxHeight=0;
   //multiplier to map window coordinates into image coordinates
   double xmpy=1.0, ympy=1.0;

   /**
    * The single listener told about zoom and selection changes; addActionListener replaces it
    * rather than adding another.
    */
   ActionListener mom;

   /**
    * zoomFactor is the integer magnification, xZoom,yZoom the panel-space shift of the zoomed
    * view, and xOffset,yOffset the extra shift of an ongoing roam drag until the mouse is
    * released.
    */
   int zoomFactor, xZoom, yZoom, xOffset, yOffset;
   /**
    * Ground lengths of one pixel step along a row and along a column, used by getDistance when
    * there is no navigation.
    */
   double distPerPixel=1, distPerLine=1;
   String distUnit;
   boolean isZoomed, zoomEnabled, roamEnabled, isRoaming;

   /**
    * True while the animation thread runs; the RGB and arithmetic combines skip pixel work or
    * repaints while it is set.
    */
   boolean isRunning=false;
   boolean probeEnabled=false;

   /**set when the animation has stopped*/
   boolean canShowSingleImage;

   /**
    * Index of the single plane shown; -1 means none yet, and incrementImageToShow moves it on
    * before use.
    */
   int imageToShowIndex=-1;

   int counter=0;

   TableEnhance te;

   /**
    * Last table given to enhance, reapplied when the shown image changes.
    */
   byte lastEnhanceTable[];

   ColorBar cbar;

   MPLabel imageName;

   public ImageCombiner(int numImages, String[][] 
              calibration, double[] navigation, String unit,
               MPLabel label, ColorBar colorBar) {
      distUnit = unit;
      if (distUnit == null) distUnit = "km";
      // Degrees of great-circle arc times distMult gives distance: 111.1 km, 69 mi, 60 nmi or
      // 111100 m per degree; any other unit keeps the km factor.
      distMult = 111.1;
      if (distUnit.equalsIgnoreCase("mi")) distMult = 69;
      if (distUnit.equalsIgnoreCase("nmi")) distMult = 60;
      if (distUnit.equalsIgnoreCase("m")) distMult = 111100;

      numberOfImages = numImages;
      // In two-image mode the blue slot receives the arithmetic result so it can be used as a
      // third operand.
      if (numberOfImages==2) doingOnlyTwo = true;
      imageName = label;
      imageLabel = new String[3];
      calib = calibration;
      // colors is an instance field, so each panel darkens its own green once; the darker shade is
      // used for probe text.
      colors[1] = colors[1].darker();

      showArea = false;
      nav = navigation;
      // Navigation turns on lat/lon probing, great-circle distances and the area readout.
      if (nav != null) {
         isNavigated = true;
         showArea = true;
      }

      // Rows are filled by the setImage methods; a plane never set leaves its row null.
      missingTable = new boolean[3][];
      redName = "Red";
      greenName = "Green";
      blueName = "Blue";

      transectImage = 0;
      transectName = " ";

      mySize = new Dimension(WIDTH, HEIGHT);

      //MouseListeners
      addMouseListener(this);
      addMouseMotionListener(this);

      //ActionListener
      mom = null;
      zoomFactor = 1;
      xZoom = 0; yZoom = 0;
      xOffset = 0; yOffset = 0;

      isZoomed = false;
      zoomEnabled = false;
      isRoaming = false;
      roamEnabled = false;

      images = new ImageGrayPixels[3];

      te = new TableEnhance();
      mathResult = Float.NaN;
      df = new DecimalFormat("#####.000");
      //color bar
      cbar = colorBar;
      // The color bar shares this panel's TableEnhance and starts with the first plane's
      // calibration.
      cbar.setTableEnhance(te);
      cbar.setCalToShow(0, null);
      cbar.setCalVal(calibration);

      xFirst = 0;
      yFirst = 0;
      xFirst = WIDTH;
      yFirst = HEIGHT;
   }

   public void addActionListener(ActionListener e) {
      mom = e;
   }

   /**
    * Fixes imageWidth and imageHeight for everything else, so it must run before setImageGreen,
    * setImageBlue, combine or any mouse mapping.
    */
   public void setImageRed(ImageGrayPixels image, String name) {
      imageHeight = image.getHeight();
      imageWidth = image.getWidth();
      // Until the first zoomed paint, the visible source window is the whole image.
      xLast = imageWidth;
      yLast = imageHeight;
      // Reallocated on each call, so earlier arithmetic results are dropped.
      fcomb = new float[imageWidth * imageHeight];
      // Window-to-image ratios, e.g. a 1080-pixel-wide image gives xmpy 2.0; paint takes the
      // larger of the two as displayScale.
      xmpy = (double)imageWidth / WIDTH;
      ympy = (double)imageHeight / HEIGHT;
      red = image.getPixels();
      // A short plane only prints a warning; loading continues.
      if (red.length < 100) {
         System.out.println("####  Possible invalid image for red = "+
                 image.getName());
      }
      missingTable[0] = image.getMissingTable();
      gotRed = true;
      imageLabel[0] = name;
      // Appends the unit in parentheses when the calibration has one, e.g. "Temp (K)".
      if (!calib[0][256].equals(" ")) imageLabel[0] = name+" ("+calib[0][256]+")";
      images[0] = image;
   }

   public void setImageGreen(ImageGrayPixels image, String name) {
      // A null image is ignored and leaves gotGreen and the previous plane as they were.
      if (image == null) return;
      green = image.getPixels();
      if (green.length < 100) {
         System.out.println("####  Possible invalid image for green = "+
                 image.getName());
      }
      missingTable[1] = image.getMissingTable();
      gotGreen = true;
      imageLabel[1] = name;
      if (!calib[1][256].equals(" ")) imageLabel[1] = name+" ("+calib[1][256]+")";
      images[1] = image;
   }

   public void setImageBlue(ImageGrayPixels image, String name) {
      // A null image is ignored and leaves gotBlue and the previous plane as they were.
      if (image == null) return;
      blue = image.getPixels();
      if (blue.length < 100) {
         System.out.println("####  Possible invalid image for blue = "+
                 image.getName());
      }
      missingTable[2] = image.getMissingTable();
      gotBlue = true;
      imageLabel[2] = name;
      if (!calib[2][256].equals(" ")) imageLabel[2] = name+" ("+calib[2][256]+")";
      images[2] = image;
   }

   /**
    * Receives the arithmetic result when it becomes the third image in two-image mode.
    */
   ImageMathPanel ip = null;
   public void setImageMathPanel(ImageMathPanel panel) {
      ip = panel;
   }

   /**
    * Reads ARGB ints for the full image size; a grab error is printed and the array is returned
    * anyway.
    */
   private int[] getPixels(Image img) {
      int[] pix = new int[imageWidth * imageHeight];
      PixelGrabber pg = new PixelGrabber(img, 0, 0,
            imageWidth, imageHeight, pix, 0, imageWidth);

      try {
         pg.grabPixels();
      } catch (Exception e) {
         System.out.println("Error grabbing:"+e);
      }
      return pix;
   }

   /**
    * Wraps an ARGB array, with scanline length imageWidth, as a displayable image.
    */
   private Image setImage(int[] pixels) {
      return createImage(new
        MemoryImageSource(imageWidth, imageHeight, pixels, 0,imageWidth));
   }

   /**
    * returns a copy of the image scaled to the current image size
    * @param source image to be copied
    */
   private Image setImage(Image source) {
      // SCALE_REPLICATE copies pixels without smoothing, so values are kept exactly.
      return source.getScaledInstance(imageWidth,imageHeight,Image.SCALE_REPLICATE);
   }

   /**
    * Indexed by the op codes 0..5 of the arithmetic combine; entry 0 is the word used when there
    * is no operator.
    */
   String opcode[] = {"Result", " + ", " - ", " \u00D7 ",
                 " / ", " NDVI "};

   /**
    * Enables the area and average readout; set when navigated, or by setLengths when both pixel
    * lengths are positive.
    */
   boolean showArea;
   /**
    * Reused return buffer: each computeOutlineArea call overwrites what the previous caller got.
    */
   float atotal[]={0,0};
   /**
    * Returns null when showArea is off; otherwise [total area, mean value] over the selection in
    * image pixels. Each pixel adds the product of its distance to the right neighbour and to the
    * one below, so with distPerPixel 2 and distPerLine 3 each pixel adds 6.
    */
   private float[] computeOutlineArea() {
      if (!showArea) return null;
      Polygon p = new Polygon();
      Rectangle r;
      if (isOutline) {
         for (int i=0; i<outline.npoints; i++) {
            int xy[] = toImageXY(outline.xpoints[i], outline.ypoints[i]);
            p.addPoint(xy[0], xy[1]);
         }
         r = p.getBounds();
      }
      else {
         int rxy[], exy[];
         // The box corners are taken one window pixel inside the drawn rectangle.
         rxy = toImageXY(xMouseOrigin+1, yMouseOrigin+1);
         exy = toImageXY(xMouseOrigin+boxWidth-1, yMouseOrigin+boxHeight-1);
         r = new Rectangle(rxy[0], rxy[1], exy[0]-rxy[0]+1, exy[1]-rxy[1]+1);
      }
      int xyo[] = new int[2];
      int xye[] = new int[2];
      float total = 0;
      float vtot = 0, vsum = 0;

      for (int x=0; x<r.width; x++) {
         for (int y=0; y<r.height; y++) {
            int x0 = x+r.x;
            int y0 = y+r.y;
            // Box mode counts every pixel of the rectangle; outline mode only those the polygon
            // contains.
            if (!isOutline || p.contains(x0, y0)) {
               xyo[0] = x0; xyo[1] = y0;
               xye[0] = x0+1; xye[1] = y0;
               double d1 = getDistance(xyo, xye);

               xye[0] = x0; xye[1] = y0+1;
               double d2 = getDistance(xyo, xye);
               total += (d1*d2);

               int tval;
               int k = x0 + imageWidth*y0;
               // With no math result and no single image shown (index -1), only area accumulates
               // and the mean stays NaN.
               if (doingMath) {
                  if (fcomb[k] == fcomb[k]) {
                     vtot += fcomb[k];
                     vsum++;
                  }
               }
               else if (imageToShowIndex == 0) {
                  tval = red[k]&0xff;
                  if (!missingTable[0][tval]) {
                     vtot += (red[k]&0xff);
                     vsum++;
                  }
               }
               else if (imageToShowIndex == 1) {
                  tval = green[k]&0xff;
                  if (!missingTable[1][tval]) {
                     vtot += (green[k]&0xff);
                     vsum++;
                  }
               }
               else if (imageToShowIndex == 2) {
                  tval = blue[k]&0xff;
                  if (!missingTable[2][tval]) {
                     vtot += (blue[k]&0xff);
                     vsum++;
                  }
               }
            }
         }
      }
      atotal[0] = total;
      // The mean needs more than one valid pixel; otherwise it is NaN and paint omits the average
      // line.
      atotal[1] = (vsum > 1) ? (vtot/vsum) : Float.NaN;
      return atotal;
   }

   /**
    * Returns raw values of one plane (0 red, 1 green, any other value blue) for each selected
    * pixel, with missing values and out-of-range indexes replaced by missing (-1). Outline mode
    * lists polygon pixels column by column and returns null if there are none; box mode lists the
    * rectangle row by row.
    */
   public int[] getSelected(int which) {

      int sample[] = null;
      if (isOutline) {
         Vector v = new Vector();
         Polygon p = new Polygon();
         for (int i=0; i<outline.npoints; i++) {
            int xy[] = toImageXY(outline.xpoints[i], outline.ypoints[i]);
            p.addPoint(xy[0], xy[1]);
         }
         Rectangle r = p.getBounds();
         for (int x=0; x<r.width; x++) {
            for (int y=0; y<=r.height; y++) {
               int x0 = x+r.x;
               int y0 = y+r.y;
               if (p.contains(x0, y0)) v.addElement(new Point(x0, y0));
            }
         }
         if (v.size() < 1) return null;
         sample = new int[v.size()];

         for (int m=0; m<v.size(); m++) {
            Point pt = (Point)v.elementAt(m);
            int k = pt.x + imageWidth*pt.y;
            try {
               if (which == 0) {
                  sample[m] = red[k]&0xff;
                  if (missingTable[0][sample[m]]) sample[m] = missing;
               }
               else if (which == 1) {
                  sample[m] = green[k]&0xff;
                  if (missingTable[1][sample[m]]) sample[m] = missing;
               }
               else {
                  sample[m] = blue[k]&0xff;
                  if (missingTable[2][sample[m]]) sample[m] = missing;
               }
            }
            catch (ArrayIndexOutOfBoundsException aio){
               sample[m] = missing;
            }
         }
      }
      else {
         // Box corners here include the origin pixel itself, unlike the area readout.
         int xy[] = toImageXY(xMouseOrigin, yMouseOrigin);
         int xye[] = toImageXY(xMouseOrigin+boxWidth-1,
                                yMouseOrigin+boxHeight-1);
         int sbwidth = xye[0] - xy[0] +1; 
         int sbheight = xye[1] - xy[1] +1; 
   
         sample = new int[sbwidth*sbheight];
         int m=0;
         for (int i=0; i<sbheight; i++) {
            for (int j=0; j<sbwidth; j++) {
               int k = j + xy[0] + imageWidth*(i+xy[1]);
               try {
                  if (which == 0) {
                     sample[m] = red[k]&0xff;
                     if (missingTable[0][sample[m]]) sample[m] = missing;
                  }
                  else if (which == 1) {
                     sample[m] = green[k]&0xff;
                     if (missingTable[1][sample[m]]) sample[m] = missing;
                  }
                  else {
                     sample[m] = blue[k]&0xff;
                     if (missingTable[2][sample[m]]) sample[m] = missing;
                  }
               }
               catch (ArrayIndexOutOfBoundsException aio) {
                  sample[m] = missing;
               }
               m++;
            }
         }
      }
      return sample;
   }

   double distMult;
   /**
    * Distance from the press point to the current drag end, both mapped to image pixels.
    */
   public double getDistance() {
      return getDistance(toImageXY(xMouseOrigin, yMouseOrigin),
                         toImageXY(xMouseEnd, yMouseEnd));
   }

   /**
    * Navigated: spherical law of cosines gives the arc in degrees, times distMult; two equator
    * points 1° of longitude apart give 111.1 km. Otherwise plain Euclidean length: 3 pixels with
    * distPerPixel 2 and 4 lines with distPerLine 2 give sqrt(36+64) = 10.
    */
   public double getDistance(int[] xyo, int[] xye) {
      double dist = 0;
      if (isNavigated) {
         double[] ll0 = getLatLon(xyo);
         double[] ll2 = getLatLon(xye);
         dist = Math.acos(Math.sin(ll0[0]*RAD) * Math.sin(ll2[0]*RAD)
                     + Math.cos(ll0[0]*RAD) * Math.cos(ll2[0]*RAD) 
                            * Math.cos((ll0[1]-ll2[1])*RAD))/RAD * distMult;
      }
      else {
         double dx = (xyo[0]-xye[0]) * distPerPixel;
         double dy = (xyo[1]-xye[1]) * distPerLine;
         dist = Math.sqrt(dx*dx + dy*dy);
      }
      return dist;
   }

   public String getDistanceLabel() {
      double dist = getDistance();
      // The "###" pattern rounds to a whole number, e.g. 12.6 km shows as "13 km".
      DecimalFormat dfs = new DecimalFormat("###");
      return dfs.format(dist)+" "+distUnit;
   }

   GraphPlot ptran = null;
   GraphFrame ftran = null;
   /**
    * Text colors of the three planes in the value probe.
    */
   Color colors[] = {Color.red, Color.green, Color.blue};

   /**
    * Samples along the line from press to drag end, one sample per whole pixel of line length:
    * from (0,0) to (30,40) gives 50 samples at steps of 1/50, the end point excluded. Requires the
    * plot window built by mousePressed in transect mode.
    */
   public void getTransectPoints() {

      int xy[] = toImageXY(xMouseOrigin, yMouseOrigin);
      int xye[] = toImageXY(xMouseEnd, yMouseEnd);
      double dx = xy[0]-xye[0];
      double dy = xy[1]-xye[1];
      int pts = (int)Math.sqrt(dx*dx + dy*dy);
      double sample[][];
      // Math mode plots the single result, rescaled to 0..255 with cmin and scale so it matches
      // the y axis built in mousePressed; missing pixels become NaN.
      if (numberOfImages == 1 || doingMath) sample = new double[1][pts];
      else sample = new double[numberOfImages][pts];

      int x0, y0, k;
      for (int i=0; i<pts; i++) {
         x0 = Math.round(xy[0] + (float)((xye[0]-xy[0])*i)/pts);
         y0 = Math.round(xy[1] + (float)((xye[1]-xy[1])*i)/pts);
         k = x0 + imageWidth*y0;
         if (k < imageHeight*imageWidth && k >= 0) {
            if (doingMath) { 
               if (fcomb[k] != fcomb[k]) sample[0][i] = Double.NaN;
               else sample[0][i] = Math.round((fcomb[k] - cmin)*scale);
            }
            else {
               sample[0][i] = red[k]&0xff;
               if (missingTable[0][red[k]&0xff]) sample[0][i] = Double.NaN;
               if (numberOfImages > 1) {
                  sample[1][i] = green[k]&0xff;
                  if (missingTable[1][green[k]&0xff]) sample[1][i]=Double.NaN;
                  if (numberOfImages > 2) {
                     sample[2][i] = blue[k]&0xff;
                     if (missingTable[2][blue[k]&0xff]) sample[2][i]=Double.NaN;
                  }
               }
            }
         }
         //point outside the image: repeat the previous sample
         else {
            sample[0][i] = sample[0][i-1];
            if (!doingMath && numberOfImages>1) {
               if (numberOfImages >= 2) sample[1][i] = sample[1][i-1];
               if (numberOfImages == 3) sample[2][i] = sample[2][i-1];
            }
         }
      }

      // Nine x-axis labels at eighths of the total distance, e.g. 80 gives 0, 10, ... 80.
      String slab[] = new String[9];
      DecimalFormat dfs = new DecimalFormat("###");
      double dist = getDistance();
      for (int i=0; i<9; i++) slab[i] = dfs.format(dist*i/8);
      ptran.setTransectPoints(sample, slab);
      ftran.toFront();
   }

   /**
    * Returns " " without navigation; otherwise cuts, without rounding, each number to nav[4]
    * decimals: "45.123456" with nav[4] 2 gives dec 2, newlen 4 and "45.12".
    */
   public String getLatLongValue(int x, int y) {
      String ret = " ";
      if (!isNavigated) return ret;
      double latlon[] = getLatLon(x, y);
      String lonst = String.valueOf(latlon[1]);
      String latst = String.valueOf(latlon[0]);
      int dec = lonst.indexOf(".") ;
      if (dec > 0) {
         int newlen = dec + (int)nav[4];
         if (newlen < lonst.length()) {
            lonst = lonst.substring(0, newlen+1);
         }
      }
      dec = latst.indexOf(".");
      if (dec > 0) {
         int newlen = dec + (int)nav[4];
         if (newlen < latst.length()) {
            latst = latst.substring(0,newlen+1);
         }
      }
      ret = "Lat=" + latst + " Lon=" + lonst;
      return ret;
   }

   /**
    * Degrees-to-radians factor, about pi/180.
    */
   final double RAD = 0.01745328252;
   /**
    * returns Lat,Lon array for point on screen
    * @param x mouse x position (horizontal)
    * @param y mouse y position (vertical)
    * @return latlon double arrays with latitude and
    * longitude values [lat, lon] based on ICE navigation
    * for x, y (requires navigation)
    */
   public double[] getLatLon(int x, int y) {
      return getLatLon(toImageXY(x, y));
   }

   /**
    * Linear interpolation between the corner values: with imageHeight 101, nav[0] 50 and nav[2]
    * 40, row 50 gives latitude 45.
    */
   public double[] getLatLon(int[] xy) {
      double[] retvals = new double[2];
      retvals[0] = nav[0] + (nav[2]-nav[0])*xy[1] /(imageHeight-1);
      retvals[1] = nav[1] + (nav[3]-nav[1])*xy[0] /(imageWidth-1);
      return retvals;
   }

   int xImage, yImage;
   /**
    * Maps a window pixel through the visible source window xFirst..xLast over displayWidth, using
    * x+1 and truncation, then clamps to the image. Unzoomed with a 1080-wide image on 540 display
    * pixels, x 0 gives 2 and x 539 gives 1080, clamped to 1079. Also leaves the result in
    * xImage,yImage.
    */
   public int[] toImageXY(int x, int y) {
      xImage = xFirst + (int)((xLast-xFirst)*((x+1.0f)/displayWidth));
      if (xImage < 0) xImage = 0;
      if (xImage > imageWidth-1) xImage = imageWidth-1;
      yImage = yFirst + (int)((yLast-yFirst)*((y+1.0f)/displayHeight));
      if (yImage < 0) yImage = 0;
      if (yImage > imageHeight-1) yImage = imageHeight-1;
      int[] ret = new int[2];
      ret[0] = xImage;
      ret[1] = yImage;
      return ret;
   }

   /**
    * Raw values of the planes under a window point; with a single image, entries 1 and 2 stay 0.
    * As a side effect stores the fcomb value in mathResult.
    */
   public int[] getPointValue(int x, int y) { 
      int[] xy = toImageXY(x, y);
      int k = xy[0] + imageWidth*xy[1];
      int[] sample = new int[3];
      sample[0] = red[k]&0xff;
      if (numberOfImages > 1) {
         sample[1] = green[k]&0xff;
         sample[2] = blue[k]&0xff;
      }
      mathResult = fcomb[k];
      return sample;
   }

   /**
    * combines the three image planes, each mapped through its
    * own color map, into one RGB image
    */
   public void combine(int[] redMap, int[] greenMap, int[] blueMap) {
      // Switching to the RGB composite ends math mode and allows no single-image display.
      canShowSingleImage = false;
      doingMath = false;
      if (combinedImage != null) combinedImage.flush();
      if (gotRed && gotGreen && gotBlue) {
         int i, k, comb[]; 
         comb = new int[imageHeight*imageWidth];
         // While animating, comb stays all zeros, so the image built is fully transparent black.
         if (!isRunning) {
            for (i=0; i < comb.length; i++) {
               k = red[i]&0xff;
               // Each map supplies alpha plus its own channel: red keeps bits 16..23, green 8..15,
               // blue 0..7, and OR joins them into one ARGB pixel.
               comb[i] = redMap[k]&0xffff0000;
               k = green[i]&0xff;
               comb[i] = comb[i] | (greenMap[k]&0xff00ff00);
               k = blue[i]&0xff;
               comb[i] = comb[i] | (blueMap[k]&0xff0000ff);
            }
         }

         combinedImage = setImage(comb);
         if (holdCombinedImage != null) holdCombinedImage.flush();
         // The scaled copy becomes the base that enhancements and restoreImage start from.
         holdCombinedImage = setImage(combinedImage);
         if (!isRunning) repaint();
      }
      else {
         combinedImage = null;
      }
   }

   /**
    * paint returns at once while false, so a half-swapped or half-enhanced image is never drawn.
    */
   boolean ok2repaint = true;
   /**
    * Advances to the next plane, wrapping from numberOfImages-1 back to 0, loads its image as both
    * shown and base copy, updates label and color bar, and returns the new index.
    */
   public int incrementImageToShow() {
      ok2repaint = false;
      imageToShowIndex++;

      if (imageToShowIndex > numberOfImages-1) imageToShowIndex = 0;

      if (combinedImage != null) combinedImage.flush();
      if (holdCombinedImage != null) holdCombinedImage.flush();
      combinedImage = images[imageToShowIndex].getImage();
      holdCombinedImage = setImage(combinedImage);
      if (imageLabel[imageToShowIndex] != null) {
         imageName.setText(imageLabel[imageToShowIndex], imageToShowIndex);
         // Reapplies whichever table exists; per-image color tables take precedence in
         // doEnhancement.
         if (lastEnhanceTable!= null || imageColorTables != null) {
            doEnhancement(imageToShowIndex);
         }
         cbar.setCalToShow(imageToShowIndex, missingTable[imageToShowIndex]);
         ok2repaint = true;
         repaint();
      }
      return imageToShowIndex;
   }

   public void setImageToShow(int index) {
      // One is subtracted because incrementImageToShow adds it back; an index equal to
      // numberOfImages wraps to 0.
      imageToShowIndex = index-1;
      incrementImageToShow();
   }

   public void setDoingMath(boolean doMath) {
      doingMath = doMath;
   }

   /**
    * limits holds [low0, high0, low1, high1, channel0, channel1], channels 0..2 being red, green,
    * blue. Pixels whose two channel values both lie in their inclusive ranges turn opaque magenta
    * over the base image; holdCombinedImage itself is left unchanged, so restoreImage removes the
    * mask.
    */
   public void makeMaskDisplay(int limits[]) {
      int mask[] = getPixels(holdCombinedImage);
      int low0 = limits[0];
      int high0 = limits[1];
      int low1 = limits[2];
      int high1 = limits[3];
      int channel0 = limits[4];
      int channel1 = limits[5];
      int k;
      int rgb[] = new int[3];
      for (k=0; k<imageHeight*imageWidth; k++) {
         rgb[0] = red[k]&0xff;
         rgb[1] = green[k]&0xff;
         rgb[2] = blue[k]&0xff;
         if (rgb[channel0] <= high0 && rgb[channel0] >= low0 &&
           rgb[channel1] <= high1 && rgb[channel1] >= low1) {
            mask[k] = 0xffff00ff;
         }
      }
      if (combinedImage != null) combinedImage.flush();
      System.gc(); 
      combinedImage = setImage(mask);
      repaint();
   }

   int numberOfImages;
   String imageLabel[];
   DecimalFormat df;
   boolean doingOnlyTwo=false;
   /**
    * Arithmetic combine. r, g and b weight the three planes; rtext, gtext and btext are the same
    * weights as typed, for the result label. op1 joins red and green, op2 joins that with blue,
    * using codes 0..5 as in opcode. A pixel missing in any plane becomes NaN in fcomb. Other
    * results are rescaled from cmin..cmax to gray 0..255.
    */
   public void combine(double r, double g, double b, int op1, int op2,
                             String rtext, String gtext, String btext) {

      if (combinedImage != null) combinedImage.flush();
      if (gotRed && gotGreen && (gotBlue || doingOnlyTwo)) {
         int i, k; 
         int comb[] = new int[imageHeight*imageWidth];
         // In two-image mode blue is allocated on the first run so the gray result can be stored
         // in it below.
         if (doingOnlyTwo && blue == null) {
            blue = new byte[imageHeight*imageWidth];
         }
         // Sentinels far outside any result so the first valid pixel sets both bounds.
         cmin = 1e29f;
         cmax = -1e29f;
         // Counts the non-zero weights; with exactly one, results are used directly as gray levels
         // instead of being rescaled, so r 1 alone with op1 0 shows raw red values unchanged.
         int testOne = 0;
         if (r != 0) testOne++;
         if (g != 0) testOne++;
         if (b != 0) testOne++;
         double vt;
         int iv0, iv1, iv2, kb, sample;
         int total=0;

         boolean iv0miss, iv1miss, iv2miss;
         for (i=0; i < comb.length; i++) {
            iv0 = red[i]&0xff;
            if (missingTable[0][iv0]) iv0miss = true;
            else iv0miss = false;
            iv1 = green[i]&0xff;
            if (missingTable[1][iv1]) iv1miss = true;
            else iv1miss = false;
            if (doingOnlyTwo) {
               if (!gotBlue) {
                  iv2 = 0; iv2miss = true; op2 = 0;
               }
               else {
                  if (fcomb[i]==fcomb[i]) {
                     iv2 = (int)(fcomb[i]);
                     iv2miss = false;
                  }
                  else {
                     iv2=missing;
                     iv2miss=true;
                  }
               }
            }
            else {
               iv2 = blue[i]&0xff;
               if (missingTable[2][iv2]) iv2miss = true;
               else iv2miss = false;
            }
            kb = red[i]&0xff;
            if (iv0miss || iv1miss || iv2miss || missingTable[0][kb]) {
               fcomb[i] = Float.NaN;
               total++;
            }
            else {
               // op1 0 picks the plane whose weight is non-zero; if r and g are both zero or both
               // non-zero, vt is 0.
               switch (op1) {
                  case 0: //no operator: a single weighted image
                     vt = 0;
                     if (g == 0) vt = iv0*r;
                     if (r == 0) vt = iv1*g;
                     break;
                  case 1: //addition
                     vt = iv0*r + iv1*g;
                     break;
                  case 2: //subtraction
                     vt = iv0*r - iv1*g;
                     break;
                  case 3: //multiplication
                     vt = iv0*r * iv1*g;
                     break;
                  case 4: //division
                     vt = (iv0*r / (iv1*g));
                     // A non-zero value over a zero divisor falls back to the weighted numerator;
                     // 0/0 gives NaN and stays NaN.
                     if (Double.isInfinite(vt)) vt = iv0*r;
                     break;
                  case 5: //NDVI
                     // E.g. weighted values 200 and 100 give (200-100)/(200+100) = 0.333.
                     vt = (iv0*r - iv1*g) / (iv0*r + iv1*g);
                     break;
                  default:
                     vt = 0;
                     break;
               }
               // op2 0 uses the blue plane alone only when both r and g are zero; otherwise vt
               // stays as op1 left it.
               switch (op2 ) {
                  case 0:
                     if (r == 0 && g == 0) vt = iv2*b;
                     break;
                  case 1: //addition
                     vt += iv2*b;
                     break;
                  case 2: //subtraction
                     vt -= iv2*b;
                     break;
                  case 3: //multiplication
                     vt = vt*iv2*b;
                     break;
                  case 4: //division
                     // Division is skipped, keeping vt, when the quotient would be infinite.
                     if (!Double.isInfinite(vt/(iv2*b))) vt = vt/(iv2*b);
                     break;
                  case 5: //NDVI
                     vt = (vt - iv2*b) / (vt + iv2*b);
                     break;
                  default:
                     break;
               }
               fcomb[i] = (float)vt;
               // NaN results fail both comparisons, so they never move cmin or cmax.
               if (fcomb[i] < cmin) cmin = fcomb[i];
               if (fcomb[i] > cmax) cmax = fcomb[i];
            }
         }
         // E.g. cmin -1 and cmax 1 give scale 127.5, so a result of 0 becomes gray round(127.5) =
         // 128; equal bounds use scale 1.
         if (cmax != cmin) scale = 255.f/(cmax-cmin);
         else scale = 1;
         for (i=0; i < comb.length; i++) {
            if (fcomb[i] != fcomb[i]) {
               int kr = (red[i]>>16)&0xff;
               int kg = (red[i]>>8)&0xff;
               kb = red[i]&0xff;
               comb[i] = 0xff000000 | (kr<<16) | (kg<<8) |kb;
            }
            else {
               if (testOne ==1) sample = (int)fcomb[i];
               else sample = Math.round((fcomb[i] - cmin)*scale);
               comb[i] = 0xff000000 | (sample<<16) | (sample<<8) |sample;
            }
            // In two-image mode the gray byte of the result is kept in the blue plane.
            if (doingOnlyTwo) blue[i] = (byte)(comb[i]&0xff);
         }
         if (doingMath) {
            String cbarLab[][] = new String[3][256+2];
            // Entry k gets cmin + k/scale, undoing the rescale: with cmin -1 and scale 127.5,
            // entry 255 reads 1.000. Entries 256 and 257 are blank, so there is no unit and no
            // reversed flag.
            for (k=0; k<256; k++) {
               cbarLab[0][k] = df.format(k/scale + cmin);
               cbarLab[1][k] = cbarLab[0][k];
               cbarLab[2][k] = cbarLab[0][k];
            }
            cbarLab[0][256] = " ";
            cbarLab[1][256] = " ";
            cbarLab[2][256] = " ";
            cbarLab[0][257] = " ";
            cbarLab[1][257] = " ";
            cbarLab[2][257] = " ";
            cbar.setCalToShow(0, null);
            cbar.setCalVal(cbarLab);
         }
         else cbar.setCalToShow(0, null);

         if (combinedImage != null) combinedImage.flush();
         if (holdCombinedImage != null) holdCombinedImage.flush();
         combinedImage = setImage(comb);

         holdCombinedImage = setImage(combinedImage);
         // Uses only the last general table; per-image tables are skipped with index -1.
         doEnhancement(-1);
         String sb = weightedLabel(imageLabel[0], rtext, r)+opcode[op1];
         // The label is either the single weighted plane or "( a op b )", with the blue term
         // appended below when used.
         if (op1 == 0) {
            if (r == 0) sb = weightedLabel(imageLabel[1], gtext, g);
            else sb = weightedLabel(imageLabel[0], rtext, r);
         } 
         else {
            sb = "( " + weightedLabel(imageLabel[0], rtext, r) +
                   opcode[op1] + weightedLabel(imageLabel[1], gtext, g) +
                   " )";
         }
         // In two-image mode op2 0 makes the result the third image: gotBlue is set, the result
         // goes to the math panel, and its name becomes label 2.
         if (doingOnlyTwo) {
            if (op2 != 0) {
               if (b !=0) {
                  sb += (opcode[op2] + weightedLabel(imageLabel[2], btext, b));
               }
            }
            else {
               gotBlue = true;
               if (ip != null) {
                  ip.setNewImage(holdCombinedImage);
                  ip.setName(sb, null);
                  ip.validate();
                  imageLabel[2] = ip.getName();
               }
            }
         }
         else if (op2 != 0) {
            if (b !=0) {
               sb += (opcode[op2] + weightedLabel(imageLabel[2], btext, b));
            }
         }
         if (!isRunning) {
            // Slot 3 of the label is used for the combined result.
            imageName.setText(sb, 3);
            repaint();
         }
      }
      else {
         combinedImage = null;
      }
   }

   /**
    * A weight of exactly 1 gives the bare label; any other gives the typed weight text, e.g. "( 2
    * × NIR )".
    */
   String weightedLabel(String label, String weightText, double weight) {
      String s;
      if (weight == 1) s = label;
      else s = "( " + weightText+" \u00D7 " + label+" )";
      return s;
   }

   /**
    * Note the order: line length first, element length second; the area readout is on when
    * navigated or both lengths are positive.
    */
   public void setLengths(double line, double element, String unit) {
      distPerPixel = element;
      distPerLine = line;
      distUnit = unit;
      if (isNavigated || (distPerPixel>0 && distPerLine>0)) showArea=true;
      else showArea = false;
   }

   public void setProbeType(int type) {
      probeType = type;
   }

   /**
    * The same format is used by the math probe, color bar labels, transect axis and area average.
    */
   public void setMathProbeFormat(String format) {
      df = new DecimalFormat(format);
   }

   ImagePanel ipanels[] = null;
   /**
    * Enabling clears box, drag and transect state and collapses the line to the press point;
    * outline mode is not cleared here.
    */
   public void setEnableDistance(boolean enable) {
      isDistance = enable;
      if (enable) {
         showBox = false;
         isDragging = false;
         enableBox = false;
         isTransect = false;
         xMouseEnd = xMouseOrigin;
         yMouseEnd = yMouseOrigin;
      }
      repaint();
   }

   /**
    * The panels supply the axis names and colors of a new transect plot; disabling closes the plot
    * window and drops it so the next press builds a fresh one.
    */
   public void setEnableTransect(boolean enable,
                        ImagePanel panels[]) {
      isTransect = enable;
      ipanels = panels;
      if (enable) {
         showBox = false;
         isDragging = false;
         isOutline = false;
         enableBox = false;
         isDistance = false;
         xMouseEnd = xMouseOrigin;
         yMouseEnd = yMouseOrigin;
      }
      else {
         if (ftran != null) {
            ftran.hide();
            ftran.dispose();
         }
         ftran = null;
      }
      repaint();
   }

   public void setEnableOutline(boolean enable) {
      isOutline = enable;
      if (enable) {
         showBox = false;
         isDragging = false;
         enableBox = false;
         isTransect = false;
      }
      repaint();
   }

   /**
    * Outline mode is cleared whether the box is enabled or disabled.
    */
   public void setEnableBox(boolean enable) {
      enableBox = enable;
      isOutline = false;
      if (enable) {
         showBox = false;
         isDragging = false;
         isOutline = false;
         isTransect = false;
      }
      repaint();
   }

   public void setExtrapEnabled(boolean enable) {
   }

   public void setProbeEnabled(boolean enable) {
      probeEnabled = enable;
      repaint();
   }

   public void setShowBox(boolean show) {
      showBox = show;
      repaint();
   }

   public void setRoamEnabled(boolean enable) {
      roamEnabled = enable;
   }

   public boolean getRoamEnabled() {
      return roamEnabled;
   }

   public void setZoomEnabled(boolean enable) {
      zoomEnabled = enable;
   }

   public boolean getZoomEnabled() {
      return zoomEnabled;
   }

   public int getZoomFactor() {
      return zoomFactor;
   }

   /**
    * resets zoom to 1 (unzoom)
    */
   public void resetZoom() {
      zoomFactor = 1;
      xZoom = 0;
      yZoom = 0;
      xOffset = 0;
      yOffset = 0;
      repaint();
      isZoomed = false;
   }

   /**
    * unzooms by one factor
    * <p>called by mouseReleased
    */
   public void unzoom(int x, int y) {
      // -99999 means reuse the last zoom click. The shift moves toward the click by weighted
      // average: factor 3 going to 2, with xZoom -100 and x 200, gives (-100*2 + 200)/3 = 0.
      // Reaching factor 1 resets fully and tells the listener "unzoomed".
      if (x == -99999) {
         x = xMouse;
         y = yMouse;
      }
      zoomFactor--;
      if (zoomFactor > 1) {
         xZoom = Math.round((xZoom*zoomFactor + x)/(1.0f+zoomFactor));
         yZoom = Math.round((yZoom*zoomFactor + y)/(1.0f+zoomFactor));
      }
      else {
         resetZoom();
         //keep GUI zoom buttons and menu items in synch
         if (mom != null) {
            mom.actionPerformed(new ActionEvent(this,
                  ActionEvent.ACTION_PERFORMED, "unzoomed"));
         }
      }
      repaint();
   }

   /**
    * One table per image index; when set, single-image display uses them ahead of
    * lastEnhanceTable.
    */
   byte[][] imageColorTables=null;
   public void setImageColorTables(byte[][] tables) {
      imageColorTables = tables;
   }

   /**
    * enhances all components (RGB or gray)
    * @param table 8 bit table with 256 values
    */
   public void enhance(byte[] table) {
      // Paints are held off while the table is applied, then one repaint shows the result.
      ok2repaint = false;
      lastEnhanceTable = table;
      doEnhancement(-1);
      ok2repaint = true;
      repaint();
   }

   /**
    * Always starts from holdCombinedImage, so tables never compound; index -1 skips the per-image
    * tables, and with no table at all the base copy is shown and the color bar gets null.
    */
   void doEnhancement(int imageIndex) {
      if (combinedImage != null) combinedImage.flush();
      if (imageIndex != -1 && imageColorTables != null) {
         combinedImage = te.enhanceImage(this, holdCombinedImage,
                                                imageColorTables[imageIndex]);
         cbar.setNewColorTable(imageColorTables[imageIndex]);
      }
      else if (lastEnhanceTable != null) {
         combinedImage = te.enhanceImage(this,
                          holdCombinedImage, lastEnhanceTable);
         cbar.setNewColorTable(lastEnhanceTable);
      }
      else {
         combinedImage = setImage(holdCombinedImage);
         cbar.setNewColorTable(null);
      }
   }

   /**
    * resets image to when first displayed
    */
   public void restoreImage() {

      // Drops any enhancement or mask and shows the base copy again.
      if (combinedImage != null) combinedImage.flush();
      combinedImage = setImage(holdCombinedImage);
      repaint();
   }

   /**
    * starts cycling through the single images
    * <p>calls repaint through run (animation thread)
    */
   public void startAnimation() {
      // The guard keeps a second animation thread from starting.
      if (isRunning) return;
      isRunning = true;
      Thread t = new Thread(this);
      t.start();
   }

   public void stopAnimation() {
      // The loop in run sees this only after its current sleep.
      isRunning = false;
   }

   /**
    * All three size hints return the same 540×405 Dimension, holding the panel at a fixed size.
    */
   public Dimension preferredSize() {
      return mySize;
   }

   public Dimension minimumSize() {
      return mySize;
   }

   public Dimension maximumSize() {
      return mySize;
   }

   public void mouseClicked(MouseEvent e) {}
   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}

   /**
    * The probe is clamped to the image display area and redrawn only when enabled.
    */
   public void mouseMoved(MouseEvent e) {
      probeX = e.getX();
      if (probeX < 0) probeX = 0;
      if (probeX > displayWidth) probeX = displayWidth;
      probeY = e.getY();
      if (probeY < 0) probeY = 0;
      if (probeY > displayHeight) probeY = displayHeight;
      if (probeEnabled) repaint();
   }

   public void mousePressed(MouseEvent e) {
      xMouseOrigin = e.getX();
      yMouseOrigin = e.getY();
      xMouseEnd = xMouseOrigin;
      yMouseEnd = yMouseOrigin;
      // Each press starts a new outline; the previous one is discarded.
      if (isOutline) outline = new Polygon();

      //show an empty transect plot
      if (isTransect) {
         // The plot window is built only when none is showing. Y ticks sit at raw values 0, 32 ...
         // 255, labelled with each plane's calibration text; in math mode the labels invert the
         // rescale with cmin and scale. X labels stay blank until getTransectPoints fills them.
         if (ftran == null || ptran==null || !ftran.isShowing()) {
            ptran = new GraphPlot(new Dimension(500, 400));
            ftran = new GraphFrame(ptran, "ICE Transect Plot",
                                             "ICE Transect Plot");
            ptran.setForeground(getForeground());
            ptran.setBackground(Color.WHITE);

            if (!doingMath) {
               for (int k=0; k<numberOfImages; k++) {
                  double[] xyt = {0, 32, 64, 96, 128, 160, 192, 224, 255};
                  String[] ylab = new String[9];
                  for (int m=0; m<9; m++) ylab[m] = calib[k][(int)xyt[m]];
                  String ylabel;
                  if (calib[k][256].equals(" ")) ylabel=ipanels[k].getName();
                  else ylabel =  ipanels[k].getName()+"  ("+calib[k][256]+")";
                  ptran.addYAxis(ylabel, ylab, xyt,
                                  ipanels[k].getNameColor());
               }
            }
            else {
               double[] xyt = {0, 32, 64, 96, 128, 160, 192, 224, 255};
               String[] ylab = new String[9];
               for (int k=0; k<9; k++) {
                  ylab[k] = df.format(cmin+xyt[k]/scale);
               }
               ptran.addYAxis(imageName.getText(), ylab, xyt, Color.black);
            }
   
            double[] xyt = {0, .125, .25, .375, .5, .625, .75, .875, 1.};
            String[] xlab = {" ", " ", " ", " ", " ", " ", " ", " ", " "};
            ptran.addXAxis("Distance ("+distUnit+")", xlab, xyt, Color.black);
   
            ftran.setSize(600, 400);
            ftran.show();
         }
      }
   }

   public void mouseReleased(MouseEvent e) {
      // Ending a roam folds the drag offset into the zoom shift and disarms roaming; a later drag
      // in zoom mode rearms it.
      if (roamEnabled) {
         isRoaming = false;
         xZoom += xOffset;
         yZoom += yOffset;
         xOffset = 0;
         yOffset = 0;
         roamEnabled = false;
         mouseMoved(e);
         // The offsets were just zeroed, so this compares the release position itself with 2: a
         // release more than 2 pixels from both the left and top edges returns here without
         // zooming.
         if (Math.abs(xOffset-e.getX()) > 2 && Math.abs(yOffset-e.getY()) > 2) {
            return;
         }
      }

      if (zoomEnabled) {
         xMouse = e.getX();
         yMouse = e.getY();
         int mods = e.getModifiers();
         //right-click unzooms
         if ((mods & MouseEvent.BUTTON3_MASK) != 0) {
            unzoom(xMouse, yMouse);
         }
         else {
            // First zoom: with displayScale 1 and a click at x 100, xZoom becomes -100 and factor
            // 2, so paint shows source columns 50..320 and the clicked point stays under the
            // mouse.
            if (zoomFactor == 1) {
               xZoom = xMouse - 2* (int)Math.round(xMouse*displayScale);
               yZoom = yMouse - 2* (int)Math.round(yMouse*displayScale);
            }
            else {
               xZoom -= (int)Math.round((xMouse - xZoom)/(double)zoomFactor);
               yZoom -= (int)Math.round((yMouse - yZoom)/(double)zoomFactor);
            }
            zoomFactor++;

            if (zoomFactor > 1) isZoomed = true;

            //keep GUI zoom buttons and menu items in synch
            if (mom != null) {
               mom.actionPerformed(new ActionEvent(this,
                        ActionEvent.ACTION_PERFORMED, "zoomed"));
            }
            repaint();
         }
      }
      // A selection counts only if the box exceeds 2 pixels each way or the outline has more than
      // 4 points; it then reports "box_on" and closes the outline by repeating its first point,
      // otherwise it reports "box_off" and hides the box. Nothing is reported without a listener.
      if (enableBox || isOutline) {
         if (isDragging && showBox && mom != null)  {
            if ((boxWidth > 2 && boxHeight > 2) || (isOutline &&
                          outline.npoints > 4)) {
               mom.actionPerformed(new ActionEvent(this,
                     ActionEvent.ACTION_PERFORMED, "box_on"));
               if (isOutline) 
                  outline.addPoint(outline.xpoints[0],
                                   outline.ypoints[0]);
            }
            else {
               mom.actionPerformed(new ActionEvent(this,
                           ActionEvent.ACTION_PERFORMED, "box_off"));
               showBox = false;
               repaint();
            }
         }
         isDragging = false;
      }
   }

   /**
    * The end point is clamped to the display area before any mode uses it.
    */
   public void mouseDragged(MouseEvent e) {
      xMouseEnd = e.getX();
      if (xMouseEnd < 0) xMouseEnd = 0;
      if (xMouseEnd > displayWidth) xMouseEnd = displayWidth;
      yMouseEnd = e.getY();
      if (yMouseEnd < 0) yMouseEnd = 0;
      if (yMouseEnd > displayHeight) yMouseEnd = displayHeight;

      // Roaming only moves the view; no other mode acts on this drag.
      if (roamEnabled) {
         xOffset = xMouseEnd - xMouseOrigin;
         yOffset = yMouseEnd - yMouseOrigin;
         isRoaming = true;
         repaint();
         return;
      }

      // In zoom mode any drag switches to roaming, so the following drag events pan the view.
      if (zoomEnabled) {
         roamEnabled = true;
      }
      if (probeEnabled) {
         probeX = xMouseEnd;
         probeY = yMouseEnd;
      }
      if (isTransect) {
         repaint();
         // The transect plot is refreshed on every drag event.
         getTransectPoints();
         return;
      }
      if (isDistance) {
         repaint();
         return;
      }
      if (enableBox || isOutline) {
         if (!isDragging) {
            isDragging = true;
            showBox = true;
         }
         xMouse = xMouseEnd;
         // Keeps the box edge at least 2 pixels inside the display; dragging up or left gives a
         // width or height of 0 or less, which paint does not draw.
         if (xMouse > displayWidth-2) xMouse = displayWidth-2;
         yMouse = yMouseEnd;
         if (yMouse > displayHeight-2) yMouse = displayHeight-2;
         boxWidth = xMouse - xMouseOrigin + 1;
         boxHeight = yMouse - yMouseOrigin + 1;
         if (isOutline) outline.addPoint(xMouse, yMouse);
         repaint();
      }
   }

   /**
    * Calls paint directly without clearing, since paint fills the whole buffer itself.
    */
   public void update(Graphics g) {
      paint(g);
   }

   /**
    * The visible source window in image pixels, recomputed by each paint and read by toImageXY.
    */
   int xFirst, yFirst, xLast, yLast;
   public synchronized void paint(Graphics g) {

      // Draws everything into an off-screen buffer and copies it in one step; the first call also
      // fixes displayScale from xmpy and ympy.
      if (!ok2repaint) return;
      if (g == null) return;
      if (bufferImage == null) {
         bufferImage = createImage(WIDTH, HEIGHT);
         displayScale = ympy;
         if (xmpy > ympy) displayScale = xmpy;
         displayHeight = (int)Math.round(imageHeight/displayScale);
         displayWidth = (int)Math.round(imageWidth/displayScale);
      }
      if (combinedImage == null || bufferImage == null) return;
      bg = bufferImage.getGraphics();

      Font lf = new Font("sans", Font.BOLD, 12);
      Font cf = bg.getFont();
      bg.setFont(lf);
      FontMetrics fm = bg.getFontMetrics(lf);

      bg.fillRect(0, 0, WIDTH, HEIGHT);
      bg.setColor(getBackground());
      // Zoomed, a window of WIDTH/zoomFactor by HEIGHT/zoomFactor image pixels fills the panel:
      // factor 2 shows 270×203 pixels.
      if (isZoomed) {
         xFirst = Math.round(-(xZoom+xOffset)/zoomFactor) ;
         xLast = xFirst + (int)Math.round(WIDTH/(double)zoomFactor); 
         yFirst = Math.round(-(yZoom+yOffset)/zoomFactor);
         yLast = yFirst + (int)Math.round(HEIGHT/(double)zoomFactor);
         displayHeight = HEIGHT;
         displayWidth = WIDTH;
         bg.drawImage(combinedImage, 0,0, WIDTH, HEIGHT,
                    xFirst, yFirst, xLast, yLast, this);
      }
      else {
          // Unzoomed, the whole image is scaled by displayScale into the top-left area.
          xFirst = 0;  yFirst = 0; 
          xLast = imageWidth; 
          yLast = imageHeight;
          displayHeight = (int)Math.round(imageHeight/displayScale);
          displayWidth = (int)Math.round(imageWidth/displayScale);

          bg.drawImage(combinedImage, 0, 0, displayWidth,
                displayHeight, 0, 0, imageWidth, imageHeight, this); 
      }
      // The area and average text sits 11 and 16 pixels from the box corner, is pushed back inside
      // the display, and is drawn black then white one pixel over for contrast; the average line
      // is omitted when NaN.
      if (showBox && (isOutline || (boxHeight>0 && boxWidth >0))) {
         float total = 0;
         float average = Float.NaN;
         if (showArea) {
            float atot[] = computeOutlineArea();
            if (atot != null) {
               total = atot[0];
               average = atot[1];
            }
            bg.setColor(Color.black);
            String areaString = "Area= "+total+" "+
                                    distUnit+"\u00b2";
            String avgString;
            if (!doingMath && imageToShowIndex >= 0) {
               if (imageToShowIndex < 0) avgString = " ";
               else 
                  avgString = "Average= " + calib[imageToShowIndex]
                             [Math.round (average)]+" "+
                   calib[imageToShowIndex][256];
            }
            else avgString="Average= " + df.format(average);
            int w1 = fm.stringWidth(areaString);
            int w2 = fm.stringWidth(avgString);
            if (w2 > w1) w1=w2;
            int xbeg = xMouseOrigin+11;
            int ybeg = yMouseOrigin+16;
            if (ybeg + 40 > displayHeight) ybeg = displayHeight - 40;
            if (xbeg + w1 > displayWidth) xbeg = displayWidth - w1 -10;
            bg.drawString(areaString, xbeg, ybeg);
            if (average == average) bg.drawString(avgString,
                                                  xbeg, ybeg+16);
            bg.setColor(Color.white);
            bg.drawString(areaString, xbeg+1, ybeg+1);
            if (average == average) bg.drawString(avgString,
                                                  xbeg+1, ybeg+17);
         }
         if (isOutline) {
            bg.setColor(Color.white);
            bg.drawPolygon(outline);
            // The outline is shifted for the second stroke and shifted back, so later area and
            // sample calls see the original window coordinates.
            outline.translate(1,1);
            bg.setColor(Color.black);
            bg.drawPolygon(outline);
            outline.translate(-1,-1);
         }
         else {
            bg.setColor(Color.black);
            bg.drawRect(xMouseOrigin+1, yMouseOrigin+1, boxWidth, boxHeight);
            bg.setColor(Color.white);
            bg.drawRect(xMouseOrigin, yMouseOrigin, boxWidth, boxHeight);
         }
      }
      // A reversed flag on the first plane flips the probe profile graph.
      if (calib[0][257].equals("R")) isCalReversed = true;
      else isCalReversed = false;

      if (isTransect) {
         bg.setColor(Color.black);
         bg.drawLine(xMouseOrigin, yMouseOrigin,xMouseEnd, yMouseEnd);
         bg.setColor(Color.white);
         bg.drawLine(xMouseOrigin+1, yMouseOrigin+1,xMouseEnd+1, yMouseEnd+1);
      }
      if (isDistance) {
         bg.setColor(Color.black);
         bg.drawLine(xMouseOrigin, yMouseOrigin,xMouseEnd, yMouseEnd);
         String sdist = getDistanceLabel();
         // No label is shown while the line has zero length; otherwise it is kept inside the right
         // edge and below the top.
         if (xMouseOrigin == xMouseEnd && yMouseOrigin == yMouseEnd) sdist = " ";
         int lw = fm.stringWidth(sdist);
         int xpos = xMouseEnd;
         if (lw+xpos >= displayWidth) xpos = displayWidth-lw-10;
         int ypos = yMouseEnd;
         if (ypos - fm.getHeight() <= 0) ypos = fm.getHeight() + 5;
         bg.drawString(sdist, xpos, ypos);
         bg.setColor(Color.white);
         bg.drawLine(xMouseOrigin+1, yMouseOrigin+1,xMouseEnd+1, yMouseEnd+1);
         bg.drawString(sdist, xpos+1, ypos+1);
      }
      // The probe is skipped while roaming; with navigation the lat/lon text is first drawn into
      // its own small image placed under the value box.
      if (probeEnabled && !isRoaming) {
         Image pll = null;
         String lalo = " ";
         int wlalo = 0;
         int hlalo = 0;
         if (isNavigated) {
            lalo = getLatLongValue(probeX, probeY);
            hlalo = fm.getHeight()+2;
            wlalo = fm.stringWidth(lalo)+4;
            pll = createImage(wlalo, hlalo);
            Graphics gp = pll.getGraphics();
            gp.setFont(lf);
            gp.setColor(Color.white);
            gp.fillRect(0, 0, wlalo ,hlalo);
            gp.setColor(Color.black);
            gp.drawString(lalo, 2, hlalo - 2 - fm.getMaxDescent());
            gp.dispose();
         }

         // Type 0 lists the calibrated value of each loaded plane in its color; the box moves
         // above and right of the probe when it would pass the bottom, and to the left when it
         // would pass the right edge.
         if (probeType == 0) {
            int h = fm.getHeight();
            int sam[] = getPointValue(probeX, probeY);
            String st[] = new String[3];
            st[0] = calib[0][sam[0]] + " " + calib[0][256];
            st[1] = calib[1][sam[1]] + " " + calib[1][256];
            st[2] = calib[2][sam[2]] + " " + calib[2][256];
            int w = Math.max(Math.max(fm.stringWidth(st[0]),
                       fm.stringWidth(st[1])), fm.stringWidth(st[2])) + 4;
            Image pi = createImage(w, numberOfImages*h);
            Graphics gp = pi.getGraphics();
            gp.setColor(Color.white);
            gp.fillRect(0, 0, w, numberOfImages*h);
            gp.setFont(lf);
            for (int ii=0; ii<numberOfImages; ii++) {
               gp.setColor(colors[ii]);
               gp.drawString(st[ii], 2, h + ii*h - 2 - fm.getMaxDescent());
            }
            h = numberOfImages*h;
            int xp = probeX + 20;
            int yp = probeY + 20;
            int mw = Math.max(w, wlalo);
            if (yp+h+hlalo+2 > displayHeight) {
               yp = probeY - h - 20;
               xp = probeX + 40;
            }
            if (xp+mw > displayWidth) xp = probeX - mw - 20;

            if (isNavigated && pll != null) 
                     bg.drawImage(pll, xp-(wlalo-w)/2, yp+h+2, this);
            bg.drawImage(pi, xp, yp, this);
            gp.dispose();
            pi.flush();
         }
         else if (probeType == 1) {
            // Called only to refresh mathResult from the probed pixel.
            getPointValue(probeX, probeY);
            int h = fm.getHeight();
            String s = "= " +df.format(mathResult)+"  ";
            int w =  fm.stringWidth(s);
            Image pi = createImage(w, h);
            Graphics gp = pi.getGraphics();
            gp.setColor(Color.white);
            gp.fillRect(0, 0, w ,h);
            gp.setFont(lf);
            gp.setColor(Color.black);
            gp.drawString(s, 2, h - 2 - fm.getMaxDescent());

            int xp = probeX + 20;
            int yp = probeY + 20;
            int mw = Math.max(w, wlalo);
            if (yp+h+hlalo+2 > displayHeight) {
               yp = probeY - h - 20;
               xp = probeX + 40;
            }
            if (xp+mw > displayWidth) xp = probeX - mw - 20;

            if (isNavigated && pll != null) 
                  bg.drawImage(pll, xp-(wlalo-w)/2, yp+h+2, this);
            bg.drawImage(pi, xp, yp, this);
            gp.dispose();
            pi.flush();
         }
         else {
            // A 100×120 profile of the three raw values at x 10, 50 and 90.
            int h = 120; int w = 100;
            Image pi = createImage(w, h);
            Graphics gp = pi.getGraphics();
            gp.setColor(Color.black);
            gp.fillRect(0,0,w,h);
            gp.setColor(Color.gray);
            int sam[] = getPointValue(probeX, probeY);
            int sw, y0, y1, y2;
            //vertical axis
            gp.drawLine(5, 15, 5, 105);
            //vertical axis ticks
            for (int yp=20; yp < 90+1; yp+=10) gp.drawLine(5, yp, 10, yp);
            //bottom axis
            gp.drawLine(5, 105, 95, 105);
            //bottom axis ticks
            gp.drawLine(10, 105, 10, 100);
            gp.drawLine(50, 105, 50, 100);
            gp.drawLine(90, 105, 90, 100);

            gp.setColor(Color.white);

            //map 0..255 onto 100..20
            if (isCalReversed) {
               // Reversed, raw 255 maps to y 100 and raw 0 to y 20; unreversed, 255 gives
               // 100-(20400+127)/255 = 20 and 128 gives 100-(10367/255) = 60.
               y0 = 100-((255-sam[0])*80 +127)/255;
               y1 = 100-((255-sam[1])*80 +127)/255;
               y2 = 100-((255-sam[2])*80 +127)/255;
            }
            else {
                y0 = 100-(sam[0]*80 +127)/255;
                y1 = 100-(sam[1]*80 +127)/255;
                y2 = 100-(sam[2]*80 +127)/255;
            }
            gp.drawLine(10, y0, 50, y1);
            gp.drawLine(50, y1, 90, y2);
            gp.drawRect(9, y0-1, 2,2);
            gp.drawRect(49, y1-1, 2,2);
            gp.drawRect(89, y2-1, 2,2);
   
            gp.drawString(String.valueOf(calib[0][sam[0]]), 10, y0-3);
            sw = fm.stringWidth(calib[0][sam[1]]);
            gp.drawString(calib[0][sam[1]], 50-sw/2, y1+15);
            sw = fm.stringWidth(calib[0][sam[2]]);
            gp.drawString(calib[0][sam[2]], 90-sw, y2-3);
            sw = fm.stringWidth(calib[0][256]);
            gp.drawString(calib[0][256], 50-sw/2, fm.getAscent());
  
            int xp = probeX + 20;
            int yp = probeY + 20;
            int mw = Math.max(w, wlalo);
            if (xp+mw > displayWidth) xp = probeX - mw - 20;
            if (yp+h+hlalo+2 > displayHeight) yp = probeY - h - 20;
            if (isNavigated && pll != null) 
                       bg.drawImage(pll, xp-(wlalo-w)/2, yp+h+2, this);
            bg.drawImage(pi, xp, yp, this);
            gp.dispose();
            pi.flush();
         }
         bg.setFont(cf);
      }
      // The finished buffer is copied to the screen; the buffer image stays allocated for the next
      // paint.
      g.drawImage(bufferImage, 0 , 0, this);
      bg.dispose();
      bufferImage.flush();
   }

   /**
    * Shows each image 500 ms and index 2 for 1000 ms. The images are swapped on the event-dispatch
    * thread, between paints. Any exception, such as an interrupt, just ends the loop.
    */
   public void run() {
      try {
         int intvl = 500;
         while (isRunning) {
            // invokeAndWait blocks until the next image is swapped in on the event thread, so the
            // index read below is current.
            SwingUtilities.invokeAndWait(this::incrementImageToShow);
            Thread.sleep(intvl);
            if (imageToShowIndex == 2) Thread.sleep(intvl);
         }
      }
      catch (Exception e) {}
      // Once the loop ends, single images may be shown again and one repaint shows the current
      // state.
      canShowSingleImage = true;
      repaint();
   }

}
