package rco.ice;

import java.awt.Color;
import java.awt.FontMetrics;

import javax.swing.JLabel;

/*
 * MPLabel accepts text and reformats it to fit the three lines 
 * that it is set up to occupy.
 */
public class MPLabel
{
    JLabel[] labels;
    int maxWidth;
    FontMetrics fm;
    String st;
    Color[] colors = {Color.red, Color.green.darker(), Color.blue, Color.black};

    public MPLabel(JLabel[] lab, FontMetrics f, int maxwidth)
    {
	labels = lab;
	fm = f;
	// Leaves a margin of two 'M' widths.
	maxWidth = maxwidth - 2 * (fm.charWidth('M'));
    }

    public void setText(String s, int colorIndex)
    {
	st = s;
	int n = fm.stringWidth(s);

	if (n < maxWidth) {
	    labels[0].setText(s);
	    labels[1].setText(" ");
	    labels[2].setText(" ");
	}

	else {
	    int beg = 0;
	    int end = 1;
	    int lastBlank = -1;
	    int nchars = s.length();
	    boolean done = false;

	    for (int i = 0; i < 3; i++) {
		while (!done && (end < nchars)) {
		    // Grows the line until its width reaches maxWidth, remembering the last blank. Text
		    // beyond three lines is dropped.
		    if (fm.stringWidth(s.substring(beg, end)) >= maxWidth) {
			break;
		    }

		    if (s.charAt(end) == ' ') {
			lastBlank = end;
		    }

		    end++;
		}

		if (done) {
		    labels[i].setText(" ");
		}

		else if (end >= nchars) {
		    labels[i].setText(s.substring(beg));
		    done = true;
		}

		else {
		    // No blank on this line: break just before the overflow
		    if (lastBlank < 0) {
			lastBlank = end - 1;
		    }

		    labels[i].setText(s.substring(beg, lastBlank));
		    // A blank at the break is dropped; a character at a forced break starts the next line.
		    beg = (s.charAt(lastBlank) == ' ') ? lastBlank + 1 : lastBlank;

		    if (end <= beg) {
			end = beg + 1;
		    }

		    lastBlank = -1;
		}
	    }
	}
	
	

	for (int i = 0; i < 3; i++) {
		// colorIndex must be 0 to 3, giving red, green, blue or black.
		labels[i].setForeground(colors[colorIndex]);
		labels[i].validate();
	}

    }

    public String getText()
    {
	return st;
    }
}
