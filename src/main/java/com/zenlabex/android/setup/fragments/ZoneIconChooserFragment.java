/*
 * Lets the user pick an icon for a setup zone from a grid, and saves the zone's pending name and
 * icon when the control bar's right button is pressed. With a Lyriq connection the grid shows a
 * fixed icon table from Constants. Otherwise it waits up to 20 seconds for the zone's Language
 * property to reach the expected value, then builds an adapter that loads icons for the zone and
 * preselects the original icon when a browse response arrives. A grid click copies the chosen
 * entry into the zone's pending name and icon, and the right button is enabled only when something
 * differs. The right button's original listener is held back and called only after saveZone
 * succeeds; ZoneNameFragment uses saveZone as well.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.client.ServiceClient.CommandListener;
import com.zenlabex.android.service.client.ServiceClient.ResponseCallback;
import com.zenlabex.android.service.client.ServiceClient.ResponseCallback.DefaultResponseCallback;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.ui.widgets.ZoneIconView;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.AutoFitTextView;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;
import java.util.HashMap;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRequestFactory;
import us.bridanix.android.adm1.Constants;

public class ZoneIconChooserFragment extends SetupStepFragment implements View.OnClickListener {

    static final String TAG = LogUtils.tagFor(ZoneIconChooserFragment.class);
    /**
     * Composite key for the zone service's Language variable, used to read the language from zone
     * properties and from UPnP events.
     */
    private static final String LANGUAGE_PROPERTY = Zone.composeKey("urn:upnp-org:serviceId:ZoneService", "Language");

    public interface ZoneEditListener {
        void onZoneNameChosen(SetupActivity.SetupZone zone);
        void onZoneGroupChosen(SetupActivity.SetupZone zone, ArrayList<String> source);
    }

    SetupActivity.SetupZone setupZone;
    ZoneUtils.ZoneIconAdapter iconAdapter;
    GridView gridView;
    /**
     * -1 means no selection. It is saved under "param.selection" and restored in
     * onActivityCreated.
     */
    private int selectedIndex = -1;
    private ArrayList<String> zoneIds;
    private ZoneEditListener zoneEditListener;
    private View editNameButton;
    private View.OnClickListener doneClickListener;
    private int orientation;

    /**
     * Non-null while a language wait is pending. It is cancelled and cleared in onDestroyView.
     */
    LanguageWaiter languageWaiter;

    public ZoneIconChooserFragment() {}

    @SuppressLint("ValidFragment")
    public ZoneIconChooserFragment(SetupActivity.SetupFragmentArgs setupArgs, Zone zone, ArrayList<String> zones) {
        super(setupArgs, zone);
        // The id list is kept in the fragment arguments. A null list leaves the key absent, so
        // zoneIds is null and saveZone treats the zone as a single zone.
        if(zones != null)
            getArguments().putStringArrayList("param.adm.zoneIdList", zones);
    }

    /**
     * Tablets get 6 grid columns, phones 3.
     */
    private int columnCount() {
        return NuvoApplication.getInstance().isTablet() ? 6 : 3;
    }

    private void applyGridPadding() {
        int padding = (int)getResources().getDimension(R.dimen.zone_icon_chooser_padding);
        gridView.setPadding(padding, 0, padding, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_zone_fragment, container, false);
        // The orientation is recorded so that onConfigurationChanged only re-applies padding on a
        // real rotation.
        orientation = getResources().getConfiguration().orientation;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupZone = (SetupActivity.SetupZone) resolveZone();
        zoneEditListener = (ZoneEditListener) getStepState();

        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("param.selection");
        }

        zoneIds = getArguments().getStringArrayList("param.adm.zoneIdList");

        ControlBar bar = getControlBar();
        // The right button starts disabled and stays so until updateBarState sees a change.
        bar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT, false);
        // The existing right-button listener is kept so onClick can forward to it after a
        // successful save, and this fragment takes its place.
        doneClickListener = bar.getButtonListener(ControlBar.ButtonSlot.RIGHT);
        bar.setButtonListener(ControlBar.ButtonSlot.RIGHT, this);

        editNameButton = getView().findViewById(R.id.setup_button_edit_name);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoneEditListener.onZoneGroupChosen(setupZone, zoneIds);
            }
        });

        // With saved state the position comes from the bundle, defaulting to -1 when absent.
        // Without saved state it is the current selectedIndex, which is -1 on a fresh fragment.
        final int selection = savedInstanceState != null
                ? savedInstanceState.getInt("param.selection", -1) : selectedIndex;

        // Only on the ZONE_NAME_ICON step does the zone's current icon name act as the
        // preselection key. On other steps it is null, so selectZone selects by index alone and
        // disables the edit-name button.
        final String originalIcon = getNavigator() == SetupActivity.SetupStep.ZONE_NAME_ICON
                ? setupZone.getIconName() : null;

        gridView = (GridView)getView().findViewById(R.id.setup_zone_gridview);
        View emptyView = getView().findViewById(android.R.id.empty);
        gridView.setEmptyView(emptyView);

        if(NuvoApplication.getInstance().isLyriqConnected()) {
            // Each pair supplies an entry's title (first) and its icon URI (second), as built in
            // getItem below.
            final ArrayList<Pair<String, String>> icons = Constants.loadZoneIcons();
            if(NuvoApplication.getInstance().isTablet())
                applyGridPadding();
            gridView.setNumColumns(columnCount());
            // The base adapter gets no zone and no callback; the counts and items come from the
            // fixed icon table instead.
            iconAdapter = new ZoneUtils.ZoneIconAdapter(getActivity(), null, null) {
                @Override
                public int getCount() {
                    return icons.size();
                }

                @Override
                public QueryResponseEntry getItem(int position) {
                    Pair<String, String> p = icons.get(position);
                    // A null pair yields a null entry, and getView then returns its view unbound.
                    return (p == null) ? null : new QueryResponseEntry("", p.first, "object.item", p.second);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final Context context = getContext();
                    // A recycled ZoneIconView is reused. Anything else is replaced by a view built
                    // from the lyriq zone layout.
                    final ZoneIconView v = (convertView instanceof ZoneIconView)
                                            ? (ZoneIconView) convertView : new ZoneIconView(context) {

                        private AutoFitTextView nameView;
                        public ImageView iconView;
                        public View selectionOverlay;

                        @Override
                        public void updateLabelAndIcon() {
                            QueryResponseEntry tag = (QueryResponseEntry)getTag();
                            if(tag != null) {
                                nameView.setText(tag.getTitle());
                                iconView.setImageResource(getIconResource(tag));
                            }
                            // The selection overlay follows the checked state set by bind, so only
                            // the selected cell shows it.
                            selectionOverlay.setVisibility(isChecked() ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        protected void initView() {
                            LinearLayout.inflate(getContext(), R.layout.lyriq_zone_view, this);
                            nameView = (AutoFitTextView)findViewById(R.id.lyriq_zone_name);
                            iconView = (ImageView)findViewById(R.id.lyriq_zone_icon);
                            selectionOverlay = findViewById(R.id.lyriq_zone_selection_overlay);
                        }
                    };
                    QueryResponseEntry entry = getItem(position);
                    if(entry != null) {
                        // The checked state comes from getSelectedPosition, so a click must call
                        // notifyDataSetChanged to redraw the overlays.
                        v.bind(entry, getSelectedPosition() == position);
                    }
                    return v;
                }
            };
            gridView.setAdapter(iconAdapter);
            // The static icons are available at once, so the selection is applied straight away
            // instead of waiting for a browse response.
            selectZone(selection, originalIcon);
        } else {
            String language = null;
            NuvoApplication app = NuvoApplication.getInstance();
            // The expected language is the app's default language tag on every step except
            // SYSTEM_ADD_COMPONENT. There it is the default zone's Language property, or null when
            // there is no default zone.
            if(getNavigator() != SetupActivity.SetupStep.SYSTEM_ADD_COMPONENT) {
                language = app.getDefaultLanguageTag();
            } else {
                Zone defaultZone = app.getDefaultZone();
                if(defaultZone != null)
                    language = defaultZone.getProperties().getString(LANGUAGE_PROPERTY);
            }
            // Cancels any earlier waiter so its timer and event listener cannot fire onto this
            // view.
            if (languageWaiter != null) {
                languageWaiter.cancelWait();
            }
            // The constructor may call onLanguageChanged synchronously when no wait is needed,
            // which is why gridView is assigned before this point.
            languageWaiter = new LanguageWaiter(setupZone, language) {

                @Override
                public void onLanguageChanged() {
                    // The icons load for setupZone. The stored or original selection is applied
                    // only once a BrowseResponse arrives; other responses and errors leave the
                    // grid unselected.
                    iconAdapter = new ZoneUtils.ZoneIconAdapter(getActivity(), setupZone, new ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (response instanceof BrowseResponse)
                                selectZone(selection, originalIcon);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                    gridView.setAdapter(iconAdapter);
                    // The wait is over, so onDestroyView has nothing left to cancel.
                    languageWaiter = null;
                }

                // A timeout builds the same adapter as a successful change, so the grid is never
                // left empty just because the language did not switch.
                @Override
                public void onWaitTimeout() {
                    // show the current icons anyway
                    onLanguageChanged();
                }
            };
        }

        // A click moves the adapter's selection and redraws the grid so the checked overlays
        // update. It then reads the entry from the clicked view's tag, pushes it into the pending
        // name and icon, and remembers the position for state saving.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                iconAdapter.setSelectedPosition(position);
                iconAdapter.notifyDataSetChanged();
                QueryResponseEntry entry = (QueryResponseEntry) view.getTag();
                updateBarState(entry);
                selectedIndex = position;
            }
        });
    }

    /**
     * An explicit index wins over the key. With index -1 and a non-empty key, the first entry
     * whose icon URI equals the key is selected. For example, if the key matches item 4, then
     * selectedIndex becomes 4 and the bar is updated from item 4. If nothing matches,
     * selectedIndex stays -1 and the bar is left as is.
     */
    private void selectZone(int index, String key) {

        if (editNameButton != null)
            editNameButton.setEnabled(!TextUtils.isEmpty(key));

        // The adapter is notified before the selection is set, so the count it reports is current
        // when the loop below walks it.
        iconAdapter.notifyDataSetChanged();
        if (index != -1) {
            iconAdapter.setSelectedPosition(index);
            gridView.setSelection(index);
        } else if (!TextUtils.isEmpty(key)) {
            for (int i = 0; i < iconAdapter.getCount(); i++) {
                QueryResponseEntry entry = iconAdapter.getItem(i);
                if (TextUtils.equals(entry.getIconUri(), key)) {
                    index = i;
                    iconAdapter.setSelectedPosition(i);
                    gridView.setSelection(i);
                    break;
                }
            }
        }
        selectedIndex = index;
        if (index != -1)
            updateBarState(iconAdapter.getItem(index));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onActivityCreated so a recreated fragment reselects the same cell.
        outState.putInt("param.selection", selectedIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
        // iconAdapter is still null while a language wait is pending, hence the check.
        if(iconAdapter != null)
            iconAdapter.cancelPendingRetry();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the pending timeout and the hub listener so neither calls back into a destroyed
        // view.
        if (languageWaiter != null) {
            languageWaiter.cancelWait();
            languageWaiter = null;
        }
    }

    /**
     * Copies a non-null entry's title and icon URI into the zone's pending fields. It then enables
     * the right button when the icon fields differ or the pending name differs from the name. For
     * example, a name of Kitchen with a pending name of Den enables it. A null entry leaves the
     * pending fields as they were but still recomputes the button.
     */
    private void updateBarState(QueryResponseEntry entry) {

        if (entry != null) {
            setupZone.setPendingName(entry.getTitle());
            setupZone.setPendingIcon(entry.getIconUri());
        }

        ControlBar bar = getControlBar();
        boolean enabled = !TextUtils.equals(setupZone.getIcon(), setupZone.getIconName()) ||
                !TextUtils.equals(setupZone.getPendingName(), setupZone.getName());
        bar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT, enabled);
        // Once any icon has been chosen, the edit-name button is enabled whatever the comparison
        // above gave.
        editNameButton.setEnabled(true);
    }

    /**
     * On Lyriq builds, a null list or a single id sends a zone property request with the new name
     * and icon, and more than one id sends a group creation request. An empty list matches neither
     * branch, so nothing is sent and completion never runs. Other builds go through
     * ZoneUtils.updateNameAndIcon. In every path completion runs only on success, and failures
     * show an error dialog.
     */
    static void saveZone(final Activity activity, final SetupActivity.SetupZone zone, final ArrayList<String> zoneIds, final Runnable completion) {
        if(NuvoApplication.getInstance().isLyriqBuild()) {
            if (zoneIds == null || zoneIds.size() == 1) {
                saveZoneName(zone, new DefaultResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        // An ErrorEvent arrives through onResponse, so it has to be checked here.
                        // Its message is shown and completion is skipped.
                        if(response instanceof ErrorEvent) {
                            AlertDialogUtils.showAlertDialog(activity, NuvoAlertDialogBuilder.DialogKind.ERROR, ((ErrorEvent)response).getErrorMessage());
                            return;
                        }
                        if(completion != null) {
                            completion.run();
                        }
                    }
                });
            } else if(zoneIds.size() > 1) {
                saveZoneGroup(zone, zoneIds, new DefaultResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        if(response instanceof ErrorEvent) {
                            AlertDialogUtils.showAlertDialog(activity, NuvoAlertDialogBuilder.DialogKind.ERROR, ((ErrorEvent)response).getErrorMessage());
                            return;
                        }
                        if(completion != null) {
                            completion.run();
                        }
                    }
                });
            }
        } else {
            // not Lyriq
            ZoneUtils.updateNameAndIcon(activity, zone, zone.getName(), zone.getPendingName(), zone.getIcon(), zone.getIconName(), new ZoneUtils.IconUpdateCallback() {
                @Override
                public void onSuccess() {
                    if(completion != null)
                        completion.run();
                }

                @Override
                public void onError(String error) {
                    AlertDialogUtils.showAlertDialog(activity, NuvoAlertDialogBuilder.DialogKind.ERROR, error);
                }
            });
        }
    }

    private static void saveZoneName(SetupActivity.SetupZone zone, ResponseCallback callback) {
        String udn = zone.getUdn();
        HashMap<String, Object> args = new HashMap<>();
        args.put("Name", zone.getPendingName());
        // The icon is sent as its index in the Constants icon table, not as its name.
        args.put("Icon", Constants.indexOfZoneIcon(zone.getIconName()));
        Request request = AdmRequestFactory.createZonePropertyRequestForId(udn, args);
        ServiceClient client = NuvoApplication.getInstance().getAdmClient();
        // The callback is registered against the request before the request is sent.
        client.addCallback(request, callback);
        client.sendRequest(request);
    }

    private static void saveZoneGroup(SetupActivity.SetupZone zone, ArrayList<String> zoneIds, ResponseCallback callback) {
        // The group request takes every zone id together with the pending name and the icon's
        // table index.
        Request request = AdmRequestFactory.createCreateGroupRequest(zoneIds.toArray(new String[zoneIds.size()]), zone.getPendingName(), Constants.indexOfZoneIcon(zone.getIconName()));
        ServiceClient client = NuvoApplication.getInstance().getAdmClient();
        client.addCallback(request, callback);
        client.sendRequest(request);
    }

    @Override
    public void onClick(final View b) {
        // The listener is notified and the original right-button click forwarded only after the
        // save completes. A failed save leaves the user on this step.
        saveZone(getActivity(), setupZone, zoneIds, new Runnable() {
            @Override
            public void run() {
                if(zoneEditListener != null) {
                    zoneEditListener.onZoneNameChosen(setupZone);
                }
                if(doneClickListener != null) {
                    doneClickListener.onClick(b);
                }
            }
        });
    }

    /**
     * Waits for the zone to report the target language. The Runnable side is the 20-second timeout
     * and the CommandListener side watches service hub events. The constructor finishes at once,
     * without registering anything, when either language is empty or they already match. Each
     * ending path calls cancelWait before the callback.
     */
    abstract class LanguageWaiter implements CommandListener, Runnable {

        private final Zone zone;
        private final String language;
        private final Handler handler = new Handler();

        LanguageWaiter(Zone zone, String language) {
            this.zone = zone;
            this.language = language;
            String currentLanguage = zone.getProperties().getString(LANGUAGE_PROPERTY);
            if (TextUtils.isEmpty(currentLanguage) || TextUtils.isEmpty(language) ||
                TextUtils.equals(currentLanguage, language)) {
                String.format("%s: language change not supported or already %s", zone.getId(), language);
                finishWait();
            } else {
                String.format("%s: starting listener for language change from %s to %s", zone.getId(), currentLanguage, language);
                // Timeout of 20000 ms, posted to the handler created with this waiter.
                handler.postDelayed(this, 20000);
                NuvoApplication.getInstance().getServiceHub().addListener(this);
            }
        }

        public void cancelWait() {
            handler.removeCallbacks(this);
            NuvoApplication.getInstance().getServiceHub().removeListener(this);
        }

        @Override
        public void onEvent(Event event) {
            // Ignores every event that is not a Language update for this zone.
            if (!UpnpEvent.matchesAnyKey(event, zone, LANGUAGE_PROPERTY))
                return;

            UpnpEvent upnpEvent = (UpnpEvent) event;
            String currentLanguage = upnpEvent.getServiceVariables().getString(LANGUAGE_PROPERTY);
            // An event without the Language variable keeps the wait going until timeout.
            if (currentLanguage == null) {
                String.format("%s: zone has no language property (version 3.1 and lower)", upnpEvent.getFriendlyName());
                return;
            }

            // Only an exact match ends the wait. Any other language keeps waiting.
            if (TextUtils.equals(currentLanguage, language)) {
                String.format("%s: language changed to %s", zone.getId(), language);
                finishWait();
            } else {
                String.format("%s: waiting for language change to %s, currently is %s", upnpEvent.getFriendlyName(), language, currentLanguage);
            }
        }

        public abstract void onLanguageChanged();

        public abstract void onWaitTimeout();

        /**
         * Cancelling first ensures neither the timer nor a later event can trigger a second
         * callback.
         */
        public void finishWait() {
            cancelWait();
            onLanguageChanged();
        }

        @Override
        public void run() {
            // Timeout path: listeners are removed before onWaitTimeout runs.
            cancelWait();
            String.format("%s: timeout while waiting for language to be changed to %s", zone.getId(), language);
            onWaitTimeout();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only Lyriq tablet builds re-apply the grid padding, re-reading the dimension from
        // resources after a real orientation change.
        if(NuvoApplication.getInstance().isLyriqBuild() && NuvoApplication.getInstance().isTablet()) {
            int newOrientation = newConfig.orientation;
            if(newOrientation != orientation) {
                orientation = newOrientation;
                applyGridPadding();
            }
        }
    }
}
