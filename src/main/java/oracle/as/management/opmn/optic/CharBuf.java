/*
 * Growable reply buffer of receiveResponse: the chars in buf up to the used count are the reply
 * body. The array is public because the reader fills it in place.
 */
package oracle.as.management.opmn.optic;

import java.util.Arrays;

public class CharBuf {
  public char[] buf;

  private int used = 0;

  public CharBuf(int capacity) {
    buf = new char[capacity];
  }

  // n more chars of buf were filled in place
  public void advance(int n) {
    used += n;
  }

  public void setUsed(int n) {
    used = n;
  }

  // Makes room for n more chars after the used ones, which are kept.
  public void reserve(int n) {
    if (buf.length < used + n) {
      buf = Arrays.copyOf(buf, used + n);
    }
  }

  public String toString() {
    return new String(buf, 0, used);
  }
}
