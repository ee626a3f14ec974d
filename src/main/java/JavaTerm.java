import Serialio.ErrorStatusHandler;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

/**
JavaTerm is a simple dumb terminal application
**/
public class JavaTerm extends Frame implements WindowListener, ActionListener, 
		ItemListener, KeyListener, StatusAcceptor, ErrorStatusHandler
{
	private boolean inAnApplet;
	protected int breakTime;
	protected String capName;
	protected FileDialog openFileDialog;
	protected SerialConfig serCfg;
	protected SerialPortLocal p;
	protected int cnt;
	protected String devName;
	protected int refOffset;
	protected boolean InpBsFilter;
	protected boolean InpCrFilter;
	protected boolean OupCrFilter;
	protected JTermRcvTask rcvTask;
	protected SerialPortMonitor m;
	protected Settings cfgBox;
	public String osName;
	protected boolean versionDisplayed;
	
	public String tSig = "Serialio.com - ";
	
	private int scrLastTall;
	private int scrLastWide;
	private int scrLastLocX;
	private int scrLastLocY;
	private int screenHeight;
	private int screenWidth;
	private int dialogHeight, dialogWidth;
	private boolean fullScreen;
	private boolean pdaScreen;
	private int asymmAdjust, asymmAdjustInc, asymmAdjustMin, asymmAdjustMax;
	private MenuItem hScroll;
	private boolean visibleLEDS;
		
	public JavaTerm(String devName, boolean hardFlow)
	{
		inAnApplet = true;
		
		// default break time is 100 milliseconds
		breakTime = 100;
		
		capName = "Capture.dat";
		
		p = null;
		cnt = 0;
		this.devName = "";
		refOffset = 1;
		
		InpBsFilter = false;
		InpCrFilter = true;
		OupCrFilter = true;
		
		cfgBox = null;
		
		screenHeight = 480;
		screenWidth = 640;
		dialogHeight = 480;
		dialogWidth = 640;

		fullScreen = false;
		pdaScreen = false;
		visibleLEDS = true;
		asymmAdjust = 30;
		asymmAdjustInc = 50;
		asymmAdjustMin = -75;
		asymmAdjustMax = 75;
		
		osName = System.getProperty("os.name");

		versionDisplayed = false;

		// Menu bar is common for all Windows
		MenuBar mb = new MenuBar();
		
		fileMenu = new Menu("File");
		MenuItem fm1 = new MenuItem("Send Contents");
		fileMenu.add(fm1); fm1.addActionListener(this);
		fileMenu.addSeparator();
		MenuItem fm2 = new MenuItem("About");
		fileMenu.add(fm2); fm2.addActionListener(this);
		fileMenu.addSeparator();
		MenuItem fm3 = new MenuItem("Exit");
		fileMenu.add(fm3); fm3.addActionListener(this);				
		mb.add(fileMenu);
		
		portMenu = new Menu("Port");
		MenuItem pm1 = new MenuItem("Settings");
		portMenu.add(pm1); pm1.addActionListener(this);
		mb.add(portMenu);
		
		eventMenu = new Menu("Event");
		MenuItem em1 = new MenuItem("Wait For");
		eventMenu.add(em1); em1.addActionListener(this);
		MenuItem em2 = new MenuItem("Commands");
		eventMenu.add(em2); em2.addActionListener(this);
		eventMenu.addSeparator();
		MenuItem em3 = new MenuItem("Send Break");
		eventMenu.add(em3); em3.addActionListener(this);
		mb.add(eventMenu);
		
		toolMenu = new Menu("Tool");
		MenuItem battStat = new MenuItem("Battery Status");
		toolMenu.add(battStat); battStat.addActionListener(this);
		MenuItem cfResume = new MenuItem("CF Resume");
		toolMenu.add(cfResume); cfResume.addActionListener(this);
		MenuItem cfSuspend = new MenuItem("CF Suspend");
		toolMenu.add(cfSuspend); cfSuspend.addActionListener(this);
		mb.add(toolMenu);
		
		viewMenu = new Menu("View");
		MenuItem vEqual = new MenuItem("Default");
		viewMenu.add(vEqual); vEqual.addActionListener(this);
		MenuItem bigSnd = new MenuItem("Larger Send");
		viewMenu.add(bigSnd); bigSnd.addActionListener(this);
		MenuItem bigRcv = new MenuItem("Larger Receive");
		viewMenu.add(bigRcv); bigRcv.addActionListener(this);
		hScroll = new MenuItem("HScroll Off");
		viewMenu.add(hScroll); hScroll.addActionListener(this);
		mb.add(viewMenu);
		
		setMenuBar(mb);
		
		setLayout(null);
		addNotify();
		
		SndBox = new java.awt.TextArea("Type here to send\n",6,32,TextArea.SCROLLBARS_BOTH);
		SndBox.setName("SndBox");
		SndBox.addKeyListener(this);
		add(SndBox);
		
		RcvBox = new java.awt.TextArea("Received bytes\n",6,32,TextArea.SCROLLBARS_BOTH);
		RcvBox.setName("RcvBox");
		RcvBox.addKeyListener(this);
		add(RcvBox);
		
		checkDTR = new java.awt.Checkbox("DTR");
		checkDTR.addItemListener(this);
		add(checkDTR);
		
		checkRTS = new java.awt.Checkbox("RTS");
		checkRTS.addItemListener(this);
		add(checkRTS);
		
		labelCD = new java.awt.Label("CD");
		add(labelCD);
		
		labelDSR = new java.awt.Label("DSR");
		add(labelDSR);
		
		labelCTS = new java.awt.Label("CTS");
		add(labelCTS);
		
		checkCapture = new java.awt.Checkbox("Capture");
		checkCapture.addItemListener(this);
		add(checkCapture);
		
		checkShowHex = new java.awt.Checkbox("Show Hex");
		checkShowHex.addItemListener(this);
		add(checkShowHex);
		
		checkQuiet = new java.awt.Checkbox("Quiet");
		checkQuiet.addItemListener(this);
		add(checkQuiet);
		
		checkSendHex = new java.awt.Checkbox("Send Hex");
		checkSendHex.addItemListener(this);
		add(checkSendHex);
		
		bDone = new java.awt.Button("Done");
		bDone.addActionListener(this);
		add(bDone);
		
		bScreen = new java.awt.Button("Full Screen");
		bScreen.addActionListener(this);
		add(bScreen);
		
		if (osName.equals("EPOC") &&
		    System.getProperty("os.arch").equals("arm"))
		{
			capName = "C:\\Capture.dat";
		}
		
		setTitle("Serialio.com");
		
		openFileDialog = new FileDialog(this, "Open", FileDialog.LOAD);
		
		SndBox.requestFocus();
		int chLast = SndBox.getText().length();
		SndBox.select(chLast, chLast);
	
		addWindowListener(this);
		
		// Compute and set reasonable size of dialog given current
		// screen layout and resolution
		setInitialSize();
		
		// Create the SerialPortLocal object
		p = new SerialPortLocal();
		p.setErrorStatusHandler(this);
		
		int verLib = p.getLibVer();
		// The library version packs the major number in the high 16 bits and the minor in the low
		// 16 bits; 0x00060007 splits into 6 and 7.
		short vMajor = (short)(verLib >> 16);
		short vMinor = (short)(verLib & 0xffff);
		new StringBuffer().append("Shared Library version: ").
				append(vMajor).append(".").append(vMinor).toString();
				
		// Returning here leaves p unopened, and rcvTask, m and cfgBox stay null. Any path that
		// later uses them has to allow for this.
		if (vMinor > 5000)
		{
			final String eMsg = "ERROR: This application only runs with\n" +
													"the licensed version of SerialPort.\n" +
													"Obtain a license from Serialio.com\n";
			SndBox.setText(eMsg);
			RcvBox.setText(eMsg);
			return;
		}
		// Was a port specified at the command line?
		if (devName.equals(""))
		{
			try
			{
				// Does file LastConfig.ser exist?
				// if it does, use it as the default
				serCfg = readLastConfig();
				if (serCfg == null)
					serCfg = p.getConfig();
			}
			catch(Exception cnf)
			{
				try
				{
					serCfg = p.getConfig();
				}
				catch(UnsatisfiedLinkError ule)
				{
					ule.printStackTrace();
					SndBox.append("\nERROR: Could not load Serialio.com library");
					SndBox.append("\nSee Java console for details");
				}
			}
			// serCfg is assigned only if one of the reads above succeeded.
			devName = new String(serCfg.getPortName());
		}
		else
		{
			this.serCfg = new SerialConfig(devName);
		}
		
		// The field keeps whichever name was finally chosen, so the title and GetPortName agree
		// with the opened port.
		this.devName = devName;
		
		// Hardware flow is applied after the configuration is chosen, so the command-line flag
		// overrides the saved setting.
		serCfg.setHardFlow(hardFlow);
		
		cfgBox = new Settings(this);
		
		try
		{
			// The configuration has to be set before open, because open uses it. The receive task
			// starts only after open has succeeded.
			p.setConfig(serCfg);
			
			p.open();
			
			rcvTask = new JTermRcvTask(p, RcvBox);
			rcvTask.setStatusAcceptor(this);

			// The receive filters are copied into each new task. Changing InpCrFilter later does
			// not reach a task that is already running.
			rcvTask.SetCrFilter(InpCrFilter);
			rcvTask.SetBsFilter(InpBsFilter);
			
			rcvTask.start();
			
			String titleMsg = tSig + devName + " - " + serCfg.getSettingsString();
			setTitle(titleMsg);


			// Drop DTR and RTS when there is no handshaking
			int handShake = serCfg.getHandshake();
			if (handShake == 0)
			{
				if (p.isSupported("setDTR"))
					p.setDTR(false);
				
				if (p.isSupported("setRTS"))
					p.setRTS(false);
			}
			
			// Start the monitor thread
			m = new SerialPortMonitor(this, p, 100);
		}
		catch (UnsatisfiedLinkError ule)
		{
			ule.printStackTrace();
			SndBox.append("\nERROR: Could not load Serialio.com library");
			SndBox.append("\nSee Java console for details");
		}
		catch (Exception oe)
		{
			oe.printStackTrace();
			final String eMsg = oe.getMessage() + ": " + devName;
			SndBox.append("\n" + eMsg);
			setTitle(tSig + eMsg);
		}

	}

	/**
	Shown is the minimum implementation of this interface
	@see java.awt.event.WindowListener
	**/
	public void windowIconified(WindowEvent event) {}
	/**
	Shown is the minimum implementation of this interface
	@see java.awt.event.WindowListener
	**/
	public void windowDeiconified(WindowEvent event) {}
	/**
	Shown is the minimum implementation of this interface
	@see java.awt.event.WindowListener
	**/
	public void windowClosed(WindowEvent event) {}
	/**
	Shown is the minimum implementation of this interface
	@see java.awt.event.WindowListener
	**/
	public void windowOpened(WindowEvent event) {}
	/**
	Shown is the minimum implementation of this interface
	@see java.awt.event.WindowListener
	**/
	public void windowActivated(WindowEvent event) {}
	/**
	Shown is the minimum implementation of this interface
	@see java.awt.event.WindowListener
	**/
	public void windowDeactivated(WindowEvent event) {}
	
	/**
	 * Shutdown order matters. Settings and the frame are saved first, then both threads are
	 * stopped and joined, up to 5 seconds each, before DTR drops and the port closes, so no thread
	 * touches a closed port.
	 */
	public void windowClosing(WindowEvent event)
	{
		// Perform final housekeeping actions
		// Save the final settings
		// Close the serial port
		saveLastConfig(serCfg, "LastConfig.ser");
		// The saved bounds are read back by setInitialSize on the next start.
		saveLastConfig(getBounds(), "LastFrame.ser");
		dispose();
		
		if (p != null)
			System.out.println("Closing port");

		// Each step is wrapped on its own because m or rcvTask may be null after a failed open.
		// One failure must not skip the rest of the shutdown.
		try { m.abort(); } catch (Exception e) {}
		try { rcvTask.abort(); } catch (Exception e) {}

		// Now close tasks before closing the serial port
		try
		{
			m.join(5000); rcvTask.join(5000);
		}
		catch(Exception e) {}
		
		// Turn off signals we're no longer interested in
		try
		{
			p.setDTR(false);
		}
		catch (Exception e) {}
		
		try
		{
			p.close();
		}
		catch (Exception e) {}

		// No System.exit(0) on Mac OS or when running in an applet
		if (!osName.equals("Mac OS"))		
			if (inAnApplet == false)
			{
				try
				{
					System.exit(0);
				}
				catch (Exception e) {}
			}
	}

	/* KeyListener methods */
	public void keyPressed(KeyEvent e)
	{
	}
	
	public void keyReleased(KeyEvent e)
	{
	}
	
	public void keyTyped(KeyEvent ev)
	{
		Component ta = ev.getComponent();
		
		// Only the low 8 bits of the typed character are kept. Characters above 0xFF are therefore
		// truncated before they are sent.
		byte b = (byte)ev.getKeyChar();
		
		// In Send Hex mode every key, from either text box, is taken as a hex digit. It is never
		// sent raw and never clears the receive box.
		if (checkSendHex.getState())
		{
			putHexByte(b);
			return;
		}
		
		// Ctrl-X or '~' in the receive box clears it
		if (ta.getName().equals("RcvBox"))
		{
			if (b == 24 || b == 126)
			{
				RcvBox.setText("");
				ev.consume();
			}
			return;
		}
		
		// Display info about keys sent in the title bar
		if (Character.isLetterOrDigit((char)b))
			setTitle(tSig + devName + ": Sent " + (char)b);
		else if (b != 10 && b != 13)
			setTitle(tSig + devName + ": Sent <" + b + ">");
		
        try
        {			
           	// Both LF and CR are sent as CR. When OupCrFilter is set, an LF follows, so Enter
           	// sends 13 or 13,10 depending on that setting.
           	if (b == 10 || b == 13)
			{
				p.putByte((byte)13);
				setTitle(tSig + devName + ": Sent <13>");
				if (OupCrFilter)
				{
					p.putByte((byte)10);
					setTitle(tSig + devName + ": Sent <13,10>");
				}
			}
			else
				p.putByte(b);
        }
        catch (IOException e)
        {
           	System.out.println(e);
           	e.printStackTrace();
        }
	}
	
	/**
	 * State of the hex entry pair in progress. It is shared by every keystroke while Send Hex is
	 * checked, and it is not reset when the checkbox changes.
	 */
	int hexKeyCnt;
	byte hexHighNibble;
	char hexHighChar;
	
	/**
	 * Builds one byte from two hex keys typed in a row, high nibble first, and sends it on the
	 * port. The title bar shows each queued key and each sent byte.
	 */
	private void putHexByte(byte b)
	{
		byte nibble;
		
		// Maps an ASCII hex key to its 0 to 15 value: '0'-'9' become 0 to 9, and 'a'-'f' and
		// 'A'-'F' become 10 to 15. Any other key leaves the queued nibble and the pair count
		// unchanged.
		if (b >= 0x30 && b <= 0x39)
			nibble = (byte)(b-0x30);
		else if (b >= 0x61 && b <= 0x66)
			nibble = (byte)(b-0x61+10);
		else if (b >= 0x41 && b <= 0x46)
			nibble = (byte)(b-0x41+10);
		else
		{
			setTitle(tSig + "Invalid hex key: " + b);
			return;
		}
		
		// hexKeyCnt alternates between 1 and 0, so every second valid key completes a byte.
		// Invalid keys return early and never advance the pair.
		hexKeyCnt++;
		
		// The first key of a pair is the high nibble
		if (hexKeyCnt == 1)
		{
			hexHighNibble = nibble;
			hexHighChar = (char)b;
			setTitle(tSig + "Queued hex key: " + (char)b);
			return;
		}
		else
			hexKeyCnt = 0;
		
		// Combines the queued high nibble with this one into a byte; keys "4" then "1" give (4 <<
		// 4) | 1 = 0x41. The cast to byte makes values from 0x80 upward negative, but putByte
		// still sends the same 8 bits.
		byte hexByte = (byte)(hexHighNibble << 4 | nibble);
		try
		{
			p.putByte(hexByte);
			setTitle(tSig + "Sent hex byte: " + hexHighChar + (char)b);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void itemStateChanged(ItemEvent ev)
	{
		if (ev.getItem() == "DTR")
		{
			try
			{
				if (checkDTR.getState())
					p.setDTR(true);
				else
					p.setDTR(false);
			}
			catch(IOException e)
			{
			   System.out.println("DTR state change:" + e);
			}
		}
		
		if (ev.getItem() == "RTS")
		{
			try
			{
				if (checkRTS.getState())
					p.setRTS(true);
				else
					p.setRTS(false);
			}
			catch(IOException e)
			{
			   System.out.println("CTS state change:" + e);
			}
		}
		
		if (ev.getItem() == "Show Hex")
		{
			rcvTask.SetShowHex(checkShowHex.getState());
		}
		
		if (ev.getItem() == "Send Hex" && !checkSendHex.getState())
		{
			if (p != null && p.isOpen())
			{
				setTitle(tSig + devName + " - " + serCfg.getSettingsString());
			}
		}
		
		if (ev.getItem() == "Quiet")
		{
			rcvTask.SetQuiet(checkQuiet.getState());
		}
		
		if (ev.getItem() == "Capture")
		{
			if (checkCapture.getState())
			{
				try
				{
					rcvTask.SetCapture(capName);
				}
				catch (IOException e) {}
				checkCapture.setState(rcvTask.GetCapture());
			}
			else
			{
				try { rcvTask.SetCapture(null); } catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Sizes the frame from the saved LastFrame.ser bounds. If that fails, it uses a centred box
	 * 3/4 of the screen in each direction; on 1024x768 that is 768x576 plus insets, at x 128 and y
	 * 48.
	 */
	private void setInitialSize()
	{
		int iWidth;
		int iHeight;
		int iLocX;
		int iLocY;

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
			
		screenHeight = screenSize.height;
		screenWidth = screenSize.width;
		
		// Read the last frame
		try
		{
			Rectangle f = readLastFrame();
			iWidth = f.width;
			iHeight = f.height;
			iLocX = f.x;
			iLocY = f.y;
		}
		catch(Exception e)
		{
			int screenLeftMargin = screenSize.width/8;
			int screenTopMargin  = screenSize.height/8;
		
			int dialogWidth  = screenSize.width - screenLeftMargin*2;
			int dialogHeight = screenSize.height - screenTopMargin*2;
			
			iWidth = getInsets().left + getInsets().right + dialogWidth;
			iHeight = getInsets().top + getInsets().bottom + dialogHeight;
			iLocX = screenLeftMargin;
			iLocY = screenTopMargin/2;
			
			// special cases for really small screens
			if (screenSize.height < 300 || screenSize.width < 600)
			{
				iLocX = 0; iLocY = 0;
				if (screenSize.height < 300) iHeight = 235;
				if (screenSize.width < 600) iWidth = 236;
			}
		}
		
		scrLastWide = iWidth;
		scrLastTall = iHeight;
		scrLastLocX = iLocX;
		scrLastLocY = iLocY;
				
		// set: initial size (-> check screen size), locX and locY (-> check screen size)
		setSize(iWidth, iHeight);
		positionControls(0);
		setSize(dialogWidth, dialogHeight);
		setLocation(iLocX, iLocY);
		positionControls(1);
	}
	
	/**
	 * Layout runs on every paint, so any resize repositions the controls without a separate resize
	 * listener.
	 */
	public void paint(Graphics g)
	{
		positionControls(1); // 1 -> update controls on the screen
		super.paint(g);
	}

	/**
	 * Field initializers run before the constructor body, so this holds the size before
	 * setInitialSize.
	 */
	private Dimension dialogSizeLast = getSize();
	
	Menu fileMenu;
	Menu portMenu;
	Menu eventMenu;
	Menu toolMenu;
	Menu viewMenu;
	Menu helpMenu;
	
	java.awt.TextArea SndBox;
	java.awt.Label lbSent;
	java.awt.TextArea RcvBox;

	java.awt.Checkbox checkDTR;
	java.awt.Checkbox checkRTS;
	java.awt.Label labelCD;
	java.awt.Label labelCTS;
	java.awt.Label labelDSR;
	java.awt.Checkbox checkCapture;
	java.awt.Checkbox checkShowHex;
	java.awt.Checkbox checkQuiet;
	java.awt.Checkbox checkSendHex;
	
	java.awt.Button bDone;
	java.awt.Button bScreen;
	java.awt.Button bFile;
	java.awt.Button bEvent;
	
	// Issue mode = 1 to rearrange the components as necessary
	private void positionControls(int mode)
	{
		Dimension dialogSize = getSize();
		
		// pdaScreen is only ever set here, never cleared. Once a small size has been seen, the PDA
		// layout stays for the rest of the session.
		if (dialogSize.height < 400 && dialogSize.width < 300)
			pdaScreen = true;
		
		int newWidth = dialogSize.width;
		int newHeight = dialogSize.height;

		// Dialog defaults
		int minWidth = 236;
		int minHeight = 214;
		int minHeightLayoutA = 200;
		int cbWide = 120;
		
		// Frames under 200 pixels tall use the short, wide layout, which needs at least 640 of
		// width.
		if (dialogSize.height < minHeightLayoutA)
			minWidth = 640;
		
		// EPOC needs wider checkboxes and, on small screens, more height
		if (osName.equals("EPOC"))
		{
			cbWide = 130;
			if (screenHeight <= 240)
				minHeight = 240;
		}
		
		if (dialogSize.width < minWidth)
			newWidth = minWidth;

		if (dialogSize.height < minHeight)
			newHeight = minHeight;
			
		// A frame larger than the screen is shrunk to the screen, less 12 pixels of height.
		if (dialogSize.width > screenWidth ||
		    dialogSize.height > screenHeight)
		{
			newHeight = screenHeight-12; newWidth = screenWidth;
			setSize(newWidth, newHeight);
		}
		
		dialogWidth = newWidth;
		dialogHeight = newHeight;
		
		if (mode < 1)
			return;
		
		int leftInset = getInsets().left;
		int topInset = getInsets().top;
		
		// These positions come from the previous layout pass, so the control columns follow where
		// the boxes were last placed.
		int sndConTop = SndBox.getBounds().y;
		int rcvConTop = RcvBox.getBounds().y;
		
		// Controls are aligned by edge with the RcvBox bounds for
		// the default user interface layout
		int controlsLeftA = dialogSize.width - 125;
		int controlsLeftB = controlsLeftA;

		// Default is to align horizontally with the SndBox text edit ctrl
		// and vertically with the RcvBox text edit ctrl for the two column
		// control layout in layoutA
		int conTopA = sndConTop;
		int conTopB = rcvConTop;
		
		// EPOC needs wider controls
		int controlsWidth = 130;
		int controlsHeight = 36;
		if (osName.equals("EPOC"))
		{
			controlsLeftA = dialogSize.width - 135;
			controlsWidth = 140;
			controlsLeftB = controlsLeftA;
		}
		
		// Set defaults for various layouts
		int cbLeftDTR = controlsLeftA;
		int cbLeftRTS = controlsLeftA;
		int cbLeftHexSend = controlsLeftA;
		
		int cbTopDTR = conTopA;
		int cbTopRTS = conTopA + 24;
		int cbTopHexSend = conTopA + 48;
		
		int cbWidDTR = cbWide;
		int cbWidRTS = cbWide;
		int cbWidHexSend = cbWide;
		
		int cbLeftHexShow = controlsLeftB;
		int cbLeftQuiet = controlsLeftB;
		int cbLeftCapture = controlsLeftB;
		
		int cbTopHexShow = conTopB;
		int cbTopQuiet = conTopB + 24;
		int cbTopCapture = conTopB + 48;
		
		int cbWidHexShow = cbWide;
		int cbWidQuiet = cbWide;
		int cbWidCapture = cbWide;

		int ledLeftCD = controlsLeftA + 15;
		int ledLeftCTS = controlsLeftA + 15;
		int ledLeftDSR = controlsLeftA + 15;
		
		int ledTopCD = conTopB + 72;
		int ledTopCTS = conTopB + 96;
		int ledTopDSR = conTopB + 120;
		
		int ledWidCD = 40;
		int ledWidCTS = 40;
		int ledWidDSR = 40;

		// Reposition controls for short, wide screens
		if (dialogSize.height < minHeightLayoutA)
		{
			controlsWidth = 200;
			controlsLeftA = dialogSize.width - controlsWidth + 10;
			controlsLeftB = controlsLeftA + 100;
			
			// Column B sits beside column A, sharing its top
			conTopB = conTopA;
			
			// Special case for wide, short screen EPOC
			if (osName.equals("EPOC"))
			{
				controlsLeftA = dialogSize.width - controlsWidth + 5;
				controlsLeftB = controlsLeftA;
				conTopB = rcvConTop;
			}
			
			// First column for horizontal layout
			ledLeftCD = controlsLeftA + 20;
			
			// Second column
			ledLeftCTS = ledLeftCD + 60;
			
			// Third column
			ledLeftDSR = ledLeftCTS + 60;
			
			// Row below DTR and RTS
			ledTopCD = conTopA + 70;
			
			// Share same row for all 3 monitors
			ledTopCTS = ledTopCD;
			ledTopDSR = ledTopCD;

		}

		// Set the text send/receive areas
		int windowLeftMargin = leftInset + 14;
		int windowTopMargin = topInset + 8;
		int bHeight = 0;
		int windowMiddleMargin = bHeight+2;
		int windowBottomMargin = 8;
		int vMargins = windowTopMargin + windowMiddleMargin + windowBottomMargin;
		
		int textAreaWidth = dialogSize.width - (windowLeftMargin + controlsWidth);

		// The two boxes split the height left after the margins. For a height of 400 and a top
		// inset of 20, the margins total 28 + 2 + 8 = 38, and each box gets (400 - 38) / 2 = 181.
		int textAreaHeightTop = (dialogSize.height-vMargins)/2;
		int textAreaHeightBot = textAreaHeightTop;
		
		// Short screens are there to view receive data - make the
		// window area bigger
		if (dialogSize.height < 300)
		{
			textAreaHeightTop -= 20;
			textAreaHeightBot += 20;
		}
			
		// Make changes for PDAs
		if (pdaScreen)
		{
			windowTopMargin = 0;
			windowLeftMargin = 0;
			windowBottomMargin = 5;
			vMargins = windowTopMargin + windowMiddleMargin + windowBottomMargin;
			controlsHeight = 22;
			windowTopMargin += controlsHeight;
			windowMiddleMargin += controlsHeight;
					
			// Adjust height to push in the PDA case
			textAreaWidth = dialogSize.width - (windowLeftMargin+2);
			textAreaHeightTop = (dialogSize.height-vMargins)/2;
			textAreaHeightTop -= controlsHeight;
			textAreaHeightBot = textAreaHeightTop;
			textAreaHeightTop -= asymmAdjust;
			textAreaHeightBot += asymmAdjust;
			
			cbWidDTR = 45;
			cbWidRTS = 45;
			cbWidHexSend = 75;
			cbWidHexShow = 75;
			
			controlsLeftA = RcvBox.getBounds().x;
			conTopA = sndConTop - 24;
			
			// The second control row sits directly below the send box.
			conTopB = windowTopMargin + textAreaHeightTop;
			
			// Tops for checkbox controls - first row
			cbTopHexShow = conTopA;
			cbTopHexSend = conTopA;
			cbTopRTS = conTopA;
			cbTopDTR = conTopA;
			
			// Lefts for checkbox controls
			cbLeftDTR = controlsLeftA;
			cbLeftRTS = cbLeftDTR + cbWidDTR;
			
			cbLeftHexSend = cbLeftRTS + cbWidRTS;
			cbLeftHexShow = cbLeftHexSend + cbWidHexSend;
			
			// Tops for Quiet, Capture and LEDs
			cbTopQuiet = conTopB;
			cbTopCapture = conTopB;
			ledTopDSR = conTopB;
			ledTopCTS = conTopB;
			ledTopCD = conTopB;
			
			int ledWide = 15;
			ledWidCD = 30;
			ledWidCTS = 30;
			ledWidDSR = 27;
			cbWidCapture = 58;
			cbWidQuiet = 50;
			
			// Lefts/widths for Quiet, Capture and LEDs
			ledLeftCD = controlsLeftA + ledWide;
			ledLeftCTS = ledLeftCD + ledWidCD + ledWide;
			ledLeftDSR = ledLeftCTS + ledWidCTS + ledWide;
			
			cbLeftCapture = ledLeftDSR + ledWidDSR;
			cbLeftQuiet = cbLeftCapture + cbWidCapture;
		}

		SndBox.setBounds(windowLeftMargin, windowTopMargin, textAreaWidth, textAreaHeightTop);
		
		// The receive box sits below the send box, separated by the
		// middle margin; both boxes have the same width
		RcvBox.setBounds(windowLeftMargin, windowTopMargin +textAreaHeightTop +windowMiddleMargin,
								textAreaWidth, textAreaHeightBot);
		
		// Now place the auxiliary controls
		
		// Turn controls off until the port is opened successfully
		boolean controlsNeeded = p != null && p.isOpen();
		checkRTS.setVisible(controlsNeeded);
		checkDTR.setVisible(controlsNeeded);
		checkSendHex.setVisible(controlsNeeded);
		checkShowHex.setVisible(controlsNeeded);
		checkQuiet.setVisible(controlsNeeded && visibleLEDS);
		checkCapture.setVisible(controlsNeeded && visibleLEDS);
		labelCD.setVisible(controlsNeeded && visibleLEDS);
		labelCTS.setVisible(controlsNeeded && visibleLEDS);
		labelDSR.setVisible(controlsNeeded && visibleLEDS);
				
		// Treat EPOC special and add Done and Screen size button
		if (osName.equals("EPOC"))
		{
			int bTall = 24;
			int bSpace = 5;
			int bDoneW = 40;
			int bDoneLeft = controlsLeftA;
			// On EPOC the Done and screen buttons sit at the bottom edge of the space reserved for
			// the send box's height.
			int bLocY = rcvConTop + textAreaHeightTop - bTall;
			bDone.setBounds(bDoneLeft, bLocY, bDoneW, bTall);
			
			// No way to make small screen size bigger
			if (screenHeight > 240)
			{
				int bScreenW = 78;
				int bScreenLeft = bDoneLeft + bDoneW + bSpace;
				bScreen.setBounds(bScreenLeft, bLocY, bScreenW, bTall);
			}
		}
		
		// Controls are placed only while the port is open
		if (controlsNeeded)
		{
			// Only signals the platform supports get bounds. Controls that are unsupported keep
			// their previous bounds.
			if (p.isSupported("setDTR"))
				checkDTR.setBounds(cbLeftDTR, cbTopDTR, cbWidDTR, 24);
				
			if (p.isSupported("setRTS"))
				checkRTS.setBounds(cbLeftRTS, cbTopRTS, cbWidRTS, 24);
				
			checkSendHex.setBounds(cbLeftHexSend, cbTopHexSend, cbWidHexSend, 24);

			checkShowHex.setBounds(cbLeftHexShow, cbTopHexShow, cbWidHexShow, 24);

			checkQuiet.setBounds(cbLeftQuiet, cbTopQuiet, cbWidQuiet, 24);
				
			checkCapture.setBounds(cbLeftCapture, cbTopCapture, cbWidCapture, 24);
			
			if (p.isSupported("sigCD"))
				labelCD.setBounds(ledLeftCD, ledTopCD, ledWidCD, 24);
				
			if (p.isSupported("sigCTS"))
				labelCTS.setBounds(ledLeftCTS, ledTopCTS, ledWidCTS, 24);
				
			if (p.isSupported("sigDSR"))
				labelDSR.setBounds(ledLeftDSR, ledTopDSR, ledWidDSR, 24);
			
			if (m != null)
				m.DrawStatus();
		}
	}
	
	public void actionPerformed(ActionEvent event)
	{
		Object evSrc = event.getSource();
		
		// Do menu items first, then the buttons
		if (evSrc instanceof MenuItem)
		{
			String label = ((MenuItem)event.getSource()).getLabel();
			if( label.equalsIgnoreCase("About") )
				selectedAbout();
			else if( label.equalsIgnoreCase("Exit") )
				selectedExit();
			else if( label.equalsIgnoreCase("Open...") )
				selectedOpen();
			else if( label.equalsIgnoreCase("Settings") )
				selectedSettings();
			else if( label.equalsIgnoreCase("Wait For") )
				selectedWaitFor();
			else if( label.equalsIgnoreCase("Commands") )
				selectedCommand();
			else if( label.equalsIgnoreCase("Send Break") )
				selectedSendBreak();
			else if( label.equalsIgnoreCase("Send Contents") )
				selectedSendFile();
			else if( label.equalsIgnoreCase("Battery Status") )
				getBatteryStatus();
			else if( label.equalsIgnoreCase("CF Resume") )
				cfSetCardPowerMode(1);
			else if( label.equalsIgnoreCase("CF Suspend") )
				cfSetCardPowerMode(0);
			else if(label.equalsIgnoreCase("Default"))
				viewBoxAdjust(0);
			else if(label.equalsIgnoreCase("Larger Receive"))
				viewBoxAdjust(1);
			else if(label.equalsIgnoreCase("Larger Send"))
				viewBoxAdjust(2);
			else if(label.equalsIgnoreCase("HScroll Off"))
				viewBoxAdjust(3);
			else if (label.equalsIgnoreCase("HScroll On"))
				viewBoxAdjust(4);
		}
		
		// Now use the button ref's to select the functions
		if (evSrc.equals(bDone))
			selectedExit();

		if (evSrc.equals(bFile))
			selectedSendFile();
			
		if (evSrc.equals(bScreen))
			selectedScreenSize();
			
		if (evSrc.equals(bEvent))
			selectedWaitFor();
	}	


	/**
	JavaTerm takes the first parameter as the port to open;
	a second parameter of "no" turns hardware flow control off
	**/
	public static void main(String[] args)
	{
    	String osName = System.getProperty("os.name");
    	    	
    	// Log to JTermLog.txt on Windows CE and EPOC
    	if (osName.equals("Windows CE") || osName.equals("EPOC"))
    	{
			 	try
			 	{
					PrintStream po = new PrintStream(new FileOutputStream("JTermLog.txt"));
					System.setOut(po); System.setErr(po);
				}
				catch (java.io.IOException ioe)
				{
				}
		}
		
		// Print the OS name and architecture for debug
		String osArch = System.getProperty("os.arch");
		System.out.println("OS name: " + osName +
		"   OS arch: " + osArch);
			
		System.out.println("Java vendor: " + System.getProperty("java.vendor"));
		
		String jdkVer = System.getProperty("java.version");
		String jit = System.getProperty("java.compiler");
		String jdkMsg = "JDK ver: " + jdkVer +
				"   Java compiler: " + jit;
		
		System.out.println(jdkMsg);
		
		// Quit if this is Java 1.0
		if (jdkVer.regionMatches(0, "1.0", 0, 3))
		{
			System.out.println("\nThis was built for Java 1.1 compliant VMs");
			System.exit(1);
		}
		
		// Was a port specified at the command line?
		String devName = "";
		if (args.length > 0)
		{
			try { devName = args[0]; }
			catch (Exception e)
			{
				if (!osName.equals("Mac OS"))
				{
					System.out.println(e); System.exit(1);
				}
			}
		}
		
		boolean doHardFlow = true;
		if (args.length >= 2 && args[1].equalsIgnoreCase("no"))
			doHardFlow = false;
			
		JavaTerm w = new JavaTerm(devName, doHardFlow);
		// This is set after construction, so the constructor always runs with inAnApplet true.
		w.inAnApplet = false;
		
		w.show();
	}

	/**
	 * Stops the monitor during the resize and starts a new one afterwards at the same 100 ms
	 * interval. The old bounds are kept so that Last Screen can restore them.
	 */
	private void selectedScreenSize()
	{
		if (p != null && p.isOpen())
		{
			try { m.abort(); } catch(Exception e) {}
			try { m.join(1000); } catch(InterruptedException ie) {}
		}
		
		if (fullScreen)
		{
			fullScreen = false;
			setSize(scrLastWide, scrLastTall);
			setLocation(scrLastLocX, scrLastLocY);
			bScreen.setLabel("Full Screen");
		}
		else
		{
			fullScreen = true;
			
			Rectangle curBox = getBounds();

			scrLastWide = curBox.width;
			scrLastTall = curBox.height;
			scrLastLocX = curBox.x;
			scrLastLocY = curBox.y;

			setSize(screenWidth, screenHeight);
			setLocation(0, 0);
			bScreen.setLabel("Last Screen");
		}

		// Recompute the best locations for the controls
		positionControls(1);
		repaint();
		
		// Restart the monitor
		if (p != null && p.isOpen())
			m = new SerialPortMonitor(this, p, 100);
	}
	
	public void selectedOpen()
	{
		final Dialog d = new FileDialog(this, "Open...");
		d.show();
	}

	public void selectedExit()
	{
		final QuitBox theQuitBox = new QuitBox(this);
		theQuitBox.show();
	}

	public void selectedAbout()
	{
		final AboutBox theAboutBox = new AboutBox(this);
		theAboutBox.show();
	}

	protected SendFileTask sndFile = null;
	protected CancelFileSendBox cancelBox;
	
	public void selectedSendFile()
	{
		boolean notOpen = true;

		if (p != null)
		{
			// A negative port number means no port is open. In that case nothing is shown and no
			// file is sent.
			if (p.getPortNum() >= 0)
				notOpen = false;
		}

		if (notOpen)
		{
			setTitle("Port not open, file cannot be sent");
			return;
		}
		
		// Throw an error if another file send is in progress
		if (sndFile != null && sndFile.isAlive())
		{
			setTitle("File send in progress, please wait...");
			return;
		}
			
		// Up until now there's been no visual change. Now show the the Open dialog
		openFileDialog.show();
		
		String fName = openFileDialog.getFile();
    String fDir = openFileDialog.getDirectory();
		
		if( fName != null )
		{
			cancelBox = new CancelFileSendBox(this);
			sndFile = new SendFileTask(p, fDir, fName, this);
			sndFile.start();
		}
			
		openFileDialog.setVisible(false);

		// Show the file send in progress dialog
		if (fName != null)
		{
			cancelBox.show();
		}
	}

	public void selectedSettings()
	{
		cfgBox.setVisible(true);
	}
	
	public void selectedWaitFor()
	{
		WaitForBox wfBox = new WaitForBox(this, rcvTask);
		wfBox.show();
	}
	
	public void selectedCommand()
	{
		CmdBox cmdBox = new CmdBox(this, p);
		System.out.println("cmdBox.show next...");
		cmdBox.setVisible(true);
	}

	public void selectedSendBreak()
	{
		if (!p.isSupported("sendBreak"))
		{
			String osArch = System.getProperty("os.arch");
			SndBox.append("\nSend break not supported on " + osName + ":" + osArch);
			return;
		}

		try
		{
			p.sendBreak(breakTime);
			SndBox.append("\nSent break");
		} catch (IOException e)
		{
			System.out.println("Failed sending break");
		}
	}
	
	public String GetPortName()
	{
		return devName;
	}
	
	/**
	 * Closes the current port, waiting up to 5 seconds per thread, and reopens under the new name
	 * with the same settings. Hex, quiet and capture are reset because the new receive task starts
	 * without them.
	 */
	public void SetNewPort(String devName)
	{
		try
		{
			// OK to throw away results of RcvTask
			try
			{
				checkShowHex.setState(false);
				checkQuiet.setState(false);
				checkCapture.setState(false);
			
				if (p != null && p.isOpen())
				{
					m.abort(); m.join(5000);
					rcvTask.abort(); rcvTask.join(5000);
					p.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// The name is changed on the shared serCfg, so it is also what windowClosing saves.
			serCfg.setPortName(devName);
			
			p.setConfig(serCfg);
			
			p.open();
			
			// The library version is printed only once per session, on the first successful open.
			int verLib = p.getLibVer();
			short vMajor = (short)(verLib >> 16);
			short vMinor = (short)(verLib & 0xffff);

			String slVerMsg = "Shared Library version: " +
					vMajor + "." + vMinor;
			if (!versionDisplayed)
			{
				System.out.println(slVerMsg);
				if (pdaScreen)
					RcvBox.append("Shared lib: " +
							vMajor + "." + vMinor + "\n");

				versionDisplayed = true;
			}

			// Start the receive task
			rcvTask = new JTermRcvTask(p, RcvBox);
			rcvTask.setStatusAcceptor(this);
			
			rcvTask.SetCrFilter(cfgBox.cbInputCR.getState());
			rcvTask.SetBsFilter(cfgBox.cbBSFilter.getState());
			rcvTask.SetEcho(cfgBox.cbEchoBytes.getState());
			
			rcvTask.start();

			setTitle(tSig + devName + " - " + serCfg.getSettingsString());
			if (pdaScreen)
				RcvBox.append(devName + ":" +
						serCfg.getSettingsString() + "\n");
			
			if (serCfg.getHandshake() == 0)
			{
				if (p.isSupported("setDTR"))
				{
					p.setDTR(false);
					checkDTR.setState(false);
				}
				if (p.isSupported("setRTS"))
				{
					p.setRTS(false);
					checkRTS.setState(false);
				}
			}
			
			// Stop any previous monitor before starting a new one
			try { m.abort(); } catch(Exception se) {}
			
			m = new SerialPortMonitor(this, p, 200);
		}
		catch (Exception oe)
		{
			oe.printStackTrace();

			final String eMsg = oe.getMessage() + ": " + devName;
			setTitle(tSig + eMsg);
			if (pdaScreen)
				RcvBox.append(eMsg + "\n");
			}
	
		// Keep track of last port used
		this.devName = devName;

		repaint();
	}
	
	/**
	 * Serializes obj to fName in the working directory. Failures are only printed, so a failed
	 * save never blocks closing.
	 */
	private void saveLastConfig(Object obj, String fName)
	{
		// Write the object to non-volatile storage
		try
		{
			FileOutputStream fs = new FileOutputStream(fName);
			ObjectOutputStream os = new ObjectOutputStream(fs);
	
			// Send the object
			os.writeObject(obj);
			os.close();
			fs.close();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Throws when LastConfig.ser is missing or unreadable. The caller treats any exception as "use
	 * the library default".
	 */
	private SerialConfig readLastConfig() throws Exception
	{
		// Make a FileInputStream and an ObjectInput stream to read it
		FileInputStream fs = new FileInputStream("LastConfig.ser");
		ObjectInputStream is = new ObjectInputStream(fs);
		
		// Read the object back in
		final SerialConfig cfg = (SerialConfig)is.readObject();
		is.close();
		fs.close();
		
		return cfg;
	}

	/**
	 * Throws when there is no saved frame, and setInitialSize falls back to computed bounds.
	 */
	private Rectangle readLastFrame() throws Exception
	{
		FileInputStream fs = new FileInputStream("LastFrame.ser");
		ObjectInputStream is = new ObjectInputStream(fs);
		
		final Rectangle rec = (Rectangle)is.readObject();
		is.close();
		fs.close();
		
		return rec;
	}


	public void sioErrorEvent(int mid)
	{
		if (mid == 10)
			RcvBox.append("rxReadyCount fails, port closed unexpectedly");

	}

	/**
	Append the battery and external power status to the receive box
	**/
	protected void getBatteryStatus()
	{
		// Bit 7 marks a battery present, bits 0-6 hold the percentage, bits 8-15 hold the level
		// flags, and bit 16 marks external power. A value of -1 means no status is available.
		int bStat = SerialPortLocal.getStatusAPM();
		if (bStat == -1)
		{
			RcvBox.append("\nUnknown battery status");
			return;
		}
	
		int bExist = (bStat & 0x80) >> 7;
		int bPerLevel = bStat & 0x7f;
		int bExtPwr = (bStat & 0x10000) >> 16;
	
		// No battery present
		if (bExist == 0)
		{
			RcvBox.append("\nNo battery detected");
			return;
		}

		if (bExtPwr == 1)
			RcvBox.append("\nExternal Power Present");
		else
			RcvBox.append("\nNo External Power Detected");

		String bLevelString = getBatteryLevelString(bStat);
		RcvBox.append("\nBattery: " + bLevelString);

		String bPerLevelStr = "\nBattery: ";
		// A percentage above 100 is treated as unknown and shown as ---%.
		if (bPerLevel > 100)
			bPerLevelStr += "---%";
		else
			bPerLevelStr += bPerLevel + "%";

		RcvBox.append(bPerLevelStr);

		int n = RcvBox.getText().length();
		RcvBox.select(n, n);
	}

	private static String[] battLevelStr = { "Good", "Low", "Very Low",
			                                     "Critical", "Charging",
																					 "Unknown",
																					 "No Battery Detected" };
	
	/**
	 * Returns a battLevelStr entry from the bits of bStat. The charging flag (0x08) takes
	 * priority, then the exact low-3-bit values 4, 2, 1 and 0. Any other combination returns
	 * "Unexpected".
	 */
	private String getBatteryLevelString(int bStat)
	{
		final int bFlag = (bStat & 0x80);
		if (bFlag == 0)
			return battLevelStr[6];
		
		final int bLevel = (bStat & 0xff00) >> 8;
		
		// Catch the case where battery is unknown
		if (bLevel > 100)
			return battLevelStr[5];
		
		String sRet;
		
		// Work from most to least (OR'd) important
		if ((bLevel & 0x08) == 8)
			sRet = battLevelStr[4];
		else if ((bLevel & 0x07) == 4)
			sRet = battLevelStr[3];
		else if ((bLevel & 0x07) == 2)
			sRet = battLevelStr[2];
		else if ((bLevel & 0x07) == 1)
			sRet = battLevelStr[1];
		else if ((bLevel & 0x07) == 0)
			sRet = battLevelStr[0];
		else
			return "Unexpected";

		return sRet;
	}
	
	/** 
	Resume (mode 1) or suspend (mode 0) the CF card in slot 0
	**/
	protected void cfSetCardPowerMode(int mode)
	{
		if (!p.isSupported("setPowerMode"))
		{
			statusMsg("Not supported on this platform");
			return;
		}
		
		int slot = 0;
		
		try
		{
			statusMsg("\n");
			int curState;
			curState = p.getPowerMode(slot);
			
			if (mode == 1)
			{
				if (curState == 1)
				{
					statusMsg("Currently resumed");
					return;
				}
				
				p.setPowerMode(slot, mode);
				statusMsg("Resumed");
			}
		
			if (mode == 0)
			{
				if (curState != 0)
				{
					p.setPowerMode(slot, mode);
					statusMsg("Suspended");
				}
				else
					statusMsg("Currently suspended");
				return;
			}
		}
		catch (IOException ioe)
		{
			statusMsg(ioe.getMessage());
		}
	}
	
	/**
	Moves the text edit controls on a PDA display.
	State variable asymmAdjust can be +/- to move the position of the text
	edit controls for a reasonable viewing position
	**/
	protected void viewBoxAdjust(int mode)
	{
		int v;
		
		if (!pdaScreen) statusMsg("This option for PDAs");

		if (mode == 0)
			asymmAdjust = 30;
			
		if (mode == 1)
		{
			if ((v = asymmAdjust + asymmAdjustInc) <= asymmAdjustMax)
				asymmAdjust = v;
			else
				asymmAdjust = asymmAdjustMax;
		}
		
		if (mode == 2)
		{
			if ((v = asymmAdjust - asymmAdjustInc) >= asymmAdjustMin)
				asymmAdjust = v;
			else
				asymmAdjust = asymmAdjustMin;
		}
		
		if (mode == 3)
		{
			SndBox.setVisible(false);
			RcvBox.setVisible(false);
			
			// The new boxes start with the default text, so earlier text is not carried over.
			SndBox = new java.awt.TextArea("Type here to send\n",6,32,TextArea.SCROLLBARS_VERTICAL_ONLY);
			RcvBox = new java.awt.TextArea("Received bytes\n",6,32,TextArea.SCROLLBARS_VERTICAL_ONLY);

			add(SndBox);
			add(RcvBox);
			
			hScroll.setLabel("HScroll On");
		}
		
		if (mode == 4)
		{
			SndBox.setVisible(false);
			RcvBox.setVisible(false);
			
			SndBox = new java.awt.TextArea("Type here to send\n",6,32,TextArea.SCROLLBARS_BOTH);
			RcvBox = new java.awt.TextArea("Received bytes\n",6,32,TextArea.SCROLLBARS_BOTH);

			add(SndBox);
			add(RcvBox);
			
			hScroll.setLabel("HScroll Off");
		}
		
		// The monitor is stopped and its LEDs erased while the layout changes, then restarted at
		// 200 ms.
		if (p != null && p.isOpen())
		{
			try { m.abort(); } catch(Exception e) {}
			try { m.join(1000); } catch(InterruptedException ie) {}
			visibleLEDS = false;
			m.erase();
		}
		
		// Join the new boxes as the constructor joins the first ones, and the receive task to the
		// new receive box. Shift the text boxes while the controls are repositioned
		if (mode == 3 || mode == 4)
		{
			SndBox.setName("SndBox");
			SndBox.addKeyListener(this);
			RcvBox.setName("RcvBox");
			RcvBox.addKeyListener(this);
			if (rcvTask != null)
				rcvTask.rcvBox = RcvBox;
			asymmAdjust += 10;
		}
		
		positionControls(1);
		
		if (p != null && p.isOpen())
		{
			// Restart the monitor thread
			m = new SerialPortMonitor(this, p, 200);
			visibleLEDS = true;
		}
		
		// Restore the text box offset
		if (mode ==3 || mode == 4)
			asymmAdjust -= 10;
		
		positionControls(1);
	}

	public void SetCaptureName(String cName)
	{
		capName = cName;
	}
	
	public boolean GetInpCrFilter()
	{
		return InpCrFilter;
	}
	
	public boolean GetOupCrFilter()
	{
		return OupCrFilter;
	}
	
	public void SetOupCrFilter(boolean s)
	{
		OupCrFilter = s;
	}
	
	public String GetCaptureName()
	{
		return capName;
	}
	
	/**
	 * Only valid after selectedSendFile has created a task; sndFile is null before the first send.
	 */
	public void cancelFileSend()
	{
		sndFile.abort();
	}
	
	public void setFileSendLoop(boolean onOff)
	{
		sndFile.setSendLoop(onOff);
	}
	
	public void statusMsg(String msg)
	{
		SndBox.append(msg);
	}
	
	/**
	 * Appends CR LF after the message.
	 */
	public void statusMsgLn(String msg)
	{
		statusMsg(msg + "\r\n");
	}

	class AboutBox extends Dialog implements ActionListener
	{
		Label nameLabel;
		Button OKButton;
		Label copyrightLabel;
		Label verLabel;
		int dlgWidth;
		
		public AboutBox(Frame parent)
		{
			super(parent, "About", true);

			dlgWidth = 230;

			setLayout(null);
			addNotify();
			setSize(getInsets().left + getInsets().right + dlgWidth,
				 getInsets().top + getInsets().bottom + 174);
			
			nameLabel = new Label("JavaTerm");
			add(nameLabel);
			nameLabel.setBounds(getInsets().left + 4, getInsets().top + 22, 100, 20);
			
			OKButton = new Button("OK");
			OKButton.addActionListener(this);
			add(OKButton);
			OKButton.setBounds(getInsets().left + 150, getInsets().top + 14, 80, 32);
			
			copyrightLabel = new Label("Copyright (c) 1996-2004 Serialio.com");
			add(copyrightLabel);
			copyrightLabel.setBounds(getInsets().left + 4, getInsets().top + 88, dlgWidth-10, 24);
			
			verLabel = new Label("Version 6.7");
			add(verLabel);
			verLabel.setBounds(getInsets().left + 4, getInsets().top + 56, 200, 24);
			
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			
			if (screenSize.width > dlgWidth)
			{
				setSize(getInsets().left + getInsets().right + 330, getInsets().top + getInsets().bottom + 174);
				copyrightLabel.setBounds(getInsets().left + 4, getInsets().top + 88, dlgWidth + 90, 24);
			}
			
			setResizable(false);
			
			locateToParent();
		}
	
		/**
		 * Centres the dialog over the parent frame. A dialog larger than the parent gets a
		 * negative offset and extends past the parent's edges.
		 */
		public void locateToParent()
		{
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
				 bounds.y + (bounds.height - abounds.height)/ 2);
		}
	
		public synchronized void wakeUp() { notify(); }
		
		public void actionPerformed(ActionEvent event)
		{
			if (event.getSource() == OKButton)
			{
				setVisible(false); dispose();
			}
		}	
	}
	
	class QuitBox extends Dialog implements ActionListener
	{
		Button yesButton;
		Button noButton;
		Label quitLabel;
		Window parentWin;
		
		public QuitBox(Frame parent)
		{
			super(parent, "Quit JavaTerm?", true);

			parentWin = parent;

			setLayout(null);
			addNotify();
			setSize(getInsets().left + getInsets().right + 220,
				 getInsets().top + getInsets().bottom + 120);
			
			yesButton = new Button("Yes");
			yesButton.addActionListener(this);
			add(yesButton);
			yesButton.setBounds(getInsets().left + 36, getInsets().top + 48, 62, 28);
			
			noButton = new Button("No");
			noButton.addActionListener(this);
			add(noButton);
			noButton.setBounds(getInsets().left + 132, getInsets().top + 48, 62, 28);
			
			quitLabel = new Label("Quit JavaTerm?");
			add(quitLabel);
			quitLabel.setBounds(getInsets().left + 36, getInsets().top + 12, 168, 24);
			
			setResizable(false);
			
			locateToParent();
		}	
	
		public void locateToParent()
		{
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
				 bounds.y + (bounds.height - abounds.height)/ 2);
		}
	
		public synchronized void wakeUp() { notify(); }
	
		/**
		 * Yes sends the parent a WINDOW_CLOSING event, so quitting goes through the same saving
		 * and shutdown as closing the window.
		 */
		public void actionPerformed(ActionEvent event)
		{
			if (event.getSource() == noButton)
				{ setVisible(false); dispose(); }
			else if (event.getSource() == yesButton)
			{
				setVisible(false);
				
				WindowEvent kill = new WindowEvent(parentWin, WindowEvent.WINDOW_CLOSING);
	
				parentWin.dispatchEvent(kill);
			
			}	
		}	
	}

	class CancelFileSendBox extends Dialog implements ActionListener, ItemListener
	{
		Button yesButton;
		Button noButton;
		Label cancelLabel;
		Checkbox cbLoop;
		JavaTerm parentWin;
		
		public CancelFileSendBox(JavaTerm parent)
		{
			super(parent, "Send File Contents", true);

			parentWin = parent;
			
			setLayout(null);
			addNotify();
			setSize(getInsets().left + getInsets().right + 220,
				 getInsets().top + getInsets().bottom + 120);
			
			yesButton = new Button("Yes");
			yesButton.addActionListener(this);
			add(yesButton);
			yesButton.setBounds(getInsets().left + 36, getInsets().top + 48, 62, 28);
			
			cancelLabel = new Label("Cancel Send?");
			add(cancelLabel);
			cancelLabel.setBounds(getInsets().left + 36, getInsets().top + 12, 90, 24);
			
			cbLoop = new Checkbox("Repeat");
			cbLoop.addItemListener(this);
			add(cbLoop);
			cbLoop.setBounds(getInsets().left + 132, getInsets().top + 12, 90, 24);
			
			setResizable(false);
			
			locateToParent();
		}	
	
		public void locateToParent()
		{
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
				 bounds.y + (bounds.height - abounds.height)/ 2);
		}
	
		public synchronized void wakeUp() { notify(); }
	
		/**
		 * Any button closes this box. Only Yes also cancels the running send.
		 */
		public void actionPerformed(ActionEvent event)
		{
			if (event.getSource() == noButton)
			{
			}
			else if (event.getSource() == yesButton)
			{
				parentWin.cancelFileSend();
			}	
			
			setVisible(false);
			dispose();
		}	
	
		public void itemStateChanged(ItemEvent ev)
		{
			Object evSrc = ev.getSource();

			if (evSrc.equals(cbLoop))
				parentWin.setFileSendLoop(cbLoop.getState());
		}
	}
}
