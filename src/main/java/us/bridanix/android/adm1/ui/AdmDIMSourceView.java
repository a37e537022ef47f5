/*
 * Shows one source's tile with a play, pause or stop icon drawn from its zone group's transport
 * state, and lets music selections be dropped on it as well as zones. A music selection drop is
 * sent to the zone group that the service repo holds for this source id; any other drop goes to
 * the superclass. While attached to a window, the view listens to the zone manager and reacts only
 * to changes of its own zone. A transport-state change redraws the icon. An info change, or a
 * change with no key set, also drops the cached art and reloads it. An empty title is replaced by
 * a shared "no music" string.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.MusicSelectionList;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneManager;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmServiceClient;
import us.bridanix.android.adm1.SourceInfo;

public class AdmDIMSourceView extends AdmSourceView {

    /**
     * Set in initViews and rewritten by every applyColor call, so the icon tracks the latest
     * transport state.
     */
    protected ImageView statusIcon;

    /**
     * Static, so one copy serves every instance for the life of the process; it is filled the
     * first time any tile gets an empty title.
     */
    private static String cachedNoMusicTitle;

    public AdmDIMSourceView(Context context) {
        super(context);
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);
        statusIcon = (ImageView) findViewById(R.id.lyriq_source_status_icon);
    }

    @Override
    public boolean canAccept(Object dropObject) {
        // The superclass decides first; a music selection intent is accepted only when the
        // superclass turns it down, and its verdict stands otherwise.
        boolean accept = super.canAccept(dropObject);

        if (!accept) {
            if (dropObject instanceof MusicSelectionList.MusicSelectionDragAndDropIntent) {
                return true;
            }
        }
        return accept;
    }

    @Override
    public boolean onDrop(Point dropPoint, Object dropObject) {
        SourceInfo info;
        boolean result;
        // A music selection drop plays the dragged item on this source's zone group, and returns
        // false when the source id is not in the repo.
        if (dropObject instanceof MusicSelectionList.MusicSelectionDragAndDropIntent) {
            NuvoApplication appInstance = NuvoApplication.getInstance();
            AdmServiceClient nuvoClient = appInstance.getAdmClient();
            info = nuvoClient.getRepo().getSource(getSourceId());

            if (info != null) {
                // The zone group comes from the repo's copy of the source, looked up by id at drop
                // time, not from this view's own source field.
                ZoneGroup zoneGroup = info.getZoneStatus();
                ((MusicSelectionList.MusicSelectionDragAndDropIntent)dropObject).sendToZone(zoneGroup);
                result = true;
            }
            else {
                result = false;
            }
        }
        else {
            result = super.onDrop(dropPoint, dropObject);
        }

        return result;
    }

    @Override
    protected void applyColor() {
        super.applyColor();
        ZoneGroup zoneGroup = source.getZoneStatus();        
        // Stays 0 when there is no zone group, no media, or a state other than paused, playing or
        // stopped, so the icon is set from resource id 0.
        int id = 0;
        if (zoneGroup != null && zoneGroup.hasMedia()) {
            PlaybackState state = zoneGroup.getTransportState();

            switch (state) {
                case PAUSED_PLAYBACK:
                    id = R.drawable.icon_group_pause_active;
                    break;

                case PLAYING:
                    id = R.drawable.icon_group_play_active;
                    break;

                case STOPPED:
                    id = R.drawable.icon_group_stop_active;
                    break;
                default:
                    break;
            }
        }
        statusIcon.setImageResource(id);
    }

    @Override
    protected void onArtLoadFailed() {
        // Hidden rather than cleared; setAlbumArt makes it visible again when a bitmap later
        // arrives.
        backgroundView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so a view that is off screen gets no zone
        // callbacks.
        NuvoApplication.getInstance().getServiceHub().getZoneManager().addZoneListener(zoneListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The service hub may already be gone at detach; in that case the listener is left as is
        // instead of calling through a missing hub.
        if (NuvoApplication.getInstance().hasServiceHub()) {
            NuvoApplication.getInstance().getServiceHub().getZoneManager().removeZoneListener(zoneListener);
        }
    }

    @Override
    protected void setAlbumArt(Bitmap bmp) {
        backgroundView.setImageBitmap(bmp);

        // Undoes the INVISIBLE set by onArtLoadFailed; views left VISIBLE are not touched.
        if (backgroundView.getVisibility() == View.INVISIBLE) {
            backgroundView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setTitle(String title) {
        // Both null and "" count as empty and get the shared fallback title.
        if (TextUtils.isEmpty(title)) {
            if (cachedNoMusicTitle == null) {
                cachedNoMusicTitle = getResources().getString(R.string.lyriq_source_title_zone_no_music);
            }
            title = cachedNoMusicTitle;
        }

        super.setTitle(title);
    }

    private ZoneManager.ZoneChangeListener zoneListener = new ZoneManager.ZoneChangeListener() {
        @Override
        public void onZoneChanged( Zone zone, Bundle changedValues ) {
            // Changes are ignored until a source is bound and unless the zone id equals the
            // source's upnpId.
            if (source == null || zone == null || !TextUtils.equals(zone.getId(), source.upnpId)) {
                return;
            }

            final String statusProperty = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "TransportState");
            final String infoProperty = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "X_NUVO_Info");

            // A null bundle means the zone did not say what changed, so it is treated as a change
            // to every key.
            boolean updateStatus = changedValues == null || changedValues.containsKey(statusProperty);
            boolean updateArt = false;

            // A change of the info property refreshes both the art and the status
            if (changedValues == null || changedValues.containsKey(infoProperty)) {
                updateStatus = true;
                updateArt = true;
            }

            if (updateArt) {
                // The cached art for this source id is evicted first, so the reload fetches fresh
                // art instead of reusing the old bitmap.
                artCache.removeArt(source.sid);
                loadArtFromZone();
            }

            if (updateStatus) {
                applyColor();
            }
        }
    };
}
