import java.applet.Applet;

/** An applet for MainFrame to host in the tests: it records its life cycle. */
public class ProbeApplet extends Applet {
    boolean started, stopped;

    public void start() { started = true; }

    public void stop() { stopped = true; }
}
