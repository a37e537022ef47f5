package com.zenlabex.android.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.gateway.GatewayRegistry;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.fragments.AddComponentCompletedFragment;
import com.zenlabex.android.setup.fragments.BrowseContentFragment;
import com.zenlabex.android.setup.fragments.ComponentTypeFragment;
import com.zenlabex.android.setup.fragments.ConnectedFragment;
import com.zenlabex.android.setup.fragments.CurrentZonesFragment;
import com.zenlabex.android.setup.fragments.FirmwareUpdateFragment;
import com.zenlabex.android.setup.fragments.GatewayAddFragment;
import com.zenlabex.android.setup.fragments.GatewayConnectFragment;
import com.zenlabex.android.setup.fragments.GatewayConnectedFragment;
import com.zenlabex.android.setup.fragments.GatewaySearchFragment;
import com.zenlabex.android.setup.fragments.GatewaySearchingFragment;
import com.zenlabex.android.setup.fragments.LocationFragment;
import com.zenlabex.android.setup.fragments.NetworkSetupFragment;
import com.zenlabex.android.setup.fragments.PlayerConnectFragment;
import com.zenlabex.android.setup.fragments.PreparePlayerFragment;
import com.zenlabex.android.setup.fragments.ProblemFragment;
import com.zenlabex.android.setup.fragments.SearchingFragment;
import com.zenlabex.android.setup.fragments.SetupBrowseFragment;
import com.zenlabex.android.setup.fragments.SetupCompleteFragment;
import com.zenlabex.android.setup.fragments.TimedTaskFragment;
import com.zenlabex.android.setup.fragments.WirelessTypeFragment;
import com.zenlabex.android.setup.fragments.ZoneIconChooserFragment;
import com.zenlabex.android.setup.fragments.ZoneNameFragment;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.ConfirmationDialogBuilder;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.ActivityUtils;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.R;
import us.bridanix.android.adm1.SourceInfo;

/**
 * The setup wizard. Each step of SetupFragmentArgs is one fragment shown in the content container;
 * the step sets up the control bar (LEFT goes back, RIGHT goes on where the step has a RIGHT
 * action) and gives the fragment its step state, the listener through which the fragment reports
 * what happened. Steps are not put on the fragment back stack: going back returns to the last
 * step the user chose something on, which this activity keeps itself.
 */
public class SetupActivity extends NavigationActivity {

    public static final String LOG_TAG = LogUtils.tagFor(SetupActivity.class);

    /**
     * The gateway-adding step moves on after this time unless the add request answers with an
     * error first (GatewayAddCallback).
     */
    private static final long GATEWAY_ADD_TIME_MS = 5000;

    /**
     * The flow, chosen by the start method used.
     */
    public enum SetupStep {
        NEW_SYSTEM,
        SYSTEM_ADD_COMPONENT,
        ZONE_NAME_ICON
    }

    /**
     * How the player being set up joins the network.
     */
    public enum SetupSource {
        Wired,
        Wireless,
        WirelessWithGateway;

        public static SetupSource fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    public enum ComponentKind {
        Player,
        Soundbar,
        P4300
    }

    /**
     * Implemented by the step fragments, so the activity can tell which step is showing.
     */
    public interface StepProvider {
        SetupFragmentArgs getStep();
    }

