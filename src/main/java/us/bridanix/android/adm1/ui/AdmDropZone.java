/*
 * Serves as the base drop target, accepting every drag in onDragOver and acting only when a
 * ZoneInfo is dropped. For such a drop it builds a zone-property request from the subclass's
 * getPropertiesForZoneDrop, keyed by the zone's zid, and sends it asynchronously. Error replies
 * and missing replies are shown to the user in an alert dialog. The background switches between
 * two colors, shared across instances and read from resources once.
 */
package us.bridanix.android.adm1.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.utils.LogUtils;

import java.util.Map;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRequestFactory;
import us.bridanix.android.adm1.ZoneInfo;

public abstract class AdmDropZone extends AdmDragResponder
{
    private static final String tag = LogUtils.tagFor(AdmDropZone.class);
    /**
     * Static flag guarding loadColors, so the two colors are read from resources only by the first
     * instance built.
     */
    protected static boolean colorsLoaded = false;
    protected static int defaultColor, selectedColor;

    /**
     * Field initialisers run before the constructor body, so this copies the static defaultColor
     * as it was before loadColors; updateBackground overwrites it.
     */
    protected int currentColor = defaultColor;
    protected boolean selected = false;

    public AdmDropZone(Context context) {
        super(context);
        loadColors();
    }

    public AdmDropZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadColors();
    }

    public AdmDropZone(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadColors();
    }

    private void loadColors() {
        if (!colorsLoaded) {
            defaultColor = this.getResources().getColor(R.color.lyriq_dropzone_default);
            selectedColor = this.getResources().getColor(R.color.lyriq_dropzone_selected);
            colorsLoaded = true;
        }
    }

    private void updateBackground() {
        // Chooses selectedColor when selected is true, and defaultColor otherwise.
        currentColor = selected ? selectedColor : defaultColor;
        setBackgroundColor(currentColor);
    }

    @Override
    public boolean refreshHover() {
        updateBackground();
        return true;
    }

    @Override
    public boolean onDragOver(Point dropCoordinates, Object dragData) {
        // If we are a drop zone, we will accept all drags. onDrop is where the actual processing happens.
        return true;
    }

    /**
     * Attempt to process a droppable zone by sending a command to the server.  Asynchronous.
     * @return true if the drop was consumed and should not be processed by successive drop zones, false otherwise
     */
    protected boolean handleZoneDrop(ZoneInfo zone) {
        final boolean result;
        NuvoApplication appInstance = NuvoApplication.getInstance();
        final ServiceClient nuvoClient = appInstance.getAdmClient();

        // A null zone gives false, so the drop is not consumed and later drop zones may still
        // handle it.
        if (zone == null) {
            result = false;
            String msg = "Dropped an invalid zone onto " + getSourceId();
        }
        else {
            // The subclass decides which properties the zone receives; the request targets the
            // dropped zone's zid.
            final Map<String, Object> powerMap = getPropertiesForZoneDrop();
            final Request createZoneRequest = AdmRequestFactory.createZonePropertyRequestForId(zone.zid, powerMap);
            ServiceClient.ResponseCallback zoneCallback = new ServiceClient.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    // Only an ErrorEvent reply is surfaced, with the server's message appended to
                    // the localized prefix; other replies are silent.
                    if (response instanceof ErrorEvent) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getResources().getString(R.string.lyriq_set_zone_property_failed_message) + " " + ((ErrorEvent)response).getErrorMessage());
                        builder.show();
                    }
                }

                @Override
                public void onError() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getResources().getString(R.string.lyriq_error_no_response));
                    builder.show();
                }
            };

            nuvoClient.addCallback(createZoneRequest, zoneCallback);
            nuvoClient.sendRequest(createZoneRequest);

            // True once the request is sent, whatever the server answers; failures show up later
            // only through the callback's dialogs.
            result = true;
        }

        return result;
    }

    @Override
    public boolean onDrop(Point dropCoordinates, Object dragData) {
        boolean success;
        // Any drag object other than ZoneInfo is declined with false.
        if (dragData instanceof ZoneInfo) {
            success = handleZoneDrop((ZoneInfo) dragData);
        }
        else {
            success = false;
        }
        return success;
    }

    protected abstract String getSourceId();
    protected abstract Map<String, Object> getPropertiesForZoneDrop();
}
