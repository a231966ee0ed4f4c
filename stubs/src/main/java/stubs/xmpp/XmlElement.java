// Stands in for the PBX's XMPP server: the element tree that stanzas are read into and written from.
package stubs.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class XmlElement {
	final String name;
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<>();
	/** XmlElement or String (text). */
	final List<Object> children = new ArrayList<>();

	XmlElement(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	/** Reads the element the reader stands on, through its end tag. */
	static XmlElement read(XMLStreamReader r) throws XMLStreamException {
		XmlElement e = new XmlElement(r.getLocalName(), r.getNamespaceURI() == null ? "" : r.getNamespaceURI());
		for (int i = 0; i < r.getAttributeCount(); i++) {
			String prefix = r.getAttributePrefix(i);
			e.attrs.put((prefix == null || prefix.isEmpty() ? "" : prefix + ":") + r.getAttributeLocalName(i), r.getAttributeValue(i));
		}
		while (true) {
			int ev = r.next();
			if (ev == XMLStreamConstants.START_ELEMENT) {
				e.children.add(read(r));
			} else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA || ev == XMLStreamConstants.SPACE) {
				e.children.add(r.getText());
			} else if (ev == XMLStreamConstants.END_ELEMENT) {
				return e;
			}
		}
	}

	String attr(String key) {
		return attrs.get(key);
	}

	XmlElement attr(String key, String value) {
		if (value == null) {
			attrs.remove(key);
		} else {
			attrs.put(key, value);
		}
		return this;
	}

	/** Adds an XmlElement or text and returns this. */
	XmlElement add(Object child) {
		if (child != null) {
			children.add(child);
		}
		return this;
	}

	/** Adds a new child element (in this element's namespace when ns is null) and returns it. */
	XmlElement el(String name, String ns) {
		XmlElement c = new XmlElement(name, ns == null ? this.ns : ns);
		children.add(c);
		return c;
	}

	/** The first child element with the name (any when null), in the namespace (any when null). */
	XmlElement child(String name, String ns) {
		for (XmlElement c : elements()) {
			if ((name == null || c.name.equals(name)) && (ns == null || ns.equals(c.ns))) {
				return c;
			}
		}
		return null;
	}

	List<XmlElement> elements() {
		List<XmlElement> list = new ArrayList<>();
		for (Object o : children) {
			if (o instanceof XmlElement) {
				list.add((XmlElement) o);
			}
		}
		return list;
	}

	String text() {
		StringBuilder sb = new StringBuilder();
		for (Object o : children) {
			if (o instanceof String) {
				sb.append(o);
			}
		}
		return sb.toString();
	}

	String childText(String name, String ns) {
		XmlElement c = child(name, ns);
		return c == null ? null : c.text().trim();
	}

	XmlElement copy() {
		XmlElement e = new XmlElement(name, ns);
		e.attrs.putAll(attrs);
		for (Object o : children) {
			e.children.add(o instanceof XmlElement ? ((XmlElement) o).copy() : o);
		}
		return e;
	}

	/** The XML of this element inside an element of namespace parentNs. */
	String toXml(String parentNs) {
		StringBuilder sb = new StringBuilder();
		write(sb, parentNs);
		return sb.toString();
	}

	private void write(StringBuilder sb, String parentNs) {
		sb.append('<').append(name);
		if (!ns.equals(parentNs)) {
			sb.append(" xmlns='").append(escape(ns)).append('\'');
		}
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
		}
		if (children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (Object o : children) {
			if (o instanceof XmlElement) {
				((XmlElement) o).write(sb, ns);
			} else {
				sb.append(escape((String) o));
			}
		}
		sb.append("</").append(name).append('>');
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
