import java.awt.Button;
import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

/**
 * Starts ScaleTIFF as its main does, prints the restored fields and window size, optionally
 * fills some in (path, then "Output Scale" 25 and "Halve Y Res"), then presses Quit, or with
 * "close" types the path with the focus in its field and closes the window.
 */
public class QuitDriver {
    public static void main(String[] args) throws Exception {
        FileProcessor.main(new String[0]);
        FileProcessor fp = FileProcessor.ourFileProcessor;
        Thread.sleep(500);      // the window settles at its size
        System.out.println("path=" + fp.pathField.getText() + " scale=" + fp.outScaleField.getText()
                           + " halve=" + fp.halveYResCB.getState()
                           + " size=" + fp.getParent().getWidth() + "x" + fp.getParent().getHeight());
        if (args.length > 1) {
            fp.pathField.requestFocus();
            for (int i = 0; i < 100 && !fp.pathField.hasFocus(); i++)
                Thread.sleep(50);
            fp.pathField.setText(args[0]);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new WindowEvent((java.awt.Window) fp.getParent(), WindowEvent.WINDOW_CLOSING));
            Thread.sleep(10000);
            System.exit(3);     // the close was not seen
        }
        if (args.length > 0) {
            fp.pathField.setText(args[0]);
            fp.outScaleField.setText("25");
            fp.halveYResCB.setState(true);
        }
        fp.action(new Event(new Button("Quit"), Event.ACTION_EVENT, "Quit"), "Quit");
    }
}
