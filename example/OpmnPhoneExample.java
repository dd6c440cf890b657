/*
 * Makes one request through OpmnPhone and prints the reply body. It lives in the optic package
 * because request is package-private.
 *
 *   OpmnPhoneExample INSTANCE_DIR QUERY                  local phone, port from opmn.xml
 *   OpmnPhoneExample HOST PORT QUERY [WALLET PASSWORD]   remote phone, TLS when a wallet is given
 */
package oracle.as.management.opmn.optic;

public class OpmnPhoneExample {
  public static void main(String[] args) {
    OpmnPhone phone;
    String query;
    try {
      if (args.length == 2) {
        phone = OpmnPhone.getLocalOpmnPhone(args[0]);
        query = args[1];
      } else if (args.length == 3 || args.length == 5) {
        int port = Integer.parseInt(args[1]);
        phone = args.length == 3 ? OpmnPhone.getRemoteOpmnPhone(args[0], port)
            : OpmnPhone.getRemoteOpmnPhone(args[0], port, args[3], args[4]);
        query = args[2];
      } else {
        System.err.println("usage: OpmnPhoneExample INSTANCE_DIR QUERY\n" +
                           "       OpmnPhoneExample HOST PORT QUERY [WALLET PASSWORD]");
        System.exit(2);
        return;
      }
      System.out.print(phone.request(query));
    } catch (OpticException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
