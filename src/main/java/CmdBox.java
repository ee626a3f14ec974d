import Serialio.SerialPortLocal;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Modal dialog used to define, save, remove and send named commands over
 * the serial port. The command list is kept in the file LastCmds.ser.
 */

public class CmdBox extends Dialog implements ActionListener, ItemListener, KeyListener 
{
	Frame parFm;

    /**
     * Constructs an instance of this dialog.
     *
     * @param parent Frame object that is used as the parent of this window.
     * @param sp Serial port the commands are sent to.
     */
    public CmdBox(Frame parent, SerialPortLocal sp) {
        super(parent, "WaitFor Dialog", true);
        parFm = parent;
        this.sp = sp;

            setLayout(null);
            setBackground(Color.lightGray);
            setSize(600,300);
            setVisible(false);




            bCmdRemove.setLabel("Remove");
            add(bCmdRemove);
            bCmdRemove.setBounds(276,190,80,30);
            add(tfCmdName);
            tfCmdName.setBounds(2,90,356,30);

            cbReadAsHex.setLabel("Data as HEX");
            add(cbReadAsHex);
            cbReadAsHex.setBounds(4,222,140,30);
            cbAppendCR.setLabel("Append CR");
            add(cbAppendCR);
            cbAppendCR.setBounds(4,248,140,30);
            bCmdSave.setLabel("Save");
            add(bCmdSave);
            bCmdSave.setBounds(4,190,60,30);

            lbCmdData.setText("Define command data below");
            add(lbCmdData);
            lbCmdData.setBounds(4,118,240,30);
            add(tfCmdData);
            tfCmdData.setBounds(2,152,356,30);
            lbCmdName.setText("Define command name below");
            add(lbCmdName);
            lbCmdName.setBounds(4,68,240,30);

            bDone.setLabel("Done");
            add(bDone);
            bDone.setBounds(296,248,60,30);

            chCmd.addItem("Do Nothing");
            add(chCmd);
            chCmd.setBounds(2,36,240,32);

            bCmdSend.setLabel("Send");
            add(bCmdSend);
            bCmdSend.setBounds(146,190,60,30);
            cbSendOnSelect.setLabel("Send on select");
            add(cbSendOnSelect);
            cbSendOnSelect.setBounds(146,222,160,30);

            setTitle("Send Commands");
 

	    // Set the event listeners

	    bDone.addActionListener(this);
	    bCmdSave.addActionListener(this);
	    bCmdRemove.addActionListener(this);
	    bCmdSend.addActionListener(this);
	    chCmd.addItemListener(this);
	    cbReadAsHex.addItemListener(this);
	    cbAppendCR.addItemListener(this);
	    tfCmdName.addKeyListener(this);
	    tfCmdData.addKeyListener(this);

            // Squeeze them in on smaller screens
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension screenSize = toolkit.getScreenSize();
            // Screens under 400 pixels high get a compact 240 by 290 layout.
            if (screenSize.height < 400) {
                setSize(240, 290);

                tfCmdName.setBounds(2,90,240,28);
                cbReadAsHex.setBounds(4,200,140,26);
                bCmdRemove.setBounds(158,198,80,28);
                cbAppendCR.setBounds(4,228,140,26);
                bCmdSave.setBounds(4,166,60,30);

                lbCmdData.setBounds(2,118,240,22);
                tfCmdData.setBounds(2,140,240,24);
                lbCmdName.setBounds(2,68,240,22);

                bDone.setBounds(178,166,60,30);
                chCmd.setBounds(2,36,240,21);
                bCmdSend.setBounds(88,166,60,30);
                cbSendOnSelect.setBounds(4,254,140,26);
            }
            
            setResizable(false);
	    locateToParent();


           // Clears the "Do Nothing" item added above so the choice mirrors cmdList exactly; the
           // two must stay index-aligned because removals use the same index in both.
           chCmd.removeAll();
           try {

              cmdList = readLastCommands();
              // Restore the command choice list
              for (int i=0; i<cmdList.size(); i++) {
		  Command c = (Command)cmdList.elementAt(i);
		  chCmd.add(c.cmdName);
	      }
    	   } catch (Exception e) {
        	// Init with default set
		cmdList = new Vector();
        	String cmdName = "Do Nothing";
         	Command cmd = new Command(cmdName, "", false, false);
        	cmdList.add(cmd);
        	chCmd.add(cmdName);
    	   }
	   // Force it to the default
	   curCmd = (Command)cmdList.elementAt(0);
	   chCmd.setBounds(2,36,240,32);

	   bCmdRemove.setEnabled(false);
	   bCmdSave.setEnabled(false);
	   bCmdSend.setEnabled(false);
    }


