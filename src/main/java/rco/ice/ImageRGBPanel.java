/*
 * Image panel whose colors come from a GrayScaler. The scaler's selected colors become the canvas
 * table, and scaler updates, canvas selection and combo changes are passed on to the parent
 * listener as events from this panel. The title color picks which channel the scaler drives.
 */
package rco.ice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ImageRGBPanel extends ImagePanel implements ActionListener {
	GrayScaler gs;

	public GrayScaler getGs() {
		return gs;
	}

	public void setGs(GrayScaler gs) {
		this.gs = gs;
	}

	public ImageRGBPanel(String title, ImageGrayPixels img, Color titleColor, Object[] channels) {

		super(title, img, titleColor, channels);

		mySize = new Dimension(WIDTH, HEIGHT);

		// Each nonzero primary in the title color switches that channel on: red gives (1,0,0), and
		// the darker green (0,178,0) gives (0,1,0).
		gs = new GrayScaler((titleColor.getRed() == 0) ? 0 : 1, (titleColor
				.getGreen() == 0) ? 0 : 1, (titleColor.getBlue() == 0) ? 0 : 1);

		JPanel pTop = new JPanel();
		pTop.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pTop.add(lab);
		
		JPanel pBot = new JPanel();
		pBot.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		pBot.add(gs);

		this.setLayout(new BorderLayout());
		add("North", pTop);
		add("Center", ic);
		add("South", pBot);
		

		gs.addActionListener(this);

		Color[] table = gs.getSelectedColors();
		ic.setNewTable(table);
		ic.addActionListener(this);
	}

	/**
	 * Moves the scaler pointers, then pushes the recomputed colors to the canvas.
	 */
	public void setPointers(int[] ps) {
		gs.setPointers(ps);
		Color[] table = gs.getSelectedColors();
		ic.setNewTable(table);
	}

	public int[] getRGBTable() {
		return ic.getRGBTable();
	}

	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == gs) {

			// Every scaler event refreshes the canvas table, but only "gray_scaler_updated" is
			// forwarded, unchanged.
			Color[] table = gs.getSelectedColors();
			ic.setNewTable(table);

			if (e.getActionCommand().equals("gray_scaler_updated"))
				if (mom != null)
					mom.actionPerformed(e);
		}
		else if (e.getSource() == ic) {
			if (e.getActionCommand().equals("ic_selected")) {
				if (mom != null) {
					mom.actionPerformed(new ActionEvent(this, 0, "panel_selected"));
				}
			}
		}
		else if (e.getSource() == lab) {
			if (mom != null) {
				if (lab instanceof JComboBox) {
					// The event id carries the chosen channel index, so the listener knows which
					// band to reload.
					int channelIndex = ((JComboBox)lab).getSelectedIndex();
					mom.actionPerformed(new ActionEvent(this, channelIndex, "reload_data"));
				}
			}			
			
		}

	}
	
	public java.awt.Dimension preferredSize() {
		return mySize;
	}

	public java.awt.Dimension minimumSize() {
		return mySize;
	}

	public java.awt.Dimension maximumSize() {
		return mySize;
	}

}
