/*
 * Static helpers that read fields from DIDL objects carried in QueryResponseEntry values. String
 * fields are read as child element text, and flags are parsed with BoolParser, falling back to a
 * default when parsing fails. Nested elements are wrapped as new entries so the same getters apply
 * to them. forEachObject parses a DIDL document and hands each top-level child to a listener with
 * a running index.
 */
package com.zenlabex.android.upnp;

import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.utils.BoolParser;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.xml.XmlNode;
import com.zenlabex.android.xml.XmlParseException;
import com.zenlabex.android.xml.XmlParser;

public class DIDLUtils
{
    /**
     * The tag is derived from BrowseResponse, not from this class.
     */
    private static final String     LOG_TAG               = LogUtils.tagFor(BrowseResponse.class);

    /**
     * Horizontal bits are ORed into defaultGravity, so the vertical bits it holds are kept. For
     * example, CENTER_VERTICAL with align "center" gives CENTER_VERTICAL|CENTER_HORIZONTAL. Any
     * other align value, including an empty one, adds LEFT.
     */
    public static int getGravity(QueryResponseEntry entry, int defaultGravity)
    {
        String align = getAlign(entry);
        int gravity = defaultGravity;
        if ("right".equals(align))
        {
            gravity |= Gravity.RIGHT;
        }
        else if ("center".equals(align))
        {
            gravity |= Gravity.CENTER_HORIZONTAL;
        }
        else
        {
            gravity |= Gravity.LEFT;
        }
        return gravity;
    }

    public static QueryResponseEntry getAcceptElement(QueryResponseEntry entry)
    {
        return findEntry(entry, "x:x_nuvo_accept");
    }

    /**
     * Returns null when childName is empty, when the entry has no DIDL object or when there is no
     * such child. entry itself must be non-null.
     */
    private static QueryResponseEntry findEntry(QueryResponseEntry entry, String childName)
    {
        QueryResponseEntry res = null;
        XmlNode object = null;
        if (!TextUtils.isEmpty(childName)
        && (object = entry.getDidlObject()) != null)
        {
            XmlNode child = object.getChildByName(childName);
            if (child != null)
            {
                res = new QueryResponseEntry(child);
            }
        }
        return res;
    }

    /**
     * Parse response and calls listener for every didl object.
     * @param index index to start with
     * @param listener callback to be called. Can be null.
     */
    public static void forEachObject(String didlXml, int index, OnObjectListener listener) throws XmlParseException
    {
        // A null listener is replaced with a no-op, so the XML is still parsed and parse errors
        // still propagate.
        if (listener == null)
        {
            listener = new OnObjectListener()
            {

                @Override
                public void onObject(QueryResponseEntry entry, int index)
                {
                }
            };
        }
        XmlNode parentDidl = XmlParser.parse(didlXml);
        if (parentDidl != null)
        {
            // index advances together with i, so a start index of 10 with three children reports
            // 10, 11 and 12.
            for (int i = 0; i < parentDidl.getChildCount(); ++i, ++index)
            {
                listener.onObject(new QueryResponseEntry(parentDidl.getChild(i)), index);
            }
        }
    }

    /**
     * The default is used as given only when object is null. Otherwise BoolParser's result is
     * returned, and the default is kept only if it throws NumberFormatException.
     */
    private static boolean getBooleanAttribute(XmlNode object, String name, boolean default_value)
    {
        boolean res = default_value;
        if (object != null)
        {
            String strValue = object.getAttribute(name);
            try
            {
                res = BoolParser.parseBoolean(strValue);
            }
            catch (NumberFormatException ex)
            {
                if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG))
                {
                    String message = "Invalid value for \"" + name + "\": " + strValue;
                }
            }
        }
        return res;
    }

    public static String getAlign(QueryResponseEntry entry)
    {
        return getStringAttribute(entry, "x:x_nuvo_align");
    }

    /**
     * Despite the name, name selects a child element, whose text is returned. "" is returned when
     * the entry or its DIDL object is null.
     */
    public static String getStringAttribute(QueryResponseEntry entry, String name)
    {
        String res = "";
        XmlNode object = null;
        if (entry != null && (object = entry.getDidlObject()) != null)
        {
            res = object.getChildText(name);
        }
        return res;
    }

    public static String getAutoCompleteId(QueryResponseEntry entry)
    {
        return getStringAttribute(entry, "x:x_nuvo_autoCompleteID");
    }

    public static String getBusyText(QueryResponseEntry entry)
    {
        return getStringAttribute(entry, "x:x_nuvo_busyText");
    }

    public static QueryResponseEntry getCancelElement(QueryResponseEntry entry)
    {
        return findEntry(entry, "x:x_nuvo_cancel");
    }

    public static QueryResponseEntry getContextElement(QueryResponseEntry entry)
    {
        return findEntry(entry, "x:x_nuvo_context");
    }

    public static String getCreator(QueryResponseEntry entry)
    {
        return getStringAttribute(entry, "dc:creator");
    }

    public static String getLongDescription(QueryResponseEntry entry)
    {
        return getStringAttribute(entry, "upnp:longDescription");
    }

    /**
     * entry must be non-null. When it has no DIDL object, the result is true.
     */
    public static boolean isRestricted(QueryResponseEntry entry)
    {
        return getBooleanAttribute(entry.getDidlObject(), "restricted", true);
    }

    public static QueryResponseEntry getSearchElement(QueryResponseEntry entry)
    {
        return findEntry(entry, "x:x_nuvo_search");
    }

    /**
     * Gets value for x:x_nuvo_activity
     * @return value for x:x_nuvo_activity
     */
    public static boolean isActive(QueryResponseEntry entry)
    {

        boolean res = false;
        String strValue = getStringAttribute(entry, "x:x_nuvo_activity");
        try
        {
            res = BoolParser.parseBoolean(strValue);
        }
        catch (NumberFormatException ex)
        {
            if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG))
            {
                String message = "Invalid value for \"x:x_nuvo_activity\": " + strValue;
            }
            res = false;
        }
        return res;
    }

    /**
     * Called once per top-level DIDL child, in document order.
     */
    public interface OnObjectListener
    {
        /**
         * @param index object index
         */
        void onObject(QueryResponseEntry entry, int index);
    }
}
