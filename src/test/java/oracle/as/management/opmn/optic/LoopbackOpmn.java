/*
 * Test server on loopback in place of OPMN: it takes one connection at a time, records the header
 * lines of each request, then sends the reply it was given, or, when that is null, holds the
 * connection until the phone closes it.
 */
package oracle.as.management.opmn.optic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class LoopbackOpmn implements AutoCloseable {
  final List<String> requests = new CopyOnWriteArrayList<>();
  volatile String reply;
  private final ServerSocket server;

  LoopbackOpmn(String reply) throws IOException {
    this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), reply);
  }

  LoopbackOpmn(ServerSocket server, String reply) {
    this.server = server;
    this.reply = reply;
    Thread thread = new Thread(this::serve);
    thread.setDaemon(true);
    thread.start();
  }

  int port() {
    return server.getLocalPort();
  }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket sock = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(),
                                                                     StandardCharsets.ISO_8859_1));
        StringBuilder request = new StringBuilder();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
          request.append(line).append('\n');
        }
        requests.add(request.toString());
        if (reply == null) {
          in.read();
        } else {
          sock.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
        }
      } catch (IOException e) {
      } // The phone's side decides what a test sees
    }
  }

  public void close() throws IOException {
    server.close();
  }
}
