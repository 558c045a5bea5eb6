/*
 * Word-wraps a message to a pixel width and paints it as lines on a canvas. Measure stores each
 * line's end index in lBreak, along with the line count, line height and total height.
 * preferredSize, addNotify, reshape and paint all call Measure; a msgHeight of 0 means the text is
 * not measured yet, so preferredSize and paint try again.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

class TextBox extends Canvas 
{
	static final int kMinHeight = 100;
	static final int kMaxLines = 20;

	String ourMsg;
	int lines;
	short lBreak[] = new short[kMaxLines];
	int msgHeight = 0;
	int topMsg;
	int lineHeight;
	int preferredWidth = 0;

	int kMarginWidth = 10;
	int kMarginHeight = 10;

TextBox(int width,String msg)
{
	ourMsg = msg;

	preferredWidth = width;

	return;
}

void SetSize(int width)
{
	Measure(width);

	return;
}

int Measure(int width)
{
	int lastBreak = 0;
	int posBreak = 0;
	int lineWidth = 0;
	int startPos;
	FontMetrics fMetrics = getFontMetrics(getFont());

	// Without usable font metrics, or with no room inside the margins, a height of zero marks the
	// box as unmeasured.
	if (fMetrics == null ||
		fMetrics.getHeight() == 0 ||
		width<=kMarginWidth*2) {
			msgHeight = 0;
			return 0;
			}

	preferredWidth = width;

	width = width - kMarginWidth*2;	// leave room for margin

	lines = 0;
	char c;
	lastBreak = 0;
	startPos = 0;
	for (startPos=0;startPos<ourMsg.length();startPos++) {
		c = ourMsg.charAt(startPos);

		if (c==' ')
			posBreak = startPos;

		lineWidth+= fMetrics.charWidth(c);

		if (lineWidth>width) {
			// With no space seen on this line, the break falls one character before the one that
			// overflowed; the next check keeps each break past the previous one.
			if (posBreak==0) posBreak = startPos-1;
			if (posBreak <= lastBreak) posBreak = lastBreak+1;

			lBreak[lines] = (short)posBreak;
			// The next line is measured from the break, less a space there that paint skips.
			startPos = (posBreak<ourMsg.length() && ourMsg.charAt(posBreak)==' ') ? posBreak : posBreak-1;
			lastBreak = posBreak;
			posBreak = 0;
			lineWidth = 0;
			lines+=1;
			// Stopping at kMaxLines keeps writes inside lBreak, and lineWidth was just reset, so
			// the tail step below adds no extra line.
			if (lines==kMaxLines) break;
		};
	};

	if (lineWidth != 0) {
		lBreak[lines] = (short)startPos;
		lines+=1;
	};

	lineHeight = fMetrics.getHeight();
	// For example, three lines of height 15 give 45 plus 20 of margin, 65, which is raised to
	// kMinHeight, 100.
	msgHeight = lines * lineHeight + 2*kMarginHeight;

	if (msgHeight<kMinHeight) msgHeight = kMinHeight;

	topMsg = fMetrics.getAscent()+kMarginHeight;

	return msgHeight;
}

public Dimension minimumSize() {
	return preferredSize();
}

public Dimension preferredSize() {
	if (msgHeight == 0) {
		Measure(preferredWidth);
	}
	int height;
	if (msgHeight != 0) {
		height = msgHeight;
	} else {
		height = 100;
	}
	return new Dimension(preferredWidth, height);
}

public void addNotify() {
	super.addNotify();
	Measure(preferredWidth);
} 

public void paint(Graphics g) 
{
	int i;
	String line;
	int top = topMsg;
	int pos = 0;

	if (msgHeight==0) 
		if (Measure(preferredWidth)==0) return;

	g.setColor(Color.black);

	for (i=0; i<lines; i++) {
		line = ourMsg.substring(pos,lBreak[i]);

		g.drawString(line, kMarginWidth, top);

		top+=lineHeight;
		pos = lBreak[i];
	
		if (pos<ourMsg.length() && ourMsg.charAt(pos)==' ') 
			pos++;

	};
	


	return;
}

public synchronized void reshape(int x, int y, int width, int height) {
	super.reshape(x,y,width,height);
	if (width != preferredWidth) Measure(width);
}

}
