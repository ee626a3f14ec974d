import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;

/**
 * Draws a 10-pixel dot left of a label: red for state 1, gray for other non-negative states, and
 * background colour to erase when the state is negative.
 */
class SerialPortLed 
{

	Frame  w;  
	Label label;  
	private int state;  
	private int diameter=10;

	public SerialPortLed(Frame w, Label label)
	{
		this.w  = w;
		this.label  = label;
	}
	
	public void Draw(int mode) 
	{
		Graphics g = w.getGraphics();  // get access to our GUI window;
		// If there is no graphics context or the label is hidden, nothing is drawn, but setState
		// still stores the state.
		if( g == null) return;
		if( ! label.isVisible() ) return;

		if( mode >= 0 ) 
		{
			if( mode == 1 )
				g.setColor( Color.red);
			else
				g.setColor( Color.gray);
		} 
		else 
		{
												// erase it
			g.setColor( w.getBackground());
		}
  									// get location of label
		Rectangle rLbl = label.getBounds();
  										// calculate drawing location left
										// of our label
		int xLoc = rLbl.x - (diameter+5);
		// A label at x=50, y=20 with height 20 gives a dot at x=35, y=25.
		int yLoc = rLbl.y + (rLbl.height-diameter)/2; 	// center our drawing
     									// vertically on the label rectangle
		g.fillOval( xLoc, yLoc, diameter, diameter);
		// The Graphics came from getGraphics, so it is released here after each draw.
		g.dispose();
	}
    
	public int getState() 
	{
		return state;
 	}

	public void setState(int s) 
	{
        state = s;
		Draw( s);
  	}

	public void erase() 
	{
				            	// erase it
		Draw( -1);
	}
}
