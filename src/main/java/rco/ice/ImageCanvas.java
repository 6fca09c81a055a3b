/*
 * Fixed 176x132 Swing panel that shows one grayscale image, recolours it through a TableEnhance
 * colour table and toggles a selection frame on mouse press. The scaled original is kept in
 * myImage, and each new table is applied to it again to produce scaledImage, which is what paint
 * draws. A single listener set through addActionListener is told "ic_selected" when a press
 * selects the canvas.
 */
package rco.ice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class ImageCanvas extends JPanel implements MouseListener {
  final int H = 132;
  final int W = 176;
  Image myImage;
  Image scaledImage;
  Graphics gmy;
  Dimension mySize;
  TableEnhance te;
  int[] rgbtable = null;
  boolean colorMe;
  boolean scaleMe = true;
  ActionListener mom;

  /**
   * The constructor shrinks the image to fit while keeping its aspect ratio, e.g. 352x200 gives
   * factors 0.66 and 0.5, the smaller wins, so 176x100; setImage instead stretches to exactly
   * 176x132.
   */
  public ImageCanvas(ImageGrayPixels pixels) {
    if (pixels != null){
      if (scaleMe){
	//scale to fit the canvas while keeping the aspect ratio
	int iH = pixels.getHeight();
	int iW = pixels.getWidth();
	double dS = H/(double)iH;
	double wR = W/(double)iW;
	if (wR < dS) dS = wR;
	int dH = (int)Math.round(iH * dS);
	int dW = (int)Math.round(iW * dS);
	myImage = pixels.getScaledImage(dW,dH);
      }else{
	myImage = pixels.getScaledImage(W,H);
      }
      scaledImage = myImage;
    }else{
      myImage = null;
      scaledImage = null;
    }
    colorMe = false;
    mom = null;
    mySize = new Dimension(W,H);
    te = new TableEnhance();
    addMouseListener(this);
  }

  /**
   * Replaces any earlier listener; only one is kept.
   */
  public void addActionListener(ActionListener listener) {
    mom = listener;
  }

  /**
   * Preferred, minimum and maximum sizes are all the same, so layouts keep the canvas at 176x132.
   */
  public Dimension preferredSize() {
    return mySize;
  }

  public Dimension minimumSize() {
    return mySize;
  }

  public Dimension maximumSize() {
    return mySize;
  }

  /**
   * Recolours from the untouched myImage, so successive tables do not stack; the previous enhanced
   * image is flushed first.
   */
  public void setNewTable(Color ct[]) {
    if (scaledImage != null) scaledImage.flush();
    scaledImage = te.enhanceImage(this,myImage,ct);
    // Paints at once through getGraphics; paint ignores a null graphics, as when the panel is not
    // yet shown.
    paint(getGraphics());
  }

  public void setNewTable(byte ct[]) {
    if (scaledImage != null) scaledImage.flush();
    scaledImage = te.enhanceImage(this,myImage,ct);
    paint(getGraphics());
  }

  public int[] getRGBTable () {
    return te.getRGB();
  }

  public boolean isSelected () {
    return colorMe;
  }

  public void setSelected (boolean sel) {
    colorMe = sel;
    paint(getGraphics());
  }

  public void mouseClicked (MouseEvent e) {
  }

  /**
   * Each press toggles selection, but only a press that selects notifies the listener; deselecting
   * is silent.
   */
  public void mousePressed (MouseEvent e) {
    colorMe = !colorMe;
    paint(getGraphics());
    if (mom != null && colorMe) mom.actionPerformed(new ActionEvent(this,0,"ic_selected"));
  }

  public void mouseEntered (MouseEvent e) {
  }

  public void mouseExited (MouseEvent e) {
  }

  public void mouseReleased (MouseEvent e) {
  }

  public void setImage(ImageGrayPixels pixels) {
    if (myImage != null) myImage.flush();
    if (scaledImage != null) scaledImage.flush();
    myImage = pixels.getScaledImage(W,H);
    scaledImage = myImage;
    paint(getGraphics());
  }

  public void setImage(Image image) {
    if (myImage != null) myImage.flush();
    if (scaledImage != null) scaledImage.flush();
    myImage = image.getScaledInstance(W,H,Image.SCALE_DEFAULT);
    scaledImage = myImage;
    paint(getGraphics());
  }

  public void update(Graphics g) {
    paint(g);
  }

  /**
   * The frame is four pixels thick and drawn over the image: black, two yellow rings, then black.
   */
  public void paint(Graphics g) {
    if (scaledImage == null) return;
    if (g == null) return;
    g.setColor(getBackground());
    g.fillRect(0,0,W,H);
    g.drawImage(scaledImage,0,0,this);
    if (colorMe) {
      g.setColor(Color.black);
      g.drawRect(0,0,W - 1,H - 1);
      g.setColor(Color.yellow);
      g.drawRect(1,1,W - 3,H - 3);
      g.drawRect(2,2,W - 5,H - 5);
      g.setColor(Color.black);
      g.drawRect(3,3,W - 7,H - 7);
    }
  }
}
