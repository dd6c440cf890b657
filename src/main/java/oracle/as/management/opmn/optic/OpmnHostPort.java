/*
 * The type a phone is built with; OpmnPhone only stores it and hands it back from getType.
 */
package oracle.as.management.opmn.optic;

public class OpmnHostPort {
}
