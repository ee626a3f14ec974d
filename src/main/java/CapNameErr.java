/*
 * Shows a fixed-size modal notice, centred on its parent, reporting an invalid capture file name
 * and the replacement name; callers fill both lines through the setters, and OK hides it.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CapNameErr extends Dialog implements ActionListener {

    public CapNameErr(Frame parent, boolean modal) {
        super(parent, "CapNameErr dialog", true);
        setLayout(null);
        // Creating the peer first makes getInsets report real border sizes, which are zero
        // beforehand, so sizing and bounds would ignore the decorations.
        addNotify();
        setSize(getInsets().left + getInsets().right + 333, getInsets().top + getInsets().bottom + 180);
    
        lbBadName = new Label("Invalid capture file name: ");
        add(lbBadName);
	lbBadName.setBounds(getInsets().left + 18, getInsets().top + 16, 300, 24);

	lbDefName = new Label("Capture name set to: ");
        add(lbDefName);
	lbDefName.setBounds(getInsets().left + 18, getInsets().top + 40, 300, 24);

        okButton = new Button("OK");
        okButton.addActionListener(this);
        add(okButton);
	okButton.setBounds(getInsets().left + 90, getInsets().top + 80, 81, 32);
        
        
        setResizable(false);

        // Runs after setSize so centring uses the final size; a 341-wide dialog in an 800-wide
        // parent at x=100 lands at 100+229=329.
        locateToParent();
    }

    public void locateToParent() {
        Rectangle  bounds  = getParent().getBounds();
        Rectangle  abounds = getBounds();
        setLocation(bounds.x + (bounds.width - abounds.width) / 2,
            bounds.y + (bounds.height - abounds.height) / 2);
    }

    /**
     * notify must hold this object's monitor, hence synchronized.
     */
    public synchronized void wakeUp() {
	notify();
    }

    public void actionPerformed(ActionEvent event) {
	Object object = event.getSource();
	if (object == okButton)
	    setVisible(false);
    }

    public void setLabelBadName(String label) {
	lbBadName.setText("Invalid capture file name: " + label);
    }
    public void setLabelDefName(String label) {
	lbDefName.setText("Capture name set to: " + label);
    }

    Label  lbBadName, lbDefName;
    Button okButton;
}
