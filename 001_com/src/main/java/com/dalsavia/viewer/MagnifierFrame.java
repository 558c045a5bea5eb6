package com.dalsavia.viewer;

import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * The magnifier's own window: it shows the viewer's magnified part of the page. defaultX and
 * defaultY place every frame opened afterwards; with defaultSticky the frame stays open when the
 * magnifier is hidden.
 */
class MagnifierFrame extends Frame
{
static int defaultX, defaultY;
static boolean defaultSticky;

ImageViewer viewer;
boolean open = true;

MagnifierFrame(ImageViewer viewer, String title, int width, int height)
	{
	super(title);
	this.viewer = viewer;
	addNotify();
	Insets in = insets();
	resize(width + in.left + in.right, height + in.top + in.bottom);
	move(defaultX, defaultY);
	show();
	}

public void paint(Graphics g)
	{
	Insets in = insets();
	viewer.DrawMagnifier(g, in.left, in.top);
	}

public boolean handleEvent(Event e)
	{
	if (e.id == Event.WINDOW_DESTROY)
		{
		CloseFrame();
		return true;
		}
	return super.handleEvent(e);
	}

/**
 * Safe to call more than once: the frame is disposed only while open is still true.
 */
void CloseFrame()
	{
	if (open)
		{
		open = false;
		dispose();
		}
	}
}
