package com.zenlabex.android.xml;

import android.os.Build;
import android.text.TextUtils;

import com.zenlabex.android.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <b>Purpose:</b><br>
 * This class implements an XML parser that constructs an XML tree and returns a
 * pointer to root, given an input XML string.
 * <p>
 * <b>Threading Model:</b><br>
 * Synchronous
 * 
 * <p>
 * <b>Implementation:</b><br>
 * XmlParser employs the object org.xml.sax.helpers.DefaultHandler.
 */
public class XmlParser {

	private static final String TAG = LogUtils.tagFor(XmlParser.class);

	/**
	 * Constructor
	 */
	public XmlParser() {
	}

	/**
	 * Parse a give input string and return a root of the XmlNode tree.
	 *
	 * @param xml
	 *            XML data string
	 * @return the root node of the parsed tree
	 * @throws XmlParseException
	 *             : may throw this exception on parse error
	 */
	public static XmlNode parse(String xml) throws XmlParseException {

		// This is declared outside the try so the finally block can close it.
		ByteArrayInputStream is = null;
		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Never load external entities
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// API level 7 and below use the handler that builds element names from prefix
			// mappings. Later levels take the qName as reported.
			TreeBuildingHandler handler = Build.VERSION.SDK_INT <= 7 ? new PrefixTrackingHandler() : new TreeBuildingHandler();
			reader.setContentHandler(handler);
			is = new ByteArrayInputStream(xml.getBytes());
			reader.parse(new InputSource(is));

			// The root is the first element started, so it is the document element.
			return handler.root;

		} catch (ParserConfigurationException e) {
			throw new XmlParseException(e);
		} catch (SAXException e) {
			throw new XmlParseException(e);
		} catch (IOException e) {
			throw new XmlParseException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * A {@link org.xml.sax.ContentHandler} that builds an {@link XmlNode} tree.
	 *
	 */
	private static class TreeBuildingHandler extends DefaultHandler {

		XmlNode root;
		Stack<XmlNode> nodeStack = new Stack<>();
		/**
		 * There is one text buffer per open element. It is pushed and popped together with
		 * nodeStack, so the two stacks stay the same depth.
		 */
		Stack<StringBuffer> textStack = new Stack<>();

		protected String qualifyName(String uri, String localName, String qName) {
			// The qName keeps the document's prefix, e.g. "s:Envelope".
			return qName;
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// Text goes to the innermost open element. A parent's text split around children is
			// concatenated: <a>x<b/>y</a> gives a the text "xy".
			textStack.lastElement().append(ch, start, length);
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
		 *      java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			StringBuffer currentText;
			if (!nodeStack.isEmpty()) {
				final XmlNode node = nodeStack.pop();
				currentText = textStack.pop();
				// Text that is only whitespace leaves the node's text null.
				String trimmedText = currentText.toString().trim(); // Save the text trimmed
				// only set the node's tex iff something was left after trimming whitespaces
				if (!TextUtils.isEmpty(trimmedText)) {
					node.setText(trimmedText);
				}
			}
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
		 *      java.lang.String, java.lang.String,
		 *      org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
				throws SAXException {
			super.startElement(uri, localName, qName, atts);
			String name = qualifyName(uri, localName, qName);
			XmlNode currentNode = new XmlNode(name, atts);
			StringBuffer currentText = new StringBuffer();
			if (nodeStack.isEmpty()) {
				root = currentNode;
			} else {
				// Children are attached when they start, so their order follows the document.
				nodeStack.lastElement().addChild(currentNode);
			}
			nodeStack.push(currentNode);
			textStack.push(currentText);
		}
	}

	/**
	 * A {@link org.xml.sax.ContentHandler} that builds an {@link XmlNode} tree,
	 * and records namespace prefix mappings for use in tag names. This handler
	 * is only used for pre-Froyo versions.
	 *
	 */
	private static class PrefixTrackingHandler extends TreeBuildingHandler {

		/**
		 * Maps a namespace URI to its prefix. A later mapping for the same URI replaces the
		 * earlier one, and entries are never removed.
		 */
		HashMap<String, String> prefixes = new HashMap<String, String>();

		/**
		 * @see com.zenlabex.android.xml.XmlParser.TreeBuildingHandler#qualifyName(java.lang.String,
		 *      java.lang.String, java.lang.String)
		 */
		@Override
		protected String qualifyName(String uri, String localName, String qName) {
			// For example, with prefix "s" mapped to the element's URI, "Envelope" becomes
			// "s:Envelope". In every other case the name is "".
			String name = "";
			if (!TextUtils.isEmpty(uri)) {
				String qualification = prefixes.get(uri);
				if (!TextUtils.isEmpty(qualification)) {
					name = qualification + ":" + localName;
				}
			}
			return name;
		}

		/**
		 * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String,
		 *      java.lang.String)
		 */
		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			super.startPrefixMapping(prefix, uri);
			prefixes.put(uri, prefix);
		}

	}

}
