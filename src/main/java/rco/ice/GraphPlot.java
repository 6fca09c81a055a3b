package rco.ice;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

/** Class for plotting an XY graph with the data either a Scatter plot (points at given x,y locations) or 
a bar graph (counts of x values within given ranges (ticks)). 
<BR>Typical usages are for histograms, but this is used for normal scatter plots as well.
<BR> <B>GraphPlot</B> calculates plotting locations, draws the axes and results.
<BR> <B>GraphFrame</B> is an extension of Frame and uses a GraphPlot to create a frame for showing a GraphPlot.
<P>
<BR> There are basically two steps:
<BR>First, one creates an instance of GraphPlot, sets colors, adds x and y axis tick locations, ticklabels and titles. 
<BR>Second is set the data for the plot -- either scatter plot points or bar values.

*/
public class GraphPlot extends Canvas
{
	Image offImage, offImage2;
	Graphics offg, offg2;
	Color frameColor, dataColor;
	Dimension dim;
	Font font;
	
	ArrayList xtitle, xlabels, xvalues, ytitle, ylabels, yvalues, xcolor, ycolor;
	int xtitlemax;
	double ymin, ymax, xmin, xmax;

	int x0,  y0, ytop, xright, fh, fa, indent, maxLabelWidth;
	boolean redo;

	double [] scatterX, scatterY; 
	boolean doingScatter;

	double [] barX;
	double [][] barCount;
	boolean doingBar;
	
	double [][] transpts;
	String [] translabs;
	boolean doingTransect;
	
	ActionListener RBBListener;
	int [] panelRef;
	int xrb, yrb, xre, yre; 
	boolean doingRBB;
	
	/** Constructor, has to be instantiated to a given dimension.
	*/
	public GraphPlot(Dimension d)
	{
		dim = d;
		xtitlemax = 0;
		font = new Font("sansserif", Font.BOLD, 12);
		xtitle = new ArrayList();
		xlabels = new ArrayList();
		xvalues = new ArrayList();
		ytitle = new ArrayList();
		ylabels = new ArrayList();
		yvalues = new  ArrayList();
		xcolor = new ArrayList();
		ycolor = new ArrayList();
		maxLabelWidth = 0;
		redo = true;
		offImage = null;
		doingScatter = false;
		doingBar = false;
		doingTransect = false;
		doingRBB = false;
		RBBListener = null;
		panelRef = new int[] {0,1};
		setBackground(Color.white);
	}

	/** Sets the font, default is bold sansserif 12 point.
	*/	
	public void setFont( Font f)
	{ font = f; }
	
	/** Sets the frame Color. (not really used)
	*/	
	public void setFrameColor (Color c)
	{ frameColor = c; }
	
	/** Sets the data Color. (not really used)
	*/
	public void setDataColor (Color c)
	{ dataColor = c; }
	
	/** Adds an Xaxis to be plotted, with given title, tick values and colors. 
	* @param XTitle Title of the x axis
	* @param lab labels (text) for each tick value
	* @param val data values for the axis
	* @param c color of the axis
	*/
	public void addXAxis(String XTitle, String[] lab, double [] val, Color c)
	{
		xtitle.add(XTitle);
		xlabels.add(lab);
		xvalues.add(val);
		xcolor.add(c);
	}
	
	/** addYAxis
	* @param YTitle title
	* @param labels for tick locations
	* @param values data values for tick locations
	* @param c Color
	*/
	public void addYAxis(String YTitle, String[] labels, double [] values, Color c)
	{
		ytitle.add(YTitle);
		ylabels.add(labels);
		yvalues.add(values);
		ycolor.add(c);
		// Widths are measured with the font current at this call, so setFont should come before
		// adding axes.
		FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
		for (int i=0; i<labels.length; i++) {
			int w = fm.stringWidth(labels[i]);
			if (w > maxLabelWidth)maxLabelWidth = w;
		}
	}
	
	/** Sets the scatter points to (x,y)
	* @param x
	* @param y
	*/
	public void setScatterPoints(double [] x, double [] y)
	{
		// The arrays are kept, not copied, so later changes to them show when the buffer is next
		// rebuilt.
		scatterX = x;
		scatterY = y;
		doingScatter = true;
		redo = true;
		repaint();
	}
	
