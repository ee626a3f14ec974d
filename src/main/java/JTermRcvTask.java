import Serialio.SerialPortLocal;

import java.awt.TextArea;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Background thread that polls the serial port about every 10 ms. It shows received bytes in
 * rcvBox and can also echo each byte back and write it raw to a capture file.
 */
class JTermRcvTask extends java.lang.Thread 
{
	int breakCnt=0;
	int rcvCnt=0;
	boolean crFilter=true;  	// filter CR LF
	boolean bsFilter=false;  	// filter BS
	boolean capture = false;
	boolean quiet = false;
	boolean echo = false;
	boolean showHex = false;
	volatile boolean portRequested = false;	// set by caller, we grant when we get time

	private boolean abortRequest = false;
	protected boolean append = true;
	protected boolean showStatus = true;
	protected boolean ackScans=true;  	

	protected StatusAcceptor statusView = null;

	private RandomAccessFile capFile;
	SerialPortLocal p;      				// serial port
	TextArea rcvBox;
	PortRequester caller;


	public JTermRcvTask(SerialPortLocal sp, TextArea rcvBox) throws IOException
	{
		// Port number -1 means the port was never opened, so construction fails before any field
		// is set.
		if (sp.getPortNum() == -1)
			throw new IOException("JTermRcvTask: serial port not initialized");
		p = sp;
		this.rcvBox = rcvBox;
 		p.setTimeoutRx(0);  		// ensure receive blocking not on
		setName("JTermRcvTask");
	}

	public void run() 
	{
		byte[] inBuf = new byte[1024];
		rcvCnt = 0;
		// Break support is checked once per run; ports without "sigBreak" are never asked for it.
		boolean chkBreak = p.isSupported("sigBreak");
		boolean firstBS = false;

		while (!abortRequest)
		{
			try
			{
				if (chkBreak && p.sigBreak()) 
				{
					breakCnt++;
					rcvBox.append("\n<Break " + breakCnt + ">");
				}
				// read in any ready chars, process if available
				int rdCnt = 0;
				// getData is called only when bytes are waiting, so an idle port leaves rdCnt at
				// 0.
				if (p.rxReadyCount() > 0)
					rdCnt = p.getData(inBuf);
				if (rdCnt > 0)
				{
					StringBuffer sb = new StringBuffer(rdCnt);
					for (int i=0; i < rdCnt; i++)
					{
						int b = inBuf[i];
						rcvCnt++;
						final int maxRcvBuf=20000;
						// rcvCnt counts from the start of run or the last hex toggle. At bytes
						// 20000, 40000 and so on the whole text area is replaced by the warning.
						if ((rcvCnt % maxRcvBuf) == 0)
						{
							System.out.println("Warning: TextArea cleared, too much data");
							rcvBox.setText("Warning: cleared after " + maxRcvBuf + " bytes\n");
						}

						// After a backspace, only a space or a second backspace stays in this
						// branch; any other byte ends it and is shown as usual.
						if (firstBS && (b != 32) && (b != 8))
							firstBS = false;
						if (!showHex && bsFilter && (b == 8) || firstBS)
						{
							if ((firstBS == true) && (b ==32)) // catch space after backspace
							{
								continue; 		// swallow the space, dont add
							}
							if ((firstBS == true) && (b ==8)) // catch backspace after backspace
							{
								firstBS = false; 
								continue; 		// swallow it and return to normal
							}
							// This removes the last character still waiting in sb, else the last
							// one already in rcvBox; on empty text there is nothing to remove.
							if (sb.length() > 0)
								sb.setLength(sb.length()-1);
							else
							{
								String s = rcvBox.getText();
								int n = s.length();
								if (n > 0)
									rcvBox.setText(s.substring(0,n-1));
								rcvBox.select(n, n);
							}
							firstBS = true; 		// really ugly
						} 
						else
						{
							sb.append(GetDisplayable(b, rcvCnt));
						}
						// Bytes dropped by the continue statements above are neither echoed nor
						// captured.
						if (echo) 
						{
							p.putByte((byte) b);
						}
						if (capture) 
						{
							try
							{
										    	// write to file (raw data)
								capFile.write(b);
							} 
							catch (IOException e) 
							{
								System.out.println("capFile.write: " + e);
							}
						}
					}

					// quiet hides display only; counting, echo and capture still run.
					if (! quiet) 
					{
						rcvBox.append(new String(sb));
						int n = rcvBox.getText().length();
						rcvBox.select(n, n);
					}
				}
				// The port is handed over only here, between reads, and usePort runs on this
				// thread. The flag is cleared only after usePort returns.
				if (portRequested)
				{
					caller.usePort(p);
					portRequested = false;
				}
				sleep(10);
			}
			catch (InterruptedException e)
			{
				// An interrupt without an abort request is ignored and polling resumes.
				if (abortRequest)
					return;
			}
			catch(Exception e)
			{
				String eMsg = "Error in TermRcvTask " + e;
				System.out.println(eMsg);
				rcvBox.append(eMsg + "\n");
				e.printStackTrace();
			}
		}
	}

