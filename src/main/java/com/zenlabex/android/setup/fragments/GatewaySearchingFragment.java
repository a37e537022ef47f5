package com.zenlabex.android.setup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

/**
 * Setup step that asks the service to add the fragment's zone. The outcome goes to the
 * SearchCallback held as step state.
 */
public class GatewaySearchingFragment extends SetupStepFragment {

	public static final String TAG = LogUtils.tagFor(GatewaySearchingFragment.class);

	public interface SearchCallback {
		public void onSuccess();
		public void onError(int error, String descr);
	}

	public GatewaySearchingFragment() {
		super();
	}

	public GatewaySearchingFragment(SetupActivity.SetupFragmentArgs step, Zone forZone) {
		super(step, forZone);
	}

	private int getLayoutId() {
		return R.layout.setup_gateway_searching_fragment_phone;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	/**
	 * An ErrorEvent response becomes onError with its code and message, and any other response
	 * becomes onSuccess. A null step state drops the result silently, and transport failures in
	 * onError never reach the callback.
	 */
	private void searchForGateway()
	{
		final SearchCallback searchCallback = (SearchCallback)getStepState();
		ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback() {

			@Override
			public void onError() {
				// failures are ignored here
			}

			@Override
			public void onResponse(Response onBehalfOf) {
				if ( onBehalfOf instanceof ErrorEvent ) {
					ErrorEvent err = (ErrorEvent)onBehalfOf;
					if( searchCallback != null ) {
						searchCallback.onError(err.getErrorCode(), err.getErrorMessage());
					}
				} else {
					if( searchCallback != null ) {
						searchCallback.onSuccess();
					}
				}
			}
		};

		// Outside SetupActivity the add request carries an empty setup id instead of failing.
		String setupId = getActivity() instanceof SetupActivity ? ((SetupActivity)getActivity()).getSetupId() : "";

		NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
		// A zone is required here, so resolveZone() returning null throws. The no-argument constructor
		// gives the fragment no zone of its own.
		Request req = serviceHub.getRequestFactory().configureGwsRequest(resolveZone().getConfig().zoneId,
						setupId);
		// The callback is registered before the request is sent, so a response that arrives at
		// once still has a callback to reach.
		serviceHub.addCallback(req, callback);
		serviceHub.sendRequest(req);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TextView) getView().findViewById(R.id.progress_status)).setText(R.string.setup_gateway_adding_title);
		((TextView) getView().findViewById(R.id.info)).setText(R.string.setup_gateway_adding_info);
		
		// Runs on every activity creation, so recreating the fragment sends another add request.
		searchForGateway();
	}

}