    /**
     * Centers this window to the location of the parent frame.
     */
    public void locateToParent()
    {
	Rectangle bounds = getParent().getBounds();
	Rectangle abounds = getBounds();
	setLocation(bounds.x+(bounds.width-abounds.width)/2,
		    bounds.y+(bounds.height-abounds.height)/2);
    }


    /**
     * Causes the waiting thread to be notified.
     */
    public synchronized void wakeUp() {
	notify();
    }
    
    /**
     * Listens for AWTEvents from the enclosed components.
     *
     * @param event  AWT Event object that describes the occuring event
     */
    public void actionPerformed(ActionEvent event)
    {
	Object evSrc = event.getSource();
        if (evSrc.equals(bCmdSave)) {
	    clickedCmdSave();
	} else
        if (evSrc.equals(bCmdRemove)) {
	    clickedCmdRemove();
	} else
        if (evSrc.equals(bCmdSend)) {
	    clickedCmdSend();
	} else
        if (evSrc.equals(bDone)) {
	    // Done is ignored while a send is marked in progress, so the list is never saved mid-send.
	    if (sending) return;
	    // The command list is written to disk only when Done is pressed.
	    saveLastCommands();
	    setVisible(false);
        }
	    
    }

    /* UIComponent Declarations */
    Button bCmdRemove = new Button();
    Button bCmdSave = new Button();
    Button bCmdSend = new Button();
    Button bDone = new Button();
    Checkbox cbReadAsHex = new Checkbox();
    Checkbox cbAppendCR = new Checkbox();
    Checkbox cbSendOnSelect = new Checkbox();
    Label lbCmdData = new Label();
    TextField tfCmdData = new TextField();
    Label lbCmdName = new Label();
    TextField tfCmdName = new TextField();
    Choice chCmd = new Choice();

    protected SerialPortLocal sp;

    protected Command curCmd = null;

    protected Vector cmdList = new Vector();

    private boolean sending = false;

  
    public void clickedCmdSave() {


        String cmdName = tfCmdName.getText();
        String cmdData = tfCmdData.getText();

        // Only characters 0-9, A-F and a-f count as digits; spaces and other separators are
        // skipped, so "0A 1b" holds 4 digits and is accepted.
        if (cbReadAsHex.getState()) {

	    int sLen = cmdData.length();
	    int hexDigitCnt = 0;
	    for (int i=0; i<sLen; i++) {
		byte b = (byte)cmdData.charAt(i);
		if (isValidHexKey(b)) hexDigitCnt++;
	    }
	    if (hexDigitCnt%2 != 0) {
		String msgs[] = {"Error", "Hex data must have an\neven number of digits"};
            	MsgDlg md = new MsgDlg(parFm, this, msgs, true);
		md.setVisible(true);
		return;
	    }
	    // Decoded here only to check the input; the command stores the original text and send
	    // decodes it again.
	    hexData = decodeHexString(cmdData);

	}

        // if name exists, remove and replace with new
        int cNdx = getSelectedCommandIndex(cmdName);
        if( cNdx != -1 ) {
	    cmdList.remove(cNdx);
	    chCmd.remove(cNdx);
	}

        Command cmd = new Command(cmdName, cmdData, cbAppendCR.getState(), cbReadAsHex.getState());
        cmdList.add(cmd);
        chCmd.add(cmdName);

	bCmdSave.setEnabled(false);

    }


    public void clickedCmdSend() {

        // Sends what is in the text fields, not the stored command, so unsaved edits are sent;
        // Append CR applies only to text mode.
	try {
        if( cbReadAsHex.getState() ) {
	      // An odd digit count throws a RuntimeException here, shown as the handler below shows
	      // a send error.
	      hexData = decodeHexString(tfCmdData.getText());
	} else {
	      sendStr = tfCmdData.getText();
	      if( cbAppendCR.getState() )
	        sendStr += "\r";
	      // Uses the platform default charset to turn text into bytes.
	      hexData = sendStr.getBytes();
	}

	    sp.putData(hexData);
	} catch (Exception e) {
            String msgs[] = {"Error", e.toString()};
            MsgDlg md = new MsgDlg(parFm, this, msgs, true);
	    md.setVisible(true);
	}

    }


