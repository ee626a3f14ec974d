import java.io.Serializable;

/**
 * This class holds each commands parameters.
 * It is designed to save to disk via Java serialization.
 */

class Command implements Serializable {

    String  cmdName, cmdData;
    boolean addCR = false,readAsHex = false;

    /**
     * Creates an instance of this class and identifies the data parameters
     * to be used.
     *
     * @param name Name used to identify this command.
     * @param data Command data to be sent.
     * @param cr True if a carriage return is appended when sending.
     * @param hex True if the data is interpreted as hexadecimal digits.
     */

    public Command(String name, String data, boolean cr, boolean hex) {

	this.cmdName = name;
	this.cmdData = data;
	this.addCR = cr;
	// When hex is true, data holds hex digit text that is decoded at send time and cr is not
	// applied.
	this.readAsHex = hex;

    }

}