    /**
     * The wizard's steps. The fragments store a step by its ordinal, so the order must stay fixed.
     * prepare runs each time the step's fragment is (re)created, before the fragment takes the
     * control bar over; createStepState gives the listener the fragment casts it to.
     */
    public enum SetupFragmentArgs {
        COMPONENT_TYPE(true, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new ComponentTypeFragment(this);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new ComponentTypeFragment.ComponentTypeListener() {
                    @Override
                    public void onComponentSelected(ComponentKind component) {
                        activity.componentKind = component;
                        activity.startStepFragment(NETWORK, FragmentTransition.OPEN, null);
                    }
                };
            }
        },
        NETWORK(true, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new NetworkSetupFragment(this);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new NetworkSetupFragment.NetworkSetupListener() {
                    @Override
                    public void onSingleZoneWired() {
                        activity.setSetupSource(SetupSource.Wired);
                        activity.startStepFragment(PLAYER_PREPARE, FragmentTransition.OPEN, null);
                    }

                    @Override
                    public void onMultiZoneWired() {
                        activity.setSetupSource(SetupSource.Wired);
                        activity.startStepFragment(PLAYER_PREPARE, FragmentTransition.OPEN, null);
                    }

                    @Override
                    public void onWirelessSelected() {
                        activity.startStepFragment(WIRELESS_TYPE, FragmentTransition.OPEN, null);
                    }
                };
            }
        },
        WIRELESS_TYPE(true, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new WirelessTypeFragment(this);
            }

