// Stand-in for the Serialio.com SerialPortLocal class, written from its callers in JavaTerm.
// The serial I/O is done by jSerialComm; the CF card slots are kept in memory only.
package Serialio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

public class SerialPortLocal implements SerialPort
{
	// Minor above 5000: an unlicensed build, which JavaTerm refuses to run with
	private static int libVer = (1 << 16) | 9999;

	private static final String[] SUPPORTED = { "setDTR", "setRTS", "sigDSR", "sigCTS", "sigCD",
		"sendBreak", "txBufCount", "getPortList", "setPowerMode" };

	private volatile com.fazecast.jSerialComm.SerialPort port;
	private SerialConfig config;
	private ErrorStatusHandler handler;
	private int timeoutRx, timeoutTx;
	private HashMap<Integer, Integer> powerModes = new HashMap<Integer, Integer>();

	public SerialPortLocal()
	{
	}

	/**
	 * Only tests call this, to run behind the licence check with a licensed version.
	 */
	public static void setLibVer(int ver)
	{
		libVer = ver;
	}

	public int getLibVer()
	{
		return libVer;
	}

	public void setErrorStatusHandler(ErrorStatusHandler h)
	{
		handler = h;
	}

	public SerialConfig getConfig()
	{
		if (config == null)
		{
			String[] ports = portPaths();
			config = new SerialConfig(ports.length > 0 ? ports[0] : "/dev/ttyS0");
		}
		return config;
	}

	public void setConfig(SerialConfig cfg)
	{
		config = cfg;
	}

	public void open() throws IOException
	{
		SerialConfig cfg = getConfig();
		com.fazecast.jSerialComm.SerialPort sp;
		try
		{
			sp = com.fazecast.jSerialComm.SerialPort.getCommPort(cfg.getPortName());
		}
		catch (RuntimeException e)
		{
			throw new IOException("No such port");
		}
		if (!sp.openPort())
			throw new IOException("Cannot open port, error " + sp.getLastErrorCode());
		int stop = cfg.getStopBits() == 1 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
			: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		// Flow first: each call is its own tcsetattr, and a pty takes no parity or 7 bits, so a
		// repeat of the parity call with flow None changes nothing it can take and fails (EINVAL)
		if (!sp.setFlowControl(flowControl(cfg.getHandshake()))
			|| !sp.setComPortParameters(cfg.getBitsPerSecond(), cfg.getDataBits() + 5, stop, cfg.getParity()))
		{
			sp.closePort();
			throw new IOException("Cannot set " + cfg.getSettingsString());
		}
		port = sp;
		applyTimeouts();
	}

	private static int flowControl(int hs)
	{
		switch (hs)
		{
			case 0: return com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
			case 1: hs = 0xc0; break;
			case 2: hs = 0x30; break;
			case 3: return com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DTR_ENABLED
				| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DSR_ENABLED;
		}
		int fc = 0;
		if ((hs & 0x10) != 0) fc |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if ((hs & 0x20) != 0) fc |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
		if ((hs & 0x40) != 0) fc |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
		if ((hs & 0x80) != 0) fc |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		return fc;
	}

	public void close()
	{
		if (port != null)
			port.closePort();
		port = null;
	}

	public boolean isOpen()
	{
		return port != null;
	}

	public int getPortNum()
	{
		return isOpen() ? 0 : -1;
	}

	public boolean isSupported(String name)
	{
		return Arrays.asList(SUPPORTED).contains(name);
	}

	private com.fazecast.jSerialComm.SerialPort openPort() throws IOException
	{
		if (port == null)
			throw new IOException("Port not open");
		return port;
	}

	public void setDTR(boolean on) throws IOException
	{
		// A pty has no modem lines; the request is then left unanswered
		if (on) openPort().setDTR(); else openPort().clearDTR();
	}

	public void setRTS(boolean on) throws IOException
	{
		if (on) openPort().setRTS(); else openPort().clearRTS();
	}

	// The lines of a closed port read as off, also while the receive task closes it
	public boolean sigDSR() { com.fazecast.jSerialComm.SerialPort sp = port; return sp != null && sp.getDSR(); }
	public boolean sigCTS() { com.fazecast.jSerialComm.SerialPort sp = port; return sp != null && sp.getCTS(); }
	public boolean sigCD() { com.fazecast.jSerialComm.SerialPort sp = port; return sp != null && sp.getDCD(); }