	/** Sets the scatter points to (x,y)
	* @param x
	* @param y
	*/
	public void setScatterPoints(int [] x, int [] y)
	{
		// y must have at least x.length entries.
		int n = x.length;
		scatterX = new double[n];
		scatterY = new double[n];
		for (int i=0; i<n; i++) {
			scatterX[i] = x[i];
			scatterY[i] = y[i];
		}
		doingScatter = true;
		redo = true;
		repaint();
	}
	
	/** Set the bar counts for a bar graph. <BR>
	* <B>Note</B> Needs the X axis added before doing this. The Y axis is set to 0 to max automatically.
	 * @param bx x values (ticks)
	 * @param bc data counts (images)
	 */
	public void setBarPoints(double [] bx, double [][] bc)
	{
		barX = bx;
		barCount = bc;
		double mx = 0;
		for (int i=0; i < bc.length; i++)
			for (int j=0; j < bc[i].length; j++)
				if (barCount[i][j] > mx ) mx = barCount[i][j] ;
		// Five Y ticks from 0 to the largest count in quarters; e.g. largest 1300 gives 0, 325,
		// 650, 975, 1300. If no count is above 0, all ticks are 0.
		double mxinc = mx/4;
		String [] y2 = new String [5];
		double [] yv2 = new double[5];
		for (int i=0; i < 5; i++) { yv2[i] = i * mxinc; y2[i] = String.valueOf( (int)Math.round( yv2[i]) ); }
		// Each call appends another Y axis rather than replacing the last one.
		addYAxis("Value Counts", y2, yv2, Color.black );	
			
		doingBar = true;
		redo = true;
		repaint();
	}

	/** Sets the transect points to be drawn on onto of the xy graph
	 * @param tx Transect points -- same size as corresponding X values
	 * @param tl Transect Labels  --  same size as xlocation
	 */
	public void setTransectPoints(double [][] tx, String [] tl)
	{
		transpts = tx;
		translabs = tl;
		doingTransect = true;
		redo = true;
		repaint();
	}
	
/** Trap mouseDown events.
 */
	public boolean mouseDown(Event evt, int x, int y)	{
		// A box starts only inside the plot area; elsewhere the event is not consumed.
		if ( x >= x0 && x<= xright && y <= y0 && y >= ytop ) {
			xrb = getXValue(x);
			yrb = getYValue(y);
			// The box starts as the pressed point, so a release without a drag reports that point.
			xre = xrb;
			yre = yrb;
			doingRBB = true;
			return true;
		}
		return false;
	}
	
/** Trap mouseDrag events.
 */
	public boolean mouseDrag(Event evt, int x, int y)	{
		if (doingRBB) {
			// The end point is clamped to the plot area and kept at or right of the start and at
			// or below it (yre <= yrb in data units), so the box only grows right and down from
			// the press.
			if (x < x0)x = x0;
			if (x > xright)x = xright;
			if (y < ytop)y = ytop;
			if (y > y0)y = y0;
			xre = getXValue(x);
			if (xre < xrb) xre = xrb;
			yre = getYValue(y);
			if (yre > yrb) yre = yrb;
			repaint();
		}
		return true;
	}

/** Set a listener for a mouseUp event from a rubber-band box (RBB).
 * @param rl listener
 * @param pref panel reference numbers to actionlistener
 */
	public void addRBBListener(ActionListener rl, int [] pref)
	{
		RBBListener = rl;
		panelRef = pref;
	}
	
/** Trap mouseUp events.
 */
	public boolean mouseUp(Event evt, int x, int y)	{
		if (!doingRBB) return true;
		if (RBBListener != null) RBBListener.actionPerformed(new ActionEvent(this, 0, "RBBActionEvent"));
		return true;
	}
	
	/**
	 * Painting straight over the buffered image, without the default clear, avoids flicker.
	 */
	public void update(Graphics g)   { paint(g);	}

