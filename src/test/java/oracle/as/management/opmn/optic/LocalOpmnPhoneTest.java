/*
 * Checks phones built from an instance directory. Each test writes opmn.xml and .formfactor under
 * config/OPMN/opmn of a temporary instance and points the phone at a LoopbackOpmn. It then checks
 * the header lines the server recorded. The tests expect four things: the port is taken from
 * opmn.xml, the form factor is sent as a FormFactor header, both are picked up again after the
 * files change, and a broken configuration fails with OpticBadXMLConfigException.
 */
package oracle.as.management.opmn.optic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalOpmnPhoneTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The current instance directory; write adds files to it, so a later write replaces the files of
   * the same instance.
   */
  private File instance;

  // Writes opmn.xml and .formfactor under a new instance directory; null leaves a file out.
  private String instance(String opmnXml, String formFactor) throws Exception {
    // A fresh folder on each call, so a row of badConfigurationIsRejected never sees files left by
    // an earlier row.
    instance = tmp.newFolder();
    return write(opmnXml, formFactor);
  }

  private String write(String opmnXml, String formFactor) throws Exception {
    // mkdirs returns false when the directory already exists; the result is ignored so that write
    // can rewrite an existing instance.
    File dir = new File(instance, "config/OPMN/opmn");
    dir.mkdirs();
    if (opmnXml != null) {
      Files.writeString(new File(dir, "opmn.xml").toPath(), opmnXml);
    }
    if (formFactor != null) {
      Files.writeString(new File(dir, ".formfactor").toPath(), formFactor);
    }
    return instance.getPath();
  }

  /**
   * The first notification-server holds the real port in local and 1 in remote; the second holds
   * 1. A phone that reaches the server has therefore used the local attribute of the first
   * element.
   */
  private static String opmnXml(int port) {
    return "<opmn><notification-server><port local=\"" + port + "\" remote=\"1\"/>" +
        "</notification-server><notification-server><port local=\"1\"/></notification-server></opmn>";
  }

  @Test
  public void localRequestSendsFormFactor() throws Exception {
    try (LoopbackOpmn opmn = new LoopbackOpmn(OpmnPhoneTest.OK)) {
      OpmnPhone phone = OpmnPhone.getLocalOpmnPhone(instance(opmnXml(opmn.port()), "ff1"));
      assertEquals("hello", phone.request("/ping").toString());
      // FormFactor is expected between OPMNtype and OPMNrequest, carrying the .formfactor content
      // as written.
      assertEquals("POST /connect HTTP/1.1\nContent-Length: 0\nOPMNtype: pm\nFormFactor: ff1\n" +
                   "OPMNrequest: /ping\n", opmn.requests.get(0));
    }
  }

  @Test
  public void localPhoneFollowsRestartOnNewPort() throws Exception {
    OpmnPhone phone;
    // Closing the first server frees its port, so the next LoopbackOpmn is normally given a
    // different one.
    try (LoopbackOpmn first = new LoopbackOpmn(OpmnPhoneTest.OK)) {
      phone = OpmnPhone.getLocalOpmnPhone(instance(opmnXml(first.port()), "ff1"));
      phone.request("/ping");
    }
    try (LoopbackOpmn restarted = new LoopbackOpmn(OpmnPhoneTest.OK)) {
      // Rewrites both files of the same instance; the old phone object must reach the new port and
      // send ff2 without being rebuilt.
      write(opmnXml(restarted.port()), "ff2");
      assertEquals("hello", phone.request("/ping").toString());
      assertEquals(restarted.port(), phone.getPort());
      assertTrue(restarted.requests.get(0).contains("FormFactor: ff2\n"));
    }
  }

  @Test
  public void failedCallsRetryTwiceButNeverResendShutdownOrReload() throws Exception {
    // An empty reply: the server records the request and closes without writing, so every call
    // fails.
    try (LoopbackOpmn opmn = new LoopbackOpmn("")) {
      String dir = instance(opmnXml(opmn.port()), "ff");
      assertThrows(OpticBadConnectException.class,
                   () -> OpmnPhone.getLocalOpmnPhone(dir).request("/ping"));
      // Three recordings means one first try plus two retries.
      assertEquals(3, opmn.requests.size());
      assertThrows(OpticBadConnectException.class,
                   () -> OpmnPhone.getLocalOpmnPhone(dir).request("/shutdown"));
      assertThrows(OpticBadConnectException.class,
                   () -> OpmnPhone.getLocalOpmnPhone(dir).request("/reload?process=all"));
      // 3 + 1 + 1 = 5: /shutdown and /reload are each sent once, and the reload query still
      // matches with its arguments.
      assertEquals(5, opmn.requests.size());
    }
  }

  @Test
  public void badConfigurationIsRejected() throws Exception {
    // Each row gives the opmn.xml and .formfactor contents. In order, the rows have no opmn.xml,
    // no .formfactor, text that is not XML, a port outside notification-server, a
    // notification-server without a port, a port with only remote, and a local value that is not a
    // number.
    String[][] configs = {{null, "ff"},
                          {opmnXml(6700), null},
                          {"not xml", "ff"},
                          {"<opmn><port local=\"6700\"/></opmn>", "ff"},
                          {"<opmn><notification-server/></opmn>", "ff"},
                          {"<opmn><notification-server><port remote=\"6700\"/></notification-server></opmn>", "ff"},
                          {"<opmn><notification-server><port local=\"67OO\"/></notification-server></opmn>", "ff"}};
    for (String[] config : configs) {
      String dir = instance(config[0], config[1]);
      // config[0] is the failure message, so a failing row shows its opmn.xml text.
      assertThrows(config[0], OpticBadXMLConfigException.class, () -> OpmnPhone.getLocalOpmnPhone(dir));
    }
  }
}
