/*
 * Checked failure of an OPMN call. requestRetry catches this type for whatever a nested request
 * throws; the subclasses tell a connection failure from a bad configuration.
 */
package oracle.as.management.opmn.optic;

public class OpticException extends Exception {
  public OpticException(String message) {
    super(message);
  }

  public OpticException(String message, Throwable cause) {
    super(message, cause);
  }
}