    /**
     * Removes the first entry matching the last selected command's name; curCmd is not reset, so a
     * second Remove finds nothing.
     */
    public void clickedCmdRemove() {

        // remove selected
        for (int i=0; i<cmdList.size(); i++) {
            Command c = (Command)cmdList.elementAt(i);
	    if( curCmd.cmdName.equals(c.cmdName) ) {
	        cmdList.remove(i);
	        chCmd.remove(i);
		break;
	    }
	}
	tfCmdName.setText("");
	tfCmdData.setText("");
	cbAppendCR.setState(false);
	cbReadAsHex.setState(false);

    }



  public void itemStateChanged(ItemEvent ev) {
      
     Object object = ev.getSource();
     if( object == chCmd )
       chCmd_ItemStateChanged(ev);
     if( object == cbReadAsHex) {
       // Append CR is disabled in hex mode because a CR is only added to text data.
       cbAppendCR.setEnabled( ! cbReadAsHex.getState() );
       bCmdSave.setEnabled(true);
     }
     if( object == cbAppendCR) {
       bCmdSave.setEnabled(true);
     }
  }

  private Command getSelectedCommand(String cmdName) {

        for (int i=0; i<cmdList.size(); i++) {
            Command c = (Command)cmdList.elementAt(i);
	    if( cmdName.equals(c.cmdName) ) {
	        boolean enableRemove = true;
		// Entry 0 is the default and can be neither removed nor sent; every other match enables
		// both.
		if( i == 0 ) {
		  enableRemove = false;
		  bCmdSend.setEnabled(false);
		}
		bCmdRemove.setEnabled(enableRemove);
		if( i > 0 )
		  bCmdSend.setEnabled(true);
		return c;
	    }
	}
	return null;

  }

  private int getSelectedCommandIndex(String cmdName) {

        for (int i=0; i<cmdList.size(); i++) {
            Command c = (Command)cmdList.elementAt(i);
	    if( cmdName.equals(c.cmdName) ) {
	        return i;
	    }
	}
	return -1;

  }


  /**
   * The chosen item's label is the command name; names are unique because save replaces
   * duplicates, so the lookup is not null for listed items.
   */
  void chCmd_ItemStateChanged(ItemEvent ev) {

    Command cmd = getSelectedCommand((String)ev.getItem());
    curCmd = cmd;
    tfCmdName.setText(cmd.cmdName);
    tfCmdData.setText(cmd.cmdData);
    cbReadAsHex.setState(cmd.readAsHex);
    cbAppendCR.setEnabled(! cbReadAsHex.getState());
    cbAppendCR.setState(cmd.addCR);

    // With "Send on select" checked, picking a command sends it immediately.
    if( ! cbSendOnSelect.getState() ) return;

    clickedCmdSend();

  }



	/**
	 * Identify valid hexadecimal keyboard characters
	 */

	private boolean isValidHexKey(byte b) {

	  if(	(b >= '0' && b <= '9') ||
		(b >= 'A' && b <= 'F') ||
		(b >= 'a' && b <= 'f') )
	      return true;
	  return false;

	}


	/**
	 * Not used
	 */

	public void keyPressed(KeyEvent ev) {
	}


	/**
	 * Not used
	 */

	public void keyReleased(KeyEvent ev) {
	}


	/**
	 * Used to detect if any character is entered in either command name
	 * or command data. Enables save command button if this occurs.
	 */

	public void keyTyped(KeyEvent ev) {
	    bCmdSave.setEnabled(true);
    }

	private byte hexData[];
	private String sendStr;

