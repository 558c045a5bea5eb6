/*
 * Scales TIFF images, either one file or the files of a directory, from a small AWT window or from
 * key=value settings in script mode. GetSettingsFromProps reads settings through getParameter into
 * fields, and SetUIFromValues copies those fields into the widgets. Button presses read the
 * widgets back into the same fields before ProcessDir or ProcessFile run, and SaveProps writes the
 * widgets to the properties file on quit. ProcessDir expands a path into names and hands each to
 * ProcessFile, which derives an output name and writes through a ScaleTIFF created on first use.
 * The shared fromScript flag keeps script runs off the window and turns error messages into the
 * returned result.
 */
import com.dalsavia.viewer.ThinLabel;
import com.dalsavia.vtj.MainFrame;
import com.dalsavia.vtj.ScaleTIFF;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.StringTokenizer;

//
// Scale a single TIFF file or all files in a directory.
//
public class FileProcessor extends Applet {
    static final int BUFSIZE = 10*1024;
    /**
     * Read by init and rewritten by SaveProps, relative to the working directory; main creates it
     * empty if it is absent.
     */
    static final String propFileName = "ScaleTIFF.properties";
    static final boolean debug = false;

    TextField pathField;
    TextField outdirField;
    TextField outResField;
    TextField outScaleField;
    TextField appendField;
    ThinLabel statMsg;
    /**
     * Cached by GetParentFrame after its first search up the container chain.
     */
    Frame ourParentFrame = null;
    /**
     * Set when ErrMsg opens a dialog, so the next button press or mouse press disposes errMsgDlog
     * before anything else happens.
     */
    boolean errDisplayed = false;
    ErrorMsg errMsgDlog = null;
    Properties ourProps;
    /**
     * Cursor used by Constrain for relative placement: the column after the last placed component,
     * and the current row.
     */
    int gridXPos, gridYPos;
    /**
     * While set, StatusMessage does nothing and ErrMsg stores the message in resultMsg instead of
     * opening a dialog.
     */
    boolean fromScript;
    int pageDigits;
    String pageSepStr;
    int outResolution, outScalePercent;
    String outdirPath, indirPath;
    String appendStr;
    /**
     * Created on the first ProcessFile call and reused for every later file.
     */
    ScaleTIFF scaler;
    Checkbox deleteAfterConversionCB;
    Checkbox noOverWriteCB;
    Checkbox halveYResCB;
    boolean deleteAfterConversion = false;
    boolean halveYRes = false;
    /**
     * Tells StatusMessage whether statMsg currently shows text that must be cleared first.
     */
    boolean statDisplayed;
    boolean isMac, isMRJ, isNetscape, isIE, isWin;
    boolean noOverWrite = false;
    /**
     * Set by main and used by the static ScriptRun, so ScriptRun needs main to have run first.
     */
    static FileProcessor ourFileProcessor;
    /**
     * Result of a script run: DoScript starts it at "Failed", and ErrMsg replaces it with the
     * specific error while fromScript is set.
     */
    String resultMsg;
    int pageOffset;
    /**
     * Destination of StatusAndLogMessage and ErrMsg output: System.out, unless a logfile setting
     * opened a file.
     */
    PrintStream logStream;
    /**
     * Count of files written by ProcessFile in the current run, reported when ProcessDir finishes.
     */
    int filesScaled;

    /**
     * Width and height the window frame adds around the applet, measured in main and added back by
     * SaveProps.
     */
    static int WindowFrameSizeX, WindowFrameSizeY;

    //***************************************************************************************

