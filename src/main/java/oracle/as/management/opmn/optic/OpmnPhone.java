/*
 * Speaks a small HTTP-like request and response protocol to an OPMN server over a plain socket, or
 * over an SSL socket from OpmnSSL when a wallet is given. A query is appended to cached headers in
 * sendBuf, a new socket is dialed for every call, and the reply is parsed for its status code and
 * Content-Length into a CharBuf. Local phones read their port from opmn.xml and a form factor file
 * under the instance directory, and read both again after a failed call; remote phones keep a
 * fixed host and port. request makes a single exchange with one round of retries, while
 * startPhoneCall and duplexPhoneCall give the open connection to the caller. The call methods are
 * synchronized because sendBuf and the connection state are shared between calls.
 */
package oracle.as.management.opmn.optic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import oracle.as.management.opmn.ezxml.XMLElem;
import oracle.as.management.opmn.ezxml.XMLException;
import oracle.as.util.FileUtil;

public final class OpmnPhone {
  /**
   * Fixed start of every request: the request line, a zero Content-Length and the pm type header,
   * each ending in CRLF. constructHeaders copies it to the front of sendBuf.
   */
  private static final char[] standardRequestHeaders;

  /**
   * Header name written only for local connections, followed by the form factor file contents and
   * a CRLF.
   */
  private static final char[] formFactorHeader;

  /**
   * Last header name before the query text; the query is written right after it and completes the
   * headers.
   */
  private static final char[] opmnRequestHeader;

  /**
   * The smallest length time out in milliseconds to be used while reading or
   * connecting to a OPMN server.
   */
  protected static final int OPMN_MIN_TIMEOUT = 1000;

  /**
   * Number of attempts requestRetry makes after the first call fails; with 2, at most two more
   * calls are tried, with one sleep between them.
   */
  private static final int RETRY_COUNT = 2;

  /**
   * Pause in milliseconds before every retry except the first.
   */
  private static final long RETRY_SLEEP = 500L;

  /**
   * Number of chars taken by the single first read; the status line and all headers must arrive
   * within it or parsing fails. Also the starting value of contentLenMax.
   */
  private static final int OPMN_RESPONSE_HDR_SIZE = 512;

  /**
   * Length of "HTTP/1.1 xyz": nine chars of version and space plus a three-digit code; a shorter
   * first read is rejected.
   */
  private static final int OPMN_MIN_STATUS_LEN = 12;

  /**
   * States of the header scanner in receiveResponse; in this one the scanner is inside a line and
   * waiting for a CR.
   */
  private static final int MIDDLE = 1;

  /**
   * A CR ended a line; the next char must be LF, otherwise scanning returns to MIDDLE.
   */
  private static final int RSEEN = 2;

  /**
   * A CRLF was just seen; a second CRLF at this point is the blank line that ends the headers.
   */
  private static final int NSEEN = 3;

  /**
   * The headers ended and a non-zero content length was found, so the scanning loop stops.
   */
  private static final int DONE = 4;

  /**
   * System property that holds the connect timeout in milliseconds; when it is set, the same value
   * is also used as the read timeout.
   */
  private static final String SYSPROP_REMOTETIMEOUT = "oracle.optic.connecttimeout";

  private String formFactorPath = null;

  /**
   * Contents of the form factor file, sized by the file length; sent as the FormFactor header
   * value on local connections.
   */
  private char[] formFactor;

  private String opmnHost;

  private int opmnPort;

  /**
   * Only stored and returned by getType.
   */
  private OpmnHostPort opmnType;

  private String opmnWallet = null;

  private String opmnWalletPassword = null;

  /**
   * Built from host and port in initSocketAndHeader and reused by every dial until the next
   * refresh.
   */
  private InetSocketAddress opmnSockAddr;

  /**
   * Holds the outgoing request: cached headers up to sendBufQueryStartPos, then the current query
   * and the closing CRLFs. It grows in constructRequest when a query does not fit and keeps the
   * larger size afterwards.
   */
  private char[] sendBuf = new char[1024];

  /**
   * Number of chars in sendBuf that belong to the current request; set by constructRequest.
   */
  private int sendBufLen = 0;
  
  /**
   * Index just after "OPMNrequest: " where each query is written, so the headers are built once
   * and reused.
   */
  private int sendBufQueryStartPos = 0;

  /**
   * Set only by getLocalOpmnPhone; decides whether the form factor header is sent and whether a
   * failed connection can be refreshed.
   */
  private boolean isLocalConnection = false;

