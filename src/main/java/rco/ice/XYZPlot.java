/*
 * Renders 3-D scatter points and a height grid on an AWT canvas through a perspective projection,
 * and mouse drags change the view angles, zoom and screen origin. All view parameters live in the
 * shared trans array. The setTransform methods update it and reset ndone, and transform reads it
 * to map a model point to pixels. update draws into an off-screen image: it repaints the
 * background, box and labels only when ndone is 0, then projects the data each time and copies the
 * image to the screen. setCenter must come before addGrid, since the grid scaling is fixed there.
 */
package rco.ice;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/**
 * A canvas drawing a rotatable 3-D plot of points and grids
 */
public class XYZPlot extends Canvas {
// image stuff
    Image offImage;
    Graphics offGraphics;
    Dimension offDimension;
    /**
     * Mouse position from the last mouseDown or mouseDrag, used as the anchor for drag deltas.
     */
    int x0,y0;

// variables to track plot state
    float grid[][];
    /**
     * Scatter points, each a float[3] of x, y, z in model units; they are projected without the
     * grid scaling.
     */
    Vector pd;
    boolean runState;
    /**
     * 0 means the background, box and labels must be repainted on the next update; every
     * setTransform method sets it to 0, and update sets it to 1 when done. While it is 1 the
     * buffer is not cleared, so data is drawn over the previous image.
     */
    int ndone;
    /**
     * rp and rp2 are scratch outputs reused by transform; rpg holds the projected screen x, y of
     * each grid node and is sized in addGrid.
     */
    int rp[],rp2[],rpg[][][];
    /**
     * Projection state by index: 0 and 1 canvas size, 2 phi and 3 theta in radians, 4 viewer
     * distance, 5 and 6 cos and sin of phi, 7 and 8 cos and sin of theta, 9 to 12 the products
     * cosθcosφ, cosθsinφ, sinθcosφ, sinθsinφ, 13 and 14 screen origin, 15 the smaller canvas side,
     * 16 zoom.
     */
    float trans[];

// appearance
    Color frameColor,dataColor;
    /**
     * When true, each buffer rebuild recentres the origin on the canvas, undoing a Ctrl-drag.
     */
    boolean autoCenter;
    String labelX,labelY,labelZ;
    Color labelXColor,labelYColor,labelZColor;

// data
boolean hasPoints,hasLines,hasGrid;
/**
 * Set by addGrid: column index times xscale, row index times yscale and (value minus zmin) times
 * zscale, each minus offset, give the model position of a grid node.
 */
float xscale,yscale,zscale,zmin,offset;
int rows,cols;
boolean center;
/**
 * Labels for the minimum, middle and maximum grid values, drawn beside the uncentred box at z 0,
 * 0.5 and 1.
 */
String gLabels[];
/**
 * Metrics of the off-screen graphics, fetched when the buffer is built and used to right-align
 * tick labels.
 */
FontMetrics fm=null;

public XYZPlot(Dimension dim) {
    this(dim,"X","Y","Z");
}

public XYZPlot(Dimension dim, String labX, String labY, String labZ) {

    pd=new Vector(3000);
    rp=new int[2];
    rp2=new int[2];
    trans=new float[17];
    autoCenter=true;

    setTransformOrigin(dim.width/2.f,dim.height/2.f,true);
    // Phi is set while theta's cosine and sine are still 0, so trans[9..12] are only right after
    // the theta call that follows.
    setTransformPhi(-0.9f,true);
    setTransformTheta(0.5f,true);
    setTransformDist(5.f,true);
    setTransformScale(.28f,true);

    frameColor=Color.black;
    dataColor=Color.red;

    labelXColor=frameColor;
    labelYColor=frameColor;
    labelZColor=frameColor;
    labelX=labX;
    labelY=labY;
    labelZ=labZ;

    hasPoints=false;
    hasLines=false;
    hasGrid=false;

    xscale=1.f;
    yscale=1.f;
    zscale=1.f;
    offset=0.0f;
    center=false;

}

public void setFrameColor(Color c) {
    frameColor=c;
}

public void setCenter(boolean c) {
    center=c;
}

public void setLabelColors(Color xc,Color yc,Color zc) {
    labelXColor=xc;
    labelYColor=yc;
    labelZColor=zc;
}

public void setDataColor(Color c) {
    dataColor=c;
}

/**
 * The grid must be non-empty and rectangular, because cols is taken from row 0; rows run along y
 * and columns along x.
 */
public void addGrid(float[][] g) {
    grid=g;
    rows=grid.length;
    cols=grid[0].length;
    rpg=new int[rows][cols][2];

    float gx=grid[0][0];
    float gm=grid[0][0];
    for (int i=0;i<rows;i++) {
        for (int j=0;j<cols;j++) {
            if (grid[i][j]>gx)
                gx=grid[i][j];
            if (grid[i][j]<gm)
                gm=grid[i][j];
        }
    }

    // Centred grids map to -1..1, e.g. cols = 5 gives xscale 0.5, so column 4 lands at 4*0.5-1 =
    // 1; otherwise they map to 0..1.
    if (center) {
        xscale=2.f/(cols-1);
        yscale=2.f/(rows-1);
        zscale=2.f/(gx-gm);
        offset=1.f;
    }
    else {
        xscale=1.f/(cols-1);
        yscale=1.f/(rows-1);
        zscale=1.f/(gx-gm);
        offset=0.f;
    }

    // Heights are drawn from the smallest value up, so it lies on the bottom of the box.
    zmin=gm;
    hasGrid=true;
    gLabels=new String[3];
    gLabels[2]=String.valueOf(Math.round(gx));
    // The middle label rounds the mean of min and max, e.g. 3.2 and 10.6 give 7.
    gLabels[1]=String.valueOf(Math.round((gx+gm)/2));
    gLabels[0]=String.valueOf(Math.round(gm));
}

public void addPoint(float x, float y, float z) {
    float p[];
    p=new float[3];
    p[0]=x;
    p[1]=y;
    p[2]=z;
    pd.addElement(p);
    hasPoints=true;
}

/**
 * Returning true marks the event as handled in the AWT 1.0 event model.
 */
public boolean mouseDown(Event evt, int x, int y) {
    x0=x;
    y0=y;
    return true;
}

public synchronized boolean mouseDrag(Event evt, int x, int y) {
    if (evt.shiftDown()) {  // shift-drag zooms
        // Dragging right or up grows the zoom: 50 pixels right adds 50*0.002 = 0.1 to trans[16].
        float dscale=(x-x0-(y-y0))*.002f;
        setTransformScale(dscale,false);
    }
    else if (evt.controlDown()) {
        // Ctrl-drag puts the projected model origin under the cursor as an absolute position, so
        // the anchor plays no part.
        setTransformOrigin(x,y,true);
    }
    else {
        // A drag of 100 pixels right lowers phi by 1 rad, and 100 pixels down raises theta by 1
        // rad.
        float dphi=-(x-x0)*.01f;
        float dtheta=(y-y0)*.01f;
        setTransformPhi(dphi,false);
        setTransformTheta(dtheta,false);
    }
    // Moving the anchor makes each drag event apply only the motion since the previous one.
    x0=x;
    y0=y;
    repaint();
    return true;
}

public void paint(Graphics g) {
    // paint goes through update, so both paths draw via the off-screen buffer, and the overridden
    // update skips AWT's default background clear.
    update(g);
}

public void update(Graphics g) {
        Dimension d=getSize();
    // The buffer is built on the first call and rebuilt when the canvas size changes;
    // setTransformDimension resets ndone so the new buffer gets a background.
    if ( (offGraphics==null)
         || (d.width!=offDimension.width)
         || (d.height!=offDimension.height)) {
            // reinitialize stuff
        offDimension=d;   // current size of canvas
        offImage=createImage(d.width,d.height);
        offGraphics=offImage.getGraphics();
        setTransformDimension(d);
        if (autoCenter)
            setTransformOrigin(d.width/2.f,d.height/2.f,true);
        fm=offGraphics.getFontMetrics();
    }

        Color fg=getForeground();
        offGraphics.setColor(getBackground());



        if (ndone==0) {   // need to redraw background and frame
            int origin[]=new int[2];
            //    Fill background.
            offGraphics.fillRect(0,0,d.width,d.height);
            offGraphics.setColor(frameColor);
            if (center) {
                // The twelve edges of the cube from -1 to 1 are drawn as a chain, with each
                // transform moving one end of the next edge into rp or rp2.
                transform(-1,-1,1,rp);   // for centered box
                transform(-1,-1,-1,rp2);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(-1,1,-1,rp);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(-1,1,1,rp2);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(-1,-1,1,rp);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(1,-1,1,rp2);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(1,-1,-1,rp);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(1,1,-1,rp2);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(1,1,1,rp);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(1,-1,1,rp2);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(1,-1,-1,rp);   // for centered box
                transform(-1,-1,-1,rp2);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(1,1,-1,rp);   // for centered box
                transform(-1,1,-1,rp2);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                transform(1,1,1,rp);   // for centered box
                transform(-1,1,1,rp2);   // for centered box
                offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                // Axis labels sit 1.35 out along each axis, beyond the box faces at plus or minus
                // 1.
                transform(-1.35f,0,0,rp);   // for centered box
                offGraphics.setColor(labelXColor);
                offGraphics.drawString(labelX,rp[0],rp[1]);
                transform(0,-1.35f,0,rp);   // for centered box
                offGraphics.setColor(labelYColor);
                offGraphics.drawString(labelY,rp[0],rp[1]);
                transform(0,0,1.35f,rp);   // for centered box
                offGraphics.setColor(labelZColor);
                offGraphics.drawString(labelZ,rp[0],rp[1]);
            }
            else { // if not centered
                transform(0,0,0,origin);   // find the origin first
                // The axes run to 1.3 so they stick out past the unit cube; the calls that follow
                // draw its nine other edges, each from the corner held in origin.
                transform(1.3f,0,0,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(0,1.3f,0,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(0,0,1.3f,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(1,1,0,origin);
                transform(0,1,0,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(1,0,0,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(1,0,1,origin);
                transform(0,0,1,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(1,0,0,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(0,1,1,origin);
                transform(0,1,0,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(0,0,1,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(1,1,1,origin);
                transform(0,1,1,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(1,1,0,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(1,0,1,rp);
                offGraphics.drawLine(origin[0],origin[1],rp[0],rp[1]);
                transform(1.35f,0,0,rp);
                offGraphics.setColor(labelXColor);
                offGraphics.drawString(labelX,rp[0],rp[1]);
                transform(0,1.35f,0,rp);
                offGraphics.setColor(labelYColor);
                offGraphics.drawString(labelY,rp[0],rp[1]);
                transform(0,0,1.35f,rp);
                offGraphics.setColor(labelZColor);
                offGraphics.drawString(labelZ,rp[0],rp[1]);
            } // if centered
        }

        // draw points
        offGraphics.setColor(dataColor);
        if (hasPoints) {
            float p[];
            for (int i=0;i<pd.size();i++) {
                p=(float[])pd.elementAt(i);
                // Points are skipped when transform rejects them, that is behind the viewer or
                // left of or above the canvas; each point is drawn as one pixel.
                if (transform(p[0],p[1],p[2],rp))
                    offGraphics.fillRect(rp[0],rp[1],1,1);
            }
        }

        // draw a grid
        if (hasGrid) {
            // get all the points
            for (int i=0;i<rows;i++)
                for (int j=0;j<cols;j++) {
                    // All nodes are projected first, so each is shared by up to four lines; lines
                    // are drawn even for nodes that transform rejects.
                    transform(j*xscale-offset,i*yscale-offset,(grid[i][j]-zmin)*zscale-offset,rpg[i][j]);
                }
            // draw the lines
            for (int i=1;i<rows;i++)
                for (int j=0;j<cols;j++) {
                    // Lines join neighbouring rows within each column; the loop below joins
                    // neighbouring columns within each row.
                    offGraphics.drawLine(rpg[i-1][j][0],rpg[i-1][j][1],rpg[i][j][0],rpg[i][j][1]);
                }

            for (int j=1;j<cols;j++)
                for (int i=0;i<rows;i++) {
                    offGraphics.drawLine(rpg[i][j-1][0],rpg[i][j-1][1],rpg[i][j][0],rpg[i][j][1]);
                }
                // uncentered - put in scales
            if (!center) {
                offGraphics.setColor(fg);
                for (int i=0;i<3;i++) {
                    // Ticks at heights 0, 0.5 and 1 match the min, mid and max labels; each tick
                    // runs a short way toward negative x and y.
                    transform(0,0,i*.5f,rp);
                    transform(-.05f,-.05f,i*.5f,rp2);
                    offGraphics.drawLine(rp[0],rp[1],rp2[0],rp2[1]);
                    // If the tick points left on screen, the label is right-aligned to its end
                    // using its pixel width; otherwise it starts 2 pixels to its right.
                    if (rp2[0]<rp[0]) {
                        int wid=fm.stringWidth(gLabels[i]);
                        offGraphics.drawString(gLabels[i],rp2[0]-wid,rp2[1]);
                    }
                    else
                        offGraphics.drawString(gLabels[i],rp2[0]+2,rp2[1]);
                }
            }
        }

        // draw the lines
        if (hasLines) {

        }

    ndone=1;  // image is good
    offGraphics.setColor(fg);
    g.drawImage(offImage,0,0,this);
}

/**
 * Projects a model point into vec and reports whether to plot it. dy2 is the depth from a viewer
 * at distance trans[4]; t = -dist/dy2 is the perspective factor, and the offsets are scaled by the
 * smaller canvas side and the zoom, then shifted to the origin. With the constructor view on a
 * 300-pixel canvas, (0,0,0) gives dy2 = 5, t = -1 and lands at (150,150), while (0,0,1) gives dy2
 * ≈ 4.52, z2 ≈ 0.97 and lands at (150,68).
 */
private boolean transform(float x,float y,float z,int vec[]) {
    float dy2,t,x2,z2;
    boolean drawit=true;
    dy2=trans[4]+x*trans[10]-y*trans[9]-z*trans[8];
    t=-trans[4]/dy2;
    x2=-(x*trans[5]+y*trans[6])*t;
    z2=(-x*trans[12]+y*trans[11]-z*trans[7])*t;
    // A depth of zero or less, or NaN, means the point is at or behind the viewer.
    if (!(dy2>0)) drawit=false;
    vec[0]=Math.round(-x2*trans[15]*trans[16]+trans[13]);
    vec[1]=Math.round(-z2*trans[15]*trans[16]+trans[14]);
    // Negative pixel coordinates also clear the flag, but vec is still filled, and the box and
    // grid drawing use it as is.
    if (vec[0]<0 || vec[1]<0) drawit=false;
    return drawit;
}

public void setTransformDimension(Dimension d) {
    trans[0]=d.width;
    trans[1]=d.height;
    // Scaling by the smaller side keeps the plot's proportions whichever way the canvas is
    // stretched.
    trans[15]=Math.min(d.width,d.height);
    ndone=0;
}

/**
 * With absolute set the value is replaced, otherwise the argument is added, as drags do; like
 * every setter here it resets ndone so the next update redraws the box.
 */
public void setTransformScale(float scale,boolean absolute) {
    if (absolute) trans[16]=scale;
    else trans[16]+=scale;
    ndone=0;
}

public void setTransformOrigin(float x, float y,boolean absolute) {
    if (absolute) {
        trans[13]=x;
        trans[14]=y;
    }
    else {
        trans[13]+=x;
        trans[14]+=y;
    }
    ndone=0;
}

public void setTransformPhi(float phi,boolean absolute) {
    if (absolute) trans[2]=phi;
    else trans[2]+=phi; // rad
    // The cosine, sine and their products with theta's are cached so that transform needs no
    // trigonometric calls.
    trans[5]=(float)Math.cos(trans[2]);
    trans[6]=(float)Math.sin(trans[2]);
    trans[9]=trans[7]*trans[5];
    trans[10]=trans[7]*trans[6];
    trans[11]=trans[8]*trans[5];
    trans[12]=trans[8]*trans[6];
    ndone=0;
}

public void setTransformTheta(float theta,boolean absolute) {
    if (absolute) trans[3]=theta;
    else trans[3]+=theta; // rad
    trans[7]=(float)Math.cos(trans[3]);
    trans[8]=(float)Math.sin(trans[3]);
    trans[9]=trans[7]*trans[5];
    trans[10]=trans[7]*trans[6];
    trans[11]=trans[8]*trans[5];
    trans[12]=trans[8]*trans[6];
    ndone=0;
}

public void setTransformDist(float dist,boolean absolute) {
    // A larger distance flattens the perspective, since t = -dist/dy2 approaches -1 as the
    // distance grows past the model's size.
    if (absolute) trans[4]=dist;
    else trans[4]+=dist;
    ndone=0;
}

public static void main(String s[]) {
    // Demo: 10000 points on a line from the origin toward (1, 0.5, 0.333) in the centred box,
    // shown in a 300 by 350 frame.
    XYZPlot p=new XYZPlot(new Dimension(300,300),"3.9um","6.7um","10.7um");
    // With no grid added, centring only changes which box and label positions are drawn.
    p.setCenter(true);
    for (int i=0;i<10000;i++)
        p.addPoint(i/10000.f,i/20000.f,i/30000.f);
    XYZFrame f=new XYZFrame(p,"Test frame");
    f.setSize(300,350);
    f.show();
}

}
