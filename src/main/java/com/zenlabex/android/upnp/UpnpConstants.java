/*
 * Declares a public class with no fields, methods or constructors.
 */
package com.zenlabex.android.upnp;

public class UpnpConstants {
}
