// Stand-in for the Serialio.com SerLooker class, written from its caller WaitForBox.
package Serialio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Sends bytes, then reads the port until a pattern arrives, the time runs out or abort is called.
 */
public class SerLooker
{
	private SerialPortLocal port;
	private int keep;
	private ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile boolean aborted;

	public SerLooker(SerialPortLocal port, int keep)
	{
		this.port = port;
		this.keep = keep;
	}

	public boolean waitFor(byte[] send, byte[] pattern, int timeoutMs) throws IOException
	{
		aborted = false;
		synchronized (this) { received.reset(); }
		port.putData(send);
		long end = System.currentTimeMillis() + timeoutMs;
		byte[] buf = new byte[1024];
		while (!aborted && System.currentTimeMillis() < end)
		{
			if (port.rxReadyCount() > 0)
			{
				int n = port.getData(buf);
				synchronized (this)
				{
					received.write(buf, 0, n);
					if (new String(received.toByteArray(), "ISO-8859-1").contains(new String(pattern, "ISO-8859-1")))
						return true;
				}
			}
			else
				try { Thread.sleep(5); } catch (InterruptedException e) {}
		}
		return false;
	}

	/**
	 * The latest bytes received in the last wait, at most keep of them.
	 */
	public synchronized byte[] getData()
	{
		byte[] all = received.toByteArray();
		return Arrays.copyOfRange(all, Math.max(0, all.length - keep), all.length);
	}

	public synchronized int getRcvCount()
	{
		return received.size();
	}

	public void abort()
	{
		aborted = true;
	}
}
