/*
 * Parses a DIDL-Lite XML string once, at construction, and exposes text fields of its first child
 * element. getMetadataField reads the text of a named child, and the named getters pass fixed
 * Dublin Core and UPnP field names. Empty input, a parse failure or a root other than DIDL-Lite
 * leaves the item null, so every field read then returns null.
 */
package com.zenlabex.android.service.events.upnp;

import android.text.TextUtils;

import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.xml.XmlNode;
import com.zenlabex.android.xml.XmlParseException;
import com.zenlabex.android.xml.XmlParser;

public class DidlMetadata {
    private static final String TAG = LogUtils.tagFor(DidlMetadata.class);
    private XmlNode metadata;
    public DidlMetadata(String metadata) {
        try {
            if (!TextUtils.isEmpty(metadata)) {
                XmlNode node = XmlParser.parse(metadata);
                if (node != null && "DIDL-Lite".equalsIgnoreCase(node.getName())) {
                    // A DIDL-Lite root with no children is kept as the item itself, so fields are
                    // then looked up directly under the root.
                    this.metadata = node.getChildCount()>0?node.getChild(0):node;
                }
            }
        } catch (XmlParseException ex) {
            String message = "Could not parse metadata: " + metadata;
        }
    }

    public String getCreator() {
        return getMetadataField("dc:creator");
    }

    public String getMetadataField(String field) {
        XmlNode item = getItem();
        return item == null ? null : item.getChildText(field);
    }
    public String getDescription() {
        return getMetadataField("dc:description");
    }

    public String getIcon() {
        return getMetadataField("upnp:icon");
    }

    public String getLongDescription() {
        return getMetadataField("upnp:longDescription");
    }

    public XmlNode getItem() {
        return metadata;
    }


    public String getTitle() {
        return getMetadataField("dc:title");
    }

}
