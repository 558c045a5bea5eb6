import com.dalsavia.viewer.ImageBean;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;

//
// Shows the TIFF file named on the command line in an ImageBean, fitted to the window, and
// prints each property change the bean sends and the page count.
//
public class ViewerExample extends Frame implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent e) {
        System.out.println(e.getPropertyName() + ": " + e.getOldValue() + " -> " + e.getNewValue());
    }

    public boolean handleEvent(Event e) {
        if (e.id == Event.WINDOW_DESTROY)
            System.exit(0);
        return super.handleEvent(e);
    }

    static public void main(String argv[]) throws Exception {
        ViewerExample frame = new ViewerExample();
        frame.setTitle("ImageBean: " + argv[0]);
        ImageBean bean = new ImageBean();
        bean.addPropertyChangeListener(frame);
        frame.add("Center", bean);
        frame.resize(600, 500);
        frame.show();

        File f = new File(argv[0]);
        byte buf[] = new byte[(int)f.length()];
        FileInputStream in = new FileInputStream(f);
        in.read(buf);
        in.close();
        bean.setInputBuffer(buf, buf.length);
        System.out.println("pages: " + bean.getNumberOfPages());
        bean.setZoomFactor(ImageBean.kFitWindow);
        bean.drawImage();
    }
}
