package rco.ice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/** Draws a grayscale bar 0-255 pixel values with adjustable pointers. <BR>
 * Methods  setPointers(), getPointers(), getSelectedColors().
*/

public class GrayScaler  extends JPanel implements MouseListener, MouseMotionListener {
	
	ActionListener mom;
	Color [] grays, selectedGrays, colors, selectedColors;
	final  int WIDTH=128, HEIGHT = 18, HEIGHT2 = HEIGHT/2, HEIGHT4 = HEIGHT/4, XOFF=5;
	final Dimension mySize = new Dimension(139,28);  // 1 extra for the graph rectangle line (on the right)
	final int WIDTHPlus = WIDTH + 10;
	int [] pointers;
	Polygon poly;
	int selected;
	
/** Scale (bar) with 3 slider values {0, 64, 127} initially -- or use setPointers to change this.
 * @param r intensity-factor for red phase (typically 1 for regular gray scale)
 * @param g intensity-factor for green phase (1)
 * @param b intensity-factor for blue phase (1)
 */
	public GrayScaler(int r, int g, int b)
	{
		mom = null;
		selected = -1;
		grays = new Color[128];
		colors =  new Color[128];
 		selectedColors = new Color[128]; 
 		selectedGrays = new Color[128];
 		for (int i=0; i < 128; i++) { 
 			grays[i] = new Color(2*i, 2*i, 2*i);
 			// Color accepts components only up to 255 and 2*i reaches 254, so factors above 1
 			// throw here; e.g. r=2 fails at i=64.
 			colors[i] = new Color(r*2*i, g*2*i, b*2*i);
 			selectedColors[i] = colors[i];
 			selectedGrays[i] = grays[i];
 		}
		pointers = new int[3]; 
		pointers[0]=0;
		pointers[1]=64;
		pointers[2]=127;
		// triangle shapes
		int [] xp = { 0, 4, -4, 0};
		int [] yp = { -4, 4, 4, -4};
		poly = new Polygon( xp, yp, 4);
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	public Dimension preferredSize() { return mySize; }    
	public Dimension minimumSize() { return mySize; }
	public Dimension maximumSize() { return mySize;	}
	public void addActionListener( ActionListener o )	{mom = o;}

	public void update(Graphics gr) { 
		paint(gr); 
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawn on a copy, which is disposed at the end; the caller's Graphics stays usable.
		g = g.create();
		for (int i=0; i<WIDTH; i++) {
	// put in correction for values less than pointer[0] and greater than pointer[2]

			if (i < pointers[0] ) {
				selectedColors[i] = colors[0];
				selectedGrays[i] = grays[0];
			} else if (i < pointers[1] ) {
				// Pointers split the bar piecewise-linearly: pointers[0]..pointers[1] maps to
				// palette 0..64 and pointers[1]..pointers[2] to 64..127. With the defaults
				// {0,64,127}, position 100 gets 64+64*36/63 = 100.
				int k =  64 * (i - pointers[0]) / (pointers[1] - pointers[0]);
				selectedGrays[i] = grays[k];
				selectedColors[i] = colors[k];
			} else if (i < pointers[2] ) {
				int k =  64 + 64 * (i - pointers[1]) / (pointers[2] - pointers[1]);
				selectedColors[i] = colors[k];
				selectedGrays[i] = grays[k];
			} else {
				selectedGrays[i] = grays[127];
				selectedColors[i] = colors[127];
			}
			g.setColor( selectedColors[i]);
			g.drawLine( i+XOFF+1, 1, i+XOFF+1, HEIGHT2);
		}
		g.setColor( Color.black);
		g.drawRect( XOFF, 0, WIDTH, HEIGHT2 );
		for (int i=0; i<3; i++) {
			Polygon p = new Polygon( poly.xpoints, poly.ypoints, 4);
			p.translate(  pointers[i]+XOFF, HEIGHT - 3 );
			// Indexes 0, 63 and 126 color the three triangles dark, mid and light.
			g.setColor( colors[i*126/2]) ; 
			g.fillPolygon(p);
			g.setColor( Color.black);
			g.drawPolygon(p);
		}
		g.dispose();
	}
	
/** Returns the selected gray colors of the scale.
*/
	public Color [] getSelectedColors()	{
		// The same array is refilled on each paint, so it reflects the pointers as last painted.
		return selectedGrays;
	}
 
	public void mouseClicked(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	public void mousePressed(MouseEvent e) {
		if ( selected != -1)return;  // dragging is stopped via mouseReleased event
		int y = e.getY();
		// Only presses on the pointer row (y from 5 to HEIGHT) pick a pointer.
		if ( y >= 5 && y <= HEIGHT ) {
			int x = e.getX() - XOFF;
			for (int i=0; i<3; i++) {
				// No break: when two pointers are within 5 of the press, the later one is taken.
				if ( Math.abs( x - pointers[i] ) < 5 )
					selected = i;
			}
			return;
		}
	}
	
	/** Sets the position of the 3 pointers for the scale. Should be between 0-127 <BR> pointer[1] must be between
	 *  pointer[0] and pointer[2]
	 * @param ps the 3 pointer positions
	 */
	public void setPointers(int [] ps)
	{
		selected = -1;
		// Values are taken as given; order and range are not checked.
		pointers[0] = ps[0];
		pointers[1] = ps[1];
		pointers[2] = ps[2];
		paint( getGraphics());
	}
	
	/** Gets the position of the 3 pointers for the scale. Should be between 0-127 <BR> pointer[1] must be between
	 *  pointer[0] and pointer[2]
	 */
	public int [] getPointers()
	{
		// Returns the internal array; writing to it moves the pointers on the next paint.
		return pointers;
	}
	
	public void mouseReleased(MouseEvent e) {
		selected = -1;
		if (mom != null) {
			try {
				// Fires on every release, even without a drag; exceptions from the listener are
				// ignored.
				mom.actionPerformed(new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "gray_scaler_updated"));
			} catch (Exception ect) {}
		}   
	}
	
	 // moves the selected pointer, keeping the pointers at least 8 apart
	public void mouseDragged(MouseEvent e) {
		if ( selected < 0) return;
		int x = e.getX() - XOFF;
// this fixes p1 the mid-point, to be the value that is it known to be, by ratios
		float ratio = (pointers[0]-pointers[1]) / (float)(pointers[0]-pointers[2]); 
		if (selected == 0) {
			// Each pointer stays at least 8 from its neighbour, and the ends stay within 0..127.
			if ( x > pointers[1]-8)		x = pointers[1]-8;
			if ( x < 0) x = 0;
		} else if (selected == 1) {
			if ( x < pointers[0]+8)		x = pointers[0]+8;
			if (x > pointers[2]-9)		x = pointers[2] - 8;
		} else {
			if ( x < pointers[1]+8)		x = pointers[1]+8;
			if ( x > 127 )x = 127;
		}
		pointers[selected] = x;
		if (selected != 1) {
			// When an end pointer moves, the middle keeps its fraction of the span; e.g.
			// {0,64,127} with the right pointer dragged to 100 gives ratio 64/127 and a middle of
			// 50.
			pointers[1] = Math.round( pointers[0] + ratio * (pointers[2] - pointers[0]));
			if ( pointers[1] < pointers[0]+8 ) pointers[1] = pointers[0]+8;
			if ( pointers[1] > pointers[2]-9 ) pointers[1] = pointers[2]-8;
		}
		paint( getGraphics());
		if (mom != null) {
			try {
				// Fires on every drag step, before the release sends "gray_scaler_updated".
				mom.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "dragged"));
			} catch (Exception ect) {}
		}
	}
	public void mouseMoved(MouseEvent e) { }

	public static void main(String args[])	{
		// test
		
		Frame f = new Frame();
		GrayScaler g = new GrayScaler(1,1,1);
		f.add(g);
		f.show();
		f.setSize(200, 200);
		g.repaint();
		f.show();
}

}