  private String oracleInstance = null;

  /* True if opmnHost, opmnWallet, opmnWalletPassword, and formFactor are up to date */
  private boolean connectionIsValid = true;
    
  /**
   * False until initSocketAndHeader has run; set back to false after a local refresh so the
   * headers and address are rebuilt with the new port and form factor.
   */
  private boolean inited = false;

  /**
   * The default time out in milliseconds to be used while connecting to an
   * OPMN server without a wallet.
   */
  protected static final int OPMN_CONNECT_TIMEOUT = 15000;
  
  static {
    standardRequestHeaders = ("POST /connect HTTP/1.1\r\n" +
                              "Content-Length: 0\r\n" +
                              "OPMNtype: pm\r\n").toCharArray();
    
    formFactorHeader = ("FormFactor: ").toCharArray();
    
    opmnRequestHeader = ("OPMNrequest: ").toCharArray(); 
    
  }

  /**
   * Builds a phone to OPMN on localhost for the given instance directory, taking the port from
   * config/OPMN/opmn/opmn.xml. isLocalConnection and the form factor path must be set before
   * refreshFormFactor, because that method reads nothing for non-local phones. A missing or
   * unreadable file surfaces as OpticBadXMLConfigException.
   */
  public static OpmnPhone getLocalOpmnPhone(String oracleInstance)
      throws OpticBadXMLConfigException, OpticBadConnectException {
    int opmnPort = getPortFromOpmnXml(oracleInstance);

    OpmnPhone phone = new OpmnPhone("localhost", opmnPort);

    File oracleInstanceFile = new File(oracleInstance);
    File formFactorFile = FileUtil.concatNames(oracleInstanceFile, "config",
                                               "OPMN", "opmn", ".formfactor");

    phone.setFormFactorPath(formFactorFile.toString());
    phone.isLocalConnection = true;
    phone.oracleInstance = oracleInstance;
    phone.refreshFormFactor();
    return phone;
  }

  /**
   * Remote phone without a wallet: it dials plain sockets, sends no form factor and cannot refresh
   * its port after a failure.
   */
  public static OpmnPhone getRemoteOpmnPhone(String host, int port) {
    return new OpmnPhone(host, port);
  }

  /**
   * Remote phone whose wallet, if non-null, makes dialOpmn use OpmnSSL and a default connect
   * timeout of 30000 ms.
   */
  public static OpmnPhone getRemoteOpmnPhone(String host, int port,
                                             String wallet,
                                             String walletPassword) {
    OpmnPhone phone = new OpmnPhone(host, port);
    phone.setWalletInfo(wallet, walletPassword);
    return phone;
  }

  private OpmnPhone(String host, int port) {
    this.opmnHost = host;
    this.opmnPort = port;
  }

  private void setWalletInfo(String walletPath, String walletPassword) {
    opmnWallet = walletPath;
    opmnWalletPassword = walletPassword;
  }

  private void setFormFactorPath(String formFactorPath) {
    this.formFactorPath = formFactorPath;
  }

  /**
   * Passes a null host and port 0 to the full constructor.
   */
  public OpmnPhone(OpmnHostPort type, String oracleHome) {
    this(null, 0, type, oracleHome);
  }

  public OpmnPhone(String host, int port, OpmnHostPort type, String oracleHome) {
    this(host, port, type, oracleHome, null, null);
  }

  /**
   * The public constructors leave isLocalConnection false, so these phones act as remote ones.
   * oracleInstance is taken from the oracle.instance system property but is read only during a
   * local refresh.
   */
  public OpmnPhone(String host, int port, OpmnHostPort type,
                   String oracleHome, String walletPath, String walletPass) {
    this.opmnHost = host;
    this.opmnPort = port;
    this.opmnType = type;
    this.opmnWallet = walletPath;
    this.opmnWalletPassword = walletPass;
    this.oracleInstance = System.getProperty("oracle.instance");
  }

