/*
 * Sends a file over the serial port on its own thread and can start it over in a loop, with
 * progress shown in the JavaTerm window title. run waits for the cancel dialog to appear, sets a
 * 10-second transmit timeout and writes 512-byte chunks. After each chunk it waits for the data to
 * leave the port, then at the end restores timeout 0 and hides the dialog. abort and setSendLoop
 * set flags that are read between chunks.
 */
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

class SendFileTask extends java.lang.Thread 
{
	private String fName;
	private String fDir;
	private SerialPortLocal p;
	private JavaTerm t;
	private boolean abortRequested = false;
	private boolean sendContinuous=false;

    public SendFileTask(SerialPortLocal sp, String dirName, String fileName, JavaTerm jt) 
    {
        p = sp;
        fName = fileName;
		fDir = dirName;
		t = jt;
    }

    public void run() 
    {
		if (fName == null) 
		{
			System.out.println("File name NULL, nothing to send");
			return;
		}

		// Polls every 100 ms until the dialog shows, so that hiding it at the end closes it.
		while (!t.cancelBox.isVisible()) 	// wait for dialog instance
		{						// to become visible
			try 
			{
				sleep(100);
			}
			catch (InterruptedException e) 
			{
			}
		}

		byte[] inBuf = new byte[512];
	
		Date begDate = new Date(); 
		int sentCnt=0;
		long fLen;
		int loopCnt=1;
		int timeoutTx = 10000;  // 10 second transmit timeout
		boolean ioError = false;

		try 
		{
						    // set transmit timeout while sending
			p.setTimeoutTx( timeoutTx);

					    	// open file
			RandomAccessFile inFile = new RandomAccessFile(fDir + fName, "r");
			fLen =  inFile.length();

			if (fLen == 0) 
			{
		    	t.SndBox.append("\nFile IS EMPTY\n");
		    	p.setTimeoutTx( 0);  	// put blocking back
				inFile.close();
				t.cancelBox.setVisible(false);
				return;
			}

			while(true)
			{
		    	int rdCnt = inFile.read(inBuf);

				if (rdCnt > -1) 
				{
				    	p.putData( inBuf, 0, rdCnt);
		    		sentCnt += rdCnt;
		    		// If the port reports its transmit buffer count, that count is polled every 30
		    		// ms until it reaches zero; otherwise txDrain does the waiting.
		    		if (p.isSupported("txBufCount")) 
		    		{
						while(p.txBufCount() > 0 ) 
						{
					    	try 
							{
						    	sleep(30);
					    	} 
							catch(InterruptedException e) 
							{
					    	}
						}
		    		} 
		    		else 
		    		{
						p.txDrain();
		    		}
				}
				

				t.setTitle(t.tSig + loopCnt + ": " + 
				    "sent " + sentCnt + " of " + fLen);
				System.out.print(loopCnt + ": " + "sent: " + sentCnt + "\r");

				// At end of file with looping on, the file is rewound and rdCnt is forced to 1 so
				// the exit test below fails. For a 1000-byte file, chunks of 512 and 488 are sent,
				// then read returns -1 and loop 2 starts again at byte 0.
				if ((rdCnt < 0) && sendContinuous)
				{
					loopCnt++;
			    	inFile.seek(0);  	// start the file over
					sentCnt=0;
					rdCnt=1;  // force TX loop to continue
				}
				// An abort is seen only after the current chunk has drained.
				if ((rdCnt <= 0) || abortRequested) 
				{
		    		p.setTimeoutTx( 0);  	// put blocking back
					inFile.close();
					break;
				}
       		}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			System.out.println("IOException Error: " + e);
			ioError = true;
			try { p.setTimeoutTx( 0); } catch (IOException te) {}  	// put blocking back
		}
		System.out.print("\r\n");

		Date curDate = new Date();
		long numMsecs = curDate.getTime() - begDate.getTime();

		String msg="";
		if (abortRequested)
			msg += "ABORT: ";
		if (ioError)
			msg += "ERROR: ";
		// For example, an aborted send gives "ABORT: 2: Sent: 512 bytes Time: 340 Millisecs".
		msg += loopCnt + ": " + "Sent: " + sentCnt + " bytes Time: " + numMsecs + " Millisecs";
		System.out.println(msg);
		t.setTitle(t.tSig + msg);

		t.cancelBox.setVisible(false);
    }

	public void abort()
	{
		abortRequested = true;
	}

	public void setSendLoop(boolean onOff)
	{
		sendContinuous = onOff;
	}
}
