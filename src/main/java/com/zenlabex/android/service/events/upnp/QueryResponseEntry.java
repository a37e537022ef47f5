/*
 * Wraps one DIDL-Lite object that can arrive as XML text, as a parsed XmlNode, from a cache
 * cursor, or as plain id, title and class values. Getters read child elements or attributes from
 * the node and cache the result in fields. getDidlObject parses the XML on first need and
 * getDidlXml rebuilds XML from the node, so either form can produce the other.
 * toSerializable(true) and the Cursor constructor form a pair for storing entries under the single
 * BLOB column in COLUMNS. Extra flags such as deemphasize come from JSON-like text in a vendor
 * element.
 */
package com.zenlabex.android.service.events.upnp;

import android.database.Cursor;
import android.text.TextUtils;

import com.zenlabex.android.service.requests.content.ContentCache;
import com.zenlabex.android.utils.BoolParser;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.StringUtils2;
import com.zenlabex.android.xml.XmlNode;
import com.zenlabex.android.xml.XmlParseException;
import com.zenlabex.android.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryResponseEntry implements Serializable {

    private static final String LOG_TAG = LogUtils.tagFor(QueryResponseEntry.class);

    /**
     * Column layout for the content cache: one BLOB named XML, filled by toSerializable(true) with
     * the serialized node.
     */
    public static final ContentCache.FilterArg[] COLUMNS = { new ContentCache.FilterArg("XML", "BLOB") };

    /**
     * Text and parsed forms of the same object; either may stay empty until it is converted from
     * the other on demand.
     */
    private String didlXml = "";
    private XmlNode didlObject;

    private String objectId = "";
    private String title = "";
    private String description = "";
    private String longDescription = "";
    private String upnpClass = "";
    private String iconUri = "";
    private String value = "";
    private String valueUnit = "";
    private String priority;

    private String edit;
    private String itemId;

    /**
     * Boxed so that null means not yet read; a read that parses to null leaves the field null, so
     * the element is read again on the next call.
     */
    private Boolean disabled;
    private Boolean renderAsContainer;
    private Boolean deemphasized;
    private Boolean renderAsButton;
    private String resourceUri;


    public QueryResponseEntry() {
    }

    public QueryResponseEntry(XmlNode didlObject) {
        this.didlObject = didlObject;
    }

    public QueryResponseEntry(String didlXml) {
        this.didlXml = didlXml;
    }

    /**
     * A cursor that exposes items hands over the node and XML directly, while any other cursor
     * holds the Java-serialized node in column 1.
     */
    public QueryResponseEntry(Cursor cursor) {
        if (cursor instanceof ContentCache.ItemAccessor) {
            ContentCache.ItemAccessor acc = (ContentCache.ItemAccessor) cursor;
            didlObject = (XmlNode) acc.getItem(1);
            didlXml = (String) acc.getItem(2);
        } else {
            byte[] data = cursor.getBlob(1);
            // A null blob fails this check, and a blob that cannot be deserialized is ignored, so
            // in both cases the entry has no node and no XML.
            if (data instanceof byte[]) {
                ObjectInputStream is = null;
                try {
                    is = new ObjectInputStream(new ByteArrayInputStream(data));
                    didlObject = (XmlNode) is.readObject();
                } catch (StreamCorruptedException e) {
                } catch (IOException e) {
                } catch (ClassNotFoundException e) {
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    public QueryResponseEntry(String objectId, String title) {
        this.objectId = objectId;
        this.title = title;
    }

    public QueryResponseEntry(String objectId, String title, String upnpClass) {
        this(objectId, title);
        this.upnpClass = upnpClass;
    }

    public QueryResponseEntry(String objectId, String title, String upnpClass, String iconUri) {
        this(objectId, title, upnpClass);
        this.iconUri = iconUri;
    }

    /**
     * Caching depends on the empty-string check, so a value that is empty in the XML is looked up
     * again on every call.
     */
    public String getDescription() {
        if (!TextUtils.isEmpty(description)) {
            return description;
        }
        description = getElementText(QueryResponseEntry.DESCRIPTION);
        return description;
    }

    public String getIconUri() {
        if (!TextUtils.isEmpty(iconUri)) {
            return iconUri;
        }
        iconUri = getElementText(QueryResponseEntry.ICON);
        return iconUri;
    }

    public String getObjectId() {
        if (!TextUtils.isEmpty(objectId)) {
            return objectId;
        }
        objectId = getAttributeValue(QueryResponseEntry.ID);
        return objectId;
    }

    public String getLongDescription() {
        if (!TextUtils.isEmpty(longDescription)) {
            return longDescription;
        }
        longDescription = getElementText(QueryResponseEntry.LONG_DESCRIPTION);
        return longDescription;
    }

    /**
     * Reads mediaData.resources[0].mimeType from the nsdk JSON. Malformed JSON, a missing key or
     * a missing node gives "".
     */
    public String getMimeType(){
        String mimeType = "";
        XmlNode parent = this.getDidlObject();
        String nsdk = parent != null ? parent.getChildText("x:x_nuvo_nsdk") : "";
        if (!nsdk.isEmpty()) {
            try {
                JSONObject json = new JSONObject(nsdk);
                json = json.getJSONObject("mediaData");
                JSONArray arr = json.getJSONArray("resources");
                // Only the first resource is read. For nsdk text
                // {"mediaData":{"resources":[{"mimeType":"text/html"}]}} this gives "text/html",
                // while an empty resources array throws JSONException and gives "".
                mimeType = arr.getJSONObject(0).getString("mimeType");

            } catch (JSONException ignoring) {
            }
        }

        return mimeType;
    }

    public boolean isDisabled() {
        if (disabled != null) {
            return disabled;
        }
        disabled = BoolParser.parseBoolean(getElementText(QueryResponseEntry.DISABLED));
        // Missing or unparseable text gives false but leaves the field null.
        return disabled != null ? disabled : false;
    }

    public String getEdit() {
        if (!TextUtils.isEmpty(edit)) {
            return edit;
        }
        edit = getElementText(QueryResponseEntry.EDIT);
        return edit;
    }

    public String getValue() {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = getElementText(QueryResponseEntry.VALUE);
        return value;
    }

    /**
     * A value set here takes priority over the XML until it is set to empty.
     */
    public void setValue(String value){
        this.value = value;
    }

    public String getValueUnit() {
        if (!TextUtils.isEmpty(valueUnit)) {
            return valueUnit;
        }
        valueUnit = getElementText(QueryResponseEntry.VALUE_UNIT);
        return valueUnit;
    }

    public XmlNode getDidlObject() {
        // A failed parse leaves the node null, so each later call tries to parse again.
        if (didlObject == null && !TextUtils.isEmpty(didlXml)) {
            try {
                didlObject = XmlParser.parse(didlXml);
                // Text wrapped in a DIDL-Lite root is unwrapped to its first child, so getters see
                // the object element itself; getDidlXml adds the wrapper back.
                if (didlObject != null && didlObject.getName().equals("DIDL-Lite")) {
                    didlObject = didlObject.getChild(0);
                }
            } catch (XmlParseException e) {
            }
        }
        return didlObject;
    }




    public String getItemId() {
        if (!TextUtils.isEmpty(itemId)) {
            return itemId;
        }
        itemId = getElementText(QueryResponseEntry.ITEM_ID);
        return itemId;
    }


    /**
     * Not cached: each call reads the element again.
     */
    public String getTrackNumber() {
        return getElementText(QueryResponseEntry.ORIGINAL_TRACK_NUMBER);
    }

    public boolean isRenderAsButton() {
        if (renderAsButton != null) {
            return renderAsButton;
        }
        renderAsButton = BoolParser.parseBoolean(getElementText(QueryResponseEntry.RENDER_AS_BUTTON));
        return renderAsButton != null ? renderAsButton : false;
    }

    public boolean isRenderAsContainer() {
        if (renderAsContainer != null) {
            return renderAsContainer;
        }
        renderAsContainer = BoolParser.parseBoolean(getElementText(QueryResponseEntry.RENDER_AS_CONTAINER));
        return renderAsContainer != null ? renderAsContainer : false;
    }

    public String getPriority() {
        if (!TextUtils.isEmpty(this.priority)) {
            return this.priority;
        }

        // Risky wins when both elements have text; with neither, the result stays null rather than
        // empty, and the lookup repeats on the next call.
        String risky = getElementText(QueryResponseEntry.RISKY);
        String preferred = getElementText(QueryResponseEntry.PREFERRED);
        if (!TextUtils.isEmpty(risky)) {
            this.priority = "risky";
        } else if (!TextUtils.isEmpty(preferred)) {
            this.priority = "preferred";
        }
        return this.priority;
    }





    public String getTitle() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        title = getElementText(QueryResponseEntry.TITLE);
        return title;
    }

    public String getUpnpClass() {
        if (!TextUtils.isEmpty(upnpClass)) {
            return upnpClass;
        }
        upnpClass = getElementText(QueryResponseEntry.CLASS);
        if (TextUtils.isEmpty(upnpClass)) {
            // The placeholder "empty" is non-empty, so once set it is cached and the element is
            // not read again.
            upnpClass = "empty";
        }
        return upnpClass;
    }

    public String getResourceUri() {
        if (!TextUtils.isEmpty(resourceUri)) {
            return resourceUri;
        }
        // Unlike the text getters, this returns null rather than "" when there is no node or no
        // res element.
        XmlNode res = getChildElement(QueryResponseEntry.RESOURCE);
        if (res != null) {
            resourceUri = res.getText();
        }
        return resourceUri;
    }

    @Override
    public String toString() {
        return String.format("Item %s (%s)", getTitle(), getObjectId());
    }

    public boolean isContainer() {
        return DidlTypes.isAudioItem(getUpnpClass());
    }

    public boolean isPlayable() {
        return DidlTypes.isContainer(getUpnpClass());
    }

    public boolean isFillParent() {
        // The class test only matters when there is no node; otherwise the fillParent child alone
        // decides.
        boolean fillParent = QueryResponseEntry.XNUVO_DIALOG_CONTAINER.equals(getUpnpClass());
        XmlNode didlObject = getDidlObject();
        if (didlObject != null) {
            fillParent = BoolParser.parseBoolean(didlObject.getChildText(QueryResponseEntry.FILL_PARENT));
        }
        return fillParent;
    }

    public boolean isGridContainer() {
        String upnpClass = getUpnpClass();
        // Prefix match, so any class name that extends the grid container name also counts.
        return !TextUtils.isEmpty(upnpClass) ? upnpClass.startsWith(QueryResponseEntry.XNUVO_GRID_CONTAINERS) : false;
    }

    public boolean isSegmentsContainer() {
        String upnpClass = getUpnpClass();
        return !TextUtils.isEmpty(upnpClass) ? upnpClass.startsWith(QueryResponseEntry.XNUVO_SEGMENTS_CONTAINER) : false;
    }

    public boolean isDeemphasized() {
        if (deemphasized == null) {
            // Cached after the first read; getFlag gives false when the flag is missing.
            deemphasized = getFlag(QueryResponseEntry.DEEMPHASIZE);
        }
        return deemphasized;
    }
    public boolean isHtml() {
       return getMimeType().equals("text/html");
    }


    public boolean isPlaylist() {
        return DidlTypes.isItem(getUpnpClass());
    }
    public boolean hasResource() {
        return !TextUtils.isEmpty(getResourceUri());
    }

    /**
     * With false, returns the node and the XML text as two items. With true, returns a one-element
     * array holding the Java-serialized node, matching COLUMNS, or null if writing fails.
     */
    public Object[] toSerializable(boolean useDidlObject) {
        if (!useDidlObject) {
            return new Object[] { this.getDidlObject(), this.getDidlXml()};

        } else {
            byte[] data = null;
            ObjectOutputStream os = null;
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                os = new ObjectOutputStream(bs);
                os.writeObject(getDidlObject());
                data = bs.toByteArray();
                return new Object[] { data };

            } catch (StreamCorruptedException e) {

            } catch (IOException e) {

            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }
    }

    public String getDidlXml() {
        if (!TextUtils.isEmpty(didlXml)) {
            return didlXml;
        }
        if (didlObject != null) {
            // Wraps the node's text in a DIDL-Lite root that declares the dc, upnp and x prefixes
            // used by the element names below; the result is then cached.
            didlXml = String.format(DIDL_LITE_FORMAT, didlObject.toString());
        }
        return didlXml;
    }


    // Reads a boolean entry from the "flags" block of the nsdk text
    public Boolean getFlag(String key) {
        // For nsdk text {"flags":{"deemphasize": true}} the steps keep the text after "flags",
        // take what lies between the next { and }, drop everything up to the colon after the key,
        // trim the non-alphanumeric characters on both sides and parse "true".
        String element = getElementText(QueryResponseEntry.NSDL);
        try {
            if (element.contains("flags")) {
                // Only the first "flags" occurrence and the first } after it are used, so a nested
                // brace inside the block ends the block early.
                String temp = element.substring(element.indexOf("flags"));
                String flags_str = temp.substring(temp.indexOf("{") + 1, temp.indexOf("}"));
                if (flags_str.contains(key)) {
                    String key_str = flags_str.substring(flags_str.indexOf(key) + key.length());
                    String value_str = key_str.substring(key_str.indexOf(":") + 1);

                    for (int i = 0; i < value_str.length(); i++) {
                        if (StringUtils2.isAlphanumeric(value_str.toCharArray()[i])) {
                            value_str = value_str.substring(i, value_str.length());
                            break;
                        }
                    }

                    for (int j = 0; j < value_str.length(); j++) {
                        if (! StringUtils2.isAlphanumeric(value_str.toCharArray()[j])) {
                            value_str = value_str.substring(0, j);
                            break;
                        }
                    }

                    return BoolParser.parseBoolean(value_str);
                }
            }
        } catch (IndexOutOfBoundsException ignoring) {
        }
        // No flags block, no key, or a block whose braces are missing (caught index errors) all
        // give false.
        return false;
    }




    /**
     * These helpers give "" or null when there is no node, so an entry built from id and title
     * alone answers only from its stored fields.
     */
    private String getAttributeValue(String attrName) {
        String value = "";
        XmlNode parent = getDidlObject();
        if (parent != null) {
            value = parent.getAttribute(attrName);
        }
        return value;
    }

    private XmlNode getChildElement(String name) {
        XmlNode child = null;
        XmlNode element = getDidlObject();
        if (element != null) {
            child = element.getChildByName(name);
        }
        return child;
    }

    private String getElementText(String name) {
        String value = "";
        XmlNode child = getChildElement(name);
        if (child != null) {
            value = child.getText();
        }
        return value;
    }



    /**
     * Names used in the DIDL node: ID is an attribute, and DEEMPHASIZE is a key inside the nsdk
     * flags block rather than an element.
     */
    static final String NSDL = "x:x_nuvo_nsdk";

    static final String ID = "id";
    static final String EDIT = "x:x_nuvo_edit";
    static final String TITLE = "dc:title";
    static final String ICON = "upnp:icon";
    static final String CLASS = "upnp:class";
    static final String DESCRIPTION = "dc:description";
    static final String LONG_DESCRIPTION = "upnp:longDescription";
    static final String PREFERRED = "x:x_nuvo_preferred";
    static final String RISKY = "x:x_nuvo_risky";
    static final String VALUE = "x:x_nuvo_value";
    static final String VALUE_UNIT = "x:x_nuvo_valueUnit";
    static final String ORIGINAL_TRACK_NUMBER = "upnp:originalTrackNumber";
    static final String DISABLED = "x:x_nuvo_disabled";
    static final String RESOURCE = "res";
    static final String DEEMPHASIZE = "deemphasize";
    static final String RENDER_AS_BUTTON = "x:x_nuvo_renderAsButton";
    static final String RENDER_AS_CONTAINER = "x:x_nuvo_renderAsContainer";
    static final String FILL_PARENT = "x:x_nuvo_fillParent";
    static final String ITEM_ID = "x:x_nuvo_itemId";
    static final String XNUVO_GRID_CONTAINERS = "object.container.x_nuvo_gridContainer";
    static final String XNUVO_DIALOG_CONTAINER = "object.container.x_nuvo_dialogContainer";
    static final String XNUVO_SEGMENTS_CONTAINER = "object.container.x_nuvo_segmentsContainer";
    /**
     * Namespace wrapper used by getDidlXml; %s receives the text of the object element.
     */
    static final String DIDL_LITE_FORMAT = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
            "xmlns:x=\"urn:schemas.nuvotechnologies.com\">%s</DIDL-Lite>";

}
