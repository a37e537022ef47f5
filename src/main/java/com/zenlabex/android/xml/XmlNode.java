package com.zenlabex.android.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.zenlabex.android.utils.LogUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class implements a node of an XML document.<br>
 * Can contain the following data:
 * <ul>
 * <li><b>Name</b> - the name of the node.</li>
 * <li><b>Text</b> - the the text in the node.</li>
 * <li><b>Attribute list</b> - the attributes of the node.</li>
 * <li><b>Children list</b> - the children of the node.</li>
 * </ul>
 */
public class XmlNode implements Serializable {

	/**
	 * Lookups by name return the last attribute or child with that name, while the lists keep
	 * every entry in document order.
	 */
	private static final String TAG = LogUtils.tagFor(XmlNode.class);

	private final String name;
	private String text;
	private final ArrayList<XmlNode> children;
	private final HashMap<String, XmlNode> childrenByName;
	private final ArrayList<XmlAttribute> attributes;
	private final HashMap<String, XmlAttribute> attributesByName;

	/**
	 * Text starts as null, so getText() returns "" until setText() is called with non-null text.
	 */
	XmlNode(String nodeName, Attributes nodeAttributes) {
		name = nodeName;
		text = null;
		children = new ArrayList<>();
		childrenByName = new HashMap<>();
		attributes = new ArrayList<>();
		attributesByName = new HashMap<>();
		for (int i = 0; i < nodeAttributes.getLength(); ++i) {
			/*
			 * Don't switch the use of the getLocalName with the getQName
			 * functions, or-else the attribute will be returned with the form
			 * prefix:attribute, instead of the expected <name, value> key/pair,
			 * when the prefix is not empty string!
			 */
			String name = nodeAttributes.getLocalName(i);
			String value = nodeAttributes.getValue(i);
			XmlAttribute currAttribute = new XmlAttribute(name, value);
			attributes.add(currAttribute);
			// If two attributes share a local name but have different prefixes, both stay in the
			// list, but the map keeps only the later one.
			attributesByName.put(name, currAttribute);
		}
	}

	/**
	 * Creates a text representation of the XML tree starting with the input
	 * node. The serialization maintains all the attributes, texts and children
	 * of all nodes in the tree.
	 * 
	 * @param xmlSerializer
	 *            The serializer to write to.
	 * @param node
	 *            The root of the tree to write.
	 * @throws IOException
	 *             If the serializer fails to write.
	 */
	private static void writeNode(XmlSerializer xmlSerializer, XmlNode node) throws IOException {

		// Tags and attributes are written with no namespace. The node's whole text goes before its
		// children, so mixed content is regrouped. The recursion depth equals the tree depth.
		xmlSerializer.startTag(null, node.getName());

		// write attributes
		for (XmlAttribute a : node.attributes) {
			xmlSerializer.attribute(null, a.name, a.value);
		}

		// write text
		if (!TextUtils.isEmpty(node.getText())) {
			xmlSerializer.text(node.getText());
		}

		// write children
		for (XmlNode childNode : node.children) {
			writeNode(xmlSerializer, childNode);
		}

		xmlSerializer.endTag(null, node.getName());
	}

	/**
	 * Return the number of children (sub-nodes) of this node
	 * 
	 * @return The number of children
	 */
	public int getChildCount() {
		return children.size();
	}

	/**
	 * Returns the value of an attribute as integer.
	 *
	 * @param attributeName
	 *            The name of the attribute, cannot be null or empty.
	 *
	 * @return The integer value of the attribute, or 0 if the attribute is
	 *         missing, empty or not a number.
	 */
	public int getIntAttribute(String attributeName) {

		String attribute = getAttribute(attributeName);

		// A missing, empty or unparsable value all give 0, so 0 cannot be told apart from a stored
		// "0". Examples: "42" gives 42, " 7" gives 0 (parseInt does not trim), and "3000000000"
		// gives 0 (out of int range).
		if (!TextUtils.isEmpty(attribute)) {
			try {
				return Integer.parseInt(attribute);
			} catch (NumberFormatException nfe) {
			}
		}

		return 0;
	}