	/**
	 * jSerialComm cannot report a received break to a polling reader.
	 */
	public boolean sigBreak()
	{
		return false;
	}

	public void putByte(byte b) throws IOException
	{
		putData(new byte[] { b }, 0, 1);
	}

	public void putData(byte[] buf) throws IOException
	{
		putData(buf, 0, buf.length);
	}

	public void putData(byte[] buf, int off, int len) throws IOException
	{
		if (openPort().writeBytes(buf, len, off) != len)
			throw new IOException("Write failed");
	}

	public int getData(byte[] buf) throws IOException
	{
		return Math.max(openPort().readBytes(buf, buf.length), 0);
	}

	/**
	 * A port that fails here is closed and the handler told once, with mid 10.
	 */
	public int rxReadyCount()
	{
		if (port == null)
			return 0;
		int n = port.bytesAvailable();
		if (n >= 0)
			return n;
		close();
		if (handler != null)
			handler.sioErrorEvent(10);
		return 0;
	}

	public void sendBreak(int ms) throws IOException
	{
		com.fazecast.jSerialComm.SerialPort sp = openPort();
		sp.setBreak();
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
		sp.clearBreak();
	}

	public void setTimeoutRx(int ms) throws IOException
	{
		timeoutRx = ms;
		applyTimeouts();
	}

	public void setTimeoutTx(int ms) throws IOException
	{
		timeoutTx = ms;
		applyTimeouts();
	}

	// Receive timeout 0 reads without blocking; transmit timeout 0 writes blocking
	private void applyTimeouts()
	{
		if (port != null)
			port.setComPortTimeouts((timeoutRx > 0 ? com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING
				: com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING)
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, timeoutRx, timeoutTx);
	}

	public int txBufCount() throws IOException
	{
		return Math.max(openPort().bytesAwaitingWrite(), 0);
	}

	public void txDrain() throws IOException
	{
		while (txBufCount() > 0)
			try { Thread.sleep(10); } catch (InterruptedException e) {}
	}

	public String[] getPortList() throws IOException
	{
		return portPaths();
	}

	private static String[] portPaths()
	{
		com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
		String[] names = new String[ports.length];
		for (int i = 0; i < ports.length; i++)
			names[i] = ports[i].getSystemPortPath();
		return names;
	}

	public int getMaxBitRate()
	{
		return SerialConfig.BIT_RATES[SerialConfig.BIT_RATES.length - 1];
	}

	/**
	 * Bit 7 battery present, bits 0-6 percent, bits 8-15 level flags (0x08 charging, 0x04
	 * critical, 0x01 low, 0xff unknown), bit 16 external power; -1 where the machine tells nothing.
	 * The folder read is /sys/class/power_supply, or the system property serialio.powerSupply.
	 */
	public static int getStatusAPM()
	{
		File[] supplies = new File(System.getProperty("serialio.powerSupply", "/sys/class/power_supply")).listFiles();
		if (supplies == null || supplies.length == 0)
			return -1;
		Arrays.sort(supplies);
		int stat = 0;
		boolean battery = false;
		for (File s : supplies)
		{
			String type = readValue(s, "type");
			if (type.equals("Battery") && !battery && !readValue(s, "present").equals("0"))
			{
				battery = true;
				String capacity = readValue(s, "capacity");
				int level = 0;
				String cl = readValue(s, "capacity_level");
				if (cl.equals("Critical")) level = 0x04;
				else if (cl.equals("Low")) level = 0x01;
				else if (cl.equals("Unknown")) level = 0xff;
				if (readValue(s, "status").equals("Charging")) level |= 0x08;
				stat |= 0x80 | (capacity.isEmpty() ? 0x7f : Math.min(Integer.parseInt(capacity), 0x7f)) | level << 8;
			}
			else if (!type.equals("Battery") && readValue(s, "online").equals("1"))
				stat |= 0x10000;
		}
		return stat;
	}

	private static String readValue(File dir, String name)
	{
		try
		{
			return new String(Files.readAllBytes(new File(dir, name).toPath())).trim();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/**
	 * The CF card slots: 1 resumed, 0 suspended, each starting resumed.
	 */
	public int getPowerMode(int slot) throws IOException
	{
		return powerModes.getOrDefault(slot, 1);
	}

	public void setPowerMode(int slot, int mode) throws IOException
	{
		powerModes.put(slot, mode);
	}
}
