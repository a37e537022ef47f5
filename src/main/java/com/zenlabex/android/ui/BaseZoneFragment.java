/*
 * Fragment base that finds its zone from the host activity's intent, falling back to the
 * application's default zone. It also records whether a zone content broadcast has arrived. The
 * receiver is registered through a NavigationActivity host in onCreate. It is removed from the
 * LocalBroadcastManager on the first broadcast or in onRelease, whichever comes first.
 */
package com.zenlabex.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.utils.ControlBarProvider;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

public class BaseZoneFragment extends BaseFragment implements ControlBarProvider {

  private boolean zoneReceived = false;

  public Zone resolveZone() {
    Zone zone = ZoneUtils.getZoneFromIntent(getActivity().getIntent());
    if (zone == null) {
      zone = NuvoApplication.getInstance().getDefaultZone();
    }
    return zone;
  }

  public boolean isZoneReceived() {
    return zoneReceived;
  }

  /**
   * Unregistering here means only the first broadcast is seen; the later call from onRelease for
   * an already removed receiver is ignored by LocalBroadcastManager.
   */
  protected void markZoneReceived() {
    zoneReceived = true;
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zoneReceiver);
  }

  private final BroadcastReceiver zoneReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      zoneReceived = true;
      markZoneReceived();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Hosts other than NavigationActivity never register the receiver, so zoneReceived stays false
    // unless markZoneReceived is called directly.
    if (getActivity() instanceof NavigationActivity) {
      ((NavigationActivity) getActivity()).registerContentReceiver(zoneReceiver);
    }
  }
  
  @Override
  public ControlBar getControlBar() {
    FragmentActivity host = getActivity();
    // Returns null when the host activity does not provide a control bar.
    return host instanceof ControlBarProvider ? ((ControlBarProvider) host).getControlBar() : null;
  }

  @Override
  protected void onRelease() {
    super.onRelease();
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zoneReceiver);
  }
  
}
