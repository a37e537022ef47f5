/*
 * Base fragment for setup steps. It keeps its step and zone in the arguments bundle and rebuilds
 * them in onActivityCreated. The protected constructors store the step ordinal and the zone id.
 * For a SetupActivity.SetupZone they also store its initial name and icon, its pending name and
 * icon, and its player type. onActivityCreated reads these back, lets the step prepare the
 * activity and create a step state, looks up the zone, and wraps it in a new SetupZone when
 * configuration values are present. Subclasses read the results through resolveZone, getStepState
 * and getStep; the other getters pass through to the hosting SetupActivity.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import com.zenlabex.android.debug.check.Assertions;

public class SetupStepFragment extends BaseZoneFragment implements SetupActivity.StepProvider {
    private static final String TAG = LogUtils.tagFor(SetupStepFragment.class);
    private SetupActivity.SetupFragmentArgs step;
    /**
     * Protected so that subclasses can replace it; resolveZone returns this field.
     */
    protected Zone zone;
    /**
     * Created fresh by the step on each onActivityCreated and never stored in the arguments.
     */
    private Object stepState;


    public SetupStepFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    protected SetupStepFragment(SetupActivity.SetupFragmentArgs step) {
        // Creates a new arguments bundle, which the two-argument constructor and subclasses then
        // write into.
        Assertions.assertNotNull(step);
        this.setArguments(new Bundle());
        getArguments().putInt("param.step", step.ordinal());
    }

    @SuppressLint("ValidFragment")
    protected SetupStepFragment(SetupActivity.SetupFragmentArgs step, Zone zone) {
        this(step);
        // A null zone stores no id. onActivityCreated then leaves zone null unless configuration
        // keys are present.
        if (zone != null)
            getArguments().putString("param.zoneID", zone.getId());
        if (zone instanceof SetupActivity.SetupZone) {
            SetupActivity.SetupZone  setupZone = (SetupActivity.SetupZone)zone;
            getArguments().putString("param.configuring.initialName", setupZone.getInitialName());
            getArguments().putString("param.configuring.initialIcon", setupZone.getInitialIcon());
            getArguments().putString("param.configuring.name", setupZone.getPendingName());
            getArguments().putString("param.configuring.icon", setupZone.getIconName());
            // Stored as an ordinal and read back through SetupSource.fromOrdinal.
            getArguments().putInt("param.player_type", setupZone.getPlayerType().ordinal());
        }
    }

    private SetupActivity getSetupActivity() {
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        return (SetupActivity)getActivity();
    }

    @Override
    public Zone resolveZone() {
        return zone;
    }

    public SetupActivity.ComponentKind getStateHolder() {
        return getSetupActivity().getComponentKind();
    }

    public SetupActivity.SetupSource getFlowConfig() {
        return getSetupActivity().getSetupSource();
    }

    public Object getStepState() {
        return stepState;
    }

    public SetupActivity.SetupStep getNavigator() {
        return getSetupActivity().getSetupStep();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int value = getArguments().getInt("param.step");
        // The stored ordinal indexes values(), so it relies on the enum order matching the one
        // used when the fragment was constructed.
        step =SetupActivity.SetupFragmentArgs.values()[value];
        step.prepare((SetupActivity)getActivity());
        // The step prepares the activity before its step state is created.
        stepState = step.createStepState((SetupActivity)getActivity());
        String zoneId = getArguments().getString("param.zoneID");
        // An empty or missing id leaves zone null.
        if (!TextUtils.isEmpty(zoneId)) {
            zone = NuvoApplication.getInstance().findZone(zoneId);
        } else
            zone = null;
        // create temporary zone object if configuration is required
        if (getArguments().containsKey("param.configuring.initialName")) {
            final String initialName = getArguments().getString("param.configuring.initialName");
            final String initialIcon = getArguments().getString("param.configuring.initialIcon");
            String name = getArguments().getString("param.configuring.name");
            final String icon = getArguments().getString("param.configuring.icon");
            final SetupActivity.SetupSource setupSource = SetupActivity.SetupSource.fromOrdinal(getArguments().getInt("param.player_type"));
            if (zone != null) {
                zone = new SetupActivity.SetupZone(zone, initialName, initialIcon);
            }
            else {
                zone = new SetupActivity.SetupZone(zoneId, initialName, initialIcon);
            }
            ((SetupActivity.SetupZone)zone).setPendingName(name);
            ((SetupActivity.SetupZone)zone).setPendingIcon(icon);
            ((SetupActivity.SetupZone)zone).setPlayerType(setupSource);
        }
    }

    @Override
    public SetupActivity.SetupFragmentArgs getStep() {
        return step;
    }
}
