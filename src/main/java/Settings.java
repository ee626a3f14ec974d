/*
 * Modal AWT dialog for editing a serial terminal's settings: port name, bit rate, handshake,
 * parity, stop bits, data size, capture file name and several filters. The constructor places
 * every control at absolute coordinates. It trims the choice lists by OS name and by what the port
 * object reports, re-lays them out for very small screens, wide short screens or EPOC, then loads
 * the current values from the owning JavaTerm and its serCfg. Filter checkboxes are pushed to the
 * owner as soon as they change, but serial-parameter changes only set cfgChanged. On OK,
 * clickedbutOK checks the capture file and calls configurePort then SetNewPort when the port name
 * changed, cfgChanged is set or the port is closed. Named handshake modes use codes 0 to 3, and
 * SPLIT uses bit flags 0x10 to 0x80; setHandshakeCode builds the code and setSplitBoxes decodes
 * it.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileOutputStream;
import java.io.IOException;

public class Settings extends Dialog
    implements ActionListener, ItemListener {


    int   selectedPort    = 0;
    /**
     * Set by any change to a serial parameter. clickedbutOK reads it to reconfigure the port even
     * when the name is unchanged, then clears it.
     */
    boolean  cfgChanged   = false;

    /**
     * Both are rewritten by each setHandshakeCode call. itemStateChanged reads hsSplit to decide
     * whether the four split checkboxes stay usable.
     */
    boolean hsSplit = false;
    int hsCode = 0;
    /**
     * Label of the hardware handshake entry, replaced by "DTR-CTS" on Mac OS. setHandshakeCode
     * maps both labels to code 2, and the constructor maps code 2 back to whichever label is in
     * use.
     */
    String  hhName        = "RTS-CTS";
    String  devBaseName;

    /**
     * Port names from t.p.getPortList(). An IOException leaves it as an empty array, so choicePort
     * then has no entries.
     */
    private String portList[];
    /**
     * True while the port drop-down is shown in place of the text field and the +/- buttons.
     * selectedNameControl flips it.
     */
    private boolean pickName = false;

    JavaTerm       t;

    /**
     * Compared with exact string matches to decide which handshake and parity entries and which
     * layout are used.
     */
    protected String osName = System.getProperty("os.name");

    Button  butOK;
    Button  butCancel;

    Button  bNameDec;
    Button  bNameInc;
    Button  bNamePick;

    Checkbox       rbHsHardIn;
    Checkbox       rbHsHardOut;
    Checkbox       rbHsSoftIn; 
    Checkbox       rbHsSoftOut; 

    Checkbox    cbOutputCR;
    Checkbox    cbInputCR;
    Checkbox    cbEchoBytes;
    Checkbox    cbBSFilter;
    Checkbox    cbDisableLink;
    Choice      choiceBitRate;
    Choice      choiceHandshake;
    Choice      choiceParity;
    Choice      choiceStop;
    Choice      choiceSize;
    Choice      choicePort;

    TextField   tfCaptureName;
    Label       lbCaptureName;

    Label       lbBitRate;
    Label       lbHandshake;
    Label       lbParity;
    Label       lbStop;
    Label       lbSize;
    Label       lbPortName;

    Label       lbHardware;
    Label       lbSoftware;

    TextField   tfPortName;
    
    

    /**
     * Builds the controls and fills the lists, then picks a layout and loads the current settings
     * from parent. The list order matters because configurePort passes selected indices, not
     * labels, to serCfg.
     */
    public Settings( JavaTerm parent ) {

	// The true argument makes the dialog modal, so showing it blocks input to the owner window
	// until it is hidden.
	super( parent, "Settings dialog", true );
	t = parent;

	// With no layout manager, each control keeps exactly the bounds given by its setBounds call.
	setLayout(null);

	// Creating the peer first lets getInsets report the real border sizes used in all the offsets
	// below.
	addNotify();
	// The content area is 390 by 335 pixels; the insets are added around it.
	setSize( 
	     getInsets().left+getInsets().right+390,
	     getInsets().top+getInsets().bottom+335);

	butOK = new Button("OK");
	butOK.addActionListener(this);
	add(butOK);
	butOK.setBounds( 12+ getInsets().left, 295+ getInsets().top, 117, 32 );

	butCancel = new Button("Cancel");
	butCancel.addActionListener(this);
	add(butCancel);
	butCancel.setBounds( 230+ getInsets().left, 295+ getInsets().top, 117, 32 );

	cbOutputCR = new Checkbox( "Output CR Filter" );
        cbOutputCR.addItemListener(this);
        add(cbOutputCR);

	cbOutputCR.setBounds( 12+ getInsets().left, 210+ getInsets().top, 170, 28 );

        cbInputCR = new Checkbox( "Input CR Filter" );
                cbInputCR.addItemListener(this);
                add(cbInputCR);
        cbInputCR.setBounds( 12+ getInsets().left, 240+ getInsets().top, 170, 28 );

	cbEchoBytes = new Checkbox( "Echo Bytes" );
        cbEchoBytes.addItemListener(this);
	add(cbEchoBytes);
	cbEchoBytes.setBounds( 230+ getInsets().left, 210+ getInsets().top, 153, 28 );

        cbBSFilter = new Checkbox( "BS Filter" );
        cbBSFilter.addItemListener(this);
        add(cbBSFilter);
        cbBSFilter.setBounds( 230+ getInsets().left, 240+ getInsets().top, 153, 28 );

        // Hidden here and made visible only in the EPOC layout. Its state is still loaded and
        // stored on every platform.
        cbDisableLink = new Checkbox( "Disable Active Link" );
        add(cbDisableLink);
        cbDisableLink.addItemListener(this);
	cbDisableLink.setVisible(false);
                

        choiceBitRate = new Choice();	
	choiceBitRate.addItemListener(this);
	add(choiceBitRate);
        choiceBitRate.setBounds( 110+ getInsets().left, 48+ getInsets().top, 107, 28);
	choiceBitRate.addItem("110" );
	choiceBitRate.addItem("150" );
	choiceBitRate.addItem("300" );
	choiceBitRate.addItem("600" );
	choiceBitRate.addItem("1200" );
	choiceBitRate.addItem("2400" );	
	choiceBitRate.addItem("4800" );
	choiceBitRate.addItem("9600" );	
	choiceBitRate.addItem("19200" );
	choiceBitRate.addItem("38400" );

	choiceBitRate.addItem("57600" );
	choiceBitRate.addItem("115200" );
	// The position in this list is the bit-rate index handed to setBitRate. For example, "9600" is
	// index 7. Rates above 115200 are added only when the port reports it can reach them.
	int maxRate = t.p.getMaxBitRate();
	if( maxRate>=230400 ) {
	    choiceBitRate.addItem("230400" );
	}
	if( maxRate>=460800) {
	    choiceBitRate.addItem("460800" );
	}

        choiceHandshake = new Choice();	
	choiceHandshake.addItemListener(this);
	add(choiceHandshake);
        choiceHandshake.setBounds( 110+ getInsets().left, 80+ getInsets().top, 107, 28);
	choiceHandshake.addItem("None" );
	choiceHandshake.addItem("XON-XOFF" );

	if( osName.equals("Mac OS")) {
	    hhName = "DTR-CTS";
	}

        // The SPLIT entry is absent on OS/2, and DTR-DSR exists only for the two listed Windows
        // names.
        choiceHandshake.addItem(hhName);
	if( osName.equals("Windows 95") || osName.equals("Windows NT") ){
	    choiceHandshake.addItem("DTR-DSR");
	}
	if( ! osName.equals("OS/2") ) {
	    choiceHandshake.addItem("SPLIT");
	}

	lbHardware = new Label( "Hardware" );
	add(lbHardware);
	lbHardware.setBounds( 12+ getInsets().left, 108+ getInsets().top,80, 28);

	rbHsHardIn = new Checkbox("In");
	rbHsHardIn.addItemListener(this);
	add(rbHsHardIn);	
	rbHsHardIn.setBounds( 100+ getInsets().left, 108+ getInsets().top, 50, 28);


	rbHsHardOut = new Checkbox("Out");
	rbHsHardOut.addItemListener(this);
	add(rbHsHardOut);
	rbHsHardOut.setBounds( 155+ getInsets().left, 108+ getInsets().top, 65, 28);

	lbSoftware = new Label( "Software" );
	add(lbSoftware);
	lbSoftware.setBounds( 12+ getInsets().left, 140+ getInsets().top, 80, 28);

	rbHsSoftIn = new Checkbox("In");
	rbHsSoftIn.addItemListener(this);
	add(rbHsSoftIn);
	rbHsSoftIn.setBounds( 100+ getInsets().left, 140+ getInsets().top, 50, 28);

	rbHsSoftOut = new Checkbox("Out");
	rbHsSoftOut.addItemListener(this);
	add(rbHsSoftOut);
	rbHsSoftOut.setBounds( 155+ getInsets().left, 140+ getInsets().top, 65, 28);

	lbParity = new Label( "Parity" );
	add(lbParity);
	lbParity.setBounds( 230+ getInsets().left, 48+ getInsets().top, 50, 28);

	choiceParity = new Choice();
	choiceParity.addItemListener(this);	
	add(choiceParity);
	choiceParity.setBounds( 280+ getInsets().left, 48+ getInsets().top, 90, 28);
	choiceParity.addItem("None" );
	choiceParity.addItem("Odd" );
	choiceParity.addItem("Even" );

	// The parity index goes straight to setParity: None 0, Odd 1, Even 2, and Mark 3 and Space 4
	// only on these Windows names.
	if( osName.equals("Windows 95") ||  osName.equals("Windows NT") 
	  || osName.equals("Windows CE") || osName.equals( "Windows 98" )
	  || osName.equals( "Windows XP" ) || osName.equals( "Windows 2000" )
	  || osName.equals( "Windows 2003" )
	){
		choiceParity.addItem("Mark" );
        	choiceParity.addItem("Space" );
	}

	lbStop = new Label( "Stop" );
	add(lbStop);
	lbStop.setBounds( 230+ getInsets().left, 80+ getInsets().top, 50, 28);

        choiceStop = new Choice();
	choiceStop.addItemListener(this);	
	add(choiceStop);
	choiceStop.setBounds( 280+ getInsets().left, 80+ getInsets().top, 90, 28);
	choiceStop.addItem("One" );
	choiceStop.addItem("Two" );
	
	lbSize = new Label( "Size" );
	add(lbSize);
	lbSize.setBounds( 230+ getInsets().left, 112+ getInsets().top, 38, 28);

        choiceSize = new Choice();
	choiceSize.addItemListener(this);		
	add(choiceSize);
	choiceSize.setBounds( 280+ getInsets().left, 112+ getInsets().top, 90, 28);
	// "8" comes first and "7" second. configurePort turns "8" into 3 and "7" into 2, and the
	// constructor maps a stored 2 back to index 1.
	choiceSize.addItem("8" );
	choiceSize.addItem("7" );

	tfCaptureName = new TextField(20);
	tfCaptureName.setBackground(java.awt.Color.white);
	tfCaptureName.setForeground(java.awt.Color.black);
	add(tfCaptureName);
	tfCaptureName.setBounds( 135+ getInsets().left, 175+ getInsets().top, 220, 28);

	lbCaptureName = new Label( "Capture Name" );
	add( lbCaptureName );
	lbCaptureName.setBounds( 12+ getInsets().left, 175+ getInsets().top, 120, 28);

	lbBitRate = new Label( "Bit Rate" );
	add( lbBitRate );
	lbBitRate.setBounds( 12+ getInsets().left, 48+ getInsets().top, 110, 28);

	lbHandshake = new Label( "Handshake" );
	add( lbHandshake );
	lbHandshake.setBounds( 12+ getInsets().left, 80+ getInsets().top, 95, 28);

	lbPortName = new Label("Port");
	add(lbPortName);
	lbPortName.setBounds( 12+ getInsets().left, 12+ getInsets().top, 35, 28);

	tfPortName = new TextField(20);
	tfPortName.setBackground(java.awt.Color.white);
	tfPortName.setForeground(java.awt.Color.black);

	add(tfPortName);
	tfPortName.setBounds( 110+ getInsets().left, 12+ getInsets().top, 230, 28);

	bNameDec = new Button("-");
	bNameDec.addActionListener(this);
	add(bNameDec);
	bNameDec.setBounds( 80+ getInsets().left, 12+ getInsets().top, 30, 28);

	bNameInc = new Button("+");
	bNameInc.addActionListener(this);
	add(bNameInc);
	bNameInc.setBounds( 340+ getInsets().left, 12+ getInsets().top, 30, 28);

	bNamePick = new Button("?");
	bNamePick.addActionListener(this);
	add(bNamePick);
	bNamePick.setBounds( 50+ getInsets().left, 12+ getInsets().top, 30, 28);
	// Shown only if the port object supports listing ports.
	bNamePick.setVisible(false);

	choicePort = new Choice();   
	choicePort.addItemListener(this);		
	add(choicePort);
	choicePort.setBounds( 110+ getInsets().left, 12+ getInsets().top, 240, 28);
	// Occupies the same spot as tfPortName. selectedNameControl swaps which one is visible.
	choicePort.setVisible(false);

	if( t.p.isSupported("getPortList") ) {
		bNamePick.setVisible(true);		
		try {
			portList = t.p.getPortList();
		} catch ( IOException ple ) {
			portList = new String[0];
		}
		for (int i = 0; i < portList.length; i++) {
		    choicePort.addItem(portList[i]);
		}	
	}

	java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
	java.awt.Dimension  screenSize  = toolkit.getScreenSize();

	// Layout for screens both under 400 high and under 300 wide. Labels that would not fit are
	// hidden or shortened, and the coordinates ignore the insets.
	if( screenSize.height < 400 && screenSize.width < 300  ) {

	    lbPortName.setVisible(false);
	    lbBitRate.setVisible(false);
	    lbParity.setVisible(false);
	    lbSize.setVisible(false);
	    lbStop.setVisible(false);

	    lbHardware.setText("Hard");
	    lbSoftware.setText("Soft");
	    lbHandshake.setText("Flow");
	    lbCaptureName.setText("Capture");

	    bNamePick.setBounds( 6, 6, 30, 24);				
	    bNameDec.setBounds( 36, 6, 30, 24);
	    tfPortName.setBounds(72, 6, 126, 24);
	    bNameInc.setBounds(204, 6, 30, 24);
	
	    choiceBitRate.setBounds( 6, 36, 72,24);
	    choiceParity.setBounds( 84, 36, 60,24);
	    choiceSize.setBounds( 144, 36, 38,24);
	    choiceStop.setBounds( 182, 36, 50,24);
	
	    lbHandshake.setBounds( 6, 72, 30,24);
	    choiceHandshake.setBounds( 36, 72, 78,24);

	    lbHardware.setBounds( 120, 66, 30,18);
	    lbSoftware.setBounds( 120, 84, 30,18);
		
	    rbHsHardIn.setBounds(  150, 66, 42,18);
	    rbHsSoftIn.setBounds( 150, 84, 42,18);
	    rbHsHardOut.setBounds( 192, 66, 42,18);
	    rbHsSoftOut.setBounds( 192, 84, 42,18);
	
	    cbInputCR.setBounds( 120, 108, 108,24);
	    cbEchoBytes.setBounds( 6, 132, 84,24);
	    cbBSFilter.setBounds( 120, 132, 66,24);
		
	    lbCaptureName.setBounds( 6, 162, 66, 18);
	    tfCaptureName.setBounds( 78, 162, 150, 18);
    
	    butCancel.setBounds(6, 192, 54, 30);
	    butOK.setBounds(180, 192, 54, 30);
		
   	    cbOutputCR.setBounds( 6, 108, 108, 24);


	} else if( ( screenSize.height < 400 && screenSize.width > 600 )
		   || osName.equals( "EPOC" )
	){
	    // Wide, short screens (under 400 high and over 600 wide) and EPOC get a 600-pixel-wide
	    // layout. EPOC is 180 high and the others 160.
	    lbPortName.setText("Port Name");
	    int dWidth = 600;
	    int dHeight = 160;
	    // On EPOC the Disable Active Link box is shown. When a control is given bounds twice in
	    // this block, the last call decides its position.
	    if( osName.equals("EPOC") ) {
		dHeight = 180;
		cbDisableLink.setVisible(true);
		choicePort.setBounds( 72, 144, 114, 24);
		bNamePick.setBounds(48, 144,  24, 24);
		bNameDec.setBounds( 72, 144, 24, 24);
		bNameInc.setBounds( 156, 144, 24, 24);
		rbHsHardOut.setBounds( 348,78,90,24);
		tfCaptureName.setBounds(282,144, 162,24);
		lbCaptureName.setBounds(192,144, 90,24);
		cbOutputCR.setBounds( 6, 54, 168,24);
		cbInputCR.setBounds( 6, 30, 168,24);
		cbEchoBytes.setBounds( 6, 78, 168,24);
		butOK.setBounds(462,144, 60,24);
		butCancel.setBounds(528,144, 60,24);
                lbHandshake.setBounds( 174, 30, 72,24);
                choiceParity.setBounds( 234, 108, 84,24);
                choiceStop.setBounds( 378, 108, 78,24);
		choiceSize.setBounds( 516, 108, 68,24);
		choiceBitRate.setBounds( 60, 108, 108, 25);
                lbParity.setBounds( 186, 108, 42,24);
                lbStop.setBounds( 336, 108, 36,24);
		lbSize.setBounds( 480, 108, 30,24);
		lbBitRate.setBounds( 6, 108, 48,24);
		tfPortName.setBounds( 96, 144, 70,24);
		lbPortName.setBounds(6,144,66,24);
		bNameDec.setBounds( 72, 144, 24, 24);
		bNameInc.setBounds( 156, 144, 24, 24);
                lbHandshake.setBounds( 228, 24, 126,24);
		cbDisableLink.setBounds( 408, 78, 186,24);
		lbHandshake.setAlignment( Label.CENTER );
                choiceHandshake.setBounds( 228, 48, 126, 24);
		rbHsHardIn.setBounds(  420, 54, 80,24);
		rbHsSoftIn.setBounds(  420, 30, 80,24);
		rbHsHardOut.setBounds( 504,54, 90,24);
		rbHsSoftOut.setBounds( 504,30, 90,24);

		lbHardware.setBounds( 360, 54, 60,24);
		lbSoftware.setBounds( 360, 30, 60,24);
	    } else {
		// Wide-screen layout for every platform except EPOC. cbBSFilter, bNamePick and choicePort
		// keep their default positions.
		tfCaptureName.setBounds(282,120, 162,24);
		lbCaptureName.setBounds(192,120, 90,24);
		choiceHandshake.setBounds( 6, 30, 144, 25);
		rbHsHardIn.setBounds(  66, 60, 36,24);
		rbHsSoftIn.setBounds(  66, 84, 36,24);
		rbHsHardOut.setBounds( 102,60, 48,24);
		rbHsSoftOut.setBounds( 102,84, 48,24);
		cbOutputCR.setBounds( 168, 72, 108, 24 );
		cbInputCR.setBounds( 282,72, 108,24);
		cbEchoBytes.setBounds( 396, 72, 102,24);
		lbHardware.setBounds( 6, 60, 60,24);
		lbSoftware.setBounds( 6, 84, 60,24);
		butOK.setBounds(462,120, 60,24);
		butCancel.setBounds(528,120, 60,24);
                lbHandshake.setBounds( 6, 6, 144,24);
                choiceParity.setBounds( 270, 30, 78,25);
                choiceStop.setBounds( 354, 30, 78,25);
		choiceSize.setBounds( 438, 30, 78,25);
		choiceBitRate.setBounds( 156, 30, 108, 25);
                lbParity.setBounds( 270, 6, 78,24);
                lbStop.setBounds( 354, 6, 78,24);
		lbSize.setBounds( 438, 6, 78,24);
		lbBitRate.setBounds( 156, 6, 108,24);
		tfPortName.setBounds( 102, 120, 48,24);
		lbPortName.setBounds(6,120,72,24);
		bNameDec.setBounds( 78, 120, 24, 24);
		bNameInc.setBounds( 150, 120, 24, 24);
	    }
	    
	    // Replaces the size set at the top of the constructor, so these layouts ignore the insets.
	    setSize( dWidth, dHeight);
	}

	// From here on the controls take the owner's current settings. Because item listeners are
	// already attached, a later state change must not be treated as a user edit without checking
	// cfgChanged.
	tfCaptureName.setText(t.GetCaptureName());
	setResizable(false);
	selectedPort = 0;
	cfgChanged = false;	
	tfPortName.setText( t.GetPortName() );
	// On Mac OS the port field starts blank. setDeviceNum there only switches between "Modem Port"
	// and "Printer Port".
	if( osName.equals("Mac OS") ) {
	    tfPortName.setText( "" );
	}
	cbOutputCR.setState( t.GetOupCrFilter() );
	cbInputCR.setState( t.GetInpCrFilter() );
        cbDisableLink.setState( t.serCfg.getDisableActiveLink() );
	choiceBitRate.select( t.serCfg.getBitRate() );
	String nm = "";
	// The split checkboxes start disabled and are enabled only when the stored code is a split
	// code.
	splitBoxesEnable( false );
	// Codes 0 to 3 select a named mode, and anything else is a split code. For example, 0x30
	// selects SPLIT and ticks Hardware In and Out. A split code with no flags is 0 and so reopens
	// as "None".
	int code = t.serCfg.getHandshake();
	// Writes the stored handshake code to standard output.
	System.out.println("code="+code);
	if (code==0) {
	    nm = "None"; 			
	} else if( code==1  ) {
	    nm = "XON-XOFF";
	} else if( code==2  ) {
	    nm = hhName;			
	} else if( code==3 ) {
	    nm = "DTR-DSR";			
	} else {
	    nm = "SPLIT";
	    splitBoxesEnable( true );
	    setSplitBoxes( code );
	}
	choiceHandshake.select( nm );
	choiceParity.select( t.serCfg.getParity() );
	choiceStop.select( t.serCfg.getStopBits() );
	code = t.serCfg.getDataBits();
	int ndx = 0;
	// A stored data-bits value of 2 means 7 bits (index 1). Any other value shows 8 bits.
	if( code==2 ) {
	    ndx = 1;
	}
	choiceSize.select(ndx);	


    } 

    /**
     * Clears all four boxes, then ticks one per flag bit. For example, 0x90 ticks Hardware In
     * (0x10) and Software Out (0x80), and 0 leaves all clear.
     */
    private void setSplitBoxes(int code) {

	rbHsHardIn.setState( false );
	rbHsHardOut.setState( false );
	rbHsSoftIn.setState( false );
	rbHsSoftOut.setState( false );
	
	if( (code & 0x10) == 16 ) {
	    rbHsHardIn.setState( true );
	}
	if( (code & 0x20) == 32 ) {
	    rbHsHardOut.setState( true );
	}
	if( (code & 0x40) == 64 ) {
	    rbHsSoftIn.setState( true );
	}
	if( (code & 0x80) == 128 ) {
	    rbHsSoftOut.setState( true );
	}

    }

    /**
     * Centres the dialog over its parent. For example, a parent at (100,50) of 800 by 600 and a
     * 390 by 335 dialog give (100+205, 50+132) = (305,182). A dialog larger than its parent gets
     * negative offsets.
     */
    public void locateToParent() {
	Rectangle bounds = getParent().getBounds();
	Rectangle abounds = getBounds();
	setLocation( bounds.x + ( bounds.width - abounds.width )/2,
	             bounds.y + ( bounds.height - abounds.height )/2);

    }


    /**
     * Re-centres on every call, hiding included, so the dialog follows the parent window if it has
     * moved since it was last shown.
     */
    public void setVisible( boolean s ) {
	locateToParent();
	super.setVisible(s);
    }

    /**
     * Wakes one thread waiting on this dialog's monitor. The method must be synchronized because
     * notify throws IllegalMonitorStateException unless the caller holds the monitor.
     */
    public synchronized void wakeUp() {
	notify();
    }

    /**
     * OK applies the settings and hides the dialog. Cancel only hides it, but filter checkboxes
     * toggled before Cancel have already been applied by itemStateChanged.
     */
    public void  actionPerformed( ActionEvent event ) {


	Object evSrc = event.getSource();

	if( evSrc.equals(butOK) ) {
	    clickedbutOK();
	    setVisible( false );	    
	} else if( evSrc.equals(butCancel) ) {
	    setVisible( false );
	} else if( evSrc.equals(bNameDec) ) {
	    setDeviceNum(-1);
	} else if( evSrc.equals(bNameInc) ) {
	    setDeviceNum(1);
	} else if( evSrc.equals(bNamePick) ) {
	    selectedNameControl();

	} 

    }

    /**
     * Switches between picking a port from a list and typing or stepping a name. The list is
     * fetched again on each entry to pick mode, so ports that appear later are included.
     */
    private void  selectedNameControl(){
	if( ! pickName ) {
		pickName = true;
		try {
			portList = t.p.getPortList();
		} catch ( IOException ple ) {
			portList = new String[0];
		}

       		choicePort.removeAll();
	        for (int i = 0; i < portList.length; i++) {
    		    choicePort.addItem(portList[i]);
		}	

		bNameDec.setVisible(false);
		bNameInc.setVisible(false);
		tfPortName.setVisible(false);
		choicePort.setVisible(true);
		bNamePick.setLabel("+/-");
		// Copies the current list entry into the hidden text field, because clickedbutOK always
		// reads the port name from tfPortName.
		tfPortName.setText(choicePort.getSelectedItem());

	} else {
		// Leaving pick mode keeps the chosen name in the text field, except on Mac OS, where it is
		// blanked as at start-up.
		pickName = false;
		choicePort.setVisible(false);
		bNameDec.setVisible(true);
		bNameInc.setVisible(true);
		tfPortName.setVisible(true);
		bNamePick.setLabel("?");
		if( osName.equals("Mac OS") ) {
	    		tfPortName.setText( "" );
		}

	}
    }

    /**
     * Steps the port name by devNumOff. On Mac OS a case-insensitive match switches "Modem Port"
     * forward to "Printer Port" and back, and leaves any other text unchanged. Elsewhere the
     * trailing number is changed. For example, "COM2" with -1 becomes "COM1", and "COM0" with -1
     * stays "COM0" because negatives are clamped to 0.
     */
    private void setDeviceNum(int devNumOff) {
	if( osName.equals("Mac OS")) {
	    String pName = tfPortName.getText() ;

	    if( pName.equalsIgnoreCase("Modem Port")
	        &&  devNumOff > 0 
	    ) {
		tfPortName.setText( "Printer Port" );
	    } else if( pName.equalsIgnoreCase("Printer Port")
	            && devNumOff < 0 
	    )  {
		tfPortName.setText( "Modem Port" );
	    }

	 } else {
	    String pName = tfPortName.getText() ;
	    int nLen = pName.length();
	    // An empty field becomes "None" instead of being parsed.
	    if( nLen==0 ) {
		tfPortName.setText( "None" );
		return;
	    }
	    // scan back over the trailing device number
	    int ndx = nLen-1;	    
	    // Stops at the last non-digit or at index 0. For example, "COM12" moves from index 4 to 3
	    // to 2, stopping on 'M'. An all-digit name reaches 0 and is rejected below.
	    while(Character.isDigit( pName.charAt( ndx ) )) {
		if( --ndx==0 ) break;
	    }
	    // The non-digit part must end at index 2 or later, so a base name shorter than three
	    // characters is rejected, and so is a name with no trailing number.
	    if( ndx < 2 || ndx == nLen-1 ) {
		tfPortName.setText( "Invalid device" );
		return;
	    }

	    // ndx now marks the first digit, so for "COM12" the base is "COM" and the number is 12. A
	    // digit run too large for an int makes parseInt throw NumberFormatException.
	    ndx++;
	    String devBaseName = pName.substring( 0, ndx );
	    int pNum = Integer.parseInt(pName.substring( ndx ) );	    	
	    pNum += devNumOff;
	    if(pNum<0) {
		pNum = 0;
	    }
	    tfPortName.setText( devBaseName + pNum);
	 }

    }
    
    /**
     * Filter checkboxes are applied to the owner at once. Serial parameters and the Disable Active
     * Link box only set cfgChanged, for clickedbutOK to act on. A port picked from the list is
     * copied into the text field.
     */
    public void itemStateChanged( ItemEvent ev )  {

	Object evSrc = ev.getSource();
	if( evSrc.equals(cbOutputCR) ) {
	    t.SetOupCrFilter(cbOutputCR.getState());
	} else if( evSrc.equals(cbInputCR) ) {
	    t.rcvTask.SetCrFilter(cbInputCR.getState());
	} else if( evSrc.equals(cbEchoBytes) ) {
	    t.rcvTask.SetEcho(cbEchoBytes.getState());
	} else if( evSrc.equals(cbBSFilter) ) {
	    t.rcvTask.SetBsFilter(cbBSFilter.getState());
	} else if( evSrc.equals(choiceHandshake) ) {
	    cfgChanged=true;
	    // Recomputes hsSplit from the new selection. When the choice is not SPLIT, the boxes are
	    // cleared and disabled, so going back to SPLIT later starts with no flags set.
	    setHandshakeCode();
	    if( !hsSplit ) {
		setSplitBoxes(0);		
        	splitBoxesEnable(false);
	    } else {
        	splitBoxesEnable(true);
	    }
	    

	} else if( evSrc.equals(choicePort) ) {
		tfPortName.setText(choicePort.getSelectedItem());	
	} else if( evSrc.equals(choiceBitRate) ) {
	    cfgChanged=true;
	} else if( evSrc.equals(choiceParity) ) {
	    cfgChanged=true;
	} else if( evSrc.equals(choiceStop) ) {
	    cfgChanged=true;
	} else if( evSrc.equals(choiceSize) ) {
	    cfgChanged=true;
	} else if( evSrc.equals(rbHsHardIn) ) {
	    cfgChanged=true;

	} else if( evSrc.equals(rbHsHardOut) ) {
	    cfgChanged=true;
	} else if( evSrc.equals(rbHsSoftIn) ) {
	    cfgChanged=true;
	} else if( evSrc.equals(rbHsSoftOut) ) {
	    cfgChanged=true;
	} else if( evSrc.equals(cbDisableLink) ) {
	    cfgChanged=true;

	} 

    }

    /**
     * Greys out the labels and the four split checkboxes, or makes them usable again, without
     * changing their ticked state.
     */
    private void splitBoxesEnable( boolean state) {

	lbHardware.setEnabled( state );
	lbSoftware.setEnabled( state );
	rbHsHardIn.setEnabled( state );
	rbHsHardOut.setEnabled( state );
	rbHsSoftIn.setEnabled( state );
	rbHsSoftOut.setEnabled( state );

    }

    /**
     * The status text is built before validation. An unusable capture name shows CapNameErr with
     * the bad name and the owner's capName, resets the field to capName, and leaves the title
     * unchanged. Port handling below runs either way.
     */
    public void clickedbutOK() {
	

	String statMsg = getParamString();

	String cName = tfCaptureName.getText();
	if( !ValidFileName(cName) ) {
	    	CapNameErr  capNameErrDia = new  CapNameErr ( t, true );
		capNameErrDia.setLabelBadName( cName );
		capNameErrDia.setLabelDefName( t.capName );
		capNameErrDia.show();
		tfCaptureName.setText(t.capName );
	} else {
	    if( ! cName.equals(t.GetCaptureName())) {
		t.SetCaptureName(cName);
	    }
	    t.setTitle( t.tSig+statMsg );		
	}

	String newPort=tfPortName.getText();
	// serCfg is filled by configurePort first, so SetNewPort runs after the new parameters are
	// stored. A closed port is always reconfigured, even with no edits.
	if( ! newPort.equals( t.GetPortName()) || cfgChanged || !t.p.isOpen() ) {

	    configurePort();
	    t.SetNewPort( newPort );
	    
	}
	cfgChanged = false;

    }

    /**
     * Builds the title text from the visible labels, for example "Rate: 9600  Flow: None  Parity:
     * None  Size: 8  Stop: One".
     */
    public String getParamString() {

	String statMsg =  "Rate: "+choiceBitRate.getSelectedItem();
	statMsg +=  "  Flow: "+choiceHandshake.getSelectedItem();
	statMsg +=  "  Parity: "+choiceParity.getSelectedItem();
	statMsg +=  "  Size: "+choiceSize.getSelectedItem();
	statMsg +=  "  Stop: "+choiceStop.getSelectedItem();

	return statMsg;
    }

    /**
     * Opening for append creates a missing file and leaves an existing one's content as it is.
     */
    public boolean  ValidFileName( String name ) {
	// Returns true only if the name can be opened for appending. A name such as a directory, or a
	// path that cannot be written, causes an IOException and yields false after the error is
	// printed.
	try {
		FileOutputStream capFile = new FileOutputStream(name, true);
		capFile.close();
		return(true);
	} catch( IOException e ) { 
		System.out.println("ValidFileName: "+e);
	}

	return( false );
    }


    /**
     * Maps the handshake label to a code and records whether it is a split mode. Any label not
     * matched above counts as SPLIT. For example, Hardware In plus Software Out gives 0x10|0x80 =
     * 0x90 = 144. SPLIT with nothing ticked gives 0, the same code as "None".
     */
    private int setHandshakeCode() {
	
	String hsName = choiceHandshake.getSelectedItem();
	hsSplit = false;
	hsCode = 0;
	if (hsName.equals("None"))  {
	    hsCode = 0;		
	} else if(hsName.equals("XON-XOFF"))  {
	    hsCode = 1;		
	} else if(hsName.equals("RTS-CTS")) {
	    hsCode = 2;		
	} else if(hsName.equals("DTR-CTS")) {
	    hsCode = 2;		
	} else if(hsName.equals("DTR-DSR")) {
	    hsCode = 3;		
	} else {
	    // split handshake: one bit per direction and kind
	    int splitHS = 0;
 	    if( rbHsHardIn.getState() ) {
		splitHS |= 0x10;
	    }
	    if( rbHsHardOut.getState() ) {
		splitHS |= 0x20;
	    }
	    if( rbHsSoftIn.getState() ) {
		splitHS |= 0x40;
	    }
	    if( rbHsSoftOut.getState() ) {
		splitHS |= 0x80;
	    }
	    hsCode = splitHS;
	    hsSplit = true;	    
	}

	return( hsCode );

    }


    /**
     * Copies the selected indices into serCfg and does nothing when there is no port object. If a
     * setter throws, the setters after it are skipped, the stack trace is printed and the owner's
     * title shows the exception.
     */
    public void configurePort() {

	if( t.p==null )
	    return;

	int  rateNdx = choiceBitRate.getSelectedIndex();
	// Stop index 0 is one stop bit and index 1 is two.
	int  stopNdx = choiceStop.getSelectedIndex();

	int  parNdx = choiceParity.getSelectedIndex();
	int  hsCode  = setHandshakeCode();

	// 3 stands for 8 data bits and 2 for 7, the same values the constructor decodes from
	// getDataBits.
	int sizeNdx = 3;
	if( choiceSize.getSelectedItem().equals("7") ) {
	    sizeNdx = 2;
	}

	try {		

	    t.serCfg.setBitRate(rateNdx);
	    t.serCfg.setDataBits( sizeNdx );	
	    t.serCfg.setStopBits( stopNdx );
	    t.serCfg.setParity( parNdx );
	    t.serCfg.setHandshake( hsCode );
	    t.serCfg.setDisableActiveLink(cbDisableLink.getState());

	} catch( Exception e ) {
		e.printStackTrace();
		t.setTitle( t.tSig+e.toString() );	    
	}

    }

} 

//public class Settings