  /*
   * Make a higher level request (such as ping, lookup, etc). Attempts to detect
   * opmn port changes as well as opmn restarts, automatically changing
   * socketaddr in the event of a port change
   */
  synchronized CharBuf request(String query) throws OpticBadConnectException {
    // Every exchange opens and closes its own socket through makePhoneCall; only an
    // OpticBadConnectException leads to the retry path below.
    CharBuf response = null;
    try {
      response = makePhoneCall(query);
    } catch (OpticBadConnectException e) {
      // The flag is cleared before requestRetry so that the nested request calls see it false:
      // they refresh first and do not start another round of retries, which limits retrying to one
      // level. For remote phones refreshConnectionInfo then throws on every retry, so requestRetry
      // returns null.
      if (connectionIsValid) {
        //Only retry once
        connectionIsValid = false;
        response = requestRetry(query);
        // A remote phone has nothing to refresh, so it is marked valid again and its next call
        // dials the server instead of failing at once.
        if (!isLocalConnection) {
          connectionIsValid = true;
        }
      }

      //If there was earlier successful retry, resp is not null
      if (response == null) {
        // All retries failed or were skipped, so the caller gets the first failure rather than a
        // retry's error.
        throw e;
      }
    }

    // All connection state has now been refreshed once - no need to try to
    // refresh on each call.
    connectionIsValid = true;
    return response;
  }


  /**
   * Not synchronized itself; it relies on request holding the lock while sendBuf is filled and
   * sent.
   */
  private CharBuf makePhoneCall(String query)
      throws OpticBadConnectException {
    Writer sockWriter = null;
    Reader sockReader = null;
    CharBuf response = null;
    
    // Refreshes local settings if needed, writes the query into sendBuf and connects; sendBufLen
    // is valid only after this call.
    Socket sock = getSocketForCall(query);

    // Get our input and output channels
    try {
      sockWriter = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
      sockReader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
    } catch (IOException e) {
      // ignoreEx is true on error paths so that a failure while closing does not hide the original
      // error.
      sockClose(sock, sockWriter, sockReader, true);
      throw new OpticBadConnectException("Error connecting to OPMN: " +
                                         e.getMessage(), e);
    }

    // Write request and read response.
    try {
      sendRequest(sockWriter, sendBuf, sendBufLen);
      // Blocks until the headers and Content-Length chars arrive or the peer closes; a read
      // timeout applies only when oracle.optic.connecttimeout is set.
      response = receiveResponse(sockReader);
    } catch (OpticBadConnectException e) {
      sockClose(sock, sockWriter, sockReader, true);
      throw e;
    }

    // A normal close passes false, so a failure while closing is reported as
    // OpticBadConnectException even though the response was already read.
    sockClose(sock, sockWriter, sockReader, false);

    // Show the connection is up to date.  That avoids repeated and unnecessary
    // refreshing of the configuration on each call.
    connectionIsValid = true;
    return response;
  }

  /**
   * Sends the query and returns the raw socket input without parsing any headers, and makes no
   * retry on failure. The socket stays open and the caller must close it; closing the returned
   * stream closes the socket.
   */
  synchronized InputStream startPhoneCall(String query)
      throws OpticBadConnectException {
    Writer sockWriter = null;

    Socket sock = getSocketForCall(query);
    // Get our output channel
    try {
      sockWriter = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
    } catch (IOException e) {
      sockClose(sock, sockWriter, null, true);
      throw new OpticBadConnectException("Error connecting to OPMN: " +
                                         e.getMessage(), e);
    }

    // Write request.
    try {
      sendRequest(sockWriter, sendBuf, sendBufLen);
    } catch (OpticBadConnectException e) {
      sockClose(sock, sockWriter, null, true);
      throw e;
    }

    InputStream input;
    try {
      // The writer is left open because closing it would close the socket.
      input = sock.getInputStream();
    } catch (IOException e) {
      sockClose(sock, sockWriter, null, true);
      throw new OpticBadConnectException("Error connecting to OPMN: " +
                                         e.getMessage(), e);
    }

    // Show the connection is up to date. That avoids repeated and unnecessary
    // refreshing of the configuration on each call.
    connectionIsValid = true;
    return input;
  }

  // Begins a long-lived connection to opmn: the request is written here and
  // all receiving is done by the caller through the returned socket
  synchronized Socket duplexPhoneCall(String query)
      throws OpticBadConnectException {
    // Returns the whole connected socket after the request is written, so the caller owns it and
    // must close it. connectionIsValid is not changed here.
    Writer sockWriter = null;
 
    Socket sock = getSocketForCall(query);
    // Get our output channel
    try {
      sockWriter = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
    } catch (IOException e) {
      sockClose(sock, sockWriter, null, true);
      throw new OpticBadConnectException("Error connecting to OPMN: " +
                                         e.getMessage(), e);
    }

    // Write request.
    try {
      sendRequest(sockWriter, sendBuf, sendBufLen);
    } catch (OpticBadConnectException e) {
      sockClose(sock, sockWriter, null, true);
      throw e;
    }
    return sock;
  }
  
