/*
 * Shows an EarthPanel in a window, with an optional heading and a control row for picking a
 * resolution factor of 1, 2 or 4. Pressing Update closes the window. If the parent is a JICERCO,
 * it then passes the panel's last accepted click coordinates and the chosen factor, as a String,
 * to that parent's update. Closing through the window control only disposes the frame and makes no
 * callback. The constructor displays the frame at once.
 */
package rco.ice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EarthFrame extends Frame
implements ActionListener, WindowListener
{

    EarthPanel ep;
    /**
     * Held only to receive the Update callback. Any other panel type, or null, gets no
     * notification.
     */
    JPanel parent;
    JButton update;
    /**
     * Items are strings, so the selected factor is passed on as a String, not a number.
     */
    JComboBox magFactor = null;

    public EarthFrame(JPanel parent, EarthPanel ep, String title, String lab)
    {
        // title - title for frame
        //lab - optional label to display at top of frame
        super(title);
        this.parent = parent;
        setLayout(new java.awt.BorderLayout());
        setBackground(Color.WHITE);

        update = new JButton("Update");
        update.addActionListener(this);
        magFactor = new JComboBox();
        magFactor.addItem("1");
        magFactor.addItem("2");
        magFactor.addItem("4");

        JPanel controlPanel = new JPanel(new FlowLayout());
        controlPanel.setBackground(Color.white);
        controlPanel.add(new JLabel("Resolution"));
        controlPanel.add(magFactor);
        controlPanel.add(update);

        Font f2 = new Font("sansserif", Font.PLAIN, 20);

        if (lab != null)
        {
            Label label = new Label(lab, Label.CENTER);
            label.setFont(f2);
            add("North", label);
        }

        this.ep = ep;
        add("Center", this.ep);
        add("South", controlPanel);
        addWindowListener(this);
        show();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == update) {
            // The frame is released before the callback, so the parent's update runs after this
            // window is gone.
            hide();
            dispose();
            if (parent != null && parent instanceof JICERCO)
                    ((JICERCO) parent).update(ep.getLatLonX(),
                    ep.getLatLonY(), (String)magFactor.getSelectedItem());
        }
    }

    public void windowActivated(WindowEvent e)
    {}

    public void windowClosed(WindowEvent e)
    {}

    public void windowClosing(WindowEvent e)
    {
        hide();
        dispose();
    }

    public void windowDeactivated(WindowEvent e)
    {}
    public void windowIconified(WindowEvent e)
    {}
    public void windowDeiconified(WindowEvent e)
    {}
    public void windowOpened(WindowEvent e)
    {}
    }
