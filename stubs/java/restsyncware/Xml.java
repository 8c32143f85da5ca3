// Stands in for the app's server (RestSyncWare): XML helpers of the local replacement.
package restsyncware;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Parsing, lookup and compact writing of the XML the client sends and reads. */
final class Xml {

	private Xml() {}

	static Document newDocument() throws Exception {
		return builder().newDocument();
	}

	/** Parses a request body; null when it is empty or not XML. */
	static Element parse(byte[] body) {
		try {
			if (body == null || body.length == 0) return null;
			return builder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		try {
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// parser without this feature
		}
		return f.newDocumentBuilder();
	}

	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		if (e == null) return list;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) list.add((Element) n);
		return list;
	}

	static Element child(Element e, String name) {
		for (Element c : children(e))
			if (c.getNodeName().equals(name)) return c;
		return null;
	}

	/** Text of the named direct child, or null. */
	static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent();
	}

	/** Text of the first descendant with this name, or null. */
	static String deepText(Element e, String name) {
		if (e == null) return null;
		Node n = e.getElementsByTagName(name).item(0);
		return n == null ? null : n.getTextContent();
	}

	/**
	 * A Change: each element sent replaces the stored ones of its name, in their place; elements not
	 * sent stay as they were.
	 */
	static Element merge(Element stored, Element change) {
		if (stored == null || change == null) return stored == null ? change : stored;
		Map<String, Node> last = new HashMap<>();
		for (Element c : children(change)) {
			String name = c.getNodeName();
			Node copy = stored.getOwnerDocument().importNode(c, true);
			if (last.containsKey(name)) {
				stored.insertBefore(copy, last.get(name).getNextSibling());
			} else {
				Element first = child(stored, name);
				if (first == null) stored.appendChild(copy);
				else {
					stored.replaceChild(copy, first);
					for (Element old : children(stored))
						if (old != copy && old.getNodeName().equals(name)) stored.removeChild(old);
				}
			}
			last.put(name, copy);
		}
		return stored;
	}

	static String escape(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/** {@code <name>text</name>}, escaped; nothing when text is null. */
	static String tag(String name, Object text) {
		return text == null ? "" : "<" + name + ">" + escape(String.valueOf(text)) + "</" + name + ">";
	}

	/** Writes an element with no whitespace added. */
	static void write(Node n, StringBuilder b) {
		if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
			b.append(escape(n.getNodeValue()));
		} else if (n.getNodeType() == Node.ELEMENT_NODE) {
			b.append('<').append(n.getNodeName()).append('>');
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) write(c, b);
			b.append("</").append(n.getNodeName()).append('>');
		}
	}

	/** The children of e written one after another. */
	static String inner(Element e) {
		StringBuilder b = new StringBuilder();
		if (e != null)
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) write(c, b);
		return b.toString();
	}
}
