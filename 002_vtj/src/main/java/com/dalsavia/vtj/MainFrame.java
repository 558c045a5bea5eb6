package com.dalsavia.vtj;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Frame that hosts one applet and acts as its stub and context. When ourParent is set, parameters,
 * document base, code base and context are taken from the parent applet.
 */
public class MainFrame extends Frame implements AppletStub, AppletContext
{
  Properties ourProps; // propeties for this applet, if given
  
  boolean appletActive;
  
  public boolean open = true;
  
  Applet ourApplet;       // the one applet to live in here
  
  Applet ourParent;
  
  static final boolean debug = false;
  
  
  public void startApplet(String className, String title) 
  {  
    // if Title is not NULL use it, otherwise get it from
    // the Title element of our proprties
    if (title==null)
      title = getParameter("Title");
    if (title!=null)
      setTitle(title);

    try {
      int idx;
      // A name with no dot gets the package prefix, so "Viewer" loads com.dalsavia.vtj.Viewer. A
      // leading dot is stripped so the rest is used as a full name. Any other name is used as
      // given.
      if ((idx = className.indexOf('.'))==-1)
        className = ("com.dalsavia.vtj." + className);
      else if (idx==0)
        className = className.substring(1);
      // Any load or instantiation failure returns quietly and leaves ourApplet unchanged, so
      // callers must test ourApplet before using it.
      ourApplet = (Applet)(Class.forName(className).newInstance());
    } catch (ClassNotFoundException e) {
      return;  
    } catch (InstantiationException e) {
      return;
    } catch (Exception e2) {
      return;
    }

    // compute frame size
    int width = String2Num(getParameter("WindowWidth"),600);
    // The size defaults to 600x400 and is clamped to the screen less 10 pixels. On a 1024x768
    // screen a requested width of 1200 becomes 1014.
    int height = String2Num(getParameter("WindowHeight"),400);
    Dimension screen = getToolkit().getScreenSize();
    screen.width -= 10;
    screen.height -= 10;
    if (width > screen.width)
      width = screen.width;
    if (height > screen.height)
      height = screen.height;
    Dimension appletSize = new Dimension(width, height);
    
    // The stub is set before init so that getParameter calls made during init are answered by this
    // frame.
    ourApplet.setStub(this);
    ourApplet.init();
    appletActive = true;
		
    // activate the current frame
    add("Center",ourApplet);

    // set window's size and position
    resize(appletSize);
    // The frame is placed 10 pixels in from the right of the reduced screen and centred
    // vertically. With a 1024x768 screen and a 600x400 frame, xpos = 1014-600-10 = 404 and ypos =
    // (758-400)/2 = 179. If the frame fills the width, xpos stays 0.
    int xpos=0,ypos=0;
    if (screen.width > width)
        xpos = (screen.width - width)-10;
    if(screen.height > height)
        ypos = (screen.height - height)/2;
    this.move(xpos,ypos);
		show();
		// The applet is started only after the frame is shown.
		ourApplet.start();
  }


  /**
   * Safe to call more than once: the applet is stopped only once and the frame is disposed only
   * while open is still true.
   */
  public void CloseFrame()
  {
    if (ourApplet!=null)
    {
      ourApplet.stop();
      ourApplet = null;
      appletActive = false;
    }
    if (open) {
      open = false;
      dispose();
    }
  }

  public boolean Open() { return open; }
	
  public boolean Iconified() { return iconified; }  

  //--------------------------------------------------------------
  // WEB SIDE INTERFACE
  //
  // The Frame is created for us by the frame and initiates its
  // IH applet by calling the following method
  //
  // 'parentApplet' is the object that we pick up properties to create
  // this frame
  //
  public void SubAppletFrame(Applet parentApplet, 
                              String iCodeName, String iPropURL, String iCmd, 
                              boolean bringToFront)
      throws Exception
  {
    ourParent = parentApplet;

    // Once closed, the frame ignores further requests, though the parent is still recorded.
    if (!open) return;

    // Only the first call loads properties and starts the applet. Later calls reuse the running
    // applet.
    if (ourApplet==null)
		{
      if (iPropURL != null)
        ourProps = LoadPropsFromURL(ourParent.getCodeBase(), iPropURL);
      startApplet(iCodeName, null);
		}
    if (iCmd!=null && ourApplet!=null) {
      // The frame is raised before the command runs, and only if a command exists and the applet
      // started.
      if (bringToFront) toFront(); // if we have a command, bring ourself to front...
      ourApplet.play(null,iCmd);
		} else if (bringToFront) {
			toFront();
		}
  }


