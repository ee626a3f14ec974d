import Serialio.SerialPort;
import Serialio.SerialPortLocal;

/**
 * Polls the DSR, CTS and CD lines and reports only changes in level.
 */
class SerPortMonTsk extends java.lang.Thread {

	private SerialPort p;
	private int lastDSR, curDSR;
	private int lastCTS, curCTS;
	private int lastCD, curCD;
	private SerialPortEvents evOwner;  	// calling class that wants to know
									 	// about signal changes
	private int interval;

	/**
	 * Signals the port does not support are never read or reported.
	 */
	private boolean supSigCTS=false;  	// do we support
	private boolean supSigCD=false;
	private boolean supSigDSR=false;
	private boolean abortRequest=false;

									 	// caller passes in object that has
										// EventXXX functions that we call
									 	// when a signal change is detected.
	public SerPortMonTsk(SerialPortEvents e, SerialPortLocal p) 
	{
		evOwner = e;
		this.p = p;

		if (p.isSupported("sigCTS"))
			supSigCTS = true;
		if (p.isSupported("sigCD"))
			supSigCD = true;
		if (p.isSupported("sigDSR"))
			supSigDSR = true;
	}

	public void run() 
	{
		if ( p == null) return;

		// Current levels are reported once so the owner starts in step with the port.
		checkSignals();
		while (! abortRequest)
		{
			try
			{
		    	// interval is 0 unless set before start, and then the loop polls without pausing.
		    	sleep( interval);
		    	signalCheck();
			}
			catch (InterruptedException e)
			{
								// if signal exists call handler with 
								// invalid signal state so others know the
								// serial port is no more
				if( supSigDSR ) evOwner.EventDSR( -1 ); 
				if( supSigCTS ) evOwner.EventCTS( -1 );
				if( supSigCD ) evOwner.EventCD( -1 );
				return;
			}
			catch (Exception e)
			{
				// A failed signal read is printed and polling continues.
				e.printStackTrace();
  			}
		}
	}

	public void setInterval(int i)
	{
		interval = i;
	}

	public int getInterval()
	{
		return interval;
	}

	public void checkSignals() 
	{
		if ( p == null) return;

		try 
		{
			if( supSigDSR ) 
			{
				lastDSR = p.sigDSR() ? 1 : 0;
				curDSR = lastDSR;
				evOwner.EventDSR( curDSR );
			}
			if( supSigCTS ) 
			{
				lastCTS = p.sigCTS() ? 1 : 0;
				curCTS = lastCTS;
				evOwner.EventCTS( curCTS );
			}
			if( supSigCD ) 
			{
				lastCD = p.sigCD() ? 1 : 0;
				curCD = lastCD;
				evOwner.EventCD( curCD );
          	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	private void signalCheck()
	    throws Exception
	{
		if( supSigDSR ) 
		{
			curDSR = p.sigDSR() ? 1 : 0;
			if( stateChange( lastDSR, curDSR) ) 
			{
				evOwner.EventDSR( curDSR );
				// The stored level is updated only after the callback returns.
				lastDSR = curDSR;
			}
		}
		if( supSigCTS ) 
		{
			curCTS = p.sigCTS() ? 1 : 0;
			if( stateChange( lastCTS, curCTS) ) 
			{
				evOwner.EventCTS( curCTS );
				lastCTS = curCTS;
			}
		}
		if( supSigCD ) 
		{
			curCD = p.sigCD() ? 1 : 0;
			if( stateChange( lastCD, curCD) ) 
			{
				evOwner.EventCD( curCD );
				lastCD = curCD;
			}
		}
	}

	/**
	 * True only for a 0 to 1 or 1 to 0 change.
	 */
	private boolean stateChange( int lastVal, int curVal) 
	{
		if( curVal == 1) 
		{
			if( lastVal == 0) 
			{
				return true; // just had rising edge (signal active)
			}
		} 
		else 
		{
			if( lastVal == 1)
				return true; // just had falling edge (signal off)
		}
		return false;
	}

	public void abort()
	{
		abortRequest = true;
		interrupt();
	}

}