	/**
	 * Return the child at a specific index, or null if the index is out of
	 * bounds.
	 *
	 * @param index
	 *            The index of the requested child.
	 * @return The child XmlNode or null
	 */
	public XmlNode getChild(int index) {
		// Only an index at or past the end returns null.
		return index < children.size() ? children.get(index) : null;
	}

	/**
	 * Adds a child to this node while also updating the children-by-name dictionary.
	 * @param child the child to add
	 */
	void addChild(XmlNode child) {
		this.children.add(child);
		// The list keeps every child, but the map is overwritten. With two <item> children,
		// getChildByName("item") returns the second one.
		this.childrenByName.put(child.getName(), child);
	}

	/**
	 * Returns the name of the node.
	 *
	 * @return The node name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value of an attribute.
	 *
	 * @param attributeName
	 *            The name of the attribute, cannot be null or empty.
	 *
	 * @return The value of the attribute or null if no attribute with that name
	 *         exists.
	 */
	public String getAttribute(String attributeName) {

		XmlAttribute attribute = attributesByName.get(attributeName);

		return attribute != null ? attribute.value : null;
	}

	/**
	 * Returns the child node by the name, or null if no children with that name
	 * exist.
	 *
	 * @param childName
	 *            The name of the child node, cannot be null or empty.
	 *
	 * @return The child node or null.
	 */
	public XmlNode getChildByName(String childName) {
		return childrenByName.get(childName);
	}

	/**
	 * Returns the text inside of the node.
	 *
	 * @return The node text or empty string otherwise.
	 */
	public String getText() {
		// Null is mapped to "" here, so callers never see null.
		return text == null ? "" : text;
	}

	/**
	 * Returns the text inside of the child node with the specified name.
	 * 
	 * @param childName
	 *            The name of the child node.
	 *
	 * @return The node text or empty string otherwise.
	 */
	public String getChildText(String childName) {
		XmlNode child = getChildByName(childName);
		return child != null ? child.getText() : "";
	}

	/**
	 * Internal method to set the node text.
	 *
	 * @param text
	 *            The text to set.
	 */
	void setText(String text) {
		this.text = text;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof XmlNode)) {
			return false;
		}
		XmlNode n = (XmlNode) o;
		// This compares the stored text rather than getText(), so a null text and an empty text
		// are not equal here. Children are compared recursively and in order. The name maps are
		// not compared because they are derived from the lists.
		return name.equals(n.name) && TextUtils.equals(text, n.text) && attributes.equals(n.attributes)
				&& children.equals(n.children);
	}

	@Override
	public int hashCode() {
		// This uses the same fields as equals(), so equal nodes hash alike. A null text hashes to
		// 0.
		int hashcode = 17;
		hashcode = hashcode * 31 + name.hashCode();
		hashcode = hashcode * 31 + (text == null ? 0 : text.hashCode());
		hashcode = hashcode * 31 + attributes.hashCode();
		hashcode = hashcode * 31 + children.hashCode();
		return hashcode;
	}

	/**
	 * Return a string representation of the XmlNode tree.
	 */
	@Override
	public String toString() {
		try {
			// startDocument() is never called, so the output has no XML declaration.
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			writeNode(serializer, this);
			// flush() must run before reading the writer, or buffered output may be missing.
			serializer.flush();
			return writer.toString();
		} catch (IllegalArgumentException iae) {
			// Won't log in this case due to the potential risk of
			// infinite-loops (the method being called inside a log method)
		} catch (IllegalStateException ise) {
			// Won't log in this case due to the potential risk of
			// infinite-loops (the method being called inside a log method)
		} catch (IOException ioe) {
			// Won't log in this case due to the potential risk of
			// infinite-loops (the method being called inside a log method)
		}

		return "";
	}

	/**
	 * A representation of a single attribute.
	 */
	private static class XmlAttribute implements Serializable {
		final String name;
		final String value;

		XmlAttribute(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof XmlAttribute)) {
				return false;
			}
			XmlAttribute a = (XmlAttribute) o;
			return TextUtils.equals(name, a.name) && TextUtils.equals(value, a.value);
		}

		@Override
		public int hashCode() {
			return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
		}
	}

}
