/*
 * Serializable holder of one send-and-wait-for step's settings.
 */
import java.io.Serializable;

class Search implements Serializable {
    String tfSend; 
	String tfWaitFor;
	int waitTime;
	boolean addCR=false;
	boolean readAsHex=false;

	public Search() {}
}
