/*
 * Shows a message in a dialog with an OK button and a text area, and places it at the parent
 * dialog's top-left corner each time it is made visible. Components get fixed pixel bounds under a
 * null layout, and addNotify shifts them once by the window insets so they sit inside the border.
 * Both the OK button and the window's close box end in dispose, through listener classes that
 * first check the event source.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MsgDlg extends Dialog
{

	Label[] lbMessages = new Label[3];
	protected Dialog myParent;

	public MsgDlg ( Frame parent, Dialog parentDlg, boolean modal )
    {
        super( parent, modal );
		// Must be non-null by the time the dialog is shown, because setVisible(true) reads its
		// location.
		myParent = parentDlg;
		
        setLayout( null );
		setBackground(Color.white);
        setSize( 240, 200 );
        setVisible( false );
        // okButton and taMessage are field initializers, so they already exist when this
        // constructor body runs.
        okButton.setLabel( "OK" );
        add( okButton );
		okButton.setBounds(90, 162, 66, 21);
        add( taMessage );
		taMessage.setBounds(6, 6, 228, 144);


        setTitle( "JavaTerm - Message" );
        SymWindow aSymWindow = new SymWindow( this );
        addWindowListener( aSymWindow );
        SymAction lSymAction = new SymAction();
        okButton.addActionListener( lSymAction );
    }

	public MsgDlg ( Frame parent, Dialog parentDlg, String title, boolean modal )
	{
		this( parent,  parentDlg, modal );
		setTitle(title);
	}

	public MsgDlg ( Frame parent, Dialog parentDlg, String[] content, boolean modal )
	{
		this( parent,  parentDlg, modal );
		// The first element becomes the title and each later element becomes one line of text. For
		// example, {"Error", "a", "b"} gives the title "ScanChamp - Error" and the text "a\nb\n".
		// An empty array throws at content[0].
		setTitle("ScanChamp - " + content[0]);

		taMessage.setText("");
		for (int i=1; i<content.length; i++)
		{
			taMessage.append(content[i] + "\n");
		}
	}

	public void addNotify()
    {
        // The size is read before super.addNotify because the insets are known only once the peer
        // exists. A 240x200 dialog with insets of 4 on the left, right and bottom and 23 on top
        // grows to 248x227.
        Dimension d = getSize();
        super.addNotify();
        // Without this flag, a second addNotify would grow the size and shift the components
        // again.
        if ( fComponentsAdjusted )
            return;
        // Adjust components according to the insets
        Insets insets = getInsets();
        setSize( insets.left + insets.right + d.width, insets.top + insets.bottom + d.height );
        Component components[] = getComponents();
        for ( int i = 0; i < components.length; i++ ) 
        {
            Point p = components[i].getLocation();
            p.translate( insets.left, insets.top );
            components[i].setLocation( p );
        }
        fComponentsAdjusted = true;
    }

    // Used for addNotify check.
    boolean fComponentsAdjusted = false;

	public void setVisible(boolean b)
	{
		if(b)
		{
			int iXoff = 0;
			int iYoff = 0;

			Point parentLoc = myParent.getLocation();

			iYoff=parentLoc.y;
			iXoff=parentLoc.x;

			// Only the position is copied, so the dialog covers the parent's top-left corner.
			setLocation(iXoff,iYoff);
		}

		super.setVisible(b);
	}

    // close the dialog box
    Button okButton = new Button();
    // text edit field to hold the message
	TextArea taMessage = new TextArea();

	class SymAction implements ActionListener
    {
        public void actionPerformed( ActionEvent event )
        {
            Object object = event.getSource();
            if ( object == okButton )
                okButton_ActionPerformed( event );
        }
    }

	void okButton_ActionPerformed( ActionEvent event )
	{
		okButton_ActionPerformed_Interaction1( event );
	}
	void okButton_ActionPerformed_Interaction1( ActionEvent event )
	{
		try
		{
		// close the dialog
		dispose();
		}
		catch (Exception e)
		{

		}
	}


	static class SymWindow extends WindowAdapter
    {
        private final MsgDlg dlg;

        SymWindow(MsgDlg dialog)
        {
            dlg = dialog;
        }

        public void windowClosing(WindowEvent event)
        {
            Object object = event.getSource();
            // The listener is created for this dialog only, but the source check keeps other
            // windows from closing it.
            if (object == dlg)
                dlg.MsgDlg_WindowClosing(event);
        }

    }

	void MsgDlg_WindowClosing(WindowEvent event)
	{
		MsgDlg_WindowClosing_Interaction1(event);
	}

	void MsgDlg_WindowClosing_Interaction1(WindowEvent event)
	{
		try
		{
		// close this dialog
		dispose();
		}
		catch (Exception e)
		{

		}
	}

}
