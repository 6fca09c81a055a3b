package rco.ice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Single-image panel drawn with a fixed color table. Choosing another channel in its combo box
 * becomes a reload request.
 */
public class ImageMathPanel extends ImagePanel implements ActionListener {
	/*
	 * title is the name shown for the image; colorTable is the byte array
	 * of colors passed to the image canvas as its color table.
	 */
	public ImageMathPanel(String title, ImageGrayPixels img,
			byte[] colorTable, Color titleColor, Object channels[]) {

		super(title, img, titleColor, channels);

		// 176 by 162 replaces the size used by the base class. preferredSize, minimumSize and
		// maximumSize all return mySize.
		final int WIDTH = 176;
		final int HEIGHT = 162;
		mySize = new Dimension(WIDTH, HEIGHT);
		JPanel tophalf1 = new JPanel();
		tophalf1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		tophalf1.add(lab);

		JPanel bottomhalf1 = new JPanel();
		bottomhalf1.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		bottomhalf1.add(ic);
		setLayout(new BorderLayout(0, 0));
		add("North", tophalf1);
		add("Center", bottomhalf1);
		ic.setNewTable(colorTable);
		ic.addActionListener(this);
	}

	public void setNewImage(Image i) {
		ic.setImage(i);
	}

	public void setNewImage(ImageGrayPixels i) {
		ic.setImage(i);
	}
	
	/*
	 * ACTION PERFORMED
	 * 
	 * Handles pass-through of "box selected" events and channel
	 * changes from the combo box. Just fire these events to the
	 * larger app in which this widget participates.
	 * 
	 * Note that the object fired to the larger app is always "this"
	 * so it can know from which object the event came.
	 */
	public void actionPerformed(ActionEvent e) {

		// The canvas selection is forwarded as "panel_selected". A combo change is forwarded as
		// "reload_data", with the chosen channel index carried as the event id.
		if (e.getSource() == ic) {
			if (e.getActionCommand().equals("ic_selected")) {
				if (mom != null) {
					mom.actionPerformed(new ActionEvent(this, 0, "panel_selected"));
				}
			}
		}
		else if (e.getSource() == lab) {
			if (mom != null) {
				if (lab instanceof JComboBox) {
					int channelIndex = ((JComboBox)lab).getSelectedIndex();
					mom.actionPerformed(new ActionEvent(this, channelIndex, "reload_data"));
				}
			}
		}
	}
}
