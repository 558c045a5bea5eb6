import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;

/**
 * Modal dialog; OK disposes it.
 */
class ErrorMsg extends Dialog {
	final static short kMargin = 10;
	final static short kWidth = 200;
	Button okBut;

ErrorMsg(Frame parent, String msg)
{
	super(parent,true);

	setLayout(new BorderLayout(kMargin,kMargin));

	setBackground(Color.white);


	add("Center",new TextBox(kWidth,msg));

	Panel p = new Panel();

	p.setLayout(new FlowLayout(FlowLayout.CENTER,kMargin,kMargin));

	okBut = new Button("OK");	
	
	p.add(okBut);
	add("South",p);

	resize(kWidth,kWidth);

	Rectangle dialogPos = parent.bounds();

	// The dialog sits kWidth pixels right of and below the parent's corner: a parent at (50,40)
	// puts it at (250,240).
	move(dialogPos.x+kWidth,dialogPos.y+kWidth);
	
	// pack makes the peers, so TextBox measures with real font metrics before its height is read;
	// show then blocks until OK disposes the dialog.
	pack();

	super.show();

	return;

}

public boolean gotFocus(Event e, Object what) {
	okBut.requestFocus();
	return true;
}

public boolean action(Event e, Object what) 
{
	if (what == "OK") {
		dispose();
		return true;
	};	
	return false;
}



}
