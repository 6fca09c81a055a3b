/*
 * Recolours near-gray pixels through a 256-entry table of opaque ARGB values, acting as an
 * RGBImageFilter. Each enhanceImage builds myRGBTab from Colors or from packed bytes, then filters
 * the source and waits with a MediaTracker. filterRGB reads myRGBTab, so a table must exist before
 * filtering.
 */
package rco.ice;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

import javax.swing.JComponent;

public class TableEnhance extends RGBImageFilter
{
   
  int myRGBTab[] = null;
  private int red, green, blue;
 
  public Image enhanceImage(JComponent parent, Image source, Color[] table)
  {
    myRGBTab = new int [256];
    // Each Color covers div levels: with 10 colours div is 25, so level 255 gives index 10,
    // clamped to 9.
    int div = 256/table.length;
    for (int i=0; i < 256; i++) {
       // clamp so tables whose length does not divide 256 stay in range
       myRGBTab[i] = (table[Math.min(i/div, table.length-1)].getRGB()) | (255 << 24);
    }
    if ( source == null) {
        return null;
    }
    MediaTracker track = new MediaTracker(parent);
    FilteredImageSource fis = new FilteredImageSource(source.getSource(), this);
    Image retImage = parent.createImage(fis);
    track.addImage(retImage, 0);
    try {
      track.waitForID(0);
    } catch (InterruptedException e) {
        }
    return retImage;
  }
  
  public Image enhanceImage(JComponent parent, Image source, byte[] table)
  {
    myRGBTab = new int [256];
    int r,g,b;
    if (table == null) {
       for (int i=0; i < 256; i++) {
          myRGBTab[i] = (i << 16) | (i << 8) | i | ( 255 << 24);
       }
    } else {
       // Level i reads r, g, b at 3i, 3i+1 and 3i+2, so the table needs at least 768 bytes.
       for (int i=0; i < 256; i++) {
          r = table[3*i] & 0xFF;
          g = table[3*i+1] & 0xFF;
          b = table[3*i+2] & 0xFF;
          myRGBTab[i] =  (r << 16) | (g << 8) | b | ( 255 << 24);
       }
    }
    if ( source == null) {
        return null;
    }
    MediaTracker track = new MediaTracker(parent);
    FilteredImageSource fis = new FilteredImageSource(source.getSource(), this);
    Image retImage = parent.createImage(fis);
    track.addImage(retImage, 0);
    try {
      track.waitForID(0);
    } catch (InterruptedException e) {
        }
    return retImage;
  }

  public int[] getRGB()
  {
    return myRGBTab;
  }

  // near-gray pixels are replaced by the table entry for their blue level
  public int filterRGB(int x, int y, int rgb)
  {
    red = (rgb & 0xff0000) >> 16;
    green = (rgb & 0x00ff00) >> 8;
    blue = rgb & 0x0000ff;
    // Example: (100,105,112) differs by 5 and 7, so it becomes myRGBTab[112] and turns opaque;
    // (100,120,112) is kept.
    if (  ( Math.abs((red-green)) < 10 ) && ( Math.abs((green-blue)) < 10) )
      return myRGBTab[blue];
    else
      return rgb;
  }

  public TableEnhance()
  {
    myRGBTab = null;
  }
}
