/*
 * Wraps a DOM element parsed with the platform's DocumentBuilder and gives its tag name,
 * attributes and element children. Both parse entry points build an InputSource for parse, which
 * keeps only the document's root element; children and search results are wrapped anew on each
 * call.
 */
package com.zennobex.android.galaxy;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLElement {
	private Element oElement;

	private XMLElement(Element element) {
		oElement = element;
	}

	public static XMLElement parseString(String text) throws Exception {
		return parse(new InputSource(new StringReader(text)));
	}

	public static XMLElement parseStream(InputStream in, String encoding) throws Exception {
		InputSource source = new InputSource(in);
		// Bytes are decoded with this encoding instead of a detected one.
		source.setEncoding(encoding);
		return parse(source);
	}

	private static XMLElement parse(InputSource source) throws Exception {
		return new XMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement());
	}

	// this element or the first descendant of that name
	public XMLElement findNode(String name) {
		// Depth-first in document order: for <a><b><c/></b><c/></a>, findNode("c") on a returns
		// the c inside b; null when no element matches.
		if (getName().equals(name)) {
			return this;
		}
		Enumeration<XMLElement> em = enumerateChildren();
		while (em.hasMoreElements()) {
			XMLElement node = em.nextElement().findNode(name);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	public String getName() {
		return oElement.getTagName();
	}

	public Enumeration<String> enumerateAttributeNames() {
		Vector<String> names = new Vector<String>();
		NamedNodeMap attrs = oElement.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			names.addElement(attrs.item(i).getNodeName());
		}
		return names.elements();
	}

	public String getStringAttribute(String name) {
		// In DOM getAttribute gives "" for a missing attribute, so hasAttribute keeps missing
		// (null) apart from empty.
		return oElement.hasAttribute(name) ? oElement.getAttribute(name) : null;
	}

	public Enumeration<XMLElement> enumerateChildren() {
		Vector<XMLElement> children = new Vector<XMLElement>();
		NodeList nodes = oElement.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Text, comments and other non-element nodes are skipped.
			if (node instanceof Element) {
				children.addElement(new XMLElement((Element) node));
			}
		}
		return children.elements();
	}
}
