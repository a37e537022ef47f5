package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import common.assertions.Assertions;

/**
 * Base for setup steps. The step, zone id and SetupZone details are stored under param.* keys, and
 * the step and zone are rebuilt in c.
 */
public class SetupStepFragment extends BaseZoneFragment implements SetupActivity.StepProvider {
    private static final String TAG = LogUtils.tagFor(SetupStepFragment.class);
    private SetupActivity.SetupFragmentArgs step;
    protected Zone zone;
    private Object stepState;


    public SetupStepFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    protected SetupStepFragment(SetupActivity.SetupFragmentArgs step) {
        // The step is mandatory, because c reads "param.step" unconditionally.
        Assertions.assertNotNull(step);
        this.n(new Bundle());
        // Stored by ordinal, so the order of SetupActivity.SetupFragmentArgs must stay stable.
        C().putInt("param.step", step.ordinal());
    }

    @SuppressLint("ValidFragment")
    protected SetupStepFragment(SetupActivity.SetupFragmentArgs step, Zone zone) {
        this(step);
        if (zone != null)
            C().putString("param.zoneID", zone.getId());
        // Keeps the pending name and icon, so c can rebuild the SetupZone instead of the plain
        // zone.
        if (zone instanceof SetupActivity.SetupZone) {
            SetupActivity.SetupZone  setupZone = (SetupActivity.SetupZone)zone;
            C().putString("param.configuring.initialName", setupZone.getInitialName());
            C().putString("param.configuring.initialIcon", setupZone.getInitialIcon());
            C().putString("param.configuring.name", setupZone.getName());
            C().putString("param.configuring.icon", setupZone.getIcon());
            C().putInt("param.player_type", setupZone.getPlayerType().ordinal());
        }
    }

    private SetupActivity getActivity() {
        return (SetupActivity)x();
    }

    @Override
    public Zone resolveZone() {
        return zone;
    }

    public SetupActivity.ComponentKind getStateHolder() {
        return getActivity().getComponentKind();
    }

    public SetupActivity.SetupSource getFlowConfig() {
        return getActivity().getSetupSource();
    }

    public Object getStepState() {
        return stepState;
    }

    public SetupActivity.SetupStep getNavigator() {
        return getActivity().getSetupStep();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        int value = C().getInt("param.step");
        step =SetupActivity.SetupFragmentArgs.values()[value];
        step.prepare((SetupActivity)x());
        // prepare runs before createStepState, and both receive the hosting SetupActivity.
        stepState = step.createStepState((SetupActivity)x());
        String zoneId = C().getString("param.zoneID");
        // A missing or empty id leaves zone null.
        if (!TextUtils.isEmpty(zoneId)) {
            zone = NuvoApplication.getInstance().findZone(zoneId);
        } else
            zone = null;
        // create temporary zone object if configuration is required
        if (C().containsKey("param.configuring.initialName")) {
            final String initialName = C().getString("param.configuring.initialName");
            final String initialIcon = C().getString("param.configuring.initialIcon");
            String name = C().getString("param.configuring.name");
            final String icon = C().getString("param.configuring.icon");
            final SetupActivity.SetupSource setupSource = SetupActivity.SetupSource.fromOrdinal(C().getInt("param.player_type"));
            // Wraps the found zone when it exists. Otherwise a SetupZone is built from the id
            // alone, which may be null.
            if (zone != null) {
                zone = new SetupActivity.SetupZone(zone, initialName, initialIcon);
            }
            else {
                zone = new SetupActivity.SetupZone(zoneId, initialName, initialIcon);
            }
            ((SetupActivity.SetupZone)zone).setName(name);
            ((SetupActivity.SetupZone)zone).setIcon(icon);
            ((SetupActivity.SetupZone)zone).setPlayerType(setupSource);
        }
    }

    @Override
    public SetupActivity.SetupFragmentArgs getStep() {
        return step;
    }
}
