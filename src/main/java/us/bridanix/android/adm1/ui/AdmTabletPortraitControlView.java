/*
 * Shows the names of the currently selected source as a title and keeps it current. Two local
 * broadcast receivers trigger updateTitle: one on repo packets that may change the names, one on a
 * change of selected source. They are registered while the view is attached to a window and
 * unregistered when it is detached. If the selected source is not in the repo, a fixed string is
 * shown instead.
 */
package us.bridanix.android.adm1.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.utils.LogUtils;

import org.json.JSONObject;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepo;
import us.bridanix.android.adm1.AdmRepoPacketReceiver;
import us.bridanix.android.adm1.SourceInfo;

public class AdmTabletPortraitControlView extends LinearLayout {

    /**
     * Zone properties whose changes can alter the title.
     */
    private static final String[] WATCHED_KEYS = {"Source", "Name", "Power" };

    static {
        LogUtils.tagFor(AdmTabletPortraitControlView.class);
    }

    private TextView titleView;

    public AdmTabletPortraitControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AdmTabletPortraitControlView(Context context) {
        super(context);
        initViews();
    }

    private BroadcastReceiver zonesReceiver = new AdmRepoPacketReceiver() {
        @Override
        public void handlePacket(Context context, Intent intent, JSONObject packet) {
            // A null packet refreshes too. Other packets refresh only for watched zone property
            // changes or for groups being created or deleted.
            if (packet == null ||
                    (isService(packet, "ZonePropertyChanged") &&
                            hasAnyProperty(packet, WATCHED_KEYS)) ||
                            isService(packet, "GroupCreated") ||
                            isService(packet, "GroupDeleted")
                    ) {
                updateTitle();
            }
        }
    };

    private BroadcastReceiver selectedSourceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitle();
        }
    };

    private void initViews() {
        inflate(getContext(), R.layout.lyriq_tablet_portrait_control_view, this);
        titleView = (TextView) findViewById(R.id.lyriq_tablet_portrait_control_title);
    }

    private void updateTitle() {
        // In the layout editor there is no application or repo, so nothing is loaded.
        if (isInEditMode()) return;

        NuvoApplication application = NuvoApplication.getInstance();
        String sourceId = application.getSelectedSource();
        AdmRepo repo = application.getAdmClient().getRepo();
        SourceInfo sourceInfo = repo.getSource(sourceId);
        if (sourceInfo != null) {
            titleView.setText(sourceInfo.getSourceNames());
        } else {
            titleView.setText(R.string.lyriq_invalid_source_title);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter("us.bridanix.android.adm1.zones_changed");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(zonesReceiver, filter);
        filter = new IntentFilter("lyriq.selected_source.changed");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(selectedSourceReceiver, filter);

        // Refreshing on attach covers any change made while the receivers were not registered.
        updateTitle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering both receivers here balances the registration in onAttachedToWindow.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(zonesReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(selectedSourceReceiver);
    }

}
