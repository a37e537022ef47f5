/*
 * Shows the system's audio sources as a list and lets the user act on every zone at once, reading
 * sources and zones from the repo held by the ADM client. A local broadcast receiver filters
 * incoming change packets and, for relevant ones, rebuilds the list, re-lays the off-zone tray and
 * recomputes the control-bar buttons. Those buttons open power, mute and source actions that send
 * zone property requests for several zones. A drag handler routes list drags and broadcast drags
 * to the list rows, and a group listener keeps the selected group in line with the selected
 * source. Calls must run in order: onCreate fills the shared event set, onCreateView finds the
 * tray, onViewCreated builds the adapter and drag handler before registering receivers, and
 * onRelease unregisters them.
 */
package us.bridanix.android.adm1.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.fragments.MusicSelectionList;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.Player;
import com.zenlabex.android.ui.ZoneFragment;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropReceiver;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.xml.XmlNode;
import com.zenlabex.android.xml.XmlParseException;
import com.zenlabex.android.xml.XmlParser;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepo;
import us.bridanix.android.adm1.AdmRepoPacketReceiver;
import us.bridanix.android.adm1.AdmRequestFactory;
import us.bridanix.android.adm1.AdmServiceClient;
import us.bridanix.android.adm1.SourceInfo;
import us.bridanix.android.adm1.ZoneInfo;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AdmSourceHolder extends ZoneFragment {
	private static final String TAG = LogUtils.tagFor(AdmSourceHolder.class);

	/**
	 * A ZonePropertyChanged packet causes a refresh only when it carries at least one of these
	 * property names.
	 */
	private static final String[] ZONE_PROPERTY_NAMES = { "Mute", "Power", "Source", "Name", "Icon" };

	private AdmOffZoneTrayView offZoneTray;
	private Map<Class<? extends AdmDashboardListItem>, OnClickListener> clickListeners;
	private SourceListAdapter listAdapter;
	private DragDropHandler dragDropHandler;
	/**
	 * Set from the launch URI's "zone" query parameter in onResume; while it is non-empty, each
	 * refreshSources call selects the source that zone is playing.
	 */
	private String pendingZoneId;
	/**
	 * Shared by all instances. It is filled once in onCreate() and must exist before isRelevant runs.
	 */
	private static Set<String> relevantEvents;
	/**
	 * Per-instance bitmap store keyed by caller-chosen strings, reached through putArt, getArt and
	 * removeArt.
	 */
	private Map<String, Bitmap> artCache = new HashMap<String, Bitmap>();
	private AdmRepoPacketReceiver repoReceiver = new AdmRepoPacketReceiver() {
		// ZonePropertyChanged is judged by its properties, and any other service name passes only
		// if it is in relevantEvents. For example, "GroupCreated" passes, and a
		// ZonePropertyChanged whose properties hasAnyProperty does not match against the names
		// passes only if some other listed name is present.
		private boolean isRelevant(JSONObject packet) {
			boolean result = false;
			String service = getServiceName(packet);

			if (TextUtils.equals(service, "ZonePropertyChanged")) {
				result = hasAnyProperty(packet, ZONE_PROPERTY_NAMES);

			} else if (relevantEvents.contains(service)) {
				result = true;
			}

			return(result);
		}

		@Override
		public void handlePacket(Context context, Intent intent, JSONObject packet) {
			// A null packet skips the filter and always refreshes; onViewCreated relies on this to
			// force the first refresh.
			if ((packet == null) || isRelevant(packet)) {
				refreshRunnable.run();
			}
		}

		// Runs on the caller's thread. firstTime limits scrolling to the selected source to the
		// first refresh that actually reaches refreshSources.
		private final Runnable refreshRunnable = new Runnable() {
			private boolean firstTime = true;

			@Override
			public void run() {
				// Broadcasts can still arrive after the activity is finishing. Returning here
				// leaves firstTime unchanged, so the scroll stays pending.
				if ((getActivity() == null) || getActivity().isFinishing()) {
					Log.w(TAG, "Activity has ended, ignoring... mFirstTime=" + firstTime);
					return;
				}

				refreshSources(true);

				if (firstTime) {
					scrollToSelectedSource();
				}

				firstTime = false;
			}
		};
	};

	/**
	 * Get an array containing all zone IDs.
	 * @return Zone IDs.
	 */
	private String[] getAllZoneIds() {
		return(getZoneIds(false));
	}

	/**
	 * Check if all powered zones are muted.
	 * @return True if all zones are muted.
	 */
	private boolean allPoweredZonesMuted() {
		NuvoApplication app = NuvoApplication.getInstance();

		// No powered zones also yields true, which is why setupBackButton pairs this with a check
		// that not all zones are off.
		for (ZoneInfo zone : app.getAdmClient().getRepo().getZones().values()) {
			if (zone.power) {
				if (!zone.mute) {
					return(false);
				}
			}
		}

		return(true);
	}

	/**
	 * Check if all zones are off.
	 * @return True if all are off.
	 */
	private boolean allZonesOff() {
		NuvoApplication app = NuvoApplication.getInstance();

		for (ZoneInfo zone : app.getAdmClient().getRepo().getZones().values()) {
			if (zone.power) {
				return(false);
			}
		}

		return(true);
	}

	/**
	 * Toggle the mute state of all powered zones.
	 */
	private void muteAll() {
		NuvoApplication app = NuvoApplication.getInstance();
		Set<String> zoneIds = new HashSet<String>();
		// If any powered zone is unmuted, every powered zone is muted; if all are already muted,
		// all are unmuted. For example, with three powered zones and two of them muted, Mute=true
		// is sent to all three.
		boolean newMuteState = false;

		for (ZoneInfo zone : app.getAdmClient().getRepo().getZones().values()) {
			if (zone.power) {
				zoneIds.add(zone.zid);

				if (!zone.mute) {
					newMuteState = true;
				}
			}
		}

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Mute", newMuteState);

		// With no powered zone, the request still goes out, with an empty zone ID array and
		// Mute=false.
		Request request = AdmRequestFactory.createZonePropertyRequest(toStringArray(zoneIds),
				properties);
		dispatchRequest(request);
	}

	/**
	 * Prompt the user to confirm turning power on or off to all zones on the system.
	 */
	private void showPowerDialog() {
		// Any powered zone leads to the power-off prompt. The cancel text sits on the positive
		// button and the action on the negative one.
		boolean allZonesOff = allZonesOff();		

		Builder dialog = new NuvoAlertDialogBuilder(getActivity());

		if (allZonesOff) {
			// Prompt user to turn them all on, or cancel.
			dialog.setTitle(R.string.lyriq_whole_home_power_alert_on);
			dialog.setPositiveButton(R.string.dialog_cancel, null);
			dialog.setNegativeButton(R.string.lyriq_whole_home_power_button_on, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Map<String, Object> properties = new HashMap<String, Object>();
					properties.put("Power", true);

					// Includes unpowered zones, so every zone in the repo is switched on.
					Request request = AdmRequestFactory.createZonePropertyRequest(getAllZoneIds(), properties);
					dispatchRequest(request);
				}
			});
		} else {
			// Prompt user to turn them all off, or cancel.
			dialog.setTitle(R.string.lyriq_whole_home_power_alert_off);
			dialog.setPositiveButton(R.string.dialog_cancel, null);
			dialog.setNegativeButton(R.string.lyriq_whole_home_power_button_off, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Map<String, Object> properties = new HashMap<String, Object>();
					properties.put("Power", false);

					Request request = AdmRequestFactory.createZonePropertyRequest(getAllZoneIds(), properties);
					dispatchRequest(request);
				}
			});
		}

		dialog.show();
	}

	/**
	 * Show the menu allowing user to select a source for all powered zones.
	 */
	private void showSourceMenu() {
		Builder dialog = new NuvoAlertDialogBuilder(getActivity());
		dialog.setTitle(R.string.lyriq_whole_home_source_menu_title);

		AdmRepo repo = NuvoApplication.getInstance().getAdmClient().getRepo();
		// A snapshot in the map's iteration order, so the tapped index "which" maps back to the
		// same source the label was built from.
		final ArrayList<SourceInfo> sources = new ArrayList<SourceInfo>(repo.getSourcesById().values());
		ArrayList<String> labels = new ArrayList<String>();

		for (SourceInfo source : sources) {
			labels.add(buildSourceLabel(source));
		}

		dialog.setItems(toStringArray(labels), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SourceInfo source = sources.get(which);
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("Source", source.sid);

				// Only powered zones receive the new source. The highlight then moves locally
				// without waiting for a repo broadcast.
				Request request = AdmRequestFactory.createZonePropertyRequest(getZoneIds(true), properties);
				dispatchRequest(request);
				setSelectedSource(source.sid);
			}
		});

		dialog.show();
	}

	/**
	 * Uses dragDropHandler, so onViewCreated must create the handler before calling this.
	 */
	private void registerReceivers() {
		IntentFilter filter;

		filter = new IntentFilter("us.bridanix.android.adm1.changed");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(repoReceiver, filter);

		NuvoApplication app = NuvoApplication.getInstance();
		app.getServiceHub().getGroupManager().addListener(groupListener);
		dragDropHandler.register(getActivity());
	}

	private void scrollToSelectedSource() {
		ListView listView = getListView();
		NuvoApplication app = NuvoApplication.getInstance();
		String sourceId = app.getSelectedSource();
		// indexOfSource gives -1 when the selected source is not in the list, and then no scroll
		// happens.
		int pos = listAdapter.indexOfSource(sourceId);

		if ((listView != null) && (pos != -1)) {
			listView.setSelection(pos);
		}
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(repoReceiver);

		NuvoApplication app = NuvoApplication.getInstance();
		app.getServiceHub().getGroupManager().removeListener(groupListener);
		dragDropHandler.unregister(getActivity());
	}

	/**
	 * For a dimmed source, tries the dc:title of the item element in the matching zone's
	 * AVTransport X_NUVO_Info XML, and falls back to the source name. A parse error is ignored and
	 * also falls back. For example, index 3 with no title and name "Tuner" gives "3. Tuner".
	 */
	private String buildSourceLabel(SourceInfo source) {
		String title = null;

		if (source.isDimmed()) {
			String upnpId = source.upnpId;
			Zone zone = NuvoApplication.getInstance().findZone(upnpId);

			if (Zone.isComplete(zone)) {
				String metadata = zone.getStringProperty("urn:upnp-org:serviceId:AVTransport", "X_NUVO_Info");

				if (!TextUtils.isEmpty(metadata)) {
					try {
						XmlNode root = XmlParser.parse(metadata);

						if (root != null) {
							XmlNode item = root.getChildByName("item");

							if (item != null) {
								XmlNode titleNode = item.getChildByName("dc:title");

								if (titleNode != null) {
									title = titleNode.getText();
								}
							}
						}
					} catch (XmlParseException e) {
					}
				}
			}
		}

		if (TextUtils.isEmpty(title)) {
			title = source.name;
		}
		return(String.format("%d. %s", source.index, title));
	}

	/**
	 * Both callbacks are empty, so the reply is discarded. The list changes only when a relevant
	 * repo broadcast arrives afterwards.
	 */
	private void dispatchRequest(Request request) {
		ServiceClient client = NuvoApplication.getInstance().getAdmClient();
		client.addCallback(request, new ServiceClient.ResponseCallback() {
			@Override
			public void onError() {
			}

			@Override
			public void onResponse(Response response) {
			}
		});
		client.sendRequest(request);
	}

	private String[] toStringArray(Collection<String> strings) {
		return(strings.toArray(new String[strings.size()]));
	}

	/**
	 * False returns every zone and true returns only powered zones. The HashSet removes duplicate
	 * IDs, and the array order is not defined.
	 */
	private String[] getZoneIds(boolean onlyActiveZones) {
		Set<String> zoneIds = new HashSet<String>();
		NuvoApplication app = NuvoApplication.getInstance();

		for (ZoneInfo zone : app.getAdmClient().getRepo().getZones().values()) {
			if (!onlyActiveZones || zone.power) {
				zoneIds.add(zone.zid);
			}
		}

		return(toStringArray(zoneIds));
	}

	/**
	 * Builds the adapter on the first call and only swaps the source map after that. It needs
	 * offZoneTray and the root view from onCreateView, and it ends by rebuilding the control-bar
	 * buttons so they match the repo.
	 */
	private void refreshSources(boolean animate) {
		NuvoApplication app = NuvoApplication.getInstance();
		AdmServiceClient client = app.getAdmClient();
		AdmRepo repo = client.getRepo();
		LinkedHashMap<String, SourceInfo> sources = repo.getSourcesById();

		if (listAdapter == null) {
			listAdapter = new SourceAdapter(this, sources);
			setListAdapter(listAdapter);

		} else {
			listAdapter.setSources(sources);
		}

		if (!TextUtils.isEmpty(pendingZoneId)) {
			ZoneInfo zone = repo.getZoneById(pendingZoneId);

			if (zone != null) {
				setSelectedSource(zone.source);
			}
		}

		offZoneTray.showZones(getView().getMeasuredHeight(), animate);
		setupBackButton();
	}

	@Override
	protected void onRelease() {
		super.onRelease();

		// The view may already be gone, in which case only the receivers are removed.
		if (getView() != null) {
			getListView().setOnDragListener(null);
		}

		unregisterReceivers();
	}

	@Override
	protected void setupBackButton() {
		super.setupBackButton();

		// Setup control bar buttons.
		ControlBar controlBar = getControlBar();
		controlBar.clearButtons();
		controlBar.setLogoMode(false);
		controlBar.setTitle(R.string.lyriq_control_bar_title);

		// The power button shows as selected when any zone is on. Mute shows as selected only when
		// some zone is powered and all powered zones are muted. The mute and source buttons are
		// disabled when every zone is off.
		boolean allZonesOff = allZonesOff();
		boolean allPoweredMuted = allPoweredZonesMuted();

		controlBar.setButtonImage(ControlBar.ButtonSlot.RIGHT_IMAGE, 0, R.drawable.control_bar_icon_turn_off_zones,
				0, "", powerListener);
		controlBar.setButtonSelected(ControlBar.ButtonSlot.RIGHT_IMAGE, !allZonesOff);

		controlBar.setButtonImage(ControlBar.ButtonSlot.RIGHT_IMAGE2, 0, R.drawable.control_bar_icon_mute_all,
				0, "", muteListener);

		if (!allZonesOff && allPoweredMuted) {
			controlBar.setButtonSelected(ControlBar.ButtonSlot.RIGHT_IMAGE2, true);
		} else {
			controlBar.setButtonSelected(ControlBar.ButtonSlot.RIGHT_IMAGE2, false);
		}

		controlBar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT_IMAGE2, !allZonesOff);

		controlBar.setButtonImage(ControlBar.ButtonSlot.RIGHT_IMAGE3, 0, R.drawable.control_bar_icon_setup_source,
				0, "", sourceListener);
		controlBar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT_IMAGE3, !allZonesOff);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.lyriq_dashboard_fragment, container, false);

		offZoneTray = (AdmOffZoneTrayView) layout.findViewById(R.id.lyriq_off_zone_tray);
		// The tray is given the root layout as its owner view.
		offZoneTray.setOwnerView((ViewGroup) layout);

		return(layout);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		ListView listView = getListView();
		Resources res = getResources();

		// Add a small footer allowing last item to scroll below the off zone tray.
		FrameLayout footer = new FrameLayout(getActivity());
		footer.setMinimumHeight((int) res.getDimension(R.dimen.lyriq_dashboard_footer_height));
		listView.addFooterView(footer);

		refreshSources(false);

		// Created after the first refresh so that listAdapter exists before any drag callback
		// reaches it.
		dragDropHandler = new SourceDragListener(this, listView);
		listView.setOnDragListener(dragDropHandler);
		registerReceivers();

		// Process current repo if already there...
		if (NuvoApplication.getInstance().getAdmClient().getState() == AdmServiceClient.ClientState.STATE_CONNECTED) {
			// Also counts as the receiver's first run, so the list scrolls to the selected source.
			repoReceiver.handlePacket(null, null, null);
		}
	}

	// Keeps the selected group in step with the zone group of the selected source.
	private final GroupManager.GroupChangeListener groupListener = new GroupManager.GroupChangeListener() {
		@Override
		public void onChanged() {
			NuvoApplication app = NuvoApplication.getInstance();
			SourceInfo source = app.getAdmClient().getRepo().getSource(app.getSelectedSource());

			if ((source != null) && source.isDimmed()) {
				ZoneGroup group = source.getZoneStatus();
				boolean sourceHasGroup = !TextUtils.isEmpty(app.getSelectedGroupId());

				// The message is built but not logged.
				String.format("Node change notification: source=%s, selectedGroupId=%s, node=%s",
						source.sid, app.getSelectedGroupId(), (group != null ? group.getGroupId() : "null"));

				if (sourceHasGroup && (group == null)) {
					app.selectGroup("");
					app.notifySelectionChanged();
				} else if (!sourceHasGroup && (group != null)) {
					app.selectGroup(group.getGroupId());
					app.notifySelectionChanged();
				}
			}
		}
	};

	/**
	 * The click-listener map is built once per fragment, since the field is checked for null.
	 * Tablets open the dashboard panel, and phones open the player or the library.
	 */
	private class SourceAdapter extends SourceListAdapter {
		public SourceAdapter(AdmSourceHolder context, Map<String, SourceInfo> sources) {
			super(context, sources);

			if (clickListeners == null) {
				clickListeners = new HashMap<Class<? extends AdmDashboardListItem>, OnClickListener>();
				OnClickListener groupListener;

				if (NuvoApplication.getInstance().isTablet()) {
					clickListeners.put(AdmDIMSourceView.class, new DashboardZoneListener());
					groupListener = new DashboardListener();
				} else {
					clickListeners.put(AdmDIMSourceView.class, new ZoneSelectListener());
					groupListener = new SourceSelectListener();
				}

				clickListeners.put(AdmLocalSourceContainerView.class, groupListener);
				clickListeners.put(AdmGlobalSourceView.class, groupListener);
			}
		}

		@Override
		public OnClickListener createClickListener(AdmDashboardListItem view) {
			// Matched on the exact runtime class, so a subclass or an unmapped row type gets a
			// null listener.
			return(clickListeners.get(view.getClass()));
		}

		// This listener selects the source for the zone, but also starts the player.
		class SourceSelectListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				String sourceId = ((AdmDashboardListItem) v).getSourceId();
				NuvoApplication app = NuvoApplication.getInstance();
				setSelectedSource(sourceId);

				SourceInfo source = app.getAdmClient().getRepo().getSource(sourceId);

				// The player starts only for a source the repo reports as active; otherwise only
				// the selection changes.
				if ((source != null) && source.isActive()) {
					Player.startPlayer(getActivity(), 0);
				}
			}
		}

		class ZoneSelectListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				String sourceId = ((AdmDashboardListItem) v).getSourceId();
				NuvoApplication app = NuvoApplication.getInstance();
				setSelectedSource(sourceId);

				SourceInfo source = app.getAdmClient().getRepo().getSource(sourceId);
				ZoneGroup group = (source != null ? source.getZoneStatus() : null);

				// An active source with a zone group opens the player when the group has media,
				// and the music library otherwise.
				if ((group != null) && source.isActive()) {
					if (group.hasMedia()) {
						// Display player for the zone group.
						Player.startPlayer(getActivity(), 0);
					} else {
						// Display music library for the zone.
						LibraryActivity.start(getActivity(), 0, null);
					}
				}
			}
		}

		class DashboardListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				String sourceId = ((AdmDashboardListItem) v).getSourceId();

				// Set the selected source.
				setSelectedSource(sourceId);

				// The panel animates only when hosted by DashboardActivity; elsewhere only the
				// selection changes.
				if (v.getContext() instanceof DashboardActivity) {
					((DashboardActivity) v.getContext()).animateDashboardPanel(true, true);
				}
			}
		}

		class DashboardZoneListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				String sourceId = ((AdmDashboardListItem) v).getSourceId();
				NuvoApplication app = NuvoApplication.getInstance();

				setSelectedSource(sourceId);

				SourceInfo source = app.getAdmClient().getRepo().getSource(sourceId);
				ZoneGroup group = (source != null ? source.getZoneStatus() : null);

				// The panel opens only when the source has a zone group and is active.
				if (group != null) {
					if (source.isActive() && (v.getContext() instanceof DashboardActivity)) {
						((DashboardActivity) v.getContext()).animateDashboardPanel(true, true);
					}
				}
			}
		}
	}

	/**
	 * setupBackButton attaches these three to the control bar's right-hand image slots.
	 */
	private OnClickListener powerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showPowerDialog();
		}
	}, muteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			muteAll();
		}
	}, sourceListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showSourceMenu();
		}
	};

	public void putArt(String key,Bitmap value){
		artCache.put(key, value);
	}

	public void removeArt(String key){
		artCache.remove(key);
	}

	public Bitmap getArt(String key){
		return artCache.get(key);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The set is static, so the first fragment created fills it for every instance and later
		// ones skip this step.
		if (relevantEvents == null) {
			relevantEvents = new HashSet<String>();
			relevantEvents.add("GroupDeleted");
			relevantEvents.add("GroupCreated");
			relevantEvents.add("SourcePropertyChanged");
			relevantEvents.add("ReportZonePropertiesUpdated");
			relevantEvents.add("ReportSourcePropertiesUpdated");
		}
	}

	public void setSelectedSource(String sourceId) {
		// An unchanged selection returns at once and leaves the highlights as they are.
		if (TextUtils.equals(NuvoApplication.getInstance().getSelectedSource(), sourceId)) {
			return;
		}

		NuvoApplication.getInstance().setSelectedSource(sourceId);

		// Update the highlight of the visible list items.
		ListView listView = getListView();

		if (listView != null) {
			// Only the rows currently attached to the ListView are re-highlighted.
			for (int i = 0; i < listView.getChildCount(); i++) {
				View child = listView.getChildAt(i);

				if (child instanceof AdmDashboardListItem) {
					AdmDashboardListItem item = (AdmDashboardListItem) child;
					item.setHighlighted(TextUtils.equals(item.getSourceId(), sourceId));
				}
			}
		}
	}

	@Override
	public ControlBar getControlBar() {
		ControlBar controlBar;

		// On tablets the control bar is the fragment in the dashboard container, and the result is
		// null if that fragment is not a ControlBar.
		if (NuvoApplication.getInstance().isTablet()) {
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.dashboard_control_bar_container);
			controlBar = (fragment instanceof ControlBar ? (ControlBar) fragment : null);
		} else {
			controlBar = super.getControlBar();
		}

		return(controlBar);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = getActivity().getIntent();
		Uri data = intent.getData();

		// A zone given in the launch URI selects that zone's source.
		if (data != null) {
			pendingZoneId = data.getQueryParameter("zone");
			// Clearing the URI keeps a later resume from applying the same zone again.
			intent.setData(null);

			if (!TextUtils.isEmpty(pendingZoneId)) {
				refreshSources(false);
			}
		}
	}

	/**
	 * Links ListDragListener callbacks to the adapter. A drag whose tag is a ZoneInfo marks that
	 * zone as selected while the drag lasts, and the drag end clears it. Raw drag coordinates go
	 * to setViewSize.
	 */
	abstract class DragDropHandler extends ListDragListener {
		public DragDropHandler(AbsListView listView) {
			super(listView);
		}

		@Override
		protected void onDragStarted(Object tag) {
			if (tag instanceof ZoneInfo) {
				ZoneInfo zone = (ZoneInfo) tag;
				listAdapter.setSelectedZone(zone);
			}
		}

		@Override
		protected void onDragEnded(Object tag, boolean accepted) {
			if (tag instanceof ZoneInfo) {
				listAdapter.setSelectedZone((ZoneInfo) null);
			}
		}

		@Override
		protected void onDragPosition(Object tag, int x, int y) {
			listAdapter.setViewSize(x, y);
		}

		public void register(Context context) {
			dragReceiver.register(context);
		}

		public void unregister(Context context) {
			dragReceiver.unregister(context);
		}

		/**
		 * Handles drags broadcast under "MusicSelection_DragAndDrop" from the music selection
		 * list. updateBounds runs first because the drag points are in screen coordinates.
		 * shouldCancel performs the drop at the drag point, refreshes row hover states and returns
		 * the drop result. onDragStarted is treated as a move at the starting point.
		 */
		private DragAndDropReceiver<?> dragReceiver = new DragAndDropReceiver<MusicSelectionList.MusicSelectionDragAndDropIntent>
			("MusicSelection_DragAndDrop") {
			@Override
			protected boolean shouldCancel(MusicSelectionList.MusicSelectionDragAndDropIntent intent) {
				updateBounds();
				Point p = intent.getDragPoint();
				boolean ret = onDrop(intent, p.x, p.y);
				refreshResponders();
				return ret;
			}

			@Override
			protected void onDragStarted(MusicSelectionList.MusicSelectionDragAndDropIntent intent) {
				updateBounds();
				Point p = intent.getDragPoint();
				onDragMove(intent, p.x, p.y);
			}
		};
	}

}