	public void paint(Graphics g)
	{
		Dimension nowd = getSize();
		// Nothing to draw while the frame has not given the canvas an area yet.
		if (nowd.width <= 0 || nowd.height <= 0) return;
		if (nowd.width != dim.width || nowd.height != dim.height) {
			redo = true;
			dim = nowd;
		}
		FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
		// offImage holds axes and data and is rebuilt only on the first paint, after a resize, or
		// when redo is set. Each paint copies it into offImage2 and adds transects and the
		// rubber-band box there, so dragging the box does not redraw the axes.
		if (offImage == null || redo) {
			redo = false;
			offImage = createImage(dim.width, dim.height);
			offg = offImage.getGraphics();
			offImage2 = createImage(dim.width, dim.height);
			offg2 = offImage2.getGraphics();
			offg.setFont(font);
			offg2.setFont(font);
			fh = fm.getHeight();
			fa = fm.getAscent();
			indent = 10;

			int numXlabels = xtitle.size(); 
			int numYlabels = ytitle.size(); 
		
			int xinc = maxLabelWidth + 2*fh;
			int yinc = 3*fh;
	 
			// Each Y axis takes a column of maxLabelWidth + 2*fh pixels and each X axis a row of
			// 3*fh. E.g. fh=15, maxLabelWidth=30, one Y axis and two X axes on a 400x300 canvas
			// give x0=70 and y0=300-90-10=200.
			x0 =   numYlabels * xinc + 10 ; 
			y0 = dim.height - numXlabels * yinc - 10 ; 
			xright = dim.width - fh - 10; 
			ytop =  10 + fh;
 

			offg.setColor(Color.black);
			// draw main axes			
			offg.drawLine(x0-indent, y0+indent, xright+indent, y0+indent);
			offg.drawLine(xright+indent, y0+indent, xright+indent, ytop-indent);
			offg.drawLine(xright+indent, ytop - indent, x0-indent, ytop-indent);
			
			// ytitle, labels, values, xtitle, labels, values
			// and draw lines

			// do y-values
			for (int y=0; y < yvalues.size(); y++)
			{
				int whereY = dim.height ;
				double [] yy = (double[])yvalues.get(y);
				String[] ylab  = (String[])ylabels.get(y);

				int numY = yy.length;
				// Tick values are taken as ascending: the first becomes ymin and the last ymax.
				// After the loop the last added Y axis sets the range used for data.
				ymin = yy[0]; 
				ymax = yy[numY-1]; 
				offg.setColor(Color.black);
				offg.drawLine(x0-indent-y*xinc,  ytop-indent, x0-indent-y*xinc, y0+indent);
 
				int minX = x0; 
				for (int i=0; i<numY; i++)
				{
					int yp = getYLoc(yy[i]);
					if (y==0) {
						offg.setColor( Color.lightGray);
						offg.drawLine(  x0-indent+5, yp, xright+indent-5, yp);
						offg.setColor( Color.black);
						offg.drawLine(  xright+indent, yp, xright+indent-5, yp);
					}
					offg.setColor( Color.black);
					int xpos = x0-indent-y*xinc;
					offg.drawLine( xpos, yp, x0-indent+5-y*xinc, yp);
					
					int w = fm.stringWidth( ylab[i] );
					// Ticks go from the bottom up. A label is drawn only when it sits more than
					// one font height above the last drawn label, so crowded labels are dropped
					// rather than overlapped.
					if (whereY - yp > fh) {
						offg.setColor( (Color)ycolor.get(y));
						offg.drawString( ylab[i], xpos - w - 5, yp+fa/3);
						whereY = yp;
					}
						// minX tracks the leftmost label edge so the rotated title lands left of
						// every label.
						if (xpos-w-5 < minX) minX = xpos - w-5;
					
				}
 
				RotateText.draw( this, (String)ytitle.get(y), minX  - fh/2, (ytop+y0)/2, (Color)ycolor.get(y), null, offg );
			}

			// do x values
			for (int x=0; x < xvalues.size(); x++)
			{ 
				int whereX = 0;
				double [] xx = (double[])xvalues.get(x);
				String[] xlab  =(String[]) xlabels.get(x);
				
				int numX = xx.length;
				// xmin and xmax are reset for each X axis, so after this loop the last added X
				// axis sets the range that scatter points, bars, transects and the rubber-band box
				// are mapped with.
				xmin = xx[0]; 
				xmax = xx[numX-1]; 

				offg.setColor(Color.black);
				offg.drawLine( x0, y0+indent, xright, y0+indent);
				
				int ypos = y0+ indent + x*yinc;
				for (int i=0; i<numX; i++)
				{
					int xp = getXLoc(xx[i]);
					if (x==0) {
						offg.setColor( Color.lightGray );
						offg.drawLine(  xp, y0+indent, xp, ytop-indent);
						offg.setColor( Color.black);
						offg.drawLine(  xp, ytop-indent, xp, ytop-indent + 5);
					}
					offg.setColor( Color.black);
					offg.drawLine(  xp, ypos, xp,ypos-5);
					offg.drawLine( x0, ypos, xright, ypos);
					offg.setColor( (Color)xcolor.get(x));
 
					int w = fm.stringWidth(xlab[i]);
					// A label is drawn only if its tick lies more than the label's width right of
					// the last drawn label's tick; whereX starts at 0.
					if ( xp - whereX> w) {
						offg.drawString( xlab[i], xp - w/2 , ypos + fh);
						whereX = xp; 
					}	
				}
				String xtit = (String)xtitle.get(x);
				int w = fm.stringWidth(xtit);
				offg.drawString( xtit, (xright+x0-w)/2 , ypos+ 2*fh);
			}
			
			if (doingScatter)  {
				offg.setColor( Color.black);
				for (int i=0; i < scatterX.length; i++) {
					// A double equals itself unless it is NaN, so NaN points are skipped.
					if ( scatterX[i] == scatterX[i] && scatterY[i] == scatterY[i]) {
						int xloc = getXLoc( scatterX[i]);
						int yloc = getYLoc(  scatterY[i]);
						offg.drawLine( xloc-1, yloc, xloc+1, yloc);
						offg.drawLine( xloc, yloc-1, xloc, yloc+1);
					}
				}
			}

			if (doingBar) {
				int numX = barX.length;
				int numG = barCount.length;
				// offsets for count bar graphs
				double dbarx = getXLoc(barX[1] ) - getXLoc( barX[0]) - 2;
				// dbarx starts as the pixel gap between the first two bar positions less 2, so at
				// least two barX values are needed. It is then held between 2*numG and 2*indent
				// (20). E.g. two groups 37 px apart give 20, so each bar is 10 wide and the pair
				// spans xloc-10 to xloc+10.
				if (dbarx < 2*numG) dbarx = 2*numG;
				if (dbarx > 2*indent) dbarx = 2*indent;
				int wid = (int) Math.round( dbarx/ numG );
				if (wid < 1 ) wid = 1;
				int dbar2 = (int) Math.round( dbarx/2 ); 
				for (int i=0; i<numX; i++) {
					int xloc = getXLoc( barX[i] );
					for (int k=0; k < numG; k++) {
						// Group k takes the color of X axis k, so there must be at least as many X
						// axes as rows in barCount, and each row needs a count for every barX.
						offg.setColor((Color)xcolor.get(k));
						int yloc = getYLoc(   barCount[k] [i]   );
						offg.fillRect( xloc-dbar2 +  k*wid, yloc, wid, y0-yloc);
					}
				}
			}
		}

		offg2.drawImage(offImage, 0,0,null);

		if (doingTransect) {
// draw transect lines
			int oldx = 0, oldy = 0, y = 0, x = 0;
			for (int i=0; i<transpts.length; i++) {
				// Transect i uses the color of Y axis i, so there must be at least as many Y axes
				// as transects.
				offg2.setColor( (Color)ycolor.get(i));
				int n = transpts[i].length;
				if (n >= 2) {
					boolean isFirst = true;
					for (int k=0; k<n; k++) {
						// Point k of n is placed at x = k/(n-1), i.e. from 0 to 1 in X data units,
						// whatever the X tick values are.
						x = getXLoc ( k/(double)(n-1));
						if ( transpts[i][k] ==transpts[i][k]  ) { // not NaN
							y = getYLoc ( transpts[i][k  ] );
							if (!isFirst)offg2.drawLine( oldx, oldy, x, y);
							isFirst = false;
						} else isFirst = true;
						// oldx/oldy advance even over a NaN, but isFirst then stops a line being
						// drawn across the gap.
						oldx = x;
						oldy = y;
					}
				}
			}
			
			// draw transect labels
			if (translabs != null) {
				offg2.setColor( Color.black); 
				int whereX = 0;
				// Labels sit at the ticks of the first X axis, so translabs may hold at most as
				// many entries as that axis has values.
				double [] xx = (double[])xvalues.get(0);
				for (int i=0; i< translabs.length; i++) {
					int xp = getXLoc( xx[i] );
					int w = fm.stringWidth(translabs[i]);
					int ypos = y0 + indent;
					if ( xp - whereX> w) {
						offg2.drawString( translabs[i], xp - w/2 , ypos + fh);
						whereX = xp; 
					}	
				}
				
			}
			
		}
		
		// The box is shown only over scatter plots, though coordinates are tracked for any plot.
		if (doingScatter && doingRBB) {
			offg2.setColor( Color.magenta);

			offg2.drawRect( getXLoc( xrb), getYLoc( yrb), getXLoc( xre)-getXLoc( xrb), getYLoc( yre)-getYLoc( yrb) );
		}
		g.drawImage(offImage2, 0,0, this);
	}

