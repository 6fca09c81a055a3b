/*
 * Converts a gray image into one unsigned byte per pixel and a 256-entry gray IndexColorModel. It
 * serves them through an animated MemoryImageSource, so later pixel edits reach every image made
 * from it. Pixels come either from an image file (an http URL, a class-path resource, or a path
 * under the applet's code base) decoded by the Toolkit, or from a raw width-by-height byte stream
 * fetched from an imagery servlet. Both paths then grab the pixels, keep near-gray ones by their
 * red level, set other colors to a missing value, and record which levels count as missing.
 * setPixels, getImage and getScaledImage use the shared array, model and source, so they need a
 * load that succeeded first.
 */
package rco.ice;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.ReplicateScaleFilter;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;

import rco.util.ServletInvoker;

public class ImageGrayPixels {

	/**
	 * Parent applet; supplies the code base for relative names and the component the MediaTracker
	 * waits on.
	 */
	JApplet mom;
	/**
	 * True when the first lookup (class path, or a parsed http URL) produced a URL, false when the
	 * code-base fallback was used.
	 */
	boolean fromJar;
	MemoryImageSource mis;
	IndexColorModel cm;
	/**
	 * Pixel levels in row order, shared with mis; replacing or editing them must be followed by
	 * newPixels for viewers to update.
	 */
	byte[] newpix;
	/**
	 * missing[v] is true for each level listed as missing, and for the substitute level once a
	 * non-gray pixel used it.
	 */
	boolean[] missing;
	int height;
	int width;
	String sourceName;
	
	/**
	 * Band number sent to the servlet.
	 */
	int band;
	/**
	 * Position of the band in the channel list; panels use it to preselect their combo box.
	 */
	int bandIndex;

	/**
	 * Loads an image from an http URL, as a JAR resource, or relative to the
	 * applet's code base.
	 */
	public ImageGrayPixels(final JApplet parent, final String name,
			final Vector missVals) {

		mom = parent;
		fromJar = false;
		getMIS(name, missVals);

	}

	/**
	 * Fetches a width-by-height single-band image for the given center, position, magnification
	 * and band; sourceName stays null and fromJar false.
	 */
	public ImageGrayPixels(final JApplet parent, int width, int height, String centerLat, String centerLon, String position, String mag,
			final Vector missVals, int bandNum, int bandIndex) {

		this.mom = parent;
		this.height = height;
		this.width = width;
		this.band = bandNum;
		this.bandIndex = bandIndex;
		getMIS(width, height, centerLat, centerLon, position, mag, missVals, band + "");

	}

