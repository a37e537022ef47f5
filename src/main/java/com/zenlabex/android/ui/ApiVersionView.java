/*
 * Shows the outcome of an API version check between this app and a zone: a message plus one action
 * that opens the app store, starts a zone firmware update, or accepts incompatible features. The
 * constructor inflates the layout into this view and then binds content. Binding assumes the
 * hosting context is a VersionCheckActivity, whose result code and finish() the click handlers
 * drive. RESULT_FIRST_USER follows a hand-off to an external store or download, and
 * RESULT_FIRST_USER + 1 follows accepting or ignoring.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlabex.android.ApiVersionChecker;
import com.zenlabex.android.ApiVersionChecker.VersionCheckResult;
import com.zenlabex.android.ApiVersions;
import com.zenlabex.android.ApiVersions.VersionRange;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.debug.check.Assertions;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.utils.ToastUtils;

import java.util.ArrayList;

import us.bridanix.android.R;

public class ApiVersionView extends LinearLayout {

	/**
	 * The Activity passed in becomes this view's context, so it must be a VersionCheckActivity for
	 * the assertion and cast in bindVersionContent to hold.
	 */
	public ApiVersionView(final Activity reporter,
			VersionCheckResult result, ArrayList<String> features,
			ApiVersions zoneApiVersions, ApiVersions controllerApiVersions,
			String productId, final Uri updateUri) {
		super(reporter);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true places the layout's views inside this LinearLayout, so
		// the findViewById calls in bindVersionContent can find them.
		inflater.inflate(getLayoutRes(), this, true);
		
		bindVersionContent(reporter, result, features, zoneApiVersions,
				controllerApiVersions, productId, updateUri);
	}

	private int getLayoutRes(){
		return R.layout.api_version;
	}

	@SuppressWarnings("incomplete-switch")
	private void bindVersionContent(final Activity reporter,
			VersionCheckResult result, ArrayList<String> features,
			final ApiVersions zoneVersions, ApiVersions controllerVersions, String productId,
			final Uri updateUri) {
		Assertions.assertTrue(getContext() instanceof VersionCheckActivity);
		final VersionCheckActivity checkActivity = (VersionCheckActivity) getContext();
		StringBuffer text = new StringBuffer();
		OnClickListener clickListener = null;
		// Each case fills the message and may set clickListener; a result without a case leaves
		// both empty, and the action button is then hidden below.
		switch(result){
		
		case VERSION_OLDER:
			//Controller update
			text.append(getResources().getString(R.string.api_version_update_controller));
			clickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, getMarketUri());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					checkActivity.startActivity(intent);
					checkActivity.setResult(Activity.RESULT_FIRST_USER);
					checkActivity.finish();
				}
			};
			break;
		case VERSION_NEWER:
			//Update the zone
			text.append(getResources().getString(R.string.api_version_update_zone));
			clickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The zone's firmwareUpdate range is compared with the required range 0..1.
					// When the two share no version, the in-app update path is not used and the
					// external updateUri is opened instead. Example: a reported range of 2..3 has
					// min 2 > 1, so it is disjoint; the fallback 0..0 overlaps and goes on to
					// openEntry.
					final VersionRange requiredUpdateVersionRange = new VersionRange(0, 1);
					VersionRange firmwareUpdateVersionRange = zoneVersions.getVersions().get("firmwareUpdate");
					if (firmwareUpdateVersionRange == null){
						// If firmwareUpdate support is not reported, use version range (0,1) for the
						// firmwareUpdate feature if API max is greater than 1 or (0,0) otherwise
						firmwareUpdateVersionRange = zoneVersions.getApi().max > 1 ? new VersionRange(0, 1) : new VersionRange(0, 0);
					}
					if (firmwareUpdateVersionRange.min > requiredUpdateVersionRange.max
							|| firmwareUpdateVersionRange.max < requiredUpdateVersionRange.min) {
						// With no updateUri the user only sees a toast, and the activity stays
						// open.
						if (updateUri != null) {
							Intent downloadIntent = new Intent(Intent.ACTION_VIEW, updateUri);
							downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							checkActivity.startActivity(downloadIntent);
							checkActivity.setResult(Activity.RESULT_FIRST_USER);
							checkActivity.finish();
						} else {
							// show missing update URL error
							ToastUtils.showToast(getContext(), R.string.api_version_missing_update_url, Toast.LENGTH_SHORT);
						}
						return;
					}
					// The update entry is opened as a container inside this activity, so no result
					// is set and nothing is finished here.
					final String update = ApiVersionChecker.getUpdateUrl(firmwareUpdateVersionRange);
					QueryResponseEntry itme = new QueryResponseEntry(update, "", "object.container");
					checkActivity.openEntry(null, itme, 0, true, NavigationActivity.FragmentTransition.OPEN);
				}
			};
			break;
		case VERSION_MATCH_INCOMPATIBLE_FEATURES:
			// Each incompatible feature gets its own paragraph; features must not be null for this
			// result.
			for (String feature : features){
				text.append(feature);
				text.append("\n\n");
			}
			clickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkActivity.setResult(Activity.RESULT_FIRST_USER + 1);
					checkActivity.finish();
				}
			};
			//Close the Activity
			ControlBar controlBar = checkActivity.getControlBar();
      controlBar.setButtonDrawable(ControlBar.ButtonSlot.RIGHT, 0, 0 ,R.string.control_bar_done, clickListener);
			break;
		default:
			break;
		}
		
		TextView tv = (TextView) findViewById(R.id.text);
		if (tv != null){
			tv.setText(text);
		}
		
		View actionButton = findViewById(R.id.action_button);
		if (actionButton != null){
			if (clickListener != null){
				actionButton.setOnClickListener(clickListener);
			}else{
				// With nothing to act on, the button is removed from the layout and the image is
				// made invisible, which keeps its space.
				actionButton.setVisibility(View.GONE);
				View iv = findViewById(R.id.image);
				if (iv != null){
					iv.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// Outside release mode an extra ignore button is shown; it closes with the same result as
		// accepting incompatible features.
		if(!NuvoApplication.getInstance().isReleaseMode()){
			View ignoreButton = findViewById(R.id.ignore_button);
			if (ignoreButton != null){
				ignoreButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						checkActivity.setResult(Activity.RESULT_FIRST_USER + 1);
						checkActivity.finish();
					}
				});
				ignoreButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private Uri getMarketUri(){
		final String appPackageName = getContext().getPackageName();
		// Devices whose manufacturer matches this name, ignoring case, get that store's web
		// download link; all others get a market: URI for the default store app.
		if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")){
			return Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName);
		}else{
			return Uri.parse("market://details?id=" + appPackageName);
		}
	}
}