	//--------------------------------------------------------------
	// STAND ALONE APPLICATION INTERFACE
	//
	// The application is created and initiates itself its IH applet
	// 
	//
public static MainFrame main( final String iCodeName, final String iArgFile, final String[] iArgs ) 
	{
    FileInputStream propFile;
    String propFileName;
		Properties mainProps = new Properties();

		// load provided properties if any
    if ((propFileName=iArgFile)!=null) 
		{
      try { 
				propFile = new FileInputStream(propFileName); 
			} catch (Exception e) {
        System.out.println("Can't access file: "+propFileName);
				return null;
			}
      try { 
				mainProps.load(propFile); 
        propFile.close();
			} catch (Exception e) {
        System.out.println("Can't load properties file: "+propFileName);
        try { propFile.close(); } catch (Exception e1) { }
				return null;
			}
    }

    propFileName = null;
    propFile = null;

    // get command line arguments and overwrite existing properties
    if (iArgs!=null) 
		{
      String propVal;
      String propStr;
    
      for (int i=0; i<iArgs.length; i++) 
			{
        propStr = iArgs[i];
				int idx;
        // Rejects arguments with no '=' or with an empty key such as "=x". "key=" stores an empty
        // value.
        if ((idx = propStr.indexOf('='))<=0)
        {
          System.out.println("Invalid arg "+propStr);
					continue;
        }
        if (idx+1>=propStr.length())
          propVal = "";
        else
          propVal = propStr.substring(idx+1);
        propStr = propStr.substring(0,idx);
        mainProps.put(propStr,propVal);
      }
    }
    // start program
    MainFrame m = new MainFrame("");
    // Properties must be set before startApplet, because the title and window size are read
    // through getParameter.
    m.ourProps = mainProps;

    //start MAIN Interactive Applet
    m.startApplet(iCodeName, null);
    return m;
  }

	//**************************************************************
	// Constructors:
	//**************************************************************

  public MainFrame(String title)
	{
    super(title);
  }


	//***********************************************************************
	// Window handlers
	//***********************************************************************

  /** Closing the frame stops the applet and disposes the frame.
    */
  public boolean handleEvent( Event e ) 
	{
    // Closing is consumed here. Iconify state changes are recorded, then passed on.
    if (e.id==Event.WINDOW_DESTROY) {
			CloseFrame();
			return true;
    } else if (e.id==Event.WINDOW_DEICONIFY) {
			iconified = false;
		} else if (e.id==Event.WINDOW_ICONIFY) {
			iconified = true;
		}
    return super.handleEvent(e);
  }

	boolean iconified;

  /** Once a listener is on the frame (the JDK adds one for input methods when a text field gets
    * the focus), AWT hands its window events only to here, so they are passed on to handleEvent.
    */
  protected void processWindowEvent( WindowEvent e )
	{
    super.processWindowEvent(e);
    handleEvent(new Event(this, e.getID(), null));
  }
	

	//----------------------------------------------------
	// Method: action
	//
	// Pass action to the applet, if doesn't care, pass it
	// on (usually ignores)
	//
  public boolean action(Event evt, Object arg) 
	{
    if (ourApplet.action(evt, arg))
      return true;
    else
      return super.action(evt, arg);
  }

	//----------------------------------------------------
	// Method: isActive
	//
	// Returns whether this applet is still active (running)
	// or has been closed
	//
	public boolean isActive()
  {
    return appletActive;
  }

	//---------------------------------------------------------------
	// Method: getDocumentBase
	//
	// Return the base of the document we are referred to by, or null
	// of we have no parent.
	//
	public URL getDocumentBase()
	{
    if (ourParent!=null) {
      return ourParent.getDocumentBase();
    } 
		return null;
  }
    
	//---------------------------------------------------------------
	// Method: getCodeBase
	//
	// Return the base of this applet, or the parent's if we have one
	//
  public URL getCodeBase() 
	{
    if (ourParent!=null) {
      return ourParent.getCodeBase();
    } else {
      try {
        String path;
        if (!((path=getParameter("codeBase")) ==null)) {
          return new URL(path);
        }
      } catch (Exception e1) { }
      try {
        String path = new File("x").getAbsolutePath();
        // Removing "x" from the absolute path of "x" leaves the working directory with its
        // closing separator. For example, "/home/u/x" becomes "/home/u/".
        path = path.substring(0,path.length() - 1);
        path = path.replace(File.separatorChar, '/');
        if (path.charAt(0) != '/')
          path = ('/' + path);
        path = ("file://" + path);

        return new URL(path);
      } catch (Exception e2) { }

      // if all that fails, try this instead
      try {
        return new URL("file:///");
      } catch (Exception e3) { }
      return null;
    }
  }


