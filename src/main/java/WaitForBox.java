/*
 * Modal dialog that sends typed text or hex bytes out a serial port and waits a set number of
 * milliseconds for an expected reply, showing the outcome in the Data (fail) field. Begin asks the
 * receive task for the port, and the task later calls usePort, which builds the bytes, runs a
 * SerLooker search and clears the searching flag. Cancel aborts the current looker. Done saves the
 * last used settings to LastSearch.ser, which the constructor reloads.
 */
import Serialio.SerLooker;
import Serialio.SerialPortLocal;

import java.awt.Button;
import java.awt.Checkbox;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class WaitForBox extends Dialog implements ActionListener, ItemListener, PortRequester
{
    JavaTerm t;
    JTermRcvTask rcvTask;

    /**
     * True from Begin until usePort ends or Cancel is pressed; while it is set, Begin and Done do
     * nothing.
     */
    boolean searching = false;
    /**
     * Each usePort call creates a new looker and keeps it, so Cancel aborts and reads the latest
     * one; null until the first search.
     */
    SerLooker snoop = null;
    /**
     * Settings of the last run, loaded from file or defaulted, and overwritten from the fields
     * only in usePort.
     */
    Search search = null;
    private byte[] hexData; // bytes to send
    /**
     * Set for screens under 400 high and 300 wide; picks the compact layout and a fixed position.
     */
    private boolean pdaScreen=false;
    Label lbSend;
    Label lbWaitFor, lbWaitTmo, lbDataOnFailure;

    TextField tfSend;
    TextField tfWaitFor, tfWaitTmo, tfDataOnFailure;

    Button bBegin, bDone, bCancel;
    Checkbox cbAppendCR, cbReadAsHex;

    public WaitForBox(Frame parent, JTermRcvTask rcvTask)
    {
	super(parent, "WaitFor Dialog", true);
	this.rcvTask = rcvTask;

	// Change the default layout manager to null, which means we'll be
	// positioning components with setBounds
	setLayout( null );

	// Creating the peer first makes getInsets return real border sizes, which each setBounds below
	// adds.
	addNotify();
	setSize(	getInsets().left + getInsets().right  + 461,
			    getInsets().top  + getInsets().bottom + 311 );

	bBegin = new Button( "Begin" );
	bBegin.addActionListener( this );
	add( bBegin );
	bBegin.setBounds( getInsets().left + 24, getInsets().top + 252, 84,40 );

	bCancel = new Button( "Cancel" );
	bCancel.addActionListener( this );
	add( bCancel );
	bCancel.setBounds( getInsets().left + 180, getInsets().top + 252, 84,40);

	bDone = new Button( "Done" );
	bDone.addActionListener( this );
	add( bDone );
	bDone.setBounds( getInsets().left + 336, getInsets().top + 252, 84,40 );

	lbSend = new Label( "Send" );
	add( lbSend );
	lbSend.setBounds( getInsets().left + 12, getInsets().top + 12, 100, 24 );

	tfSend = new TextField();
    tfSend.setBackground(Color.white);
    tfSend.setForeground(Color.black);
	add( tfSend );
	tfSend.setBounds( getInsets().left + 144, getInsets().top + 12, 276, 28 );

	lbWaitFor = new Label( "Wait For" );
	add( lbWaitFor );
	lbWaitFor.setBounds( getInsets().left + 12, getInsets().top + 52, 100, 24 );

	tfWaitFor = new TextField();
    tfWaitFor.setBackground(Color.white);
    tfWaitFor.setForeground(Color.black);
	add( tfWaitFor );
	tfWaitFor.setBounds( getInsets().left + 144, getInsets().top + 52, 276, 28 );

	lbWaitTmo = new Label( "Wait (mSecs)" );
	add( lbWaitTmo );
	lbWaitTmo.setBounds( getInsets().left + 12, getInsets().top + 92, 108, 24 );

	tfWaitTmo = new TextField("3000");
    tfWaitTmo.setBackground(Color.white);
    tfWaitTmo.setForeground(Color.black);
	add( tfWaitTmo );
	tfWaitTmo.setBounds( getInsets().left + 144, getInsets().top + 92, 108, 28 );

	lbDataOnFailure = new Label( "Data (fail)" );
	add( lbDataOnFailure );
	lbDataOnFailure.setBounds( getInsets().left + 12, getInsets().top + 132, 108, 24 );

	tfDataOnFailure = new TextField();
    tfDataOnFailure.setBackground(Color.white);
    tfDataOnFailure.setForeground(Color.black);
	add( tfDataOnFailure );
	tfDataOnFailure.setBounds( getInsets().left + 144, getInsets().top + 132, 276, 28 );

	cbReadAsHex = new Checkbox( "Data as hex" );
	cbReadAsHex.addItemListener( this );
	add( cbReadAsHex );
	cbReadAsHex.setBounds( getInsets().left + 144, getInsets().top + 172, 204, 24 );

	cbAppendCR = new Checkbox( "Append CR to Send" );
	cbAppendCR.addItemListener( this );
	add( cbAppendCR );
	cbAppendCR.setBounds( getInsets().left + 144, getInsets().top + 204, 204, 24 );

    Toolkit toolkit;
	Dimension screenSize;
	toolkit = Toolkit.getDefaultToolkit();
	screenSize = toolkit.getScreenSize();

     // reformat for small screens
    if (screenSize.height < 400){
     // Screens under 400 pixels high get a smaller dialog with absolute positions that ignore the
     // insets.
     setSize(400,200);

	bBegin.setBounds(12,162,60,24);
     bCancel.setBounds(150,162,60,24);

	 lbWaitTmo.setBounds(12,72,90,24);
	 lbWaitFor.setBounds(12,48,90,24);
     lbSend.setBounds(12,24,90,24);
	 lbDataOnFailure.setBounds(12,96,90,24);

     tfSend.setBounds(102,24,246,24);
	 tfWaitFor.setBounds(102,48,246,24);
     tfWaitTmo.setBounds(102,72,120,24);
     tfDataOnFailure.setBounds(102,96,246,24);

	 cbAppendCR.setBounds(102,126,172,24);
     cbReadAsHex.setBounds(236,126,172,24);

	 bDone.setBounds(282,162,60,24);
    }


// A PDA screen also passes the small-screen test, so that layout runs first and this block then
// overrides every bound.
if (screenSize.height < 400 && screenSize.width < 300){
    pdaScreen=true;
}

 if (pdaScreen==true){ // PDA Mode
    setSize(240,190);

    lbSend.setBounds(6,12,42,18);
    tfSend.setBounds(48,12,186,18);

    lbWaitFor.setBounds(6,42,54,18);
    tfWaitFor.setBounds(60,42,174,18);

    lbWaitTmo.setBounds(6,72,66,18);
    tfWaitTmo.setBounds(72,72,162,18);

    lbDataOnFailure.setBounds(6,102,66,18);
    tfDataOnFailure.setBounds(72,102,162,18);

    cbReadAsHex.setBounds(4,128,96,18);
    cbAppendCR.setBounds(104,128,132,18);

    bCancel.setBounds(96,156,54,30);
    bBegin.setBounds(8,156,48,30);
    bDone.setBounds(188,156,48,30);
 }
	bCancel.setEnabled(false);
	setResizable( false );
	locateToParent();

	try {
	    // Any failure, such as a missing or unreadable file, starts from a new Search; fields set
	    // before the failure keep their loaded values.
	    search = readLastSearch();

	    tfSend.setText( search.tfSend );
	    tfWaitFor.setText( search.tfWaitFor );
	    tfWaitTmo.setText( "" + search.waitTime );
	    cbAppendCR.setState( search.addCR );
	    cbReadAsHex.setState( search.readAsHex );
	}
	catch( Exception e ) { search = new Search(); }
    }

    public void locateToParent()
    {
	// Centers on the parent: a parent at x=100 and 800 wide with a 461-wide dialog gives x = 100 +
	// 339/2 = 269.
	Rectangle bounds = getParent().getBounds();
	Rectangle abounds = getBounds();

    if (pdaScreen==true){
     setLocation(0,35);
    }else
     setLocation( bounds.x + ((bounds.width - abounds.width)/2), bounds.y + ((bounds.height - abounds.height)/2));
    }

    public synchronized void wakeUp()
    {
	// Wakes one thread waiting on this dialog's monitor; synchronized gives the caller the lock
	// that notify requires.
	notify();
    }

    public void actionPerformed( ActionEvent event )
    {
	Object evSrc = event.getSource();

    // Begin is tested separately, so the Cancel/Done chain below still runs but cannot match the
    // same source.
    if(evSrc.equals(bBegin))
    clickedbBegin();

	if( evSrc.equals( bCancel ) )
	    clickedbCancel();
	else if( evSrc.equals( bDone ) )   {

	    // cannot close dialog if searching
	    if( searching ) return;

	    // Saves the Search as last filled by usePort or loaded at start, not the current field
	    // text.
	    saveLastSearch();
	    setVisible( false );
	}
    }

    public void itemStateChanged( ItemEvent ev )
    {
    }

    /**
     * Only enables Cancel and hands this dialog to the receive task; the search itself runs later
     * in usePort.
     */
    public void clickedbBegin(){

	// cannot start a new search if already searching
	if( searching ) return;


 	   bCancel.setEnabled(true);
	   rcvTask.RequestPort(this);
	   searching = true;

    }

    void clickedbCancel()
    {
	// Before usePort runs, snoop may be null or left from an earlier search; when null, only the
	// searching flag is cleared.
	if( snoop != null ) {
	    snoop.abort();
	    String got = new String( snoop.getData() );
	    if( got.equals("") ) got = "Got nothing";
	    tfDataOnFailure.setText( "Abort: " + got );
	    bCancel.setEnabled(false);
	}
	searching = false;
    }

    // This is called by JTermRcvTask on its thread.

    public void usePort( SerialPortLocal sp ) {

	search.tfSend = tfSend.getText();
    String sendStr = search.tfSend;
	search.readAsHex = cbReadAsHex.getState();
	// In hex mode the Append CR box is not applied, and non-hex characters such as spaces are
	// skipped, so "0A ff" counts four digits.
	if( search.readAsHex )
	    {
		// must have even number of hex digits

		int sLen = sendStr.length();
		int hexDigitCnt = 0;
		for( int i = 0; i < sLen; i++ ) {
		    byte b = (byte) sendStr.charAt(i);
		    if( isValidHexKey( b ) )
			hexDigitCnt++;
		}

		// An odd count ends the run here, resetting searching and Cancel as a finished search
		// does.
		if( (hexDigitCnt % 2) != 0 ) {
		    tfDataOnFailure.setText( "Hex data must have even number of digits" );
		    searching = false;
		    bCancel.setEnabled(false);
		    return; // can't have odd number of hex digits and still search
		}

		hexData = decodeHexString( sendStr );
	    }
	else
	    {
		sendStr = search.tfSend;
		if( cbAppendCR.getState() )
 		    sendStr = sendStr + "\r";
		hexData = sendStr.getBytes();
	    }

	search.addCR = cbAppendCR.getState();

	search.tfWaitFor = tfWaitFor.getText();
	try {
	    // A timeout that is not a number becomes 0 and is saved that way.
	    search.waitTime = Integer.parseInt( tfWaitTmo.getText() );
	} catch( NumberFormatException ex ) {
	    search.waitTime = 0;
	}

    snoop = new SerLooker( sp, 32 );

    tfDataOnFailure.setText( "Searching..." );
    long begTime = System.currentTimeMillis();

    try {
	    if( snoop.waitFor( hexData,  search.tfWaitFor.getBytes(), search.waitTime ) )
		{
		    long getTime = System.currentTimeMillis() - begTime;

		    int cnt = snoop.getRcvCount();
		    tfDataOnFailure.setText( "Got request after " + getTime + " ms: cnt=" + cnt );
		}
	    else
		{
		    byte[] reply = snoop.getData();
		    // With spCnt 0 no spaces or line breaks are added, so bytes 0x0A and 0xFF show as
		    // "0AFF".
		    String got = getHexString( reply, 0, reply.length, 0, 16 );
	        if( got.equals("") ) got = "Got nothing";
		    tfDataOnFailure.setText( got );
		}
	} catch( IOException e ) {
	    tfDataOnFailure.setText( e.toString() );
	}

    // Reached after a match, a mismatch or an IOException, so each of those outcomes leaves
    // searching mode.
    searching = false;
    bCancel.setEnabled(false);
    }

    private boolean isValidHexKey( byte b )
    {
	if( (b >= '0') && (b <= '9') )
	    return true;
	else if( (b >= 'A') && (b <= 'F') )
	    return true;
	else if( (b >= 'a') && (b <= 'f') )
	    return true;

	return false;
    }

    /**
     * Counts hex digits to size the array at half that count, then pairs digits high nibble first,
     * skipping other characters: "0A ff" yields 0x0A and 15<<4|15 = 0xFF.
     */
    public byte[] decodeHexString( String s )
    {
	byte hexHighNibble = 0;
	int hexPairCnt = 0;

	int sLen = s.length();
	int dLen = 0;
	for( int i = 0; i < sLen; i++ ) {
	    if( isValidHexKey( (byte) s.charAt(i) ) )
		++dLen;
	}

	// Callers must supply an even digit count; usePort checks this first.
	if( (dLen % 2) != 0 )
	    throw new RuntimeException( "Not an even number of hex digits" );
	byte[] data = new byte[ dLen/2 ];

	dLen = 0;	
	for( int i = 0; i < sLen; i++ ) {

	    byte b = (byte) s.charAt(i);

	    if( ! isValidHexKey( b ) )
		continue;

	    byte b1;

	    // 0..9 A..F a..f

	    if( (b >= '0') && (b <= '9') )
		b1 = (byte) (b - '0');
	    else if( (b >= 'a') && (b <= 'f') )
		b1 = (byte) (b - 'a' + 10);
	    else if( (b >= 'A') && (b <= 'F') )
		b1 = (byte) (b - 'A' + 10);
	    else
		throw new RuntimeException( "Invalid hex key: " + b );

	    // hexPairCnt alternates between 1 and 0: the first digit of a pair is held, and the second
	    // completes the byte.
	    if( ++hexPairCnt == 1 )
		{
		    // hold the high digit until we get the low digit
		    hexHighNibble = b1;
		}
	    else
		{
		    // high and low nibbles assigned so combine into a byte
		    hexPairCnt = 0;
		    byte hexByte = (byte) (hexHighNibble << 4 | b1);
		    data[ dLen++ ] = hexByte;
		}
	}

	return data;
    }

    private static char[] hexSym = {
     '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Writes dCnt bytes from dOff as two uppercase digits each, followed by spCnt spaces; when
     * spCnt is above zero, a newline follows every digPerLine bytes. For example, {0x0A, 0xFF}
     * with spCnt 1 gives "0A FF ".
     */
    public static String getHexString( byte[] bData, int dOff, int dCnt, int spCnt, int digPerLine )
    {
	char spChar = ' ';
	char nlChar = '\n';

	StringBuffer hexStr = new StringBuffer();

	int digCnt=0;
	for( int s = dOff; s < (dOff+dCnt); s++)
	    {
		byte b = bData[s];
		for( int i = 1; i >= 0; i-- )
		    {
			// The 0x0F mask drops the sign extension of negative bytes, so 0xFF gives 15 for both
			// nibbles.
			int v = (b >> (4*i)) & 0x0F;

			hexStr.append( hexSym[v] );
		    }

		for( int i = 0; i < spCnt; i++ )
		    hexStr.append( spChar );

		digCnt++;

		if( (spCnt > 0) && ((digCnt % digPerLine) == 0) )
		    hexStr.append(nlChar);
	    }

	return new String(hexStr);
    }

    private Search readLastSearch() throws Exception
    {
	// The relative path resolves against the process working directory.
	FileInputStream fs = new FileInputStream("LastSearch.ser");
	ObjectInputStream is = new ObjectInputStream(fs);
	Search search = (Search) is.readObject();
	is.close();
	fs.close();
	return search;
    }

    private void saveLastSearch()
    {
	try {
	    // A write failure is only printed, and the dialog still closes.
	    FileOutputStream fs = new FileOutputStream("LastSearch.ser");
	    ObjectOutputStream os = new ObjectOutputStream(fs);
	    os.writeObject(search);
	    os.close();
	    fs.close();
	}
	catch( Exception e ) { e.printStackTrace(); }
    }
}