	public byte[] decodeHexString(String s) {

	  // Digits are paired in order, first digit high nibble: "1F" becomes 0x1F, "a0 3" plus "c"
	  // becomes 0xA0, 0x3C.
	  byte hexHighNibble = 0;
	  // Count digits
	  //
	  int hexPairCnt = 0;
	  int sLen = s.length();
	  int dLen = 0;
	  for (int i=0; i<sLen; i++) {
	      if (isValidHexKey((byte)s.charAt(i))) dLen++;
	  }
	  // Non-hex characters are ignored entirely, so the even-count check is on digits only.
	  if (dLen%2 != 0) throw new RuntimeException("Not an even number of hex digits");

	  // Allocate memory
	  //
	  byte data[] = new byte[dLen/2];

	  // Build byte[] of binary
	  //
	  dLen = 0;
	  for (int i=0; i<sLen; i++) {
	      byte b = (byte)s.charAt(i);
	      
	      if( isValidHexKey(b) ) {
		  // Translate hx character to a nibble
		  //
		  byte b1;
		  if (b >= '0' && b <= '9') b1 = (byte)(b - '0');
		  else if (b >= 'a' && b <= 'f') b1 = (byte)(b - 'a' + 10);
		  else if (b >= 'A' && b <= 'F') b1 = (byte)(b - 'A' + 10);
		  else throw new RuntimeException("Invalid hex key: " + b);

		  // Insert into hex byte stream
		  //
		  if (++hexPairCnt == 1)
		      hexHighNibble = b1;
		  else {
		      hexPairCnt = 0;
		      // The high nibble holds 0 to 15, so the shift never reaches the sign bit before the
		      // byte cast; 0xF and 0xF give (byte)0xFF.
		      byte hexByte = (byte)(hexHighNibble<<4 | b1);
		      data[dLen++] = hexByte;
		  }
	      }
	  }
      return data;
	}



    private static char hexSym[] = {
	'0', '1', '2', '3', '4', '5', '6', '7',
	'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Takes a binary data stream and formats each byte as a pair of
     * hexadecimal digits. this is then embedded into a StringBuffer
     * and returned as a String.
     *
     * @param bData Byte array holding data to be formatted
     * @param dOff Offset of starting byte
     * @param dCnt Number of bytes to be formatted
     * @param spCnt Number of spaces to insert betwen each data byte
     * @param digPerLine Number of data bytes per line (where applicable)
     * @return Hexadecimal formated string
     */
    public static String getHexString(byte bData[], int dOff, int dCnt,
				      int spCnt, int digPerLine) {
	char spChar = ' ';
	char nlChar = '\n';
	StringBuffer hexStr= new StringBuffer();
	int digCnt = 0;
	// Writes two uppercase digits per byte, then spCnt spaces; for example 0x3C with spCnt 1 gives
	// "3C ".
	for (int s=dOff; s<dOff+dCnt; s++) {
	    byte b = bData[s];
	    for (int i=1; i>=0; i--) {
		int shiftCnt = 4*i;
		int v = (b>>shiftCnt)&0xf;
		hexStr.append(hexSym[v]);
	    }
	    for (int i=0; i<spCnt; i++) hexStr.append(spChar);
	    digCnt++;
	    // Line breaks are added only when spCnt is positive; digPerLine must then be non-zero or
	    // the modulo throws.
	    if (spCnt > 0 && digCnt % digPerLine == 0) {
		hexStr.append(nlChar);
	    }
	}
	return new String(hexStr);
    }


    //******************  Load  and  save  methods  *********************


    /**
     * Reads the vector of saved commands from the file LastCmds.ser on the
     * local file system.
     *
     * @return The vector of commands read from LastCmds.ser.
     * @exception Exception Raised if the file cannot be opened or read.
     */
    private Vector readLastCommands() throws Exception {

    	// Read commannds from LastCmds.ser
    	FileInputStream fs = new FileInputStream("LastCmds.ser");
        ObjectInputStream is = new ObjectInputStream(fs);
	// The file is expected to hold a Vector of Command objects; a different type fails the cast
	// and takes the constructor's fallback.
	Vector cmdList = (Vector)is.readObject();
        is.close();
        fs.close();
	return cmdList;

    }


    /**
     * Takes the current vector of commands and writes it to the saved data
     * file LastCmds.ser.
     */
    private void saveLastCommands()
    {

	try {

    	    FileOutputStream fs = new FileOutputStream("LastCmds.ser");
    	    ObjectOutputStream os = new ObjectOutputStream(fs);
    	    os.writeObject(cmdList);
    	    os.close();
    	    fs.close();

	} catch (Exception e) {
	    e.printStackTrace();
            String msgs[] = {"Error", e.toString()};
            MsgDlg md = new MsgDlg(parFm, this, msgs, true);
	    md.setVisible(true);
	}

    }

}
