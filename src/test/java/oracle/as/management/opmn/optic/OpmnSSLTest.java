/*
 * Uses keytool to make a wallet directory whose ewallet.p12 holds one RSA key pair for
 * CN=localhost, then serves LoopbackOpmn over TLS with that key. With the right password, OpmnSSL
 * uses the same store as trust material, so the phone accepts the server's self-signed
 * certificate. With a wrong password the phone must fail with OpticBadConnectException.
 */
package oracle.as.management.opmn.optic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpmnSSLTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void walletPhoneTalksTlsAndRefusesWrongPassword() throws Exception {
    File wallet = tmp.newFolder();
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "opmn",
                                   "-dname", "CN=localhost", "-storetype", "PKCS12",
                                   "-keystore", new File(wallet, "ewallet.p12").getPath(),
                                   "-storepass", "welcome1").inheritIO().start();
    // A nonzero exit code means the key store was not written, and the rest of the test would fail
    // for the wrong reason.
    assertEquals(0, p.waitFor());

    char[] pass = "welcome1".toCharArray();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(KeyStore.getInstance(new File(wallet, "ewallet.p12"), pass), pass);
    SSLContext context = SSLContext.getInstance("TLS");
    // The server only needs its own key to present the certificate, so it is given no trust
    // managers.
    context.init(kmf.getKeyManagers(), null, null);
    try (LoopbackOpmn opmn = new LoopbackOpmn(context.getServerSocketFactory().createServerSocket(
             0, 50, InetAddress.getLoopbackAddress()), OpmnPhoneTest.OK)) {
      OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port(), wallet.getPath(), "welcome1");
      assertEquals("hello", phone.request("/ping").toString());

      // Opening the PKCS12 store with the wrong password fails in KeyStore.getInstance, which
      // getSecureSocket wraps as OpticBadConnectException.
      OpmnPhone wrong = OpmnPhone.getRemoteOpmnPhone("localhost", opmn.port(), wallet.getPath(), "welcome2");
      assertThrows(OpticBadConnectException.class, () -> wrong.request("/ping"));
    }
  }
}
