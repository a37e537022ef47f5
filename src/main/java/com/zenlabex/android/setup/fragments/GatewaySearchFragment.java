/*
 * Setup step that polls for a gateway. Each poll returns the first gateway in the service hub's
 * registry, or sends a fresh device search and returns null when the registry is empty. A
 * DeviceFoundEvent from the hub triggers an immediate poll instead of waiting for the timer. The
 * fragment listens to the hub only between onResume and onPause, and the polling schedule is
 * started both on activity creation and on every resume.
 */
package com.zenlabex.android.setup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.gateway.Gateway;
import com.zenlabex.android.gateway.GatewayRegistry;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.setup.SetupActivity;

import us.bridanix.android.R;

public class GatewaySearchFragment extends TimedTaskFragment implements ServiceClient.CommandListener
{
	public GatewaySearchFragment(SetupActivity.SetupFragmentArgs step)
	{
		super(step);
	}

	private int searchLayout()
	{
		// Controller builds get their own layout; any other device uses the phone layout.
		return NuvoApplication.getInstance().isRunningOnController() ? R.layout.setup_gateway_searching_fragment : R.layout.setup_gateway_searching_fragment_phone;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(searchLayout(), container, false);
	}

	@Override
	public Object poll(PollTask pollTask)
	{
		NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
		GatewayRegistry gateways = serviceHub.getGatewayRegistry();
		Gateway newGateway = null;
		if( !gateways.isEmpty() ) {
			newGateway = gateways.gatewayAt(0);
		}
		if( newGateway == null ) {
			serviceHub.sendRequest(serviceHub.getRequestFactory().deviceSearchRequest());
		}
		return newGateway;
	}

	@Override
	public void onEvent(Event event) {
		if( event instanceof DeviceFoundEvent ) {
			pollNow();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		schedule(10000, 1000);

		NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
		// An initial search goes out right away rather than waiting for the first poll.
		serviceHub.sendRequest(serviceHub.getRequestFactory().deviceSearchRequest());
	}

	@Override
	public void onPause() {
		super.onPause();
		NuvoApplication.getInstance().getServiceHub().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// restart the timer
		NuvoApplication.getInstance().getServiceHub().addListener(this);

		schedule(10000, 1000);
	}

}
