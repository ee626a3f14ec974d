// Stand-in for the Serialio.com SerialPort interface, written from its callers in JavaTerm.
package Serialio;

import java.io.IOException;

/**
 * The levels of the modem status lines, true while a line is active.
 */
public interface SerialPort
{
	boolean sigDSR() throws IOException;
	boolean sigCTS() throws IOException;
	boolean sigCD() throws IOException;
}