            @Override
            public Object createStepState(SetupActivity activity) {
                return new SetupFlowCallback(this, activity);
            }
        },
        GATEWAY_CONNECT(true, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new GatewayConnectFragment(this);
            }

            @Override
            int getRightLabel(SetupActivity activity) {
                return R.string.setup_next;
            }

            @Override
            void next(SetupActivity activity) {
                activity.startStepFragment(GATEWAY_SEARCH, FragmentTransition.OPEN, activity.stepZone);
            }
        },
        GATEWAY_SEARCH(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new GatewaySearchFragment(this);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new TimedTaskFragment.TaskListener() {
                    @Override
                    public void onTimedOut() {
                        activity.showProblem(activity.getString(R.string.setup_gateway_not_found_title),
                                activity.getString(R.string.setup_gateway_not_found_message), GATEWAY_SEARCH, GATEWAY_CONNECT);
                    }

                    @Override
                    public void onResult(Object gateway) {
                        activity.startStepFragment(GATEWAY_ADD, FragmentTransition.OPEN, activity.stepZone);
                    }
                };
            }
        },
        GATEWAY_ADD(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new GatewayAddFragment(this);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The gateways are added to the system through its master. Without a
                        // master yet, the players are put on the gateway by WPS while searching.
                        if (Zone.isComplete(activity.stepZone)) {
                            activity.startStepFragment(GATEWAY_ADDING, FragmentTransition.OPEN, activity.stepZone);
                        } else {
                            activity.setSetupSource(SetupSource.WirelessWithGateway);
                            activity.startStepFragment(PLAYER_PREPARE, FragmentTransition.OPEN, null);
                        }
                    }
                };
            }
        },
        GATEWAY_ADDING(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new GatewaySearchingFragment(this, activity.stepZone);
            }

            @Override
            public Object createStepState(SetupActivity activity) {
                activity.handler.removeCallbacks(activity.gatewayRunnable);
                activity.handler.postDelayed(activity.gatewayRunnable, GATEWAY_ADD_TIME_MS);
                return new GatewayAddCallback(this, activity);
            }
        },
        GATEWAY_CONNECTED(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new GatewayConnectedFragment(this, R.string.setup_gateway_connected_title,
                        R.string.setup_gateway_connected_details);
            }

            @Override
            int getRightLabel(SetupActivity activity) {
                return R.string.setup_next;
            }

            @Override
            void next(SetupActivity activity) {
                activity.setSetupSource(SetupSource.WirelessWithGateway);
                activity.startStepFragment(PLAYER_PREPARE, FragmentTransition.OPEN, null);
            }
        },
        PLAYER_PREPARE(true, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new PreparePlayerFragment(this);
            }

            @Override
            int getRightLabel(SetupActivity activity) {
                return R.string.setup_next;
            }

            @Override
            void next(SetupActivity activity) {
                activity.startStepFragment(PLAYER_SEARCHING, FragmentTransition.OPEN, null);
            }
        },
        PLAYER_SEARCHING(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new SearchingFragment(this);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new TimedTaskFragment.TaskListener() {
                    @Override
                    public void onTimedOut() {
                        activity.showProblem(activity.getString(R.string.setup_player_not_found_title),
                                activity.getString(R.string.setup_player_not_found_message), PLAYER_SEARCHING, PLAYER_PREPARE);
                    }

                    @Override
                    public void onResult(Object result) {
                        // With LYRIQ connected the result pairs the zone with its ADM source.
                        Zone zone;
                        if (result instanceof Pair) {
                            zone = (Zone) ((Pair<?, ?>) result).first;
                            activity.sourceInfo = (SourceInfo) ((Pair<?, ?>) result).second;
                        } else {
                            zone = (Zone) result;
                            activity.sourceInfo = null;
                        }
                        activity.startStepFragment(PLAYER_CONNECT, FragmentTransition.OPEN, zone);
                    }
                };
            }
        },
        PLAYER_CONNECT(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new PlayerConnectFragment(this, activity.stepZone, activity.sourceInfo);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new PlayerConnectFragment.ConnectListener() {
                    @Override
                    public void onSystemError(ErrorEvent error) {
                        String message = (error != null && !TextUtils.isEmpty(error.getErrorMessage()))
                                ? error.getErrorMessage() : activity.getString(R.string.setup_player_connect_problem_message);
                        activity.showProblem(activity.getString(R.string.setup_player_connect_problem_title), message,
                                PLAYER_SEARCHING, PLAYER_PREPARE);
                    }

                    @Override
                    public void onNoSystem() {
                        activity.startStepFragment(PLAYER_CONNECTED, FragmentTransition.CONTENT_CHANGE, activity.stepZone);
                    }

                    @Override
                    public void onWirelessPrompt(boolean allowCancel) {
                        if (!allowCancel) {
                            // The player is downloading an update already: follow it.
                            activity.startUpdate(Zone.UpdateState.DOWNLOAD, false);
                            return;
                        }
                        AlertDialog.Builder builder = new ConfirmationDialogBuilder(activity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startUpdate(Zone.UpdateState.DOWNLOAD, true);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startStepFragment(PLAYER_CONNECTED, FragmentTransition.CONTENT_CHANGE, activity.stepZone);
                            }
                        });
                        builder.setTitle(R.string.setup_wireless_master_update_title);
                        builder.setMessage(R.string.setup_wireless_master_update_message);
                        builder.show();
                    }

                    @Override
                    public void onInstall() {
                        activity.startUpdate(Zone.UpdateState.INSTALL, false);
                    }
                };
            }
        },
        PLAYER_FIRMWARE_UPDATE(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                // An update the user was offered (and may skip) is started by the app itself;
                // otherwise the player is already updating and the step only follows it.
                return new FirmwareUpdateFragment(this, activity.stepZone, activity.updateState, activity.allowSkipFM);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new FirmwareUpdateFragment.UpdateListener() {
                    @Override
                    public void onInstalled(Zone zone) {
                        activity.afterUpdate(zone != null ? zone : activity.stepZone);
                    }

                    @Override
                    public void onUpdateFinished() {
                        // The update failed: the user goes on without it.
                        ControlBar bar = activity.getControlBar();
                        if (bar != null) {
                            bar.setButtonLabel(ControlBar.ButtonSlot.RIGHT, View.VISIBLE, 0,
                                    activity.getString(R.string.setup_later), activity.rightListener(PLAYER_FIRMWARE_UPDATE));
                        }
                    }
                };
            }

            @Override
            int getRightLabel(SetupActivity activity) {
                return activity.allowSkipFM ? R.string.setup_later : 0;
            }

            @Override
            void next(SetupActivity activity) {
                activity.afterUpdate(activity.stepZone);
            }
        },
        PLAYER_CONNECTED(false, true) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                if (NuvoApplication.getInstance().isLyriqBuild()) {
                    // The ADM source is updated when the player was paired with it.
                    return new ConnectedFragment(this, activity.sourceInfo != null);
                }
                return new ConnectedFragment(this, activity.stepZone);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new ConnectedFragment.ConnectedListener() {
                    @Override
                    public void onAdvance() {
                        Zone zone = activity.stepZone;
                        SetupZone setupZone = new SetupZone(zone, zone.getTitle(), zone.getIcon());
                        setupZone.setPlayerType(activity.setupSource);
                        activity.startStepFragment(ZONE_ICON, FragmentTransition.CONTENT_CHANGE, setupZone);
                    }
                };
            }
        },
        ZONE_ICON(true, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new ZoneIconChooserFragment(this, activity.stepZone, activity.zoneIds);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new ZoneIconChooserFragment.ZoneEditListener() {
                    @Override
                    public void onZoneNameChosen(SetupZone zone) {
                        activity.onZoneSaved(zone);
                    }

                    @Override
                    public void onZoneGroupChosen(SetupZone zone, ArrayList<String> source) {
                        activity.startStepFragment(ZONE_NAME, FragmentTransition.OPEN, zone);
                    }
                };
            }

            @Override
            int getRightLabel(SetupActivity activity) {
                return R.string.control_bar_save;
            }

            @Override
            void next(SetupActivity activity) {
                activity.afterZoneSaved();
            }
        },
        ZONE_NAME(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new ZoneNameFragment(this, activity.stepZone, activity.zoneIds);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new ZoneNameFragment.ZoneNameListener() {
                    @Override
                    public void onZoneNamed(SetupZone zone) {
                        activity.onZoneSaved(zone);
                    }
                };
            }

            @Override
            int getRightLabel(SetupActivity activity) {
                return R.string.control_bar_save;
            }

            @Override
            void next(SetupActivity activity) {
                activity.afterZoneSaved();
            }
        },
        CURRENT_ZONES(false, true) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new CurrentZonesFragment(this);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new CurrentZonesFragment.CurrentZonesListener() {
                    @Override
                    public void onDone() {
                        activity.startStepFragment(LOCATION, FragmentTransition.OPEN, null);
                    }

                    @Override
                    public List<SetupZone> getZones() {
                        return activity.zones;
                    }

                    @Override
                    public void onAddZone() {
                        activity.startStepFragment(COMPONENT_TYPE, FragmentTransition.OPEN, null);
                    }
                };
            }
        },
        LOCATION(true, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new LocationFragment(this);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new LocationFragment.CountryListener() {
                    @Override
                    public void onCountrySelected(String isoCode) {
                        activity.countryCode = isoCode;
                    }
                };
            }

            @Override
            int getRightLabel(SetupActivity activity) {
                return R.string.setup_next;
            }

            @Override
            void next(SetupActivity activity) {
                activity.startStepFragment(SETUP_COMPLETE, FragmentTransition.OPEN, null);
            }
        },
        PROBLEM(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new ProblemFragment(this, activity.problemTitle, activity.problemMessage, null,
                        activity.problemHelpStep != null);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new ProblemFragment.ProblemListener() {
                    @Override
                    public void onTryAgain() {
                        activity.startStepFragment(activity.problemRetryStep, FragmentTransition.CONTENT_CHANGE, activity.stepZone);
                    }

                    @Override
                    public void onTroubleShoot() {
                        activity.startStepFragment(activity.problemHelpStep, FragmentTransition.CONTENT_CHANGE, activity.stepZone);
                    }
                };
            }
        },
        SETUP_COMPLETE(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new SetupCompleteFragment(this);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.complete();
                    }
                };
            }
        },
        ADD_COMPONENT_COMPLETED(false, true) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new AddComponentCompletedFragment(this, activity.stepZone);
            }

            @Override
            int getRightLabel(SetupActivity activity) {
                return R.string.control_bar_done;
            }

            @Override
            void next(SetupActivity activity) {
                activity.complete();
            }
        },
        /**
         * A device-served setup page for the entry the activity was started with; it sets up the
         * control bar from the page's accept and cancel elements itself.
         */
        BROWSE(false, false) {
            @Override
            public Fragment createFragment(SetupActivity activity) {
                return new BrowseContentFragment(this, new BrowseContext(), activity.browseEntry, 0);
            }

            @Override
            public Object createStepState(final SetupActivity activity) {
                return new SetupBrowseFragment.CompletionListener() {
                    @Override
                    public void onComplete() {
                        activity.complete();
                    }
                };
            }
        };

        /**
         * Going back from a later step returns to this one.
         */
        private final boolean revisitable;
        /**
         * Steps before this one can no longer be gone back to.
         */
        private final boolean clearsHistory;

        SetupFragmentArgs(boolean revisitable, boolean clearsHistory) {
            this.revisitable = revisitable;
            this.clearsHistory = clearsHistory;
        }

        public abstract Fragment createFragment(SetupActivity activity);

        public Object createStepState(SetupActivity activity) {
            return null;
        }

        /**
         * The RIGHT button's label, 0 for a step without a RIGHT action.
         */
        int getRightLabel(SetupActivity activity) {
            return 0;
        }

        /**
         * The RIGHT action.
         */
        void next(SetupActivity activity) {
        }

        /**
         * Shows the logo, LEFT to go back (or to cancel on the first step) and the step's RIGHT
         * action.
         */
        public void prepare(final SetupActivity activity) {
            ControlBar bar = activity.getControlBar();
            if (bar == null) {
                return;
            }
            bar.clearButtons();
            bar.setLogoMode(true);
            bar.setButtonLabel(ControlBar.ButtonSlot.LEFT, View.VISIBLE, 0,
                    activity.getString(activity.history.isEmpty() ? R.string.control_bar_cancel : R.string.control_bar_back),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.navigateBack();
                        }
                    });
            int rightLabel = getRightLabel(activity);
            if (rightLabel != 0) {
                bar.setButtonLabel(ControlBar.ButtonSlot.RIGHT, View.VISIBLE, 0, activity.getString(rightLabel),
                        activity.rightListener(this));
            }
        }
    }

    /**
     * The zone being named during setup. name and icon are the zone's current values (at first
     * the initial ones); the pending values are the ones being chosen, which the activity takes
     * over once they are saved on the device. Its udn is its id: the UPnP zone's udn, or for a
     * LYRIQ zone the ADM zone id that the name is saved under.
     */
    public static class SetupZone extends Zone {
        private final String initialName;
        private final String initialIcon;
        private String name;
        private String icon;
        private String pendingName;
        private String pendingIcon;
        private SetupSource playerType = SetupSource.Wired;
        private boolean wirelessCompleted;

        /**
         * Takes the zone's state, services and host as they are; an incomplete zone stays
         * incomplete.
         */
        public SetupZone(Zone zone, String initialName, String initialIcon) {
            super(zone.getId());
            udn = zone.getId();
            host = zone.getHost();
            setConfig(zone.getConfig());
            setStatus(zone.getStatus());
            setUpdateStatus(zone.getUpdateStatus());
            updateProperties(zone.getProperties());
            this.initialName = name = initialName;
            this.initialIcon = icon = initialIcon;
        }

        /**
         * A zone known by its id only.
         */
        public SetupZone(String zoneId, String initialName, String initialIcon) {
            super(zoneId);
            udn = zoneId;
            this.initialName = name = initialName;
            this.initialIcon = icon = initialIcon;
        }

        public String getInitialName() {
            return initialName;
        }

        public String getInitialIcon() {
            return initialIcon;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public SetupSource getPlayerType() {
            return playerType;
        }

        public void setPlayerType(SetupSource playerType) {
            this.playerType = playerType;
        }

        /**
         * The name being chosen, or the current name while none is.
         */
        public String getPendingName() {
            return pendingName != null ? pendingName : name;
        }

        public void setPendingName(String pendingName) {
            this.pendingName = pendingName;
        }

        public void setPendingIcon(String pendingIcon) {
            this.pendingIcon = pendingIcon;
        }

        /**
         * The icon being chosen, or the current icon while none is.
         */
        public String getIconName() {
            return pendingIcon != null ? pendingIcon : icon;
        }

        public void setWirelessCompleted(boolean wirelessCompleted) {
            this.wirelessCompleted = wirelessCompleted;
        }

        public boolean isWirelessConfigured() {
            return wirelessCompleted;
        }
    }

    //~ public static methods -------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Sets up a new system. The result is RESULT_OK when the wizard was finished.
     */
    public static void start(Activity activity, int requestCode) {
        start(activity, requestCode, null, null);
    }

    /**
     * Without an entry a new system is set up; an add-component entry adds a component to the
     * zone's system, and any other entry is shown as a setup page.
     */
    public static void start(Activity activity, int requestCode, Zone zone, QueryResponseEntry entry) {
        Intent intent = new Intent(activity, SetupActivity.class);
        ZoneUtils.putZoneInIntent(intent, zone);
        if (entry != null) {
            intent.putExtra("param.entry", entry);
        }
        intent.putExtra("param.setupStep", (entry == null ? SetupStep.NEW_SYSTEM : SetupStep.SYSTEM_ADD_COMPONENT).ordinal());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Names the zone and chooses its icon.
     */
    public static void startSetup(Activity activity, int requestCode, Zone zone) {
        Intent intent = new Intent(activity, SetupActivity.class);
        ZoneUtils.putZoneInIntent(intent, zone);
        intent.putExtra("param.setupStep", SetupStep.ZONE_NAME_ICON.ordinal());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Names the LYRIQ zone (one id) or the group of zones (several ids) and chooses its icon.
     */
    public static void startSetup(Activity activity, int requestCode, ArrayList<String> zoneIds) {
        Intent intent = new Intent(activity, SetupActivity.class);
        intent.putStringArrayListExtra("param.adm.zoneIdList", zoneIds);
        intent.putExtra("param.setupStep", SetupStep.ZONE_NAME_ICON.ordinal());
        activity.startActivityForResult(intent, requestCode);
    }

    //~ state ------------------------------------------------------------------------------------------------------------------------------------------------------

    Handler handler = new Handler();

    /**
     * Posted by the gateway-adding step; moves on to the connected-gateway step.
     */
    Runnable gatewayRunnable = new Runnable() {
        @Override
        public void run() {
            startStepFragment(SetupFragmentArgs.GATEWAY_CONNECTED, FragmentTransition.CONTENT_CHANGE, stepZone);
        }
    };

    /**
     * The firmware step's starting state, and how it came about: updateMaster when the system
     * master is updated before a wireless player joins, allowSkipFM when the user was offered the
     * update and may go on without it.
     */
    Zone.UpdateState updateState = Zone.UpdateState.DOWNLOAD;
    boolean updateMaster;
    boolean allowSkipFM;

    private SetupStep setupStep;
    private ComponentKind componentKind = ComponentKind.Player;
    private SetupSource setupSource = SetupSource.Wired;
    /**
     * The zone the current step works on.
     */
    private Zone stepZone;
    private SourceInfo sourceInfo;
    private ArrayList<String> zoneIds;
    private QueryResponseEntry browseEntry;
    /**
     * The zones named so far, for the current zones step.
     */
    private final ArrayList<SetupZone> zones = new ArrayList<SetupZone>();
    /**
     * The steps going back returns to, with the zone each worked on.
     */
    private final ArrayList<Pair<SetupFragmentArgs, Zone>> history = new ArrayList<Pair<SetupFragmentArgs, Zone>>();
    private String problemTitle;
    private String problemMessage;
    private SetupFragmentArgs problemRetryStep;
    private SetupFragmentArgs problemHelpStep;
    private String countryCode;

    //~ members the steps use --------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Shows the step's fragment for the zone. The current step is kept to go back to when it is
     * one the user chose something on.
     */
    void startStepFragment(SetupFragmentArgs step, NavigationActivity.FragmentTransition transition, Zone zone) {
        Fragment current = getCurrentFragment();
        if (current instanceof StepProvider) {
            SetupFragmentArgs currentStep = ((StepProvider) current).getStep();
            if (currentStep != null && currentStep.revisitable) {
                history.add(new Pair<SetupFragmentArgs, Zone>(currentStep, stepZone));
            }
        }
        if (step.clearsHistory) {
            history.clear();
        }
        showStep(step, transition, zone);
    }

    void setSetupSource(SetupSource setupSource) {
        this.setupSource = setupSource;
    }

    public SetupSource getSetupSource() {
        return setupSource;
    }

    public ComponentKind getComponentKind() {
        return componentKind;
    }

    public SetupStep getSetupStep() {
        return setupStep;
    }

    /**
     * The gateways found by the gateway search.
     */
    public GatewayRegistry getGateways() {
        return NuvoApplication.getInstance().getServiceHub().getGatewayRegistry();
    }

    /**
     * The gateways to add to the system of the step's zone, as {"gateways":[{systemId,udn}]}.
     */
    public String getSetupId() {
        GatewayRegistry gateways = getGateways();
        String systemId = stepZone != null ? stepZone.getSystemId() : "";
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < gateways.size(); i++) {
                JSONObject gateway = new JSONObject();
                gateway.put("systemId", systemId);
                gateway.put("udn", gateways.gatewayAt(i).getUdn());
                list.put(gateway);
            }
            return new JSONObject().put("gateways", list).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Searches the network for devices again.
     */
    public void refreshDevices() {
        NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        hub.sendRequest(hub.getRequestFactory().deviceSearchRequest());
    }

    //~ activity ---------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The step fragments cannot be re-instantiated by the fragment manager, so a recreated
        // activity starts its flow again instead of restoring them.
        super.onCreate(null);
        setContentView(R.layout.setup);
        initContainers();
        ActivityUtils.applyOrientation(this, true, false);

        Intent intent = getIntent();
        setupStep = SetupStep.values()[intent.getIntExtra("param.setupStep", SetupStep.NEW_SYSTEM.ordinal())];
        browseEntry = (QueryResponseEntry) intent.getSerializableExtra("param.entry");
        zoneIds = intent.getStringArrayListExtra("param.adm.zoneIdList");
        Zone zone = ZoneUtils.getZoneFromIntent(intent);

        switch (setupStep) {
            case ZONE_NAME_ICON: {
                SetupZone setupZone;
                if (zoneIds != null && !zoneIds.isEmpty()) {
                    Zone admZone = NuvoApplication.getInstance().findZone(zoneIds.get(0));
                    setupZone = (admZone != null && zoneIds.size() == 1)
                            ? new SetupZone(admZone, admZone.getTitle(), admZone.getIcon())
                            : new SetupZone(zoneIds.get(0), "", "");
                } else if (zone != null) {
                    setupZone = new SetupZone(zone, zone.getTitle(), zone.getIcon());
                } else {
                    // the zone is gone
                    finish();
                    return;
                }
                setupZone.setPlayerType(setupSource);
                startStepFragment(SetupFragmentArgs.ZONE_ICON, FragmentTransition.CONTENT_CHANGE, setupZone);
                break;
            }
            case SYSTEM_ADD_COMPONENT:
                if (!ZoneUtils.isAddComponentEntry(browseEntry)) {
                    startStepFragment(SetupFragmentArgs.BROWSE, FragmentTransition.CONTENT_CHANGE, zone);
                } else if (isEntry(browseEntry, "controller:addSoundbarComponent")) {
                    componentKind = ComponentKind.Soundbar;
                    startStepFragment(SetupFragmentArgs.NETWORK, FragmentTransition.CONTENT_CHANGE, null);
                } else if (isEntry(browseEntry, "controller:addP4300Component")) {
                    componentKind = ComponentKind.P4300;
                    startStepFragment(SetupFragmentArgs.NETWORK, FragmentTransition.CONTENT_CHANGE, null);
                } else {
                    startStepFragment(SetupFragmentArgs.COMPONENT_TYPE, FragmentTransition.CONTENT_CHANGE, null);
                }
                break;
            default:
                startStepFragment(SetupFragmentArgs.COMPONENT_TYPE, FragmentTransition.CONTENT_CHANGE, null);
                break;
        }
    }

    @Override
    protected void dismissInputWindow() {
        super.dismissInputWindow();
        handler.removeCallbacks(gatewayRunnable);
    }

    /**
     * Players appear and disappear while they are set up, which must not close the wizard.
     */
    @Override
    protected boolean shouldSubscribeZones() {
        return false;
    }

    /**
     * Back returns to the last step the user chose something on; from the first step it leaves
     * the wizard.
     */
    @Override
    public void navigateBack() {
        if (history.isEmpty()) {
            super.navigateBack();
            return;
        }
        KeyboardUtils.hideKeyboard(this);
        Pair<SetupFragmentArgs, Zone> previous = history.remove(history.size() - 1);
        showStep(previous.first, FragmentTransition.CLOSE, previous.second);
    }

    //~ private ----------------------------------------------------------------------------------------------------------------------------------------------------

    private void showStep(SetupFragmentArgs step, NavigationActivity.FragmentTransition transition, Zone zone) {
        handler.removeCallbacks(gatewayRunnable);
        stepZone = zone;
        showFragment(step.createFragment(this), null, false, transition);
    }

    private View.OnClickListener rightListener(final SetupFragmentArgs step) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step.next(SetupActivity.this);
            }
        };
    }

    private void showProblem(String title, String message, SetupFragmentArgs retryStep, SetupFragmentArgs helpStep) {
        problemTitle = title;
        problemMessage = message;
        problemRetryStep = retryStep;
        problemHelpStep = helpStep;
        startStepFragment(SetupFragmentArgs.PROBLEM, FragmentTransition.CONTENT_CHANGE, stepZone);
    }

    /**
     * Updates the player of the connect step; accepted when the user was offered the update.
     */
    private void startUpdate(Zone.UpdateState state, boolean accepted) {
        updateState = state;
        updateMaster = false;
        allowSkipFM = accepted;
        startStepFragment(SetupFragmentArgs.PLAYER_FIRMWARE_UPDATE, FragmentTransition.OPEN, stepZone);
    }

    /**
     * After the master's update the wireless player is prepared; after the player's own update
     * it connects again.
     */
    private void afterUpdate(Zone zone) {
        boolean master = updateMaster;
        updateMaster = false;
        allowSkipFM = false;
        if (master) {
            startStepFragment(SetupFragmentArgs.PLAYER_PREPARE, FragmentTransition.CONTENT_CHANGE, null);
        } else {
            startStepFragment(SetupFragmentArgs.PLAYER_CONNECT, FragmentTransition.CONTENT_CHANGE, zone);
        }
    }

    /**
     * The name and icon are saved on the device: they become the zone's own, and the zone is
     * listed among the zones set up.
     */
    private void onZoneSaved(SetupZone zone) {
        zone.setName(zone.getPendingName());
        zone.setIcon(zone.getIconName());
        stepZone = zone;
        for (int i = 0; i < zones.size(); i++) {
            if (TextUtils.equals(zones.get(i).getId(), zone.getId())) {
                zones.set(i, zone);
                return;
            }
        }
        zones.add(zone);
    }

    private void afterZoneSaved() {
        switch (setupStep) {
            case NEW_SYSTEM:
                startStepFragment(SetupFragmentArgs.CURRENT_ZONES, FragmentTransition.OPEN, null);
                break;
            case SYSTEM_ADD_COMPONENT:
                startStepFragment(SetupFragmentArgs.ADD_COMPONENT_COMPLETED, FragmentTransition.OPEN, stepZone);
                break;
            default:
                complete();
                break;
        }
    }

    private void complete() {
        setResult(RESULT_OK);
        finish();
    }

    private static boolean isEntry(QueryResponseEntry entry, String id) {
        return id.equals(entry.getItemId()) || id.equals(entry.getObjectId());
    }
}