	private MemoryImageSource getMIS(int width, int height, String centerLat, String centerLon, String position, String mag,
			final Vector missVals, String band) {

		Raster raster = loadImage(width, height, centerLat, centerLon, position, mag, band);
		// A failed fetch leaves the image without pixels.
		if (raster == null) return null;
		
		final int npoints = width * height;

		newpix = (byte[])raster.getDataElements(0, 0, width, height, null);
		
		// The raster goes into an image with an identity gray palette so the same PixelGrabber pass
		// below serves both loading paths and keeps the levels as sent (TYPE_BYTE_GRAY would pass
		// them through its linear-to-sRGB curve).
		final byte[] ramp = new byte[256];
		for (int i = 0; i < 256; i++) ramp[i] = (byte) i;
		final BufferedImage rtoi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 256, ramp, ramp, ramp));
		rtoi.setData(raster);
		
		// With forceRGB false the grabber returns pixels in the image's own model, here palette
		// indexes, which the loop below maps back through pcm.
		PixelGrabber pg = new PixelGrabber(rtoi, 0, 0, width, height, false);
		Object pz;
		
		try {
			pg.grabPixels();
			pz = pg.getPixels();
			newpix = new byte[npoints];
		} catch (Exception ie) {
			System.out.println("####   GetImageBytes: cannot get pixels as bytes.");
			return null;
		}

		ColorModel pcm = pg.getColorModel();
		
		pg = null;
		System.gc();
		
		// Build a 256-level gray color model and the table of missing values
		final byte[] alpha = new byte[256];
		final byte[] red = new byte[256];
		final byte[] green = new byte[256];
		final byte[] blue = new byte[256];
		missing = new boolean[256];
		
		for (int i = 0; i < 256; i++) {
			red[i] = (byte) i;
			green[i] = (byte) i;
			blue[i] = (byte) i;
			alpha[i] = (byte)0xff;
			missing[i] = false;
		}
		
		int missIndex = -1;

		// Each entry must be an Integer from 0 to 255 or the table lookup throws; the last entry
		// becomes the level given to non-gray pixels.
		for (int i = 0; i < missVals.size(); i++) {
			final int k = ((Integer) missVals.elementAt(i)).intValue();
			missing[k] = true;
			missIndex = k;
		}

		boolean warnonce = false;
		
		// Near-gray pixels keep their red level; other pixels become the missing value
		for (int i = 0; i < npoints; i++) {
			int v = 0;
			
			if (pz instanceof int[])
				v = ((int[])pz)[i];
			
			if (pz instanceof byte[])
				v = ((byte[])pz)[i] & 0xFF;
			
			int r = pcm.getRed(v);
			int g = pcm.getGreen(v);
			int b = pcm.getBlue(v);

			// Tolerance is under 5 per step: (100,103,104) is kept as 100, while (100,110,100)
			// gets missIndex, or stays 0 when missVals is empty.
			if (Math.abs(r - g) < 5 && Math.abs(g - b) < 5) {
				newpix[i] = (byte) (r & 0xff);
			}
			else {
				// Only the first non-gray pixel is logged, keeping the log to one line per load.
				if (!warnonce)
					System.out.println("####  " + "Non-gray and/or more than 256 colors found! Red=" + r + "  Green=" + g + "  Blue=" + b);
				warnonce = true;
				if (missIndex != -1) {
					newpix[i] = (byte) missIndex;
					missing[missIndex] = true;
				}
			}
		}
		pz = null;
		// Identity ramp with full alpha, so index v shows as gray (v,v,v) and the pixel bytes are
		// levels.
		cm = new IndexColorModel(8, 256, red, green, blue, alpha);
		mis = new MemoryImageSource(width, height, cm, newpix, 0, width);
		// Animated with full-buffer updates so that each newPixels call from setPixels resends the
		// whole frame to consumers.
		mis.setAnimated(true);
		mis.setFullBufferUpdates(true);
		pcm = null;
		return mis;
	}

	public MemoryImageSource getMIS(final String name, final Vector missVals) {

		sourceName = name;
		URL u = null;

		if (name.toLowerCase().startsWith("http://")) {
			try {
				u = new URL(name);
			} catch (final MalformedURLException mue) {
				System.out.println("####  Bad image URL = " + name + " ==>" + mue);
			}
		} else {
			u = getClass().getResource(name);
		}

		fromJar = true;

		// If we still have nothing, the image was not a jar
		// resource. Try it now relative to the applet's code base.
		if (u == null) {
			fromJar = false;
			try {
				// The code base and the name are joined by plain string concatenation.
				u = new URL(mom.getCodeBase().toString() + name);
			} catch (final Exception me) {
				System.out.println("####  Cannot load image from: " + name);
			}
		}

		if (u == null) {
			return null;
		}

		Image img;
		BufferedInputStream is = null;
		
		// Read the image data in ourselves in one fell swoop then
		// create the image from those bytes
		try {
			URLConnection uc = u.openConnection();
			uc.setUseCaches(false);
			// These settings ask every cache along the way not to serve a stored copy, so a
			// regenerated image is fetched fresh.
			uc.setRequestProperty("Cache-Control", "no-store,max-age=0,no-cache");
			uc.setRequestProperty("Expires", "0");
			uc.setRequestProperty("Pragma", "no-cache");
			uc.connect();
			// Reads the advertised length. An unknown length of -1 makes the allocation throw, and
			// the catch falls back to Toolkit.getImage on the same URL. A stream that ends early
			// leaves the remaining bytes zero.
			int siz = uc.getContentLength();
			is = new BufferedInputStream(uc.getInputStream());
			byte[] b = new byte[siz];
			int v = 0;
			for (int n = 0; n < siz; n++) {
				v = is.read();
				if (v == -1) {
					break;
				}
				b[n] = (byte) v;
			}
			img = Toolkit.getDefaultToolkit().createImage(b);
			b = null;
			is.close();

		} catch (final Exception nme) {
			System.out.println("####  Problem reading file " + name);
			try { if (is != null) is.close(); } catch (final Exception ce) { }
			// getImage loads asynchronously, so the tracker wait below is what makes the size
			// known.
			img = Toolkit.getDefaultToolkit().getImage(u);
		}

		MediaTracker mt = new MediaTracker(mom);

		mt.addImage(img, 0);

		try {
			// Blocks until decoding ends; an interruption clears img so the check below returns
			// null.
			mt.waitForAll();
		} catch (final Exception ex) {
			img = null;
		}

		if (img == null || mt.isErrorAny()) {
			System.out.println("####  Cannot load image from: " + name);
			return null;
		}
		mt.removeImage(img, 0);
		mt = null;
		
		height = img.getHeight(null);
		width = img.getWidth(null);
		final int npoints = width * height;
		
		PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, false);
		Object pz;
		
		try {
			// A grab that returns false counts as a failure here and yields null.
			if (!pg.grabPixels()) throw new Exception("pixel grab failed");
			pz = pg.getPixels();
			newpix = new byte[npoints];
		} catch (Exception ie) {
			System.out.println("####   GetImageBytes: cannot get pixels as bytes.");
			return null;
		}

		ColorModel pcm = pg.getColorModel();
		pg = null;
		System.gc();
		
		// Build a 256-level gray color model and the table of missing values
		final byte[] alpha = new byte[256];
		final byte[] red = new byte[256];
		final byte[] green = new byte[256];
		final byte[] blue = new byte[256];
		missing = new boolean[256];
		
		for (int i = 0; i < 256; i++) {
			red[i] = (byte) i;
			green[i] = (byte) i;
			blue[i] = (byte) i;
			alpha[i] = (byte)0xff;
			missing[i] = false;
		}
		
		int missIndex = -1;

		for (int i = 0; i < missVals.size(); i++) {
			final int k = ((Integer) missVals.elementAt(i)).intValue();
			missing[k] = true;
			missIndex = k;
		}

		boolean warnonce = false;
		
		// Near-gray pixels keep their red level; other pixels become the missing value
		for (int i = 0; i < npoints; i++) {
			int v = 0;
			
			if (pz instanceof int[])
				v = ((int[])pz)[i];
			
			if (pz instanceof byte[])
				v = ((byte[])pz)[i] & 0xFF;
			
			int r = pcm.getRed(v);
			int g = pcm.getGreen(v);
			int b = pcm.getBlue(v);
			
			if (Math.abs(r - g) < 5 && Math.abs(g - b) < 5) {
				newpix[i] = (byte) (r & 0xff);
			}
			else {
				if (!warnonce)
					System.out.println("####  " + "Non-gray and/or more than 256 colors found! Red=" + r + "  Green=" + g + "  Blue=" + b);
				warnonce = true;
				if (missIndex != -1) {
					newpix[i] = (byte) missIndex;
					missing[missIndex] = true;
				}
			}
		}
		pz = null;
		cm = new IndexColorModel(8, 256, red, green, blue, alpha);
		mis = new MemoryImageSource(width, height, cm, newpix, 0, width);
		mis.setAnimated(true);
		mis.setFullBufferUpdates(true);
		pcm = null;
		// The decoded image is released; only the byte levels are kept.
		img.flush();
		img = null;
		return mis;
	}

	public byte[] getPixels() {
		return newpix;
	}

	/**
	 * Keeps the low 8 bits of each int, so 0x1FF becomes 255. np must be at least as long as the
	 * pixel array, which is updated in place.
	 */
	public void setPixels(final int[] np) {
		for (int i = 0; i < newpix.length; i++) {
			newpix[i] = (byte) (np[i] & 0xff);
		}
		mis.newPixels(newpix, cm, 0, width);
	}

	/**
	 * Adopts np itself as the pixel array; it must hold width*height levels.
	 */
	public void setPixels(final byte[] np) {

		newpix = np;
		mis.newPixels(newpix, cm, 0, width);

	}

	public int getBandIndex() {
		return bandIndex;
	}

	public void setBandIndex(int newBandIndex) {
		bandIndex = newBandIndex;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getName() {
		return sourceName;
	}

	/**
	 * Each call makes a new Image over the shared source, so all such images change when pixels
	 * are set.
	 */
	public Image getImage() {
		return Toolkit.getDefaultToolkit().createImage(mis);
	}
	
	/**
	 * ReplicateScaleFilter duplicates or drops pixels without blending, so levels, missing ones
	 * included, stay exact.
	 */
	public Image getScaledImage(int wid, int hgt) {
		final ImageFilter filt = new ReplicateScaleFilter(wid, hgt);
		return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(mis, filt));
	}

	public boolean[] getMissingTable() {
		return missing;
	}

	public boolean wasLastLoadFromJAR() {
		return fromJar;
	}
	
	/**
	 * Sends location, size, band and magnification as GET parameters and reads width*height raw
	 * bytes, one level per pixel; 640 by 480 needs 307200 bytes. A short stream logs the offset
	 * reached and leaves the rest 0, and any other failure returns null.
	 */
	protected Raster loadImage(int width, int height, String centerLat, String centerLon, String position, String mag, String band) {
		
		try {
			URL servletURL = new URL("http://imagery.example/sose/rt.do");
			ServletInvoker si = new ServletInvoker(servletURL);	
			Properties p = new Properties();	
			p.put("lat", centerLat);
			p.put("lon", centerLon);
			p.put("pos", position);
			p.put("width", String.valueOf(width));
			p.put("height", String.valueOf(height));
			p.put("band", band);
			p.put("mag", mag);
			p.put("server", "milo");
			
			InputStream is = si.performGet(p);		
			DataInputStream dis = new DataInputStream(is);
			
			byte[] bbuffer = new byte[height*width];
			int i = 0;
			while(i < bbuffer.length)
				try {
					bbuffer[i] = dis.readByte();
					i++;
				}
				catch (Exception e)
				{
					System.err.println("exiting read loop at offset: " + i);
					e.printStackTrace();
					break;
				}
			dis.close();

			// One-band interleaved byte raster, so getDataElements in getMIS returns a plain
			// row-order byte array.
			WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE,
					width, height, 1, null);
			r.setDataElements(0, 0, width, height, bbuffer);
			
		return r;
		}
		catch (Exception e) {
			System.err.println("Exception in loadImage");
			e.printStackTrace();
			return null;
		}

	}

}
