// Stand-in for the Serialio.com SerialConfig class, written from its callers in JavaTerm.
package Serialio;

import java.io.Serializable;

/**
 * The settings a port is opened with. Rate, parity and stop bits are the indices of the Settings
 * lists, data bits a code (2 = 7 bits, 3 = 8 bits), handshake 0 none, 1 XON-XOFF, 2 RTS-CTS,
 * 3 DTR-DSR, or split bits 0x10 hardware in, 0x20 hardware out, 0x40 software in, 0x80 software
 * out.
 */
public class SerialConfig implements Serializable
{
	static final int[] BIT_RATES = { 110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400,
		57600, 115200, 230400, 460800 };
	private static final String[] HANDSHAKES = { "None", "XON-XOFF", "RTS-CTS", "DTR-DSR" };

	private String portName;
	private int bitRate = 7;
	private int dataBits = 3;
	private int stopBits = 0;
	private int parity = 0;
	private int handshake = 0;
	private boolean disableActiveLink = false;

	public SerialConfig(String portName)
	{
		this.portName = portName;
	}

	public String getPortName() { return portName; }
	public void setPortName(String name) { portName = name; }
	public int getBitRate() { return bitRate; }
	public void setBitRate(int ndx) { bitRate = ndx; }
	public int getDataBits() { return dataBits; }
	public void setDataBits(int code) { dataBits = code; }
	public int getStopBits() { return stopBits; }
	public void setStopBits(int ndx) { stopBits = ndx; }
	public int getParity() { return parity; }
	public void setParity(int ndx) { parity = ndx; }
	public int getHandshake() { return handshake; }
	public void setHandshake(int code) { handshake = code; }
	public boolean getDisableActiveLink() { return disableActiveLink; }
	public void setDisableActiveLink(boolean b) { disableActiveLink = b; }

	public void setHardFlow(boolean on)
	{
		handshake = on ? 2 : 0;
	}

	int getBitsPerSecond()
	{
		return BIT_RATES[bitRate];
	}

	/**
	 * Short form for the title, for example "9600 8N1 RTS-CTS".
	 */
	public String getSettingsString()
	{
		String flow = handshake < HANDSHAKES.length ? HANDSHAKES[handshake]
			: "SPLIT-" + Integer.toHexString(handshake);
		return getBitsPerSecond() + " " + (dataBits + 5) + "NOEMS".charAt(parity)
			+ (stopBits + 1) + " " + flow;
	}
}