	private char hexSym[]={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	private int lastByte=0;

	/**
	 * Turns one byte into display text. Hex mode gives "count=HH ", with a newline after every 4th
	 * count, so 0x41 as the 5th byte gives "5=41 ". Text mode turns CR into a newline, drops LF
	 * right after CR, keeps 32..126 as is, and shows other bytes as decimal, e.g. "<7>".
	 */
	private StringBuffer GetDisplayable(int b, int rcvCnt)
	{
		char c = (char)b;
		StringBuffer s = new StringBuffer();  // store result here

		if (showHex) 
		{
			StringBuffer hexStr = new StringBuffer();
			for(int i = 1; i >= 0; i--) 
			{
				int shiftCnt = 4*i ;
				// The mask keeps the index in 0..15 even for sign-extended bytes, so 0xFF (b = -1)
				// still prints "FF".
				int v = (b >> shiftCnt) & 0xf;

				hexStr.append(hexSym[v]);
			}
			s.append(rcvCnt);
			s.append("=");
			s.append(hexStr);
			s.append(" ");

			if ((rcvCnt % 4) == 0) 
				s.append("\n");

		} 
		else 
		{
									// if Filtering CR LF, and char is CR or LF...
			if (crFilter && ((b == 13) || (b == 10))) 
			{
				if (b == 13) 		// if CR, turn to NL.
					s.append("\n");
				else if ((b == 10) && (lastByte == 13)) // if LF after CR, dump LF
					;
				else 
				{
					s.append(c);
				}
			} 
			else if ((b >= 32) && (b <= 126)) 	// if displayable char
			{
				s.append(c);
			}
			else 			// not displayable, but not filtered
			{
				// b comes from a signed byte, so 0xFF shows here as "<-1>".
				s.append("<").append(b).append(">");
			}
			// lastByte is updated only in text mode, so CR/LF pairing looks only at bytes shown as
			// text.
			lastByte = b;
		}
		return s;
	}

    private static int FILTER_BUF_SIZE=1024;
    private byte[] fBuf=new byte[ FILTER_BUF_SIZE];
    private int fBufNdx;

	private int tokEnd1=13;   	// <CR>
	private int tokEnd2=3;    	// <CTRL-C>
	private long scanRcvd = System.currentTimeMillis();

    /**
     * Collects bytes until CR or Ctrl-C, then passes the token and its length on. The index resets
     * only at a terminator, and fBuf holds 1024 bytes.
     */
    private void filterByte(int rdByte) 
    {
        fBuf[fBufNdx++] = (byte)rdByte;
								// if we hit a token end we know we have a 
								// valid scan on our hands...throw it in the q
	    if ((rdByte == tokEnd1) || (rdByte == tokEnd2)) 
	    {
	        filterTokenEvent(fBuf, fBufNdx);
			fBufNdx = 0;
	    }
    }

	private long tmCur, checkLast, tokRcvd;
    /**
     * Every token is acknowledged, but a scan is counted and shown only when its sequence number
     * differs from the last one, so a repeated scan appears once.
     */
    public void filterTokenEvent(byte[] tok, int tokLen)
    {
		tokRcvd = System.currentTimeMillis();
System.out.println("filterTokenEvent: tokLen: " + tokLen + " tok:" + new String(tok,0,tokLen));
	    scanRcvd = System.currentTimeMillis();
        sendBarcodeACK(tok, tokLen);
		if (sequenceNumCur != sequenceNumLast)
		{
        	scanCount++;
        	System.out.println("Scans: " + scanCount);
			sequenceNumLast = sequenceNumCur;
        	showScan(curScan);
		}
	}

	private void showScan(byte[] buf)
	{
		final int maxRcvBuf=20000;
		StringBuffer sb = new StringBuffer(buf.length);
		for (int i=0; i < buf.length; i++)
		{
			byte b = buf[i];
			rcvCnt++;

			sb.append(GetDisplayable(b, rcvCnt));
		}
		rcvBox.append(new String(sb));
		int n = rcvBox.getText().length();
		rcvBox.select(n, n);

		if ((rcvCnt % maxRcvBuf) == 0)
		{
			System.out.println("Warning: TextArea cleared, too much data");
			rcvBox.setText("Warning: cleared after " + maxRcvBuf + " bytes\n");
		}
	}

	private static int S_NUM_LEN = 4;
	private byte[] sNum = new byte[S_NUM_LEN+1];
	private int scanCount;
	private int sequenceNumCur, sequenceNumLast;
	private byte[] curScan;
	/**
	 * Token layout is data, then 4 hex sequence characters, then an optional ETX or CR. For
	 * "ABC0012\r" (tokLen 8): snNdx = 8-4-1 = 3, curScan = "ABC\r", sequence "0012" = 18.
	 */
	private void sendBarcodeACK(byte[] tok, int tokLen)
	{
		int snNdx = tokLen - S_NUM_LEN;

								// skip over trailing <ETX> or <CR>
		if (tok[tokLen-1] == tokEnd2)
			snNdx--;
		// Only the last byte is tested, so at most one terminator is trimmed.
		if (tok[tokLen-1] == tokEnd1)
				snNdx--;

								// save scan data minus trailing <ETX> and <CR>
								// and add a single <CR> to end of data
		curScan = new byte[snNdx+ 1];

        for (int i=0; i < snNdx; i++)
		{
			curScan[i] = tok[i];
		}
		curScan[snNdx] = 13;

								// read 4-bytes of trailing seq number info
		for (int i=0; i < S_NUM_LEN; i++)
		{
			sNum[i] = tok[snNdx++];
		}
        // The space is dropped by trim() before parsing; non-hex characters make parseInt throw
        // NumberFormatException.
        sNum[S_NUM_LEN] = 0x20; // <space>
		sequenceNumCur = Integer.parseInt(new String(sNum).trim(), 16);

        // The reused 5-byte buffer now holds the 4 sequence characters followed by ACK, which are
        // echoed back to the sender.
        sNum[S_NUM_LEN] = 6; // <ACK>
		
		try
		{
        	p.putData(sNum);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}


 	public boolean GetBsFilter()
  	{
    	return bsFilter;
 	}

 	public boolean GetCrFilter()
 	{
    	return crFilter;
 	}

 	public boolean GetEcho()
 	{
        return echo;
 	}
 
	public boolean GetQuiet() 
	{
		return quiet;
  	}
         
 	public boolean GetCapture()
	{
        return capture;
  	}
     
	public void SetCrFilter(boolean s) 
	{
		crFilter = s;
  	}
     
 	public void SetEcho(boolean s) 
 	{
        echo = s;
  	}
          
 	public void SetBsFilter(boolean s) 
 	{
   		bsFilter = s;
  	}
     
  // ---------------------------------------------------------------
  // the routine that does the work associated with the hex checkbox
  //
 	public void SetShowHex(boolean s) 
	{
		showHex = s;
		rcvBox.append("\n");
		// Restarting the count makes hex labels start at 1 again and also restarts the 20000-byte
		// clear cycle.
		rcvCnt = 0;
 	}
    
  // ------------------------------------------------------------------------
  // turn display of received data on or off
  //
 	public void SetQuiet(boolean s) 
	{
		quiet = s;
  	}

 	public void SetLaserChampAck (boolean s) 
 	{
        ackScans = s;
  	}

	/**
	 * An existing file is kept when appending. Otherwise it is renamed to name.bak, but only if no
	 * backup exists yet, and then deleted.
	 */
	private void openCaptureFile(String name) throws IOException 
	{
		File fileObj = new File(name);

		if (fileObj.exists()) 			// if file exists
		{
			if (append) 				// if appending requested...
				statusMsgLn( "Appending file " + name);
			else 
			{							// if NO append...
										// set name of backup file name
				String rName = name + ".bak";
										// make a file object of back file
				File renameObj = new File(rName);
										// if backup file doesn't exist...
				if (!renameObj.exists()) 
				{
										// rename existing file to backup name
					statusMsgLn( "Renaming file to " + rName);
					fileObj.renameTo(renameObj);
				}
										// remove the old file
				statusMsgLn( "Removing file " + name);
				fileObj.delete();
			}
		}
										// open file for appending
		capFile = open(name, append);
	}


 	/**
 	 * A null name ends capture. Any other name turns capture on only if the file opens, and errors
 	 * are printed and shown rather than thrown.
 	 */
 	public void SetCapture(String name) throws IOException 
	{
		if (name == null)
		{
			try
			{
				if (capFile != null)
				{
					capFile.close();
					capture = false;
				}
			} 
			catch (IOException e) 
			{
				System.out.println("SetCapture: close" + e);
			}
			return;
		}
		SetCapture(null);				// close a capture file still open
		try 
		{
										// open capture file
			openCaptureFile(name);
			capture = true;
		} 
		catch (IOException e) 
		{
			System.out.println("SetCapture: create" + e);
			statusMsgLn("SetCapture: create" + e);
		}
 	}
    
	private RandomAccessFile open(String name, boolean append) throws IOException
	{
		File fileObj = new File(name);

		if (fileObj.exists()) 			// if file exists
		{
			if (append) 				// if appending requested...
				statusMsgLn( "Appending file " + name);
			else 
			{							// if NO append...
										// set name of backup file name
				String rName = name + ".bak";
										// make a file object of back file
				File renameObj = new File(rName);
										// if backup file doesn't exist...
				if (!renameObj.exists()) 
				{
										// rename existing file to backup name
					statusMsgLn( "Renaming file to " + rName);
					fileObj.renameTo(renameObj);
				}
										// remove the old file
				statusMsgLn( "Removing file " + name);
				fileObj.delete();
			}
		}
		RandomAccessFile raf = new RandomAccessFile(fileObj, "rw");
		// Writes go to the end of the file; without append the file was deleted first, so this is
		// offset 0.
		raf.seek(raf.length());
		return raf;
    }

	public void setStatusAcceptor(StatusAcceptor sa) 
    {
		statusView = sa;
	}

	public void statusMsgLn(String msg) 
	{
		if (statusView != null) 
			statusView.statusMsg(msg + "\r\n");
	}

    // ------------------------------------------------------------------------
	// this is called by another thread needing to get access to the serial
	// port.  We will turn off reading while they have access and also make
	// no call to close the port.
	//
	public void RequestPort(PortRequester caller)
	{
		// The caller is set before the flag, so the receive thread never sees the flag without a
		// caller.
		this.caller = caller;
		portRequested = true;
	}

	public void abort()
	{
		abortRequest = true;
		// Interrupting wakes the 10 ms sleep so the loop exits without waiting it out.
		interrupt();
	}
}
