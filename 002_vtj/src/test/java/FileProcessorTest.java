/*
 * Tests ScaleTIFF's FileProcessor applet. In-process, a MainFrame hosts the applet, and the tests
 * fill its text fields and call action with fake button events. Presses that open a modal
 * FileDialog or ErrorMsg run on their own thread, while the test thread polls Window.getWindows
 * for the dialog and closes it. Script mode and quitting run in child JVMs, with their working
 * folder set to the test's temp folder. Those tests check exit codes, printed output, the log file
 * and the saved ScaleTIFF.properties. Other tests cover ScriptRun, which runs through the static
 * ourFileProcessor, and MainFrame's property loading from files and HTTP URLs.
 */
import static org.junit.Assert.*;

import com.dalsavia.viewer.TestTiffs;
import com.dalsavia.vtj.MainFrame;

import java.awt.Button;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ScaleTIFF's jobs: its window through the buttons' action, script mode, ScriptRun, MainFrame. */
public class FileProcessorTest {
    /**
     * A new temp folder per test, holding inputs, outputs, logs and saved properties.
     */
    File dir;
    /**
     * Hosts the FileProcessor; tearDown disposes it after each test.
     */
    MainFrame frame;
    FileProcessor fp;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("scaletiff").toFile();
        frame = MainFrame.main(".FileProcessor", null, new String[0]);
        // MainFrame keeps the hosted applet under the name "subApplet".
        fp = (FileProcessor) frame.getApplet("subApplet");
    }

    @After
    public void tearDown() {
        frame.dispose();
    }

    File Tiff(String name) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // Every input is one 400 x 200 bilevel page at 200 dpi, so scale 50 gives a width of 200.
        out.write(TestTiffs.Tiff("CCITT T.6", 200, TestTiffs.Box(400, 200, 80, 40, 120, 80)));
        out.close();
        return f;
    }

    void Press(String button) {
        // Calls action on the caller's thread with a new Button whose label is the command,
        // without going through the AWT event queue.
        fp.action(new Event(new Button(button), Event.ACTION_EVENT, button), button);
    }

    // presses the button in a thread of its own and waits for a window of the class to show
    Window PressAndWait(String button, Class<?> windowClass) throws Exception {
        // The press runs on its own thread because a modal dialog would block it until closed; the
        // loop then gives the window about 5 seconds to show.
        new Thread(() -> Press(button)).start();
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (windowClass.isInstance(w) && w.isShowing())
                    return w;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + windowClass.getName());
    }

    // the error dialog's text; OK closes it
    String ErrorAndOK(String button) throws Exception {
        ErrorMsg dlg = (ErrorMsg) PressAndWait(button, ErrorMsg.class);
        // The message text is read from the TextBox that is the dialog's first component.
        String msg = ((TextBox) dlg.getComponent(0)).ourMsg;
        // Presses OK the way the dialog's own button would, using okBut as the event target.
        dlg.action(new Event(dlg.okBut, Event.ACTION_EVENT, "OK"), "OK");
        assertFalse(dlg.isShowing());
        return msg;
    }

    /**
     * Fills the five fields in the order path, output folder, output resolution, scale percent,
     * name suffix.
     */
    void Fields(String path, String outdir, String res, String scale, String append) {
        fp.pathField.setText(path);
        fp.outdirField.setText(outdir);
        fp.outResField.setText(res);
        fp.outScaleField.setText(scale);
        fp.appendField.setText(append);
    }

    @Test
    public void scaleFileWritesTheOutputAndSaysSo() throws Exception {
        File out = new File(dir, "out");
        out.mkdir();
        // Scale 50 halves the width from 400 to 200, and the suffix goes before the extension:
        // page_half.tif.
        Fields(Tiff("page.tif").getPath(), out.getPath(), "0", "50", "_half");
        Press("Scale File");
        assertEquals("File 'page.tif' Scaled", fp.statMsg.getText());
        assertEquals(200, ImageIO.read(new File(out, "page_half.tif")).getWidth());
        // no output folder: the output goes beside the input
        Fields(new File(dir, "page.tif").getPath(), "", "100", "0", "_res");
        Press("Scale File");
        assertEquals(200, ImageIO.read(new File(dir, "page_res.tif")).getWidth());
    }

    @Test
    public void scaleDirScalesEveryFile() throws Exception {
        Tiff("a.tif");
        Tiff("b.tif");
        File out = new File(dir, "out");
        out.mkdir();
        Fields(new File(dir, "a.tif").getPath(), out.getPath(), "0", "50", "");
        Press("Scale Dir");
        // The status line reports the count of files scaled.
        assertEquals("Completed 2 files scaled", fp.statMsg.getText());
        assertTrue(new File(out, "a.tif").exists() && new File(out, "b.tif").exists());
        // in place, twice: each source is kept and the second run skips the first run's outputs
        Fields(new File(dir, "a.tif").getPath(), "", "0", "50", "sc");
        fp.deleteAfterConversionCB.setState(true);
        Press("Scale Dir");
        Press("Scale Dir");
        assertEquals("Completed 2 files scaled", fp.statMsg.getText());
        // The exact folder listing proves the second run made no output from asc.tif or bsc.tif
        // and deleted no source.
        assertEquals(java.util.Set.of("a.tif", "asc.tif", "b.tif", "bsc.tif", "out"), java.util.Set.of(dir.list()));
        assertEquals(200, ImageIO.read(new File(dir, "bsc.tif")).getWidth());
    }

    @Test
    public void options() throws Exception {
        File in = Tiff("page.tif");
        File out = new File(dir, "out");
        out.mkdir();
        Fields(in.getPath(), out.getPath(), "0", "100", "");
        // Halving the Y resolution takes the height from 200 to 100 at scale 100.
        fp.halveYResCB.setState(true);
        Press("Scale File");
        assertEquals(100, ImageIO.read(new File(out, "page.tif")).getHeight());
        fp.halveYResCB.setState(false);
        // With overwriting refused, each run writes a new name, page.tif copy #1, #2 and so on,
        // beside the existing output.
        fp.noOverWriteCB.setState(true);
        Press("Scale File");
        Press("Scale File");
        assertTrue(new File(out, "page.tif copy #1").exists());
        assertTrue(new File(out, "page.tif copy #2").exists());
        fp.deleteAfterConversionCB.setState(true);
        Press("Scale File");
        // Delete-after-conversion removes the input once its output is written.
        assertFalse(in.exists());
        assertTrue(new File(out, "page.tif copy #3").exists());
        // an output folder and name that make the output the input itself: the scaled file stays
        fp.noOverWriteCB.setState(false);
        File self = Tiff("self.tif");
        Fields(self.getPath(), dir.getPath(), "0", "50", "");
        Press("Scale File");
        // Width 200 shows the file now holds the scaled image and was not deleted.
        assertEquals(200, ImageIO.read(self).getWidth());
    }

    @Test
    public void selectButtonsFillThePathsFromTheFileDialog() throws Exception {
        // "Select->" fills the path field and "Select-->" fills the output folder, as the checks
        // after the loop show.
        for (String button : new String[] { "Select->", "Select-->" }) {
            FileDialog fd = (FileDialog) PressAndWait(button, FileDialog.class);
            fd.setDirectory(dir.getPath() + File.separator);
            fd.setFile("page.tif");
            // Hiding the dialog returns control to the pressing thread, which reads the directory
            // and file that were set.
            fd.setVisible(false);
        }
        // Gives both pressing threads time to write the fields.
        Thread.sleep(500);
        assertEquals(dir.getPath() + File.separator + "page.tif", fp.pathField.getText());
        assertEquals(dir.getPath() + File.separator, fp.outdirField.getText());
    }

    @Test
    public void errorsOpenTheErrorDialog() throws Exception {
        Fields("", "", "0", "50", "");
        // An empty path opens the file dialog first, and the error only follows once it is hidden
        // with no choice made.
        FileDialog fd = (FileDialog) PressAndWait("Scale File", FileDialog.class);
        fd.setVisible(false);
        String msg = null;
        // PressAndWait already returned with the FileDialog, so the error dialog is polled for
        // here and closed through action with a null event.
        for (int i = 0; i < 100 && msg == null; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof ErrorMsg && w.isShowing()) {
                    msg = ((TextBox) ((ErrorMsg) w).getComponent(0)).ourMsg;
                    ((ErrorMsg) w).action(null, "OK");
                }
            Thread.sleep(50);
        }
        assertEquals("Select file first", msg);

        Fields(new File(dir, "missing.tif").getPath(), "", "0", "50", "");
        assertTrue(ErrorAndOK("Scale File").endsWith("missing.tif (File not found)"));
        File text = new File(dir, "notes.tif");
        // 600 zero bytes do not start with a TIFF byte-order mark.
        Files.write(text.toPath(), new byte[600]);
        Fields(text.getPath(), "", "0", "50", "");
        assertEquals("Can't scale file notes.tif (Invalid TIFF header (not 'MM' or 'II'))", ErrorAndOK("Scale File"));
    }

    @Test
    public void scriptRunAnswersOKOrTheError() throws Exception {
        File in = Tiff("page.tif");
        // as FileProcessor.main joins them
        FileProcessor.ourFileProcessor = fp;
        fp.ourProps = frame.getProps();
        File once = Tiff("once.tif");
        // Arguments are comma-separated key=value pairs; "OK" means the file was scaled.
        assertEquals("OK", FileProcessor.ScriptRun("path=" + once.getPath() + ",outdir=" + dir.getPath()
                                                   + ",outputres=0,outscale=50,append=_s,delete=yes"));
        // delete=yes removes the source after scaling.
        assertFalse(once.exists());
        // a later run without delete=yes keeps its source
        assertEquals("OK", FileProcessor.ScriptRun("path=" + in.getPath() + ",outdir=" + dir.getPath()
                                                   + ",outputres=0,outscale=50,append=_s"));
        assertEquals(200, ImageIO.read(new File(dir, "page_s.tif")).getWidth());
        assertTrue(in.exists());
        // A missing required key is reported by name with a short hint.
        assertEquals("Missing Parameter 'outdir=directory'", FileProcessor.ScriptRun("path=" + in.getPath()));
        // A word with no '=' is reported as an invalid argument.
        assertEquals("Invalid arg outscale", FileProcessor.ScriptRun("outscale"));
        // the window's own errors still open the dialog
        Fields(new File(dir, "missing.tif").getPath(), "", "0", "50", "");
        assertTrue(ErrorAndOK("Scale File").endsWith("missing.tif (File not found)"));
    }

    Process Run(String... args) throws Exception {
        // Builds a java command from the running JVM's home and class path, then appends the main
        // class and its arguments.
        String cmd[] = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        // The working folder is the temp folder and standard error is merged into standard output;
        // waitFor returns only once the child has exited, so exitValue is ready.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        p.waitFor();
        return p;
    }

    @Test
    public void scriptModeScalesAndExits() throws Exception {
        File in = Tiff("page.tif");
        // a bare file name, in the folder the program runs in
        Process p = Run("FileProcessor", "script=yes", "path=page.tif", "outdir=" + dir.getPath(),
                        "outputres=0", "outscale=50", "append=_s", "logfile=log.txt");
        assertEquals(0, p.exitValue());
        assertEquals(100, ImageIO.read(new File(dir, "page_s.tif")).getHeight());
        // In script mode the status message is written to the log file.
        assertTrue(new String(Files.readAllBytes(new File(dir, "log.txt").toPath())).contains("Completed 1 files scaled"));
        p = Run("FileProcessor", "script=yes", "path=" + in.getPath(), "outdir=" + dir.getPath(),
                "outputres=0", "logfile=log.txt");
        // Exit code 1 signals a missing setting.
        assertEquals(1, p.exitValue());
        // the settings are read before the log file opens, so this goes to standard output
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, out.contains("Missing Parameter 'outscale=output scale factor %"));
    }

    /**
     * The child JVM saves its settings in its working folder, so they are read from the temp
     * folder.
     */
    Properties Saved() throws Exception {
        Properties props = new Properties();
        props.load(Files.newInputStream(new File(dir, "ScaleTIFF.properties").toPath()));
        return props;
    }

    @Test
    public void quitSavesTheSettingsAndTheNextStartRestoresThem() throws Exception {
        // With a path argument, QuitDriver fills path, scale 25 and Halve Y Res before pressing
        // Quit.
        Process p = Run("QuitDriver", "/some/page.tif");
        assertEquals(0, p.exitValue());
        // the first start sizes the window to its contents, and that size is saved
        String size = new String(p.getInputStream().readAllBytes()).replaceAll("(?s).* size=(\\S+).*", "$1");
        Properties props = Saved();
        assertEquals("/some/page.tif", props.getProperty("path"));
        assertEquals("25", props.getProperty("outscale"));
        assertEquals("yes", props.getProperty("halveyres"));
        assertEquals(size, props.getProperty("WindowWidth") + "x" + props.getProperty("WindowHeight"));
        // With no arguments, QuitDriver only prints what the new start restored.
        p = Run("QuitDriver");
        assertEquals(0, p.exitValue());
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, out.contains("path=/some/page.tif scale=25 halve=true size=" + size));
        // a size saved by hand is kept
        props.setProperty("WindowWidth", "700");
        props.setProperty("WindowHeight", "300");
        // Rewrites the saved file with the hand-set size before the next start.
        props.store(new FileOutputStream(new File(dir, "ScaleTIFF.properties")), null);
        p = Run("QuitDriver");
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("size=700x300"));
        props = Saved();
        assertEquals("700", props.getProperty("WindowWidth"));
        // The size read at start is saved back unchanged on quit.
        assertEquals("300", props.getProperty("WindowHeight"));
    }

    @Test
    public void closingTheWindowAfterTypingSavesAndExits() throws Exception {
        // The "close" argument types the path with the field focused and closes the window instead
        // of pressing Quit.
        Process p = Run("QuitDriver", "/typed.tif", "close");
        assertEquals(0, p.exitValue());
        assertEquals("/typed.tif", Saved().getProperty("path"));
    }

    @Test
    public void mainFrameHostsAnAppletWithPropertiesFromAURL() throws Exception {
        // in the working folder, which is the code base of a frame with no parent
        File props = new File("target", "probe.properties");
        // The quotes around the path value in the file are not part of the parameter returned
        // below.
        Files.write(props.toPath(), "Title=Probe\nWindowWidth=300\nWindowHeight=200\npath=\"/x/y.tif\"\n".getBytes());
        java.applet.Applet parent = new java.applet.Applet();
        // The parent applet is given a stub before SubAppletFrame uses it.
        parent.setStub(new MainFrame("parent"));
        MainFrame m = new MainFrame("");
        // The child frame loads the properties by that relative path, titles and sizes itself from
        // them, then starts the applet.
        m.SubAppletFrame(parent, ".ProbeApplet", "target/probe.properties", null, true);
        ProbeApplet probe = (ProbeApplet) m.getApplet("subApplet");
        assertTrue(probe.started);
        assertEquals("Probe", m.getTitle());
        assertEquals("/x/y.tif", probe.getParameter("path"));
        assertEquals(300, m.getSize().width);
        // A WINDOW_DESTROY event stops the applet, and the frame then reports itself as no longer
        // open.
        m.handleEvent(new Event(m, Event.WINDOW_DESTROY, null));
        assertTrue(probe.stopped);
        assertFalse(m.Open());
        m.CloseFrame();

        // The command-line path=/a.tif wins over the file's path, and "bad", which has no '=',
        // does not stop the start.
        MainFrame direct = MainFrame.main(".ProbeApplet", props.getPath(), new String[] { "path=/a.tif", "bad" });
        assertEquals("/a.tif", direct.getParameter("path"));
        assertEquals("Probe", direct.getTitle());
        direct.CloseFrame();
    }

    @Test
    public void loadPropsFromURLReportsWhatFailed() throws Exception {
        try {
            // A missing file behind a file: URL raises FileNotFoundException.
            MainFrame.LoadPropsFromURL(dir.toURI().toURL(), "missing.properties");
            fail();
        } catch (java.io.FileNotFoundException e) {
        }
        // Port 0 picks a free port. /gone answers 404, /broken answers 500, and every other path
        // answers 200, each with the same body.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte body[] = "Title=Served\n".getBytes();
            String path = x.getRequestURI().getPath();
            x.sendResponseHeaders(path.equals("/gone") ? 404 : path.equals("/broken") ? 500 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        java.net.URL base = new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            assertEquals("Served", MainFrame.LoadPropsFromURL(base, "ok").getProperty("Title"));
            // Each failing URL's message is "URL " plus the full URL plus the reason: " not found"
            // for 404, and the status code and text for other errors.
            for (String[] c : new String[][] { { "gone", " not found" }, { "broken", " HTTP Error (500) Internal Server Error" } }) {
                try {
                    MainFrame.LoadPropsFromURL(base, c[0]);
                    fail();
                } catch (Exception e) {
                    assertEquals("URL " + base + c[0] + c[1], e.getMessage());
                }
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
