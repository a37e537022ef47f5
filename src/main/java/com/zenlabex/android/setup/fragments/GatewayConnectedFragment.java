/*
 * Setup step showing a connected-gateway screen whose title and details text are string resource
 * ids passed at construction and kept in the fragment arguments, so onActivityCreated can read
 * them back.
 */
package com.zenlabex.android.setup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlabex.android.setup.SetupActivity;

import us.bridanix.android.R;

public class GatewayConnectedFragment extends SetupStepFragment {

	public GatewayConnectedFragment(SetupActivity.SetupFragmentArgs step, int titleMsg, int detailsMsg) {
		super(step);
		getArguments().putInt("param.titleRes", titleMsg);
		getArguments().putInt("param.detailsRes", detailsMsg);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setup_gateway_connected_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getInt returns 0 for a missing key, and 0 is treated as no message, so the view keeps
		// its layout text. Either view may also be absent from the layout.
		int titleMsgId = getArguments().getInt("param.titleRes");
		int detailsMsgId = getArguments().getInt("param.detailsRes");

        TextView title = ((TextView) getView().findViewById(R.id.title));
        if (title != null && titleMsgId != 0) {
            title.setText(titleMsgId);
        }

        TextView details = ((TextView) getView().findViewById(R.id.details));
        if (details != null && detailsMsgId != 0) {
            details.setText(detailsMsgId);
        }
	}
}
