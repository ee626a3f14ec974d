// ==============================================================
// Callbacks for serial port signal state changes.
// ==============================================================
interface SerialPortEvents
{
	/**
	 * s is 1 when the line is active, 0 when it is off, and -1 when monitoring has stopped.
	 */
	void EventCTS( int s);
	void EventDSR( int s);
	void EventCD( int s );
}
