import java.awt.Button;
import java.awt.Event;

/**
 * Starts ScaleTIFF as its main does, prints the restored fields, optionally fills some in
 * (path, then "Output Scale" 25 and "Halve Y Res"), then presses Quit.
 */
public class QuitDriver {
    public static void main(String[] args) throws Exception {
        FileProcessor.main(new String[0]);
        FileProcessor fp = FileProcessor.ourFileProcessor;
        System.out.println("path=" + fp.pathField.getText() + " scale=" + fp.outScaleField.getText()
                           + " halve=" + fp.halveYResCB.getState());
        if (args.length > 0) {
            fp.pathField.setText(args[0]);
            fp.outScaleField.setText("25");
            fp.halveYResCB.setState(true);
        }
        fp.action(new Event(new Button("Quit"), Event.ACTION_EVENT, "Quit"), "Quit");
    }
}
