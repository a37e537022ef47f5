/*
 * Sends a ContentDirectory UpdateObject action that replaces an object's current tag value with a
 * new one, then reports success or failure to the requesting messenger. Unless the object id is a
 * Lyriq path, both values are first wrapped in a small XML document; when the default zone
 * supports encryption, both are encrypted before they are set as arguments. Exceptions raised
 * while the values are prepared become ErrorEvents with code -1 rather than being thrown out of
 * process.
 */
package com.zenlabex.android.upnp.requests.content;

import android.os.Messenger;
import android.util.Xml;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.property.UpdateObjectResponse;
import com.zenlabex.android.service.property.PropertyChangeEvent;
import com.zenlabex.android.upnp.ActionUtility.ActionListener;
import com.zenlabex.android.upnp.ActionUtility.ActionWrapper;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.AesHelper;
import com.zenlabex.android.utils.LogUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import us.bridanix.android.adm1.LyriqPathUtil;

public class CLUpdateObjectRequest extends PropertyChangeEvent {
    private static final String TAG = LogUtils.tagFor(PropertyChangeEvent.class);
    
    /**
     * Produces an XML declaration followed by an item element that holds one x:x_nuvo_value
     * element with the value as its text; the serializer escapes any markup characters in the
     * value.
     */
    private String wrapInXml(String value) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument(null, null);
        xmlSerializer.startTag(null, "item");
        xmlSerializer.startTag(null, "x:x_nuvo_value");
        xmlSerializer.text(value);
        xmlSerializer.endTag(null, "x:x_nuvo_value");
        xmlSerializer.endTag(null, "item");
        xmlSerializer.endDocument();
        return writer.toString();
    }

    @Override
    public void process(final ServiceHelper service, final Messenger dest) {
        try {
            final String id =  getObjectId();
            // For a Lyriq path, both values are sent exactly as given.
            boolean lyriqPath = LyriqPathUtil.isLyriqPath(id);

                // Do not wrap in xml if it is lyriq path

            final String newValue = lyriqPath ? getValue() : wrapInXml(getValue());

            final String currentValue = lyriqPath ? getCurrentValue() : wrapInXml(getCurrentValue());

            final ActionListener listener = new ActionListener() {
                @Override
                public void onSetParameters(ActionWrapper action) {
                    action.setArgumentValue("ObjectID", id);
                    // Encryption support is checked while the arguments are built, so it follows
                    // the default zone at send time rather than when the request was created.
                    boolean encryptionEnabled = NuvoApplication.getInstance().getDefaultZone().isEncryptionSupported();
                    try {
                        action.setArgumentValue("CurrentTagValue", encryptionEnabled ? AesHelper.encrypt(currentValue) : currentValue);
                        action.setArgumentValue("NewTagValue", encryptionEnabled ? AesHelper.encrypt(newValue) : newValue);
                    }
                    catch (Exception e) {
                    }

                }

                @Override
                public void onSuccess(ActionWrapper action) {
                    // The success event carries only the fields copied from this request.
                    final Response event = new UpdateObjectResponse();
                    event.initializeFromRequest(CLUpdateObjectRequest.this);
                    service.sendEvent(event, dest);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    final ErrorEvent errorEvent = new ErrorEvent();
                    errorEvent.setError(CLUpdateObjectRequest.this, errorCode, errorMessage);
                    service.sendEvent(errorEvent, dest);
                }
            };

            final NuvoService nuvoService = (NuvoService) service.getService();
            nuvoService.getActionUtility().invokeActionSafely(TAG, service, getUdn(),
                    "urn:upnp-org:serviceId:ContentDirectory", "UpdateObject",
                    listener, this);
        }
        catch (IllegalArgumentException ignored) {
            final ErrorEvent errorEvent = new ErrorEvent();
            // Argument and state exceptions from building the XML are caught here; String.valueOf
            // turns a null message into the text "null".
            errorEvent.setError(CLUpdateObjectRequest.this, -1, String.valueOf(ignored.getMessage()));
            service.sendEvent(errorEvent, dest);
        }
        catch (IllegalStateException iil) {
            final ErrorEvent errorEvent = new ErrorEvent();
            errorEvent.setError(CLUpdateObjectRequest.this, -1, String.valueOf(iil.getMessage()));
            service.sendEvent(errorEvent, dest);
        }
        catch (IOException e) {
            // A failure to build the XML is reported here, as code -1 with the raw new value
            // in the message.
            final ErrorEvent errorEvent = new ErrorEvent();
            errorEvent.setError(CLUpdateObjectRequest.this, -1, "Error generating value for server: "+ getValue());
            service.sendEvent(errorEvent, dest);
        }
    }
}