  private Socket getSocketForCall(String query)
    throws OpticBadConnectException{
    // Shared setup for all three call styles. The order matters: the refresh may change the port
    // and form factor and clear inited, so the headers and address are rebuilt before the query is
    // appended and the socket dialed.
    // Refresh connection information if necessary (port and form factor
    // for local connections).
    refreshConnectionInfo();

    // Initialize socket address and the request headers up to and including
    // "OPMNrequest: " if necessary. This is redone only when the
    // connection information was refreshed.
    if (!inited) {
      initSocketAndHeader();
      inited=true;
    }
    // Must follow initSocketAndHeader because it writes from sendBufQueryStartPos, which
    // constructHeaders sets.
    constructRequest(query);
    return dialOpmn();
  }

  // Called when there is a problem with the connection. Retries the request
  // a few times; shutdown and reload requests are not retried.
  private CharBuf requestRetry(String query) {
    // Returns null when the query contains /shutdown or /reload, or when every attempt fails.
    CharBuf cb = null;

    // A query containing /shutdown or /reload is never sent again; the null result makes request
    // rethrow the original failure.
    if (query.indexOf("/shutdown") != -1 || query.indexOf("/reload") != -1) {
      return cb;
    }

    // Retry a few times, since OPMN may have been restarted.
    for (long retrycnt = 0; retrycnt < RETRY_COUNT && cb == null; retrycnt++) {
      if (retrycnt > 0) {
        try {
          Thread.sleep(RETRY_SLEEP);
        } catch (Exception e) {
        } // Ignore
      }

      try {
        // Re-enters request while this thread already holds the lock. connectionIsValid is false
        // here, so the call refreshes connection info first and does not retry again if it fails.
        cb = request(query);
      } catch (OpticException e) {
        cb = null;
      }
    }

    return cb;
  }

  // Clean up the socket and related writers, readers
  private void sockClose(Socket s, Writer w, Reader r, boolean ignoreEx)
      throws OpticBadConnectException {
    // Closes the writer, then the reader, then the socket; any argument may be null, as when setup
    // failed before a stream existed.
    try {
      if (w != null) {
        w.close();
      }
      if (r != null) {
        r.close();
      }
      if (s != null) {
        s.close();
      }
    } catch (IOException e) {
      if (!ignoreEx)
        throw new OpticBadConnectException("Error closing client connection to OPMN: " +
                                           e.getMessage(), e);
      // else nothing -- ignoring
    }
  }

  // If the connection is not valid and this is a local connection, the form
  // factor and the port from opmn.xml are re-read and the socket address and
  // headers are marked for re-initialization.
  //
  // For remote connections an invalid connection cannot be refreshed, so an
  // exception is thrown.

  // Since refreshFormfactor which is used in here throws OpticBadXMLConfigException, 
  // we throw OpticBadConnectException
  private void refreshConnectionInfo()
      throws OpticBadConnectException {
    /* Refresh opmn port info if local (it can change on restarts, and refresh wallet and formfactor) */
    if (!connectionIsValid) {
      // Nothing happens while the connection is valid, so the files are read again only after a
      // failed call.
      if (!isLocalConnection) {
        String hostPort = opmnHost + ":" + opmnPort;
        throw new OpticBadConnectException("Unable to find OPMN server" + hostPort);
      } else {
        try {
          // The form factor is read before the port; clearing inited makes getSocketForCall
          // rebuild the headers and the socket address from the new values.
          refreshFormFactor();
          opmnPort = getPortFromOpmnXml(oracleInstance);
          inited=false;
        } catch (OpticBadXMLConfigException e) {
          // The XML error is wrapped so that callers of the call methods only need to handle
          // OpticBadConnectException.
          throw new OpticBadConnectException("Error parsing opmn.xml: ", e);
        }
      }
    }
  }

  // This will set up our connection information and initialize the outgoing
  // socket data
  private void initSocketAndHeader()
      throws OpticBadConnectException {

    // The headers are rewritten from the start of sendBuf; the next constructRequest overwrites
    // any old query after them.
    sendBufLen = 0;            
    constructHeaders();     

    try {
      // Built once per refresh; InetSocketAddress resolves the host name here, and the failures
      // caught below are reported with the host and port.
      opmnSockAddr = new InetSocketAddress(opmnHost, opmnPort);
    } catch (Exception e) {
      throw new OpticBadConnectException("Unable to create socket for host:port " +
                                         opmnHost + ":" + opmnPort +
                                         ".  Reason: " + e.getMessage(), e);
    }
  }

