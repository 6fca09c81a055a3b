/*
 * Shows an image icon in a label inside an inner white panel and records where the mouse is
 * released over that image. The stored coordinates are relative to the label's on-screen top-left
 * and are read back through getLatLonX and getLatLonY. A red cross marks the last accepted point.
 */
package rco.ice;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class EarthPanel extends JPanel implements MouseListener {

	JLabel jl = null;
	int latLonX = 0;
	int latLonY = 0;
	JPanel jp = null;
	JPanel earthPanel = null;
    /**
     * The label's offset from this panel on screen, computed on the first release. The value -1
     * means not yet computed.
     */
    int xOffset = -1, yOffset = -1;
    /**
     * The marker position in this panel's coordinates. The value -1 means no click has been
     * accepted yet.
     */
    int persistentX = -1, persistentY = -1;

	public EarthPanel(JPanel rco1, String title, ImageIcon ii) {
		super();
		earthPanel = new JPanel();
		earthPanel.setBackground(Color.white);
		jl = new JLabel(ii);
		earthPanel.add(jl);
		add(earthPanel, BorderLayout.CENTER);

		setOpaque(true);
		addMouseListener(this);
	}

	public int getLatLonX() {
		return latLonX;
	}

	public int getLatLonY() {
		return latLonY;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		int curX = e.getX();
		int curY = e.getY();

		// Converts the label's top-left into this panel's coordinates for the hit test below.
		Point p = SwingUtilities.convertPoint(earthPanel, jl.getLocation(), this);

		if (xOffset < 0) {
			Point p3 = this.getLocationOnScreen();
			Point p4 = jl.getLocationOnScreen();
			xOffset = p4.x - p3.x;
			yOffset = p4.y - p3.y;
		}

		// Strict comparisons reject releases on the image's outer edge pixels.
		if (p.x < curX && p.y < curY && p.x + jl.getWidth() > curX
				&& p.y + jl.getHeight() > curY) {
			// For example, an xOffset of 10 and a release at x=110 store latLonX 100.
			latLonX = curX - xOffset;
			latLonY = curY - yOffset;
			persistentX = curX;
			persistentY = curY;
		}
		repaint();
	}

	/**
	 * Drawn after the children so the cross appears on top of the image.
	 */
	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		if (persistentX >= 0) {
			Graphics2D g2d = (Graphics2D)g.create();
			g2d.setColor(Color.red);
			g2d.setStroke(new BasicStroke(2.0f));
            g2d.drawLine(persistentX, persistentY - 5, persistentX, persistentY + 5);
            g2d.drawLine(persistentX - 5, persistentY, persistentX + 5, persistentY);
			g2d.dispose();
		}
	}
}
