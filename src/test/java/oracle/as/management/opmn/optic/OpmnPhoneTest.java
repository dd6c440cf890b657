/*
 * Checks remote phones against a LoopbackOpmn on loopback. It covers the body from request, the
 * raw stream from startPhoneCall, the socket from duplexPhoneCall, phones built with a type, the
 * oracle.optic.connecttimeout property, rejected replies, and long queries and bodies. The server
 * stores each header line with a \n ending, so expected requests are written that way whatever
 * line ends the phone sends.
 */
package oracle.as.management.opmn.optic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OpmnPhoneTest {
  /**
   * Content-Length 5 matches the body hello; the Date line is a header the phone has to read past.
   * The other test classes share this reply.
   */
  static final String OK = "HTTP/1.1 200 OK\r\nDate: Fri, 18 Dec 2026 03:00:00 GMT\r\n" +
      "Content-Length: 5\r\n\r\nhello";

  /**
   * ISO-8859-1 turns each byte into one char, so a raw reply compares equal to the string that was
   * sent.
   */
  static String readAll(InputStream in) throws Exception {
    return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void remoteRequestReturnsBodyAndFailsWithoutServer() throws Exception {
    try (LoopbackOpmn opmn = new LoopbackOpmn(OK)) {
      OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port());
      assertEquals("hello", phone.request("/ping").toString());
      // A remote request carries no FormFactor line, unlike a local one.
      assertEquals("POST /connect HTTP/1.1\nContent-Length: 0\nOPMNtype: pm\nOPMNrequest: /ping\n",
                   opmn.requests.get(0));
    }
    int closedPort;
    // Binding port 0 and closing at once yields a port with nothing listening, so the next request
    // is refused.
    try (ServerSocket s = new ServerSocket(0)) {
      closedPort = s.getLocalPort();
    }
    OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone("localhost", closedPort);
    assertThrows(OpticBadConnectException.class, () -> phone.request("/ping"));
    // The same phone reaches the server once it is back.
    try (LoopbackOpmn opmn = new LoopbackOpmn(new ServerSocket(closedPort, 50,
                                                               InetAddress.getLoopbackAddress()), OK)) {
      assertEquals("hello", phone.request("/ping").toString());
    }
  }

  @Test
  public void startPhoneCallGivesRawReply() throws Exception {
    try (LoopbackOpmn opmn = new LoopbackOpmn(OK)) {
      OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port());
      try (InputStream in = phone.startPhoneCall("/status")) {
        // The stream yields the whole reply, status line and headers included, not only the body.
        assertEquals(OK, readAll(in));
      }
      assertTrue(opmn.requests.get(0).contains("OPMNrequest: /status\n"));
    }
  }

  @Test
  public void duplexPhoneCallGivesOpenSocket() throws Exception {
    try (LoopbackOpmn opmn = new LoopbackOpmn(OK)) {
      OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port());
      try (Socket sock = phone.duplexPhoneCall("/events")) {
        // readAllBytes ends because LoopbackOpmn closes the connection after writing its reply.
        assertEquals(OK, readAll(sock.getInputStream()));
      }
      assertTrue(opmn.requests.get(0).contains("OPMNrequest: /events\n"));
    }
  }

  @Test
  public void typedPhonesActAsRemotePhones() throws Exception {
    OpmnHostPort type = new OpmnHostPort();
    try (LoopbackOpmn opmn = new LoopbackOpmn(OK)) {
      OpmnPhone phone = new OpmnPhone("localhost", opmn.port(), type, "/oracle/home");
      assertEquals("hello", phone.request("/ping").toString());
      assertEquals("localhost", phone.getHost());
      assertEquals(opmn.port(), phone.getPort());
      // assertSame: the phone hands back the very object it was built with.
      assertSame(type, phone.getType());
    }
    // A phone with a type but no host or port is expected to fail with OpticBadConnectException
    // rather than some other exception.
    OpmnPhone hostless = new OpmnPhone(type, "/oracle/home");
    assertThrows(OpticBadConnectException.class, () -> hostless.request("/ping"));
  }

  @Test
  public void connectTimeoutPropertyBoundsReadsAndMustBeANumber() throws Exception {
    // With a null reply the server reads the headers, then blocks until the phone closes, so the
    // phone's read can only end by timing out.
    try (LoopbackOpmn opmn = new LoopbackOpmn(null)) {
      System.setProperty("oracle.optic.connecttimeout", "1");
      long start = System.nanoTime();
      OpticBadConnectException e = assertThrows(OpticBadConnectException.class,
          () -> OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port()).request("/ping"));
      assertTrue(e.getCause() instanceof SocketTimeoutException);
      // A value of 1 must hold the read for at least 1000_000_000 ns, so the property is read in
      // seconds.
      assertTrue(System.nanoTime() - start >= 1000_000_000L);

      System.setProperty("oracle.optic.connecttimeout", "soon");
      // A value that is not a number is expected to surface as OpticBadConnectException, not
      // NumberFormatException.
      assertThrows(OpticBadConnectException.class,
          () -> OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port()).request("/ping"));
    } finally {
      // Cleared in finally so other tests in the same JVM run with the default timeout.
      System.clearProperty("oracle.optic.connecttimeout");
    }
  }

  @Test
  public void badRepliesAreRejected() throws Exception {
    // In order, the rows have a status code with a letter in it, a Content-Length that is not a
    // number, a 508-char Server line, and a reply cut off inside the status line.
    String[] replies = {"HTTP/1.1 2x0 OK\r\n\r\n",
                        "HTTP/1.1 200 OK\r\nContent-Length: five\r\n\r\nhello",
                        "HTTP/1.1 200 OK\r\nServer: " + "x".repeat(500) + "\r\n\r\n",
                        "HTTP/1.1 2"};
    try (LoopbackOpmn opmn = new LoopbackOpmn(null)) {
      for (String reply : replies) {
        // reply is volatile, so the serving thread picks up each new value at its next accept.
        opmn.reply = reply;
        OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port());
        assertThrows(reply, OpticBadConnectException.class, () -> phone.request("/ping"));
      }
    }
  }

  @Test
  public void longQueryAndBodyPassWhole() throws Exception {
    // A 3006-char query and a 5000-char body. Sending them twice checks that the second call also
    // passes the whole query and gets the whole body back.
    String query = "/ping?" + "q".repeat(3000);
    String body = "b".repeat(5000);
    try (LoopbackOpmn opmn = new LoopbackOpmn("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n" + body)) {
      OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port());
      assertEquals(body, phone.request(query).toString());
      assertEquals(body, phone.request(query).toString());
      assertTrue(opmn.requests.get(1).endsWith("OPMNrequest: " + query + "\n"));
    }
  }
}
