/*
 * Draws a string turned a quarter turn counterclockwise, so it reads bottom to top, centred on a
 * point. The text is drawn into an off-screen image over the component's background, its pixels
 * are grabbed and rearranged by flipem into a height-by-width image, and that image is drawn.
 * Exceptions while grabbing or waiting are caught and printed.
 */
package rco.ice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class RotateText {


public static void draw(Component c,String s,int x,int y,Color color,Font fon,Graphics g)
{
FontMetrics fm=(fon==null) ? g.getFontMetrics() : g.getFontMetrics(fon);

int ascent=fm.getMaxAscent();
int descent=fm.getMaxDescent();

int height=ascent+descent;
int width=fm.stringWidth(s);

Image img=c.createImage(width,height);
Graphics gi=img.getGraphics();

if (fon==null)
    gi.setFont(g.getFont());
else
    gi.setFont(fon);
gi.setColor(c.getBackground());
gi.fillRect(0,0,width,height);
if (color==null)
    gi.setColor(g.getColor());
else
    gi.setColor(color);
gi.drawString(s,0,ascent);

int px[]=new int[width*height];
try {
    PixelGrabber pg=new PixelGrabber(img,0,0,width,height,px,0,width);
    pg.grabPixels();
    Image imgr=c.createImage(new MemoryImageSource(height,width,flipem(px,width,height),0,height));
    MediaTracker mt=new MediaTracker(c);
    mt.addImage(imgr,0);
    mt.waitForAll();

    // The rotated image is height pixels wide and width pixels tall, so subtracting half of each
    // centres it on (x, y).
    int xf=x-height/2;
    int yf=y-width/2;
    g.drawImage(imgr,xf,yf,c);

    img.flush();
    imgr.flush();
    gi.dispose();
}
catch (Exception e) {
    System.out.println("Exception:"+e);
}
}

private static int[] flipem(int[] p,int width,int height) {

int px[]=new int[width*height];
int inx=0;
for (int j=0;j<width;j++) {
    for (int i=0;i<height;i++) {
        // Output row j takes source column width-1-j, so the top-left output pixel is the
        // top-right source pixel: with width 3 and height 2, px[0] = p[2].
        px[inx++]=p[i*width+(width-1-j)];
    }
}

return px;

}

}