  /**
   * The port is the numeric local attribute of the first port element inside the first
   * notification-server element of opmn.xml.
   */
  private static int getPortFromOpmnXml(String oracleInstance)
      throws OpticBadXMLConfigException {
    File oracleInstanceFile = new File(oracleInstance);
    File opmnXml = FileUtil.concatNames(oracleInstanceFile, "config", "OPMN",
                                        "opmn", "opmn.xml");
    String opmnXmlPath = opmnXml.toString();
    XMLElem configuration = parseConf(opmnXmlPath);
    return parsePort(configuration);
  }

  /**
   * Does nothing for remote phones. The buffer is sized from the file length and filled with one
   * read; a read error becomes OpticBadXMLConfigException naming the path.
   */
  private void refreshFormFactor()
      throws OpticBadXMLConfigException {
    // Refresh form factor if local connection
    if (isLocalConnection) {
      File formFactorFile = new File(formFactorPath);
      formFactor = new char[(int)formFactorFile.length()];
      try {
        FileReader reader = new FileReader(formFactorFile);
        reader.read(formFactor, 0, formFactor.length);
        reader.close();
      } catch (IOException ioe) {
        throw new OpticBadXMLConfigException("Error reading formFactorFile: " +
                                 formFactorPath + " (" + ioe.getMessage() + ")", ioe);
      }
    }
  }
  
  
  // Sets up the request headers in sendBuf up to and including
  // "OPMNrequest: ". This part does not change for each successive Optic call
  // but is re-constructed when the connection information is refreshed
  private void constructHeaders() {
    // Writes into sendBuf without growing it: the standard headers, then for local phones
    // "FormFactor: " with the form factor chars and a CRLF, then "OPMNrequest: ". For a remote
    // phone, sendBufQueryStartPos ends up as the standard block length plus the length of
    // "OPMNrequest: ".
    int pos = 0;
    int srclen;
    
    // Standard request header
    srclen = standardRequestHeaders.length;
    System.arraycopy(standardRequestHeaders, 0, sendBuf, pos, srclen);
    pos += srclen;
  
    // Put in FormFactor header
    if (isLocalConnection) {
      srclen = formFactorHeader.length;
      System.arraycopy(formFactorHeader, 0, sendBuf, pos, srclen);
      pos += srclen;
  
      srclen = formFactor.length;
      System.arraycopy(formFactor, 0, sendBuf, pos, srclen);
      pos += srclen;
  
      sendBuf[pos++] = '\r';
      sendBuf[pos++] = '\n';
    }

    // Put in OPMNrequest part of request header
    srclen = opmnRequestHeader.length;
    System.arraycopy(opmnRequestHeader, 0, sendBuf, pos, srclen);
    pos += srclen;
    
    // Records where queries start, so later calls reuse the headers without rebuilding them.
    sendBufQueryStartPos = pos;
  }  	
  	
  //For a query, the headers up to and including 'OPMNrequest: ' are already in
  //sendBuf; append the query and the final 4 \r\n characters at the end
  private void constructRequest(String query) {
    // Appends the query after the cached headers and ends it with two CRLFs: one ends the
    // OPMNrequest line and one is the blank line that ends the headers.
    char[] queryBuf = query.toCharArray(); 

    
    int srclen;
    int pos = sendBufQueryStartPos;
    int buflen = sendBuf.length;
    
    //Make sure a very large query is never truncated to fit the existing buffer
    
    srclen = queryBuf.length;
    //We need to make sure we include the last 4 characters
    int totallen = srclen + pos + 4 + 1;
    
	//If the current buffer is not large enough, allocate a new one
	if (buflen < totallen) {
	  //Keep the headers already written up to pos
	  char[] tmpBuf = sendBuf;
      // When the buffer is too small, a new one of exactly the needed size replaces it and the
      // cached headers are copied over. For example, with headers ending at 60 and a 2000-char
      // query, totallen is 60 + 2000 + 4 + 1 = 2065. The larger buffer is kept for later calls.
      sendBuf = new char[totallen];
      System.arraycopy(tmpBuf, 0, sendBuf, 0, pos);
	}
    
    System.arraycopy(queryBuf, 0, sendBuf, pos, srclen);
    pos += srclen;
    
    sendBuf[pos++] = '\r';
    sendBuf[pos++] = '\n';
    sendBuf[pos++] = '\r';
    sendBuf[pos++] = '\n';
    
    // The length counts only the headers, the query and the four closing chars; the extra slot
    // reserved above is not sent.
    sendBufLen = pos;
  }