	// --------------------------------------------------------------
	// Method: LoadPropsFromURL
	//
	// This is the convenient method that creates a properties table
	// from a URL
	//
  public static Properties LoadPropsFromURL( URL baseURL, String propFileName )
    throws Exception
	{
    Properties ourProps = null;
    try {
      // propFileName is resolved relative to baseURL. Every failure is logged and rethrown to the
      // caller.
      URL propURL = new URL(baseURL, propFileName);

      URLConnection tmpConnect = propURL.openConnection();
      tmpConnect.connect();

      // If the status line is missing or cannot be parsed, ecode stays 200 and the body is read as
      // properties. Codes of 400 or above throw, and 404 gets its own message.
      int ecode = 200;
      String estring="";
      try {
        String httpHdr = tmpConnect.getHeaderField(0);
        if (httpHdr!=null) {
          ecode = Integer.parseInt(httpHdr.substring(9, 12));
          estring = httpHdr.substring(13);
        }
      } catch (Exception e1) { }

      if (ecode>=400) {
        if (ecode==404)
          throw new Exception("URL "+propURL.toString()+" not found");
        else
          throw new Exception("URL "+propURL.toString()+" HTTP Error ("+ecode+") "+estring);
      }
      // read only after the status check: HTTP connections throw on an error status here
      InputStream is = tmpConnect.getInputStream();
      
			ourProps = new Properties();

      try {
        ourProps.load(is);
        is.close();
      } catch (Exception e2) {
        System.out.println("Can't load properties file: "+propURL.toString());
        try { is.close(); } catch (Exception e4) { }
        throw e2;
      }
    } catch (Exception e3) {
      System.out.println("Can't access properties file - "+e3.getMessage());
      throw e3;
    }
    return ourProps;
  }

  public Properties getProps()
	{
    return ourProps; 
	}

  String getParam( String key )
	{
    String value;
  
    // "ownWindow" is always reported as absent to the hosted applet.
    if (key.equalsIgnoreCase("ownWindow"))  // this property is meaningless to us
      return null;

    // The parent is consulted only when this frame has no properties at all, not for individual
    // missing keys.
    if (ourProps!=null) {
			value = ourProps.getProperty(key);
			if (value!=null) 
			{
				// Values are trimmed. A value starting with a quote loses its first and last
				// characters, so "\"abc\"" becomes abc.
				value = value.trim();
				// strip surrounding quotes
				if (value.length()>=2 && value.charAt(0)=='"')
					value = value.substring(1,value.length() - 1);
			}
		} else if (ourParent!=null) {
			value = ourParent.getParameter(key);
    } else {
      value = null;
    }
    
		return value;
  }

  // per interface Applet
  public String getParameter( String key )
	{
    return getParam(key);
  }

  // per interface Applet
  public AppletContext getAppletContext()
	{
    if (ourParent!=null)
      return ourParent.getAppletContext();
    return this;
  }

  // per interface Applet
  public void appletResize(int width, int height)
	{
    resize(width, height);
  }


  // per interface AppletContext
  public AudioClip getAudioClip(URL url)
	{
    return null;
  }

  // per interface AppletContext
  public Image getImage(URL url)
	{
    return null;
  }
    
  // per interface AppletContext
  public Applet getApplet(String name)
	{
    // Only the name "subApplet", in any letter case, resolves to the hosted applet.
    if (name.equalsIgnoreCase("subApplet"))
        return ourApplet;
    return null;
  }

  // per interface AppletContext
  public Enumeration getApplets() { return null; }
    
  // per interface AppletContext
  public void showDocument(URL url)
	{
    if (ourParent!=null)
			ourParent.getAppletContext().showDocument(url);
  }
  // per interface AppletContext
  public void showDocument(URL url, String target)
	{
    if (ourParent!=null)
			ourParent.getAppletContext().showDocument(url,target);
  }

  // per interface AppletContext
  public void showStatus(String status)
	{
  }

  // per interface AppletContext
  public void setStream(String key, InputStream stream) throws IOException {
  }

  // per interface AppletContext
  public InputStream getStream(String key)
	{
    return null;
  }

  // per interface AppletContext
  public Iterator getStreamKeys() { return null; }

	//--------------------------------------------------------
	// Query Methods
	//--------------------------------------------------------

  static int String2Num(String s, int defaultValue) 
	{
    // Returns the default for null or unparsable text. " 800" gives the default because parseInt
    // rejects spaces.
    if (s==null)
      return defaultValue;
    int v = defaultValue;
    try {
      v = Integer.parseInt(s);
    } catch( Exception e ) {
    }
    return v;
  }


}
