/*
 * Dials OPMN over TLS with a wallet: a directory holding ewallet.p12, a PKCS12 key store opened by
 * the wallet password, whose key and certificates serve as both key and trust material.
 */
package oracle.as.management.opmn.optic;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

final class OpmnSSL {
  static Socket getSecureSocket(String wallet, String password,
                                InetSocketAddress addr, int timeout)
      throws OpticBadConnectException {
    SSLSocket sock = null;
    try {
      char[] pass = password.toCharArray();
      KeyStore keys = KeyStore.getInstance(new File(wallet, "ewallet.p12"), pass);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, pass);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keys);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

      sock = (SSLSocket)context.getSocketFactory().createSocket();
      sock.connect(addr, timeout);
      // Handshake now, within the same timeout, so a peer that does not speak TLS or does not
      // accept the wallet fails here; reads then wait as on a plain socket unless dialOpmn says.
      sock.setSoTimeout(timeout);
      sock.startHandshake();
      sock.setSoTimeout(0);
      return sock;
    } catch (IOException | GeneralSecurityException e) {
      try {
        if (sock != null) {
          sock.close();
        }
      } catch (IOException ignored) {
      } // The dial error below is the one that matters
      throw new OpticBadConnectException("Error connecting over SSL to OPMN at " +
                                         addr.getHostName() + ":" + addr.getPort() +
                                         " -- " + e.getMessage(), e);
    }
  }
}