  /*
   * Dial opmn
   */
  private Socket dialOpmn()
      throws OpticBadConnectException {
    // Connect timeout: the system property if set, raised to at least 1000 ms; otherwise 30000 ms
    // with a wallet and OPMN_CONNECT_TIMEOUT without one. For example, a property value of 200
    // becomes 1000.
    int iTimeOut;
    String sTimeOut;
    Socket socky;
    sTimeOut = System.getProperty(SYSPROP_REMOTETIMEOUT);

    if (sTimeOut != null) {
      try {
        iTimeOut = Integer.parseInt(sTimeOut);
      } catch (NumberFormatException e) {
        throw new OpticBadConnectException("Invalid value for " +
                                           SYSPROP_REMOTETIMEOUT + " (" +
                                           sTimeOut + ")", e);
      }
      // Min connect timeout if too small
      if (iTimeOut < OPMN_MIN_TIMEOUT) {
        iTimeOut = OPMN_MIN_TIMEOUT;
      }
    } else // Set to the default value
    {
      if (opmnWallet != null) // setting this high for ssl
        iTimeOut = 30000;
      else
        iTimeOut = OPMN_CONNECT_TIMEOUT;
    }

    // With a wallet, the socket comes from OpmnSSL, which receives the wallet, its password, the
    // address and the timeout.
    if (opmnWallet != null) {
      socky = OpmnSSL.getSecureSocket(opmnWallet, opmnWalletPassword,
                                      opmnSockAddr, iTimeOut);
    } else {
      // Open a socket if not using a wallet
      try {
        socky = new Socket();
        // The timeout here covers only establishing the connection; a timeout is reported apart
        // from other connect errors.
        socky.connect(opmnSockAddr, iTimeOut);
      } catch (SocketTimeoutException e) {
        throw new OpticBadConnectException("Connection timed out (" +
                                           iTimeOut + " ms) to OPMN at " +
                                           opmnSockAddr.getHostName() + ":" +
                                           opmnSockAddr.getPort(), e);
      } catch (IOException e) {
        throw new OpticBadConnectException("Error connecting to OPMN at " +
                                           opmnSockAddr.getHostName() + ":" +
                                           opmnSockAddr.getPort() + " -- " +
                                           e.getMessage(), e);
      }
    }
  
    // The read timeout is set only when the property is given. Otherwise reads keep the socket's
    // default, which for a plain Socket is 0, meaning reads wait indefinitely.
    if (sTimeOut != null) {
      try {
        socky.setSoTimeout(iTimeOut);
      } catch (IOException e) {
        throw new OpticBadConnectException("Error setting socket timeout (" +
                                           iTimeOut + ") for " +
                                           opmnSockAddr.getHostName() + ":" +
                                           opmnSockAddr.getPort() + " -- " +
                                           e.getMessage(), e);
      }
    }

    return socky;
   }

  //Writes the request buffer to the given writer and flushes it
  private void sendRequest(Writer sockWriter, char[] reqBuf, int reqBufLen)
    throws OpticBadConnectException {
    // Writes exactly reqBufLen chars, so leftover chars from a longer earlier request are not
    // sent. The flush is needed because the writer is buffered and the reply is read right after.
    try {
      sockWriter.write(reqBuf, 0, reqBufLen);
    } catch (IOException e) {
        throw new OpticBadConnectException("Error sending request to OPMN", e);
    }
    try {
      sockWriter.flush();
    } catch (IOException e) {
        throw new OpticBadConnectException("Error flushing write connection to OPMN", e);
    }
  }


  /**
   * Starting capacity of each response buffer. It is raised to the largest Content-Length seen so
   * that later responses of similar size fit without growing, and it is never lowered.
   */
  private int contentLenMax = OPMN_RESPONSE_HDR_SIZE;

