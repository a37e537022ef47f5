/*
 * Common base for ADM requests: subclasses fill the params JSON object, toMessage serialises it
 * into the bundle, and process sends that stored string to the service and answers the caller.
 * Order matters, because params must be complete before toMessage, and process reads only the
 * bundle string written by toMessage, never params. Subclasses supply the Service name and the key
 * under which ids are stored.
 */
package us.bridanix.android.adm1;

import android.os.Message;
import android.os.Messenger;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.upnp.platinum.PlatinumService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdmRequest extends Request {

    protected JSONObject params;
    private final static org.apache.commons.lang3.text.translate.UnicodeEscaper encoder = org.apache.commons.lang3.text.translate.UnicodeEscaper.above(255);

    public BaseAdmRequest() {
        params = new JSONObject();
    }

    public abstract String getServiceName();
    public abstract String getIdKey();

    protected String buildRequestJson() {
        return params.toString();
    }

    /**
     * Sub-classes call this function to put the service name and the ZID(s) / SID(s) parameters into the request.
     * Several ids are stored as an array, a single id as a plain value.
     * @param args args are ZID(s) / SID(s)
     */
    protected void putRequestParams(String[] args) {
        // The request id is assigned here rather than in the constructor; requests with no setter
        // get theirs from the factory instead.
        initializeWithNextId();
        try {
            params.put("Service", getServiceName());
            // Null or empty args write only Service and no id key; with key ZID, {"a","b"} gives
            // ZID:["a","b"] while {"a"} gives ZID:"a".
            if (args != null && args.length > 0) {
                if (args.length > 1) {
                    JSONArray zones = new JSONArray();
                    for (String zone : args) {
                        zones.put(zone);
                    }
                    params.put(getIdKey(), zones);
                } else {
                    params.put(getIdKey(), args[0]);
                }
            }
        } catch (JSONException ex) {
            String str = "Encoding JSON failed with exception: " + ex.getMessage();
        }
    }

    @Override
    public Message toMessage() {
        String json = buildRequestJson();
        json = encoder.translate(json);
        getBundle().putString("RequestJSON", json);

        return super.toMessage();
    }

    @Override
    public void process(final ServiceHelper helper, final Messenger replyTo) {

        PlatinumService platinumService = (PlatinumService) helper.getService();

        // On success the reply is a bare Response tied to this request; the argument string is not
        // read.
        platinumService.sendAdmCommand(getBundle().getString("RequestJSON"), new AdmResponseListener() {
            @Override
            public void onSuccess(String argument) {
                Response response = new Response();
                response.initializeFromRequest(BaseAdmRequest.this);
                helper.sendResponse(response, replyTo);
            }

            @Override
            public void onFailure(String error) {
                JSONObject json;
                ErrorEvent errEvent = new ErrorEvent();
                try {
                    // The failure text is tried as JSON with an ErrorText field; if it does not
                    // parse or lacks that field, the raw error string becomes the event's error
                    // instead, both with code 1.
                    json = new JSONObject(error);
                    String err = json.getString("ErrorText");
                    errEvent.setError(BaseAdmRequest.this, 1, err);
                    helper.sendEvent(errEvent, replyTo);
                } catch (JSONException ex) {
                    String str = "Failed to parse JSON in response with exception: " + ex.getMessage() + " and JSON: " + error;
                    errEvent.setError(BaseAdmRequest.this, 1, error);
                    helper.sendEvent(errEvent, replyTo);
                }
            }
        });
    }

}
