// Stand-in for the Serialio.com ErrorStatusHandler interface, written from its callers in JavaTerm.
package Serialio;

/**
 * Told of port errors. mid 10: the port failed under rxReadyCount and now counts as closed.
 */
public interface ErrorStatusHandler
{
	void sioErrorEvent(int mid);
}
