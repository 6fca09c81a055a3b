/*
 * Background job that fetches one band for one of three panel slots and swaps the result into the
 * display. construct disables the channel selectors and the location button, shows a busy message,
 * and fetches a 640 by 480 band. finished takes that result from get and replaces the slot's
 * panel. It hands the pixels to the combiner, has rco recombine, and then restores the controls,
 * the message and the cursor.
 */
package rco.ice;

import java.awt.Color;
import java.awt.Cursor;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;

import rco.util.SwingWorker;

public class ImageRetriever extends SwingWorker {
	
	ImageGrayPixels igp;
	JApplet parent;
	String curLat;
	String curLon;
	String magnification;
	Vector missVals;
	int bandIndex;
	int panelIndex;
	ImagePanel[] ip;
	String[] channels;
	/**
	 * Maps a channel index to the band number requested from the servlet.
	 */
	int[] bands;
	ImageCombiner comb;
	JICERCO rco;

	JButton earthLoc;
	JLabel busy;
	int xgui;
	int ygui;
	int mode;
	
	/**
	 * One color table per slot, used only when a math panel is built.
	 */
	byte[][] imageColorTables;
	
	private static final String BUSY_TEXT = "<html><font color=red>Fetching Data...</font></html>";
	private static final String EMPTY_TEXT = "";
	
	public ImageRetriever(JApplet parent, String curLat, String curLon,
			String magnification, Vector missVals, int bandIndex,
			int panelIndex, ImagePanel[] ip, String[] channels, int[] bands,
			ImageCombiner comb, JICERCO rco1, JButton earthLoc, JLabel busy,
			int xgui, int ygui, int mode,
			byte[][] imageColorTables) {
		super();
		this.parent = parent;
		this.curLat = curLat;
		this.curLon = curLon;
		this.magnification = magnification;
		this.missVals = missVals;
		this.bandIndex = bandIndex;
		this.panelIndex = panelIndex;
		this.ip = ip;
		this.channels = channels;
		this.bands = bands;
		this.comb = comb;
		this.rco = rco1;
		this.earthLoc = earthLoc;
		this.busy = busy;
		this.xgui = xgui;
		this.ygui = ygui;
		this.mode = mode;
		this.imageColorTables = imageColorTables;
	}


	@Override
	public Object construct() {
		
		if (ip != null)
			for (int idx=0;idx<ip.length;idx++) {
				ip[idx].getLab().setEnabled(false);
			}
		
		earthLoc.setEnabled(false);
		busy.setText(BUSY_TEXT);

		// bands[bandIndex] is the number requested; bandIndex goes along so that the new panel's
		// combo shows the same channel.
		return new ImageGrayPixels(
				parent, 640, 480, curLat, curLon, "0", magnification,
				missVals, bands[bandIndex], bandIndex);
	}

	public void finished() {
		ImageGrayPixels i = (ImageGrayPixels) get();
		
		// Slots 0, 1 and 2 are red, green and blue, at x offsets 10, 192 and 374 (176 wide plus a
		// 6 pixel gap). Any other index, or a band that could not be fetched, skips the swap but
		// still re-enables the controls.
		switch (i.getPixels() == null ? -1 : panelIndex) {
		case 0:
			// The old panel leaves rco before the slot's reference is overwritten.
			rco.remove(ip[0]);
			
			// RGB mode builds a panel with a gray scaler. Any other mode builds a math panel using
			// that slot's color table.
			if (mode == JICERCO.RGB_MODE)
				ip[0] = new ImageRGBPanel(channels[bandIndex], i, Color.red, channels);
			else
				ip[0] = new ImageMathPanel(channels[bandIndex], i, imageColorTables[0], Color.red, channels);

			ip[0].setBounds(xgui + 10, ygui + 10, 176, 192);
			// The combiner gets the new pixels as its red input, labeled with the channel name.
			comb.setImageRed(i, channels[bandIndex]);
			ip[0].addActionListener(rco);
			rco.add(ip[0]);
			// Selection goes through the new panel's canvas.
			ip[0].setSelected(true);
			break;

		case 1:
			rco.remove(ip[1]);
			
			if (mode == JICERCO.RGB_MODE)
				ip[1] = new ImageRGBPanel(channels[bandIndex], i, Color.green.darker(), channels);
			else
				ip[1] = new ImageMathPanel(channels[bandIndex], i, imageColorTables[1], Color.green.darker(), channels);

			ip[1].setBounds(xgui + 192, ygui + 10, 176, 192);
			comb.setImageGreen(i, channels[bandIndex]);
			ip[1].addActionListener(rco);
			rco.add(ip[1]);
			ip[1].setSelected(true);
			break;

		case 2:
			rco.remove(ip[2]);
			
			if (mode == JICERCO.RGB_MODE)
				ip[2] = new ImageRGBPanel(channels[bandIndex], i, Color.blue, channels);
			else
				ip[2] = new ImageMathPanel(channels[bandIndex], i, imageColorTables[2], Color.blue, channels);

			ip[2].setBounds(xgui + 374, ygui + 10, 176, 192);
			comb.setImageBlue(i, channels[bandIndex]);
			ip[2].addActionListener(rco);
			rco.add(ip[2]);
			ip[2].setSelected(true);
			break;
		}
		
		// Runs even when no panel was swapped, so the composite reflects whatever the slots now
		// hold.
		rco.recombine();
		rco.validate();
		
		if (ip != null)
			for (int idx=0;idx<ip.length;idx++) {
				ip[idx].getLab().setEnabled(true);
			}
		
		earthLoc.setEnabled(true);
		busy.setText(EMPTY_TEXT);
		
		rco.repaint();
		
		rco.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

}
