package rco;

import javax.swing.JPanel;

/**
 * Base panel of the RCO components: a JPanel that an applet sets as its content pane.
 */
public class RCO extends JPanel {
}