  /*
   * Receive the response and parse into a chunk
   */
  private CharBuf receiveResponse(Reader sockReader)
    throws OpticBadConnectException {
    // Reads once, up to 512 chars, checks the status code and scans the headers for
    // Content-Length. It then moves any body chars already read to the front of the buffer and
    // reads the rest. An empty buffer is returned when Content-Length is 0 or absent.
    int nb, i;
    int state;
    String hdrNam;
    String hdrVal;
    String statStr;
    
    int lineStart;
    int colonPos;
    int contentLen;
    int hdrEndPos = 0;
    int bytesWant;
    int bytesGot;

    CharBuf respBuf = new CharBuf(contentLenMax);
    /*
     * Read the response headers We will read a fixed sized (512 character)
     * portion of the response and find the headers and the response code in it.
     * Any data which is read past the headers will be saved as the beginning of
     * the response content.
     */
    try {
      nb = sockReader.read(respBuf.buf, 0, OPMN_RESPONSE_HDR_SIZE);
    } catch (IOException e) {
      throw new OpticBadConnectException("Error while reading OPMN response headers: " +
                        e.getMessage(), e);
    }

    // Marks the chars just read as used in respBuf.
    respBuf.advance(nb);

    /*
     * Need at least the start line up to and including the status code.
     */
    if (nb < OPMN_MIN_STATUS_LEN) {
      throw new OpticBadConnectException("Too few bytes (" + nb +
                                         ") received from OPMN response");
    }

    /*
     * Status code will be in the startline, which is "HTTP/1.1 xyz ", where xyz
     * is the return code. If it is not a number, that is caught below.
     */

    statStr = new String(respBuf.buf, 9, 3);

    // For "HTTP/1.1 200 OK", chars 9 to 11 are "200". Parsing only proves the code is a number, so
    // a status such as 500 is not rejected here.
    try {
      Integer.parseInt(statStr);
    } catch (NumberFormatException e) {
      throw new OpticBadConnectException("Bad response code obtained from OPMN: "
                                         + statStr);
    }

    /*
     * Parse headers character by character. We are interested in the
     * Content-Length header here, the rest are ignored. See the definitions
     * of the states above.
     */

    state = MIDDLE;
    // Scanning starts at index 12, still inside the status line; because lineStart and colonPos
    // are both 0, the status line is never taken as a header.
    lineStart = 0;
    colonPos = 0;
    contentLen = 0;

    // We already got the first 12 characters above
    for (i = OPMN_MIN_STATUS_LEN; i < nb && state != DONE; i++) {
      switch (state) {
      case MIDDLE: // Looking for \r
        if (respBuf.buf[i] == '\r') {
          state = RSEEN;
          // A header is taken only if the line had a colon and at least one char after ": ". For
          // example, for "Content-Length: 42" starting at 40, colonPos is 54, the name spans 40 to
          // 53, and the value runs from 56 up to the CR at 58, giving "42".
          if ((colonPos != lineStart) && ((colonPos + 2) < i)) {
            // Sure to be safe here - we do not want any runtime out-of-bounds
            // exceptions
            hdrNam = new String(respBuf.buf, lineStart, colonPos - lineStart);
            hdrVal = new String(respBuf.buf, colonPos + 2, i - (colonPos + 2));
            if (hdrNam.equals("Content-Length")) {
              try {
                contentLen = Integer.parseInt(hdrVal);
              } catch (NumberFormatException e) {
                throw new OpticBadConnectException("Bad Content-Length value from opmn: " +
                                                   hdrVal);
              }
            }
          }
        } else if (respBuf.buf[i] == ':') {
          // Note there can be multiple colons on the line, we are only taking
          // the first since that at least handles the date sent in the Date: header
          if (colonPos == lineStart) {
            // Only the first colon on a line counts, so a value that contains colons, such as a
            // Date header, stays whole.
            colonPos = i; // Save first colon location on the line
          }
        }
        break;

      case RSEEN: // \r seen... looking for \n
        if (respBuf.buf[i] == '\n') {
          state = NSEEN;
        } else
          // Oops! not \n, back to MIDDLE state
          state = MIDDLE;
        break;

      case NSEEN: // Looking for \r\n (blank line indicating end of headers)
        // Sure to be safe here so we don't catch an out of bounds index
        if ((respBuf.buf[i] == '\r') && (i + 1 < nb) && (respBuf.buf[i + 1] == '\n')) {
          hdrEndPos = i + 2; // Skip headers and CRLF
          if (contentLen == 0) {
            // No content to be read - just return
            respBuf.setUsed(0);
            return respBuf;
          }
          state = DONE;
        } else {
          // Start all over in MIDDLE
          lineStart = i;
          // The new line starts at i; setting colonPos equal to lineStart means no colon has been
          // seen yet.
          colonPos = i;
          state = MIDDLE;
        }
        break;
      } // switch
    } // for loop

    // Reached when the blank line was not found within the first read.
    if (state != DONE) {
      throw new OpticBadConnectException("Error parsing OPMN response headers (bad/incomplete)");
    }

    if (contentLenMax < contentLen) {
      contentLenMax = contentLen; // persist buffer size for the next time
    }

    // Copy any remaining data into the front of our buffer
    bytesGot = nb - hdrEndPos;
    bytesWant = contentLen - bytesGot;
  
    System.arraycopy(respBuf.buf, hdrEndPos, respBuf.buf, 0, bytesGot);
    respBuf.setUsed(bytesGot);
  
    if (bytesWant > 0) {
      respBuf.reserve(bytesWant);
    }

    // Read whatever else is needed from opmn
    while (bytesWant > 0) {
      try {
        // Reads straight into the buffer after the chars already held; each read may return fewer
        // chars than requested.
        nb = sockReader.read(respBuf.buf, bytesGot, bytesWant);
      } catch (IOException e) {
          throw new OpticBadConnectException("Error reading OPMN response content", e);
      }
      // A peer that closes before the whole body arrived must not pass for a complete reply.
      if (nb == -1) {
        throw new OpticBadConnectException("Incomplete OPMN response content: got " + bytesGot +
                                           " of " + contentLen + " chars");
      }
      bytesGot += nb;
      bytesWant -= nb;
      respBuf.advance(nb);
    }

    // Done
    return respBuf;
  }