    public void init() {
        // These browser and platform flags steer how StatusMessage redraws; a failure reading the
        // system properties just leaves them false.
        try {                   // some browsers don't have some things!
            String temp = System.getProperty("java.vendor");
            if (temp.regionMatches(true,0,"Netscape",0,8))
                isNetscape = true;
            else if (temp.regionMatches(true,0,"Microsoft",0,9))
                isIE = true;
            else if (temp.regionMatches(true,0,"Apple",0,5))
                isMRJ = true;
            temp = System.getProperty("os.name");
            if (temp.regionMatches(true,0,"Mac",0,2))
                isMac = true;
            if (temp.regionMatches(true,0,"Windows",0,3))
                isWin = true;
        } catch (Exception e) {
        }
        // Script mode builds no window. The path, outdir, outputres and outscale settings must all
        // be present. The input path is processed as a directory, or as that one file if it names
        // a file, and the process exits with 0 on success or 1 on any failure.
        if (getParameter("script") != null) {
            fromScript = true;
            if (!GetSettingsFromProps(true))
                System.exit(1);
            File f = new File(indirPath);
            int exitVal = ProcessDir(f,false) ? 0 : 1;
            System.exit(exitVal);
        }

        // Rows built below: settings fields and checkboxes, the input path row, the output path
        // row, the action buttons and the status line.
        setLayout(new GridBagLayout());
        setBackground(java.awt.Color.lightGray);

        Panel topPanel = new Panel();
        topPanel.setLayout(new GridBagLayout());

        Panel cbPanel = new Panel();
        cbPanel.setLayout(new GridBagLayout());

        Constrain(topPanel, new Label("Output Res:"), 0, 0, 1, 1,
                  0, GridBagConstraints.EAST, 0, 0, 2, 0, 2, 0);
        outResField = new TextField(5);
        outResField.setBackground(Color.white);
        Constrain(topPanel, outResField, -1, -1, 1, 1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 0, 2, 0);

        Constrain(topPanel, new Label("Output Scale:"), -1, -1, 1, 1, 0,
                  GridBagConstraints.EAST, 0, 0, 2, 10, 2, 0);
        outScaleField = new TextField(5);
        outScaleField.setBackground(Color.white);
        Constrain(topPanel, outScaleField, -1, -1, 1, 1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 0, 2, 0);

        Constrain(topPanel, new Label("Append to name:"), -1, -1, 1, 1, 0,
                  GridBagConstraints.EAST, 0, 0, 2, 10, 2, 0);
        appendField = new TextField(5);
        appendField.setBackground(Color.white);
        Constrain(topPanel, appendField, -1, -1, 1, 1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 0, 2, 0);

        // The checkbox panel starts its own cursor at the origin, because gridXPos and gridYPos
        // are shared by every container that Constrain fills.
        gridXPos = 0; gridYPos = 0;
        deleteAfterConversionCB = new Checkbox("Delete after scaling");
        Constrain(cbPanel, deleteAfterConversionCB, 0,0, 1,1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 10, 2, 0);

        noOverWriteCB = new Checkbox("Don't overwrite");
        Constrain(cbPanel, noOverWriteCB, -1,-1, 1,1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 10, 2, 0);

        halveYResCB = new Checkbox("Halve Y Res");
        Constrain(cbPanel, halveYResCB, -1,-1, 1,1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 10, 2, 0);

        // Reset again so the applet's own grid starts at row 0; each gridy of -2 below moves down
        // a row.
        gridXPos = 0; gridYPos = 0;
        Constrain(this, topPanel, 0,0,3,1, 0,
                  GridBagConstraints.WEST, 0,0,2,5,2,5);
        // Traced: after topPanel the cursor is at column 3, row 0. Here gridy -2 moves to row 1
        // and the explicit gridx 2 is kept. The Select-> button then lands at row 2, column 0, its
        // label at column 1 and pathField at column 2.
        Constrain(this, cbPanel, 2,-2,3,1,0,
                  GridBagConstraints.WEST, 0,0,2,5,2,5);

        // action matches button labels literally, so Select-> and Select--> must stay distinct and
        // identical in both places.
        Constrain(this, new Button("Select->"), -1, -2, 1, 1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 0, 2, 5);
        Constrain(this, new Label("Input Path:"), -1, -1, 1, 1, 0,
                  GridBagConstraints.EAST, 0, 0, 2, 0, 2, 2);
        pathField = new TextField(60);
        pathField.setBackground(Color.white);
        Constrain(this, pathField, -1, -1, 1, 1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 0, 2, 0);

        Constrain(this, new Button("Select-->"), -1, -2, 1, 1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 0, 2, 5);
        Constrain(this, new Label("Output Path:"), -1, -1, 1, 1, 0,
                  GridBagConstraints.EAST, 0, 0, 2, 0, 2, 2);
        outdirField = new TextField(60);
        outdirField.setBackground(Color.white);
        Constrain(this, outdirField, -1, -1, 1, 1, 0,
                  GridBagConstraints.WEST, 0, 0, 2, 0, 2, 0);

        Panel butPan = new Panel();
        butPan.setLayout(new GridLayout(1,3,20,0));
        butPan.add(new Button("Scale File"));
        butPan.add(new Button("Scale Dir"));
        butPan.add(new Button("Quit"));
        Constrain(this, butPan, -1,-2, 3,1, 0,
                  GridBagConstraints.CENTER, 0,0,2,0,2,0);

        statMsg = new ThinLabel(0," ");
        Constrain(this, statMsg, -1, -2, 3,1, 0,
                  GridBagConstraints.WEST,0,0,2,0,2,0);

        // Loaded only if nothing has assigned ourProps before init runs; a missing or unreadable
        // file prints a stack trace and leaves an empty set.
        if (ourProps == null) {
            ourProps = new Properties();
            try {
                FileInputStream propFile = new FileInputStream(propFileName);
                ourProps = new Properties();
                ourProps.load(propFile);
                propFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // With complain false, missing values become defaults (empty paths, resolution 0,
            // scale 50) rather than errors, and the widgets are then filled from them.
            GetSettingsFromProps(false);
            SetUIFromValues();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //***************************************************************************************

    static public void main(String argv[]) {

        // create properties file if not already there
        File f = new File(propFileName);
        // An empty properties file is created when none exists, before MainFrame.main is given its
        // name.
        try {
            if (!f.exists()) {
                FileOutputStream createProps = new FileOutputStream(f);
                createProps.close();
            }
        } catch (Exception e) {
        }

        MainFrame m = MainFrame.main(".FileProcessor", propFileName, argv);

        //to set the title for the main frame use the following command
        m.setTitle("Northwind ScaleTIFF");
        // Keeps the applet instance for ScriptRun and gives it the frame's properties.
        ourFileProcessor = (FileProcessor) m.getApplet("subApplet");
        ourFileProcessor.ourProps = m.getProps();
        // no saved window size, so size the window to its contents
        if (ourFileProcessor.ourProps == null ||
            ourFileProcessor.ourProps.getProperty("WindowWidth") == null)
            m.pack();

        // The gap between the saved window size and the applet size is the frame border; SaveProps
        // adds it back. For example a saved width of 640 with an applet width of 620 gives 20, and
        // an applet later 700 wide is saved as 720. With no saved size the border is the frame's.
        Rectangle r = ourFileProcessor.getBounds();
        Insets border = m.getInsets();
        int width = String2Num(ourFileProcessor.getParameter("WindowWidth"),
                               r.width + border.left + border.right);
        WindowFrameSizeX = width - r.width;
        int height = String2Num(ourFileProcessor.getParameter("WindowHeight"),
                                r.height + border.top + border.bottom);
        WindowFrameSizeY = height - r.height;
    }

    //***************************************************************************************

    /**
     * "parameters" is the list of properties to set in key=value format,
     * separated by commas or line breaks (i.e.  "outputres=100, outscale=50").
     * Returns "OK", or an error message on failure.
     */
    static public String ScriptRun(String parameters) {
        String result = ourFileProcessor.DoScript(parameters);
        ourFileProcessor.fromScript = false;    // the window shows its own errors again
        return result;
    }

    /**
     * Replaces all properties with those in parameters, so a setting left out counts as missing
     * and GetSettingsFromProps(true) rejects it. It then updates the widgets and processes
     * indirPath like init's script mode, but returns a message instead of exiting.
     */
    public String DoScript(String parameters) {
        // Commas and line breaks separate pairs, so a value cannot contain a comma.
        StringTokenizer st = new StringTokenizer(parameters, ",\n\r");
        int idx;
        String propVal;

        resultMsg = "Failed";
        fromScript = true;
        ourProps.clear();
        while (st.hasMoreTokens()) {
            String propStr = st.nextToken().trim();
            // A pair needs an '=' after at least one key character, so "=5" and "outscale" both
            // fail. For "outscale=50", idx is 8, giving key "outscale" and value "50"; "append="
            // gives an empty value.
            if ((idx = propStr.indexOf('=')) <= 0) {
                ErrMsg("Invalid arg "+propStr);
                return resultMsg;
            }
            if (idx+1 >= propStr.length())
                propVal = "";
            else
                propVal = propStr.substring(idx+1);
            propStr = propStr.substring(0,idx);
            ourProps.put(propStr, propVal);
        }
        // Each failure below returns resultMsg, which ErrMsg has replaced with the specific
        // message because fromScript is set.
        try {
            if(!GetSettingsFromProps(true))
                return resultMsg;
            SetUIFromValues();
            File f = new File(indirPath);
            if (!ProcessDir(f,false))
                return resultMsg;
            return "OK";
        } catch (Exception e) {
            return "Failed due to exception";
        }
    }

    /**
     * Clears a fixed 1024 by 1024 pixel area to the background colour.
     */
    public void paint(Graphics g) {
        g.clearRect(0, 0, 1024, 1024);
    }

    //***************************************************************************************

    boolean GetSettingsFromProps(boolean complain) {
        String temp;

        indirPath = getParameter("path");
        if (indirPath == null) {
            if (complain) {
                ErrMsg("Missing Parameter 'path=directory'");
                return false;
            } else
                indirPath = "";
        }

        outdirPath = getParameter("outdir");
        if (outdirPath == null) {
             if (complain) {
                ErrMsg("Missing Parameter 'outdir=directory'");
                return false;
             } else
                outdirPath = "";
        }

        String outputResStr = getParameter("outputres");
        if (outputResStr == null) {
            if (complain) {
                ErrMsg("Missing Parameter 'outputres=output resolution'");
                return false;
            } else
                outputResStr = "0";
        }
        // String2Num gives -1 for unparseable text, so "abc" and "-5" are both rejected, or
        // replaced by 0 when not complaining; "0" passes.
        if ((outResolution = String2Num(outputResStr,-1)) < 0) {
            if (complain) {
                ErrMsg("Invalid output resolution");
                return false;
            } else
                outResolution = 0;
        }

        String outScaleStr = getParameter("outscale");
        if (outScaleStr == null) {
            if (complain) {
                ErrMsg("Missing Parameter 'outscale=output scale factor %");
                return false;
            } else
                outScaleStr = "50";
        }
        // The scale follows the same rule: "75" gives 75, while "x" fails, or becomes 50 when not
        // complaining.
        if ((outScalePercent = String2Num(outScaleStr,-1)) < 0) {
            if (complain) {
                ErrMsg("Invalid output scale factor");
                return false;
            } else
                outScalePercent = 50;
        }

        appendStr = getParameter("append");
        if(appendStr == null)  appendStr = "";

        // Each flag is on only when its key says "yes"; a missing or "no" value turns it off.
        deleteAfterConversion = (temp = getParameter("delete")) != null && temp.equalsIgnoreCase("yes");
        noOverWrite = (temp = getParameter("nooverwrite")) != null && temp.equalsIgnoreCase("yes");
        halveYRes = (temp = getParameter("halveyres")) != null && temp.equalsIgnoreCase("yes");

        temp = getParameter("logfile");
        // Each call closes a log file opened earlier and falls back to System.out, so a run
        // without logfile logs to the console again.
        if (logStream != null && logStream != System.out)
            logStream.close();
        logStream = System.out;
        if (temp != null) {
            try {
                // The file is truncated on open and flushed on each println, so each run's log
                // replaces the last. A file that can't be opened fails the call even when complain
                // is false.
                logStream = new PrintStream(new FileOutputStream(temp), true);
            } catch (Exception e) {
                ErrMsg("Can't open log file " + temp);
                return false;
            }
        }
        return true;
    }

    //***************************************************************************************

    void SetUIFromValues() {
        pathField.setText(indirPath);
        outdirField.setText(outdirPath);
        outResField.setText(Integer.toString(outResolution));
        outScaleField.setText(Integer.toString(outScalePercent));
        appendField.setText(appendStr);
        deleteAfterConversionCB.setState(deleteAfterConversion);
        noOverWriteCB.setState(noOverWrite);
        halveYResCB.setState(halveYRes);
    }

    //***************************************************************************************

    public boolean action(Event evt, Object arg) {
        // Buttons are told apart by their label text, which arrives as arg.
        if (evt.target instanceof Button) {
            // Any open error dialog and status message are cleared before each button is handled.
            if (errDisplayed)
                errMsgDlog.dispose();
            StatusMessage(null);
            String bname = arg.toString();
            if (bname.compareTo("Select->") == 0) {
                SelectFile(pathField, "Select TIFF file to scale", false);
                return true;
            } else if (bname.compareTo("Select-->") == 0) {
                SelectFile(outdirField, "Select a file in output directory", true);
                return true;
            } else if (bname.compareTo("Quit") == 0) {
                // stop saves the settings and exits the whole process.
                stop();
                return true;
            }
            boolean procFile = (bname.compareTo("Scale File") == 0);
            boolean procDir = (bname.compareTo("Scale Dir") == 0);

            if (procFile || procDir) {
                indirPath = pathField.getText().trim();
                // An empty input path opens the file dialog. If the dialog can't be used nothing
                // more happens; if it is cancelled the path stays empty and an error is shown.
                if (indirPath.length() == 0) {
                    if (!SelectFile(pathField, "Select TIFF file to scale", false))
                        return true;
                    indirPath = pathField.getText().trim();
                    if (indirPath.length() == 0) {
                        ErrMsg("Select file first");
                        return true;
                    }
                }
                // Unparseable numbers fall back to resolution 0 and scale 100, unlike the scale of
                // 50 used when settings are loaded.
                outResolution = String2Num(outResField.getText().trim(), 0);
                outScalePercent = String2Num(outScaleField.getText().trim(), 100);
                appendStr = appendField.getText().trim();
                outdirPath = outdirField.getText().trim();

                File f = new File(indirPath);
                deleteAfterConversion = deleteAfterConversionCB.getState();
                noOverWrite = noOverWriteCB.getState();
                halveYRes = halveYResCB.getState();

                filesScaled = 0;
                // Scale Dir passes parentIfFile true, so a path naming a file scales every file in
                // that file's directory.
                if (procFile)
                    ProcessFile(f);
                else
                    ProcessDir(f,true);

                return true;
            }
        }
        return super.action(evt, arg);
    }

    //***************************************************************************************

    static int String2Num(String s, int defaultValue) {
        if (s == null) return defaultValue;
        try {
            defaultValue = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    //***************************************************************************************

    public void stop() {
        // Settings are written before exit; a failed save only prints a message.
        SaveProps();
        System.exit(0);
    }

    //***************************************************************************************

    void SaveProps() {
        try {
            FileOutputStream propFile = new FileOutputStream(propFileName);
            ourProps.clear();
            ourProps.put("path", pathField.getText());
            ourProps.put("outdir", outdirField.getText());
            String temp = outResField.getText();
            if (temp.length() != 0)
                ourProps.put("outputres", temp);
            temp = outScaleField.getText();
            if (temp.length() != 0)
                ourProps.put("outscale", temp);
            temp = appendField.getText();
            if (temp.length() != 0)
                ourProps.put("append", temp);
            ourProps.put("delete", deleteAfterConversionCB.getState() ? "yes" : "no");
            ourProps.put("nooverwrite", noOverWriteCB.getState() ? "yes" : "no");
            ourProps.put("halveyres", halveYResCB.getState() ? "yes" : "no");

            Rectangle r = getBounds();
            // Adds back the frame border measured in main, so the saved values are the whole
            // window size.
            ourProps.put("WindowWidth", Integer.toString(r.width + WindowFrameSizeX));
            ourProps.put("WindowHeight", Integer.toString(r.height + WindowFrameSizeY));

            ourProps.save(propFile, "ScaleTIFF Properties");
            propFile.close();
        } catch (Exception e) {
            System.out.println("Can't save settings to " + propFileName + " (" + e.getMessage() + ")");
        }
    }

    //***************************************************************************************
    // process files in directory even if specified with a particular file

    boolean ProcessDir(File f, boolean parentIfFile) {
        String files[] = null;
        filesScaled = 0;
        f = f.getAbsoluteFile();    // a bare file name has a parent too
        try {
            if (f.isFile()) {
                if (parentIfFile) {
                    f = new File(f.getParent());
                    files = f.list();
                } else {
                    files = new String[1];
                    files[0] = f.getName();
                    f = new File(f.getParent());
                }
            } else
                files = f.list();
            // list returns null when f does not exist or is not a directory, and that case is
            // reported like any other access failure.
            if (files == null)
                throw new Exception("Not found");
        } catch (Exception e) {
            String msg = "Can't access dir " + f.getPath() + " (" + e.getMessage() +")";
            ErrMsg(msg);
            if (!fromScript)
                System.out.println(msg);
            return false;
        }
        for (int i = 0 ; i < files.length; i++) {
            File file = new File(f.getPath(), files[i]);
            if (!ProcessFile(file))
                return false;
        }
        StatusAndLogMessage("Completed "+filesScaled+" files scaled");
        return true;
    }

    //***************************************************************************************

    boolean ProcessFile(File f) {
        // get name without path or suffix
        String fname = f.getName();
        String suffix = "";
        boolean sameOutputDir = false;
        int startPage = 0;

        // Output goes to the input's directory when no output path is given or the output path
        // equals the input path, ignoring case.
        if (outdirPath.length() == 0 || outdirPath.equalsIgnoreCase(indirPath))
            sameOutputDir = true;

        // Only a TIFF extension is stripped: "scan.TIF" gives fname "scan" and suffix ".TIF", and
        // "scan.tiff" gives "scan" and ".tiff". Any other name keeps its extension in fname and
        // has an empty suffix here.
        if (fname.toLowerCase().endsWith(".tif")) {
            int len = fname.length();
            suffix = fname.substring(len-4, len);
            fname = fname.substring(0, len-4);
        }
        if (fname.toLowerCase().endsWith(".tiff")) {
            int len = fname.length();
            suffix = fname.substring(len-5, len);
            fname = fname.substring(0, len-5);
        }
        if (appendStr == null) {
            if (sameOutputDir)
                appendStr = "sc";
            else
                appendStr = "";
        }
        // An append text that already ends with the extension takes its place: append "sc.tif" on
        // "scan.tif" gives suffix "sc.tif", not "sc.tif.tif". With append "sc", "scan.tif" becomes
        // "scansc.tif".
        if (suffix.length() != 0 && appendStr.toLowerCase().endsWith(suffix.toLowerCase()))
            suffix = "";
        suffix = appendStr + suffix;   // "sc", etc.
        // An output that would be the input itself is written as in the input's own directory.
        if (!sameOutputDir && new File(outdirPath, fname + suffix).getAbsoluteFile().equals(f.getAbsoluteFile()))
            sameOutputDir = true;

        // ".tif" strips to an empty name. With append "sc", "scansc.tif" has fname "scansc" and
        // suffix "sc.tif"; it ends with the suffix but is not "scanscsc.tif", so the test below
        // skips it. With an empty append, "scan.tif" equals fname plus ".tif" and is scaled in
        // place. A non-TIFF name with an empty append has suffix "" and is skipped there.
        if (fname.length() == 0)    // don't process files with no name
            return true;
        // The suffix holds the extension that fname lacks; a name that is its own output's is no
        // earlier output.
        if (sameOutputDir && (fname.endsWith(suffix) ||
            (f.getName().endsWith(suffix) && !f.getName().equals(fname + suffix)))) // if previously suffixed, don't process
            return true;

        FileInputStream fis;
        try {
            // A missing file fails the run, while a directory listed by ProcessDir is skipped with
            // a log line.
            if (!f.exists())
                throw new Exception("File not found");
            if (!f.isFile()) {
                // don't return an error if it's a directory, just skip it
                StatusAndLogMessage("Sub-directory " + fname + " skipped");
                return true;
            }
            fis = new FileInputStream(f);
        } catch (Exception e) {
            String msg = "Can't open file " + f.getPath() + " (" + e.getMessage() +")";
            if (!fromScript)
                System.out.println(msg);
            ErrMsg(msg);
            return false;
        }

        // With no output path each file is written beside itself; outdirPath stays empty, so every
        // file of the run counts as written to its own directory.
        String finalOutDir = outdirPath;
        if (finalOutDir.length() == 0) {
            finalOutDir = f.getParent();
            if (finalOutDir == null)
                finalOutDir = ".";
        }

        if (scaler == null)
            scaler = new ScaleTIFF();

        try {
            RandomAccessFile outF = null;

            String outName = fname + suffix;
            File outFile = new File(finalOutDir, outName);
            // With nooverwrite, an existing output gets " copy #1" up to " copy #100" added after
            // the whole name, as in "scansc.tif copy #1". If all of these exist, the file fails.
            // On Mac the base name is cut first so that name and addition together are 31
            // characters.
            if (noOverWrite) {
                String append;
                int copynum = 0;
                while (outFile.exists()) {
                    if (copynum > 99)
                        throw new Exception("Too many copies of " + outName);
                    append = " copy #" + (++copynum);
                    if (isMac && outName.length() + append.length() > 31)
                        outName = outName.substring(0, 31 - append.length());
                    outFile = new File(finalOutDir, outName + append);
                }
                if (copynum != 0)
                    StatusAndLogMessage("File "+outName+" exists, output to: "+outFile.toString());
            }
            // In a shared directory the result goes to outName plus ".tmp" and is renamed
            // afterwards, so a file scaled onto its own name is never written while it is being
            // read.
            File tmpFile;
            if (sameOutputDir)
                tmpFile = new File(finalOutDir, outName + (sameOutputDir ? ".tmp" : ""));
            else
                tmpFile = outFile;
            outF = new RandomAccessFile(tmpFile, "rw");

            try {
                // The scaler reads f's bytes from fis and writes into outF, returning an error
                // message or null. On any failure both files are closed and the partial output is
                // deleted before the error reaches the outer handler.
                String errMsg = scaler.ScaleTIFF(fis, (int)f.length(), 1, outResolution,
                                                 outScalePercent, halveYRes, outF);
                if (errMsg != null)
                    throw new Exception(errMsg);
                outF.close();
                fis.close();
            } catch (Exception e) {
                outF.close();
                fis.close();
                tmpFile.delete();
                throw e;
            }
            if (sameOutputDir) { // if same dir, now rename tmpfile
                // Without nooverwrite an existing output is deleted first so renameTo has a free
                // target; with it, outFile is a name the loop above found free.
                if (!noOverWrite) try { outFile.delete(); } catch (Exception de) { }
                if (!tmpFile.renameTo(outFile))
                    throw new Exception("Can't rename " + tmpFile.getName() + " to " + outFile.getName());
            }
            ++filesScaled;
        } catch (Exception e) {
            // fis may already be closed by the inner handler; an error from closing it again is
            // ignored.
            try { fis.close(); } catch (Exception ce) { }
            String msg = "Can't scale file " + f.getName() + " (" + e.getMessage() +")";
            if (!fromScript)
                System.out.println(msg);
            ErrMsg(msg);
            return false;
        }

        // The input is deleted only after a successful scale. It is kept when it was scaled in its
        // own directory, unless pageDigits is non-zero.
        if (deleteAfterConversion && (!sameOutputDir || pageDigits != 0)) {
            try {
                f.delete();
            } catch (Exception de) { }
        }
        StatusMessage("File '"+f.getName()+"' Scaled");
        return true;
    }

    //***************************************************************************************

    boolean SelectFile(TextField pathNameField, String prompt, boolean dir) {
        try {
            FileDialog fd = new FileDialog(GetParentFrame(), prompt, FileDialog.LOAD);
            String path = pathNameField.getText();
            if (path.length() != 0) {
                try {
                    File f = new File(path);
                    if (f.isDirectory())
                        path = f.getPath();
                    else
                        path = f.getParent();
                    if(path != null && path.length() != 0) {
                        fd.setDirectory(path);
                    }
                } catch (Exception e) {
                }
            }
            // show blocks until the modal dialog closes; getFile is null when it was cancelled.
            fd.show();
            if (fd.getFile() != null) {
                if (dir)
                    pathNameField.setText(fd.getDirectory());
                else
                    pathNameField.setText(fd.getDirectory()+fd.getFile());
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    //***************************************************************************************

    public Frame GetParentFrame() {
        if (ourParentFrame == null) {
            Container p = getParent();
            while (p != null) {
                if (p instanceof Frame) {
                    ourParentFrame = (Frame)p;
                    break;
                }
                Container np = p.getParent();
                if (np == null || np == p) break;
                p = np;
            }
        }
        return ourParentFrame;
    }

    //************************************************************************************

    public boolean handleEvent(Event evt) {
        // Any mouse press dismisses an open error dialog.
        if (evt.id == Event.MOUSE_DOWN) {
            if (errDisplayed)
                errMsgDlog.dispose();
        }
        return super.handleEvent(evt);
    }

    //************************************************************************************

    void StatusAndLogMessage(String msg) {
        // Falls back to the console when no settings have opened a log yet.
        if (logStream == null)
            logStream = System.out;
        logStream.println(msg);
        StatusMessage(msg);
    }

    //************************************************************************************

    void StatusMessage(String msg) {
        // Script runs may have no widgets, as in init's script mode, so nothing below is touched
        // for them.
        if (fromScript) return;  // don't mess with UI
        Rectangle msgRect = statMsg.bounds();
        Graphics g = getGraphics();
        int oldWidth = msgRect.width;
        // The previous message is cleared first: on Mac by painting the background over it, and on
        // everything except MRJ by shrinking the label to zero and hiding it.
        if (statDisplayed) {
            if (isMac) {
                g.setColor(Color.lightGray);
                g.fillRect(msgRect.x, msgRect.y, msgRect.width, msgRect.height);
            }
            statMsg.setText("");
            if (!isMRJ) {
                statMsg.reshape(msgRect.x, msgRect.y, 0, 0);
                statMsg.hide();
            }
            statDisplayed = false;
        }
        g.dispose();
        // A null msg only clears the line, which is how action resets it.
        if (msg == null)
            return;
        statMsg.show();
        statMsg.setText(msg);
        Dimension size = statMsg.preferredSize();
        // On IE and MRJ the label keeps at least its previous width instead of shrinking to the
        // new text.
        if (size.width < oldWidth && (isIE || isMRJ))
            size.width = oldWidth;
        statMsg.reshape(msgRect.x, msgRect.y, size.width, size.height);
        statMsg.show();
        statDisplayed = true;

    }

    //************************************************************************************

    void ErrMsg(String emsg) {
        if (logStream == null)
            logStream = System.out;
        logStream.println(emsg);
        if (fromScript) {
            resultMsg = emsg;
            return;
        }
        errMsgDlog = new ErrorMsg(GetParentFrame(), emsg);
        errDisplayed = true;
    }

    //***************************************************************************************
    // these values are relative if -2 delta in Y  and -1 delta in X

    void Constrain(Container container, Component component,
                        int gridx, int gridy, int gridwidth, int gridheight,
                        int fill, int anchor, int weightx, int weighty,
                        int top, int left, int bottom, int right) {
        // Places component in the container's GridBagLayout; the container must use one, as the
        // cast below requires.
        GridBagConstraints c = new GridBagConstraints();

        // -2 means next vertical slot
        // -1 means next slot along horizontal
        if (gridy == -2) {
            // A gridy of -2 moves down by the component's height and restarts at column 0, and -1
            // reuses the current column or row. After each placement the column cursor moves past
            // the component, so a width-3 panel at column 0 leaves it at 3.
            gridYPos += gridheight;
            gridy = gridYPos;
            gridXPos = 0;
        }
        if (gridx == -1)
            gridx = gridXPos;
        if (gridy == -1)
            gridy = gridYPos;
        c.gridx = gridx;
        c.gridy = gridy;
        c.gridwidth = gridwidth;
        c.gridheight = gridheight;
        gridXPos = gridx + gridwidth;

        c.fill = fill;
        c.anchor = anchor;
        if (weightx == 0) c.weightx = 0; else c.weightx = weightx;
        if (weighty == 0) c.weighty = 0; else c.weighty = weighty;
        // Insets are set only when some margin is positive; otherwise the constraint keeps its
        // zero default.
        if (top+left+bottom+right > 0)
            c.insets = new Insets(top, left, bottom, right);
        ((GridBagLayout)container.getLayout()).setConstraints(component, c);
        container.add(component);
    }

    /**
     * Text returned to hosts that ask for the applet's info.
     */
    public String getAppletInfo() {
        return "License \u00a91998 Sample Graphics Works";
    }
}
