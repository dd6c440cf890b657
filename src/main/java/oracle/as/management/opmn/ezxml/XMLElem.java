/*
 * An element of a parsed XML document. parse makes this the document's root element; the JDK's
 * own parser does the parsing and this class wraps the DOM element it gives.
 */
package oracle.as.management.opmn.ezxml;

import java.io.CharArrayReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLElem {
  private Element elem;

  // Parses the first len chars of buf.
  public void parse(char[] buf, int len) throws XMLException {
    try {
      InputSource source = new InputSource(new CharArrayReader(buf, 0, len));
      elem = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(source).getDocumentElement();
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new XMLException(e.getMessage(), e);
    }
  }

  // The first child element with this name, or null.
  public XMLElem getFirstChild(String name) {
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
        XMLElem child = new XMLElem();
        child.elem = (Element)n;
        return child;
      }
    }
    return null;
  }

  // The attribute's value, or null when the element does not have it.
  public String getAttribute(String name) {
    return elem.hasAttribute(name) ? elem.getAttribute(name) : null;
  }
}
