/*
 * Base for the image panels. It holds the canvas, a title shown as a label or, when channel names
 * are given, as a combo box, and one forwarding listener. Subclasses lay out the parts, set mySize
 * and relay canvas and combo events to that listener.
 */
package rco.ice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * ImagePanel is the abstract base class for the image panels.
 */

public abstract class ImagePanel extends JPanel implements ActionListener {

	ImageCanvas ic;
	final int HEIGHT = 192;
	final int WIDTH = 176;
	Dimension mySize;
	/**
	 * Only one listener is kept; addActionListener replaces it.
	 */
	ActionListener mom = null;
	String name;
	Color nameColor;

	JComponent lab;

	public ImagePanel(String title, ImageGrayPixels img, Color c, Object channels[]) {

		ic = new ImageCanvas(img);
		name = title;
		this.nameColor = c;

		if (channels == null)
			this.lab = new JLabel(name);
		else {
			// The combo starts on the image's band index; the listener is added afterward, so this
			// initial selection fires no event to the panel.
			this.lab = new JComboBox<Object>(channels);
			((JComboBox)this.lab).setSelectedIndex(img.getBandIndex());
			((JComboBox)this.lab).addActionListener(this);
		}
		
		lab.setForeground(nameColor);
		lab.setFont(new Font("sans", Font.BOLD, 12));
	}

	public String getName() {
		return name;
	}

	public Color getNameColor() {
		return nameColor;
	}

	public ImageCanvas getImageCanvas() {
		return ic;
	}

	/**
	 * The new canvas takes the old one's place in the layout, its listener and its color table.
	 */
	public void setImageCanvas(ImageGrayPixels igp) {
		ImageCanvas old = ic;
		ic = null;
		ic = new ImageCanvas(igp);
		ic.addActionListener(this);
		// The old table must hold at least 256 packed RGB ints. The new canvas goes to the CENTER
		// constraint of the old canvas's parent, which places it only where that parent uses
		// BorderLayout.
		int[] table = old.getRGBTable();
		Color[] ct = new Color[256];
		for (int i = 0; i < 256; i++) ct[i] = new Color(table[i]);
		ic.setNewTable(ct);
		Container holder = old.getParent();
		holder.remove(old);
		holder.add(ic, BorderLayout.CENTER);
		holder.validate();
	}

	public void setName(String n, Color c) {
		name = n;

		if (lab instanceof JLabel)
			((JLabel)lab).setText(name);
		
		if (c != null) {
			nameColor = c;
			lab.setForeground(nameColor);
		}
		
		lab.validate();
	}

	/**
	 * No-op here; ImageRGBPanel overrides it to move its scaler.
	 */
	public void setPointers(int[] ps) {
	}

	public int[] getRGBTable() {
		return null;
	}

	public void addActionListener(ActionListener o) {
		mom = o;
	}

	public void setSelected(boolean s) {
		ic.setSelected(s);
	}

	public boolean isSelected() {
		return ic.isSelected();
	}

	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * mySize is set by subclass constructors; until then these return null.
	 */
	public java.awt.Dimension preferredSize() {
		return mySize;
	}

	public java.awt.Dimension minimumSize() {
		return mySize;
	}

	public java.awt.Dimension maximumSize() {
		return mySize;
	}

	public JComponent getLab() {
		return lab;
	}

	public void setLab(JComponent lab) {
		this.lab = lab;
	}
	
	
}