	/* returns the plotting location X as an integer for X value x
	 */
	public int getXLoc( double x)
	{
// linear
		int xp = (int) Math.round( x0 - (xmin-x)* (x0 - xright)/(xmin-xmax));
		// Linear map taking xmin to x0 and xmax to xright; e.g. x0=50, xright=380, xmin=1, xmax=5
		// puts x=3 at pixel 215.
		return xp;
	}


	/* returns the plotting location Y as an integer for Y value y
	 */
	public int getYLoc( double y)
	{
// linear
		int yp = (int) Math.round( y0 - (ymin-y)* (y0 - ytop)/(ymin-ymax));
	 
		// Linear map taking ymin to y0 (bottom) and ymax to ytop, so larger values plot higher.
		return yp;
	}
	
	/**
	 * Inverse of getXLoc, rounded to a whole data value, so rubber-band coordinates have integer
	 * resolution.
	 */
	public int getXValue( int xp)
	{
		int x =  (int) Math.round( xmin + (xp-x0) * (xmin-xmax)/(x0 - xright) );
		return x;
	}

	public int getYValue( int yp)
	{
		int y =  (int) Math.round( ymin + (yp-y0) * (ymin-ymax)/(y0 - ytop) );
		return y;
	}
	
	/** Returns int array of Rubber-Band Coordinates (RBB).
	 * @return xrb, xre, yre, yrb data coordinates and the two panel reference numbers -- typically for panel selecting
	 */
	public int [] getRBBCoordinates()
	{
		if (RBBListener == null) return null;
		
		// Order is x start, x end, lower y, upper y. Null when no listener is set, whatever was
		// dragged.
		return new int[] { xrb, xre, yre, yrb, panelRef[0], panelRef[1] };
	}
	
/** simple test routine
 * <BR>Testing Bar graph and Frame
 */
	public static void main(String [] args)
	{
		String[] xs = {"1.0", "2.0", "3.0", "4.0", "5.0"};
		double []  xv = { 1.0, 2.0, 3.0, 4.0, 5.0 };
		String[] xs3 = {"15.0", "25.0", "35.0", "45.0", "55.0"};
		Random r = new Random();
		
 
	// test bar graph
		GraphPlot p2 = new GraphPlot(new Dimension(400,300));
		GraphFrame f2 = new GraphFrame(p2, "Test bar frame", "My Test BarGraph");
		p2.addXAxis("x 3 title", xs3, xv, Color.red);
		p2.addXAxis("x 2 title", xs, xv, Color.blue);
 
		double []  bx = { 1.0, 1.5, 2.0, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0 };
		double [][] bc = new double[2][9];
		for (int i=0; i<2; i++)
			for (int j=0; j<9; j++)
				bc[i][j] = 1300 * r.nextDouble() ;
		p2.setBarPoints( bx, bc);
		f2.setSize(430, 400);
		f2.show();
		
	
	}
}
