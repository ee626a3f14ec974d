import Serialio.SerialPortLocal;

// ==============================================================
// Interface to let us pass data through a transmitting device
// (the serial port) back to the requester.
// ==============================================================
interface PortRequester
{
	/**
	 * Called on the receive thread, which does not read while this runs.
	 */
	void usePort(SerialPortLocal p);
}
