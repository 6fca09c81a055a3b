/*
 * Applet entry point that reads page parameters describing up to three image components and turns
 * them into label, unit, calibration-table, missing-value and navigation data, then builds a
 * JICERCO panel from them as its content. init first loads the plain string parameters. It then
 * fills the per-component arrays names, longNames, missingValues and cal, each sized for three
 * components. Only after all parsing is done does it create the GUI on the event-dispatching
 * thread, so the panel receives fully built arrays.
 */
package rco.ice;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class ICEWrapper extends JApplet {
  //Parameters
  String rconame  = null;
  /**
   * Relative name of the configuration file; createGUI appends it to the applet's code base to
   * form the location passed to JICERCO.
   */
  String configfile  = null;
  String pathtoimages = "";
  String doEvaluation  = null;
  String instancename = null;
  ImageGrayPixels img[];
  String names[];
  String longNames[];
  final boolean debug = false;
  final String version = "ICE RCO version 1.0";
  /**
   * One list of integer pixel values per component that count as missing; filled from
   * missing_values, from out-of-range calibration entries and from missing_value.
   */
  Vector missingValues[];
  int missing;
  /**
   * Per-component display table: entries 0-255 hold the label text for each pixel value, entry 256
   * the unit, and entry 257 a blank or "R" when the calibration decreases.
   */
  String cal[][];
  /**
   * Null unless navigation has at least four numbers; then slots 0-3 hold those values in order,
   * slot 4 the largest count of decimal digits among them, and slot 5 stays zero.
   */
  double nav[];

  //Initialize the applet
  public void init() {
    loadParameters();
    names = new String[3];
    longNames = new String[3];
    missingValues = new Vector[3];

    System.out.println(version);

    //Get the filenames
    String fname = getParameter("filenames");
    if (fname == null) {
      fname = "null,null,null";
    }
    StringTokenizer stfname = new StringTokenizer(fname,",");
    //Get the labels
    String labels = getParameter("labels");
    if (labels == null) {
      labels = "null,null,null";
    }
    StringTokenizer stlabels = new StringTokenizer(labels,",");
    String longLabs  = getParameter("long_labels");
    if (longLabs == null) {
      // long_names is read only when long_labels is absent.
      longLabs  = getParameter("long_names");
    }
    StringTokenizer stln = null;
    if (longLabs != null)
        stln = new StringTokenizer(longLabs,",");
    //Get the image filenames and labels
    String[] imageFilenames = new String[3];
    for (int i = 0; i < 3; i++) {
      missingValues[i] = new Vector();
      // Components past the last filename get the label "Result"; a blank long label falls back to
      // the short label.
      if (stfname.hasMoreTokens()) {
        imageFilenames[i] = stfname.nextToken().trim();
        names[i] = stlabels.nextToken().trim();
        if (longLabs != null){
            longNames[i] = stln.nextToken().trim();
            if (longNames[i].length() < 1) longNames[i] = names[i];
        }else{
            longNames[i] = names[i];
        }
      }
      else {
        if (img != null) img[i] = null;
        names[i] = "Result";
        longNames[i] = "Result";
      }
    } //end for i

    String mvs  = getParameter("missing_values");
    if (mvs != null) {
      // Groups are separated by '&' and values inside a group by ','; group i adds to component i,
      // e.g. "0,255&0" marks 0 and 255 missing for the first component and 0 for the second.
      StringTokenizer mvst = new StringTokenizer(mvs,"&");
      int mvcnt = mvst.countTokens();
      for (int i= 0; i < mvcnt; i++) {
        StringTokenizer mvst2 = new StringTokenizer(mvst.nextToken(),",");
        int mvcnt2 = mvst2.countTokens();
        for (int k=0; k < mvcnt2; k++) {
          missingValues[i].addElement(Integer.valueOf(mvst2.nextToken().trim()));
        }
      }
    }

    // The defaults make each label the raw pixel value with a blank unit, so components without
    // calibration show 0 to 255.
    cal = new String[3][258];
    String calib = getParameter("calibration");
    for (int c = 0; c < 3; c++) {
      for (int i = 0; i < 256; i++) cal[c][i] = String.valueOf(i);
      cal[c][256] = " ";
      cal[c][257] = " ";
    }
    // Each '&'-separated entry calibrates the next component; its first ',' token is the unit and
    // the rest are name=value pairs.
    if (calib  != null && calib.length() > 5){
      StringTokenizer calst = new StringTokenizer(calib,"&");
      int ncal = calst.countTokens();
      boolean caution = false;
      for (int c = 0; c < ncal; c++) {
        cal[c][256] = " ";
        cal[c][257] = " ";
        String calibration = calst.nextToken().trim();
        StringTokenizer stcal = new StringTokenizer(calibration,",");
        String unit = stcal.nextToken();
        if (unit.equalsIgnoreCase("none") || unit.equalsIgnoreCase("null")) unit = " ";
        //replace the ^o, ^2, ^3, ^- and ^u markers in the unit with their special characters
        while (true) {
          int ib0 = unit.indexOf("^o");
          int ib2 = unit.indexOf("^2");
          int ib3 = unit.indexOf("^3");
          int ibm = unit.indexOf("^-");
          int ibu = unit.indexOf("^u");
          if (ib0 != -1) {
            unit = unit.substring(0,ib0) + (char)(0xb0) + unit.substring(ib0 + 2);
          }else if (ib2 != -1) {
            unit = unit.substring(0,ib2) + (char)(0xb2) + unit.substring(ib2 + 2);
          }else if (ib3 != -1) {
            unit = unit.substring(0,ib3) + (char)(0xb3) + unit.substring(ib3 + 2);
          }else if (ibm != -1) {
            unit = unit.substring(0,ibm) + (char)(0xad) + unit.substring(ibm + 2);
          }else if (ibu != -1) {
            unit = unit.substring(0,ibu) + (char)(0xb5) + unit.substring(ibu + 2);
          }else{
              break;
          }
        }
        cal[c][256] = unit;
        int decplace = 0;
        // The unit is the first token, so a "slope" keyword can only appear at a positive index.
        if (calibration.indexOf("slope") > 0) {
          //calibration in the form of slope and intercept
          double slope = 1;
          double intercept = 0;
          for (int i = 0; i < 2; i++) {
            String s = stcal.nextToken();
            int eq = s.indexOf("=");
            if (eq < 0) {
              System.out.println("Calibration parameter format error, no =" + eq);
              break;
            }
            String lab = s.substring(0,eq).trim();
            String val = s.substring(eq  + 1).trim();
            // Any label other than slope is taken as the intercept; a pair without '=' stops
            // parsing and keeps the defaults slope 1 and intercept 0.
            if (lab.equalsIgnoreCase("slope")) slope = Double.valueOf(val).doubleValue();
            else intercept = Double.valueOf(val).doubleValue();
            // decplace counts the dot plus the digits after it, taken from the last value that has
            // a dot; e.g. "0.25" gives 3.
            int d = val.indexOf(".");
            if (d >= 0){
              int l = val.length();
              decplace = l - d;
              if (decplace < 0) decplace = 0;
            }
          }
          // rounder is 10 to the number of decimals: with decplace 3 it is 100, so 2.567 rounds to
          // 2.57; decplace 0 or 1 gives 1, rounding to whole numbers.
          double rounder = Math.pow(10,decplace - 1);
          if (rounder < 1) rounder = 1;
          for (int i = 0; i < 256; i++) {
            double dv = slope * i + intercept;
            dv = Math.round(dv * rounder)/rounder;
            String t = String.valueOf(dv);
            int d = t.indexOf(".");
            // Zero padding guarantees the substring below has enough characters, and decplace 0
            // keeps only the integer part; e.g. slope 0.5, intercept 0 and decplace 3 turn pixel 5
            // into "2.50".
            if (d < 0)
              t += ".00000000";
            else
              t += "00000000";
            cal[c][i] = t.substring(0,t.indexOf(".") + decplace);
            if (cal[c][i].length() > 5) caution = true;
          }
	  // A negative slope marks the table with "R".
	  if (slope < 0.0) cal[c][257] = "R";
        }else{
          //calibration in the mapped form
          int cnt = stcal.countTokens();
          int[] brit = new int[cnt];
          double[] val = new double[cnt];
          for (int i = 0; i < cnt; i++) {
            String s = stcal.nextToken();
            int eq = s.indexOf("=");
            if (eq < 0) {
              System.out.println("Calibration parameter format error, no =" + eq);
              brit[i] = 0;
              val[i] = 0.0;
              continue;
            }
            String sval = s.substring(eq + 1).trim();
            brit[i] = Integer.parseInt(s.substring(0,eq).trim());
            val[i] = Double.valueOf(sval).doubleValue();
            int d = sval.indexOf(".");
            if (d >= 0){
              int l = sval.length();
              decplace = l - d;
              if (decplace < 0) decplace = 0;
            }
          }
          double rounder = Math.pow(10,decplace - 1);
          if (rounder < 1) rounder = 1;
          // k walks the pairs as i rises. Pixels before the first brightness or after the last
          // become "- - - " and are added as missing, an exact match uses its value, and pixels
          // between two pairs are linearly interpolated. E.g. pairs 0=10.0 and 100=20.0 give pixel
          // 50 the value 10 + 10*50/100 = 15.0, cut to "15.0" because "20.0" sets decplace 2.
          int k = 0;
          for (int i = 0; i < 256; i++) {
            if (i < brit[k] && k == 0) {
              cal[c][i] = "- - - ";
              missingValues[c].addElement(new Integer(i));
            }else if (i > brit[k] && k == cnt - 1) {
              cal[c][i] = "- - - ";
              missingValues[c].addElement(new Integer(i));
            } else {
              if (i > brit[k]) k++;
              String t;
              if (i == brit[k])
                t = String.valueOf(val[k]);
              else if (brit[k] == brit[k - 1])
                t = String.valueOf(val[k - 1]);
              else {
                double dv = val[k - 1] + (val[k] - val[k - 1]) * ((double)(i - brit[k - 1])/(brit[k] - brit[k - 1]));
                dv = Math.round(dv * rounder)/rounder;
                t = String.valueOf(dv);
              }
              int d = t.indexOf(".");
              if (d < 0)
                t += ".00000000";
              else
                t += "00000000";
              cal[c][i] = t.substring(0,t.indexOf(".") + decplace);
              if (cal[c][i].length() > 6) caution = true;
            } //end if
          } //end for
	// A mapping whose first value exceeds its last is marked "R".
	if (val[0] > val[cnt - 1])
	  cal[c][257] = "R";
        }
      }
      // Labels longer than five characters (slope form) or six (mapped form) only raise this
      // console warning; the tables are still used.
      if (caution) System.out.println("####  Caution: the number of decimal digits in some of the labels used for calibration is too large!!");
      //fill out cal array for components where wasn't given
      if (ncal < 3) {
	for (int c = ncal; c < 3; c++) {
	  for (int i = 0; i < 258; i++) {
	    cal[c][i] = cal[c - 1][i];
	    if (cal[c][i].equals("- - - ")) missingValues[c].addElement(new Integer(i));
	  }
	}
      }
    }
    
    String miss  = getParameter("missing_value");
    if (miss != null) {
      missing = Integer.parseInt(miss.trim());
      // The single missing_value applies to all three components.
      missingValues[0].addElement(new Integer(missing));
      missingValues[1].addElement(new Integer(missing));
      missingValues[2].addElement(new Integer(missing));
    }

    String latlons = getParameter("navigation");
    nav = null;
    if (latlons != null){
      StringTokenizer stlatlons = new StringTokenizer(latlons,",");
      double maxDecimal = 0;
      // Fewer than four values leaves nav null and prints a message; values beyond the fourth are
      // ignored.
      if (stlatlons.countTokens() >= 4){
	nav = new double[6];
	for (int i=0; i<4; i++){
	  String stll = stlatlons.nextToken().trim();
	  nav[i] = Double.valueOf(stll).doubleValue();
	  int dec = stll.indexOf(".");
	  // Counts digits after the point, e.g. "45.125" gives 3; a value starting with '.' is not
	  // counted because dec must be positive.
	  if (dec > 0) maxDecimal = Math.max(maxDecimal,stll.length()-dec-1);
	}   
	nav[4] = maxDecimal;
      }else{
	System.out.println("Must have 4 values for navigation: "+latlons);
      }
    }
    //Create the user interface on the event-dispatching thread
    //for thread safety.
    try {
      // invokeAndWait blocks init until createGUI has run on the event thread; a failure there is
      // only logged, and init returns normally.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          createGUI();
        }
      });
    } catch (Exception e) {
      System.err.println("createGUI didn't successfully complete");
      e.printStackTrace();
    }
  }

  //Build the GUI. This method should be invoked on the
  //event-dispatching thread.
  private void createGUI() {
    // The panel gets the arrays built in init; the config location is the code base string
    // followed by configfile.
    JICERCO rco1 = new JICERCO(this,getCodeBase()+configfile,names,longNames,cal,nav,missingValues);
    setContentPane(rco1);
  }

  /**
   * Copies the plain string parameters into fields; any parameter not given in the page becomes
   * null.
   */
  private void loadParameters() {
    rconame = getParameter("rconame");
    configfile = getParameter("configfile");
    pathtoimages = getParameter("pathtoimages");
    doEvaluation = getParameter("evaluation");
    instancename = getParameter("instancename");
  }
}