  public String getHost() {
    return this.opmnHost;
  }

  /**
   * For local phones the value changes after a refresh reads opmn.xml again.
   */
  public int getPort()
      throws OpticBadConnectException {

    return this.opmnPort;
  }

  public OpmnHostPort getType() {
    return this.opmnType;
  }

  /**
   * parse a configuration XMLElem loaded from a file
   */
  private static XMLElem parseConf(String path)
      throws OpticBadXMLConfigException {
    // Reads the whole file with one read into a buffer sized by its length, and gives the parser
    // only the readlen chars actually read.
    File opmnConf = new File(path);

    char[] buf = new char[(int)opmnConf.length()];
    int readlen = 0;

    // Read the configuration file into buf
    try {
      Reader reader = new BufferedReader(new FileReader(opmnConf));
      readlen = reader.read(buf, 0, buf.length);
      reader.close();
    } catch (IOException ioe) {
      String errorString = "Error reading opmn.xml\nMessage:{" + ioe.getMessage() +
          "}\n" + "Filename:{" + path + "}\n";
      throw new OpticBadXMLConfigException(errorString, ioe);
    }

    // Parse the configuration into an XMLElem
    XMLElem confElem = new XMLElem();
    try {
      confElem.parse(buf, readlen);
      return confElem;
    } catch (XMLException e) {
      String errorString = "Error parsing opmn.xml\nMessage:{" + e.getMessage() +
          "}\n" + "Filename:{" + path + "}\n";
      throw new OpticBadXMLConfigException(errorString, e);
    }
  }

  private static int parsePort(XMLElem e) throws OpticBadXMLConfigException {
    String portStr;
    int port;
    // Each lookup takes only the first matching child, so later notification-server or port
    // elements are ignored.
    XMLElem elem = e.getFirstChild("notification-server");

    if (elem == null)
      throw new OpticBadXMLConfigException("Error parsing opmn.xml to get port: could not find <notification-server> element");

    elem = elem.getFirstChild("port");

    if (elem == null)
      throw new OpticBadXMLConfigException("Error parsing opmn.xml to get port: could not find <port> element within <notification-server>");

    // Only the local attribute is used; a missing element, a missing attribute or a non-numeric
    // value each give OpticBadXMLConfigException.
    portStr = elem.getAttribute("local");

    if (portStr == null)
      throw new OpticBadXMLConfigException("Error parsing opmn.xml to get local port: could not find request attribute within <port> element");

    try {
      port = Integer.parseInt(portStr);
    } catch (NumberFormatException nfe) {
      throw new OpticBadXMLConfigException("Error parsing opmn.xml to get local port: " +
                               portStr + ".  Invalid port number configured");
    }

    return port;
  }
}
