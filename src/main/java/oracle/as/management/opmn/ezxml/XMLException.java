/*
 * Text given to XMLElem.parse is not well-formed XML.
 */
package oracle.as.management.opmn.ezxml;

public class XMLException extends Exception {
  public XMLException(String message, Throwable cause) {
    super(message, cause);
  }
}
