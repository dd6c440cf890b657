/*
 * The OPMN server could not be dialed, or its reply could not be sent, read or parsed.
 */
package oracle.as.management.opmn.optic;

public class OpticBadConnectException extends OpticException {
  public OpticBadConnectException(String message) {
    super(message);
  }

  public OpticBadConnectException(String message, Throwable cause) {
    super(message, cause);
  }
}
