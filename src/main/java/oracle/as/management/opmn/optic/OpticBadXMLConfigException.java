/*
 * opmn.xml or the form factor file of an instance is missing, unreadable or does not give a port.
 */
package oracle.as.management.opmn.optic;

public class OpticBadXMLConfigException extends OpticException {
  public OpticBadXMLConfigException(String message) {
    super(message);
  }

  public OpticBadXMLConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
