/*
 * Shows a plot canvas in a top-level window, with a usage hint above it and a Close button below.
 * Both the button and the window's close box hide and dispose the frame, and the constructor makes
 * it visible at once.
 */
package rco.ice;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A class to hold an XYZPlot object
 */
public class XYZFrame extends Frame implements ActionListener, WindowListener {
    XYZPlot can;
    Button closer;


public XYZFrame(XYZPlot c,String title) {
    super(title);
    setLayout(new BorderLayout());
    Panel pb=new Panel();
    pb.setLayout(new FlowLayout(FlowLayout.CENTER));
    closer=new Button("Close");
    closer.addActionListener(this);
    pb.add(closer);
    Font f2=new Font("sansserif",Font.PLAIN,10);
    Label lab=new Label("Drag mouse to rotate;  Shift+Drag to resize; Ctrl+Drag to roam",Label.CENTER);
    lab.setFont(f2);
    add("North",lab);
    // The canvas sits in the centre region, so it takes all the space the label and the button row
    // leave.
    add("Center",c);
    add("South",pb);

    addWindowListener(this);

   // The frame is visible on return, so a later setSize, as in the plot's demo, resizes a window
   // already on screen.
   show();
}

public void actionPerformed(ActionEvent e) {
    if (e.getSource()==closer) {
        hide();
        dispose();
    }
}
  public void windowActivated(WindowEvent evt) { }
  public void windowClosed(WindowEvent e) { }
  public void windowClosing(WindowEvent evt) {
    hide();
    dispose();
  }
  public void windowDeactivated(WindowEvent evt) { }
  public void windowIconified(WindowEvent evt) { }
  public void windowDeiconified(WindowEvent evt) { }
  public void windowOpened(WindowEvent evt) { }

}
