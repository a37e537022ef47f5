package com.zenlabex.android.xml;

/**
 * This class implements an exception thrown when an XML parse error occurs.
 */
public class XmlParseException extends Exception {

	/**
	 * Constructor
	 * 
	 * @param detailThrowable
	 *            The throwable that caused the exception
	 */
	public XmlParseException(Throwable detailThrowable) {
		// The message is taken from the cause's toString().
		super(detailThrowable);
	}

}
