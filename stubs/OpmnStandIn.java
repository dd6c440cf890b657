/*
 * Stand-in for the OPMN server, a process manager that starts and commands processes on other
 * machines and is not rebuilt here. It listens on loopback and answers every request with
 * "HTTP/1.1 200 OK" and, as the body, the header lines it received, so a caller sees its own
 * request line, FormFactor and OPMNrequest come back. Given a wallet directory and its password
 * it serves TLS with the wallet's ewallet.p12 key store.
 *
 *   java stubs/OpmnStandIn.java PORT [WALLET PASSWORD]
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OpmnStandIn {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    ServerSocket server;
    if (args.length > 2) {
      char[] pass = args[2].toCharArray();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(KeyStore.getInstance(new File(args[1], "ewallet.p12"), pass), pass);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      server = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
    } else {
      server = new ServerSocket(port, 50, loopback);
    }
    System.out.println("OPMN stand-in listening on " + loopback.getHostAddress() + ":" + port);

    while (true) {
      try (Socket sock = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(),
                                                                     StandardCharsets.ISO_8859_1));
        StringBuilder body = new StringBuilder();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
          body.append(line).append("\r\n");
        }
        // One write, so the status line and headers arrive in the phone's first read.
        Writer out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.ISO_8859_1);
        out.write("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        out.flush();
      } catch (IOException e) {
        System.err.println("Connection failed: " + e.getMessage());
      }
    }
  }
}
