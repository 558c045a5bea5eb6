/*
 * Checks that ThinLabel is 4 pixels lower than a plain AWT Label with the same text, and that its
 * preferred width is the text width plus 4. After AutoResize, setting a longer text widens its
 * bounds to fit, while a shorter text does not shrink them back.
 */
package com.dalsavia.viewer;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Label;

import org.junit.Test;

public class ThinLabelTest
{
@Test
public void isLowerThanALabelFitsItsTextAndWidensWhenAutoResized() throws Exception
	{
	Frame frame = new Frame();
	frame.setLayout(null);
	ThinLabel label = new ThinLabel(4, "Scaled");
	Label plain = new Label("Scaled");
	frame.add(label);
	frame.add(plain);
	// Creates the peers so that font metrics and preferred sizes come from a real toolkit.
	frame.addNotify();
	int width = label.getFontMetrics(label.getFont()).stringWidth("Scaled") + 4;
	assertEquals(plain.preferredSize().height - 4, label.preferredSize().height);
	assertEquals(plain.minimumSize().height - 4, label.minimumSize().height);
	assertEquals(width, label.preferredSize().width);

	frame.resize(400, 100);
	frame.show();
	label.reshape(0, 0, width, 20);
	label.AutoResize();
	label.setText("File 'a.tif' Scaled");
	assertEquals(label.getFontMetrics(label.getFont()).stringWidth("File 'a.tif' Scaled") + 4, label.bounds().width);
	label.setText("a");
	// "a" is narrower than "Scaled", yet the width stays at least as wide as the earlier, longer
	// text.
	assertTrue(label.bounds().width > width);
	frame.dispose();
	}
}
