/*
 * Library browse list reused as a setup step. It keeps the step's ordinal in its arguments and, on
 * activity creation, rebuilds the step and takes its step state as a completion listener.
 * setupBackButton turns the browse entry's title, accept element and cancel element into the
 * control bar title and the right and left buttons. Leaving, by cancel or by popping navigation,
 * ends with the completion listener being told. RowsListener feeds browse responses into the list,
 * swapping in a pending adapter when one is waiting.
 */
package com.zenlabex.android.setup.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.fragments.LibraryFragment;
import com.zenlabex.android.fragments.ListState;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.library.LibraryListAdapter;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.SeparatedListAdapter;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.Collection;

import us.bridanix.android.R;

public class SetupBrowseFragment extends LibraryFragment implements SetupActivity.StepProvider
{
	public static final String TAG3 = LogUtils.tagFor(SetupBrowseFragment.class);
	private CompletionListener completionListener;
	private SetupActivity.SetupFragmentArgs step;

	public SetupBrowseFragment()
	{
		super();
	}

	@Override
	public void setupBackButton()
	{
		// Without a browse entry there is no title or accept or cancel element to show, so the
		// control bar is left untouched.
		if(browseEntry == null || browseEntry == null)
		{
			return;
		}

		ControlBar controls = getControlBar();
		if(controls != null)
		{
			if (!TextUtils.isEmpty(browseEntry.getTitle()))
			{
				controls.setTitle(browseEntry.getTitle());
			}

			// The accept element, when present, becomes the right button labelled with its title.
			final QueryResponseEntry acceptElement = DIDLUtils.getAcceptElement(browseEntry);
			if(acceptElement  != null)
			{
				final String busyText = DIDLUtils.getBusyText(acceptElement);

				controls.setButtonDrawable(ControlBar.ButtonSlot.RIGHT_IMAGE, View.GONE, 0, 0, null);
				controls.setButtonLabel(ControlBar.ButtonSlot.RIGHT, 0, 0, acceptElement.getTitle(), new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Only action items react to a tap: the bar first shows the element's busy
						// text, then a browse is sent for the element itself in the current
						// context.
						if(DidlTypes.isActionItem(acceptElement.getUpnpClass()))
						{
							setControlBarState(true, busyText);
							sendBrowse(acceptElement, browseContext, 0);
						}
					}
				});
				// The button stays visible but disabled when the element is marked disabled.
				controls.setButtonEnabled(ControlBar.ButtonSlot.RIGHT, !acceptElement.isDisabled());
			}
			else
			{
				controls.setButtonDrawable(ControlBar.ButtonSlot.RIGHT, View.INVISIBLE, 0, 0, null);
			}

			final QueryResponseEntry cancelElement = DIDLUtils.getCancelElement(browseEntry);
			// The left button is shown only for a cancel element with a non-empty title; tapping
			// it hides the keyboard and reports completion.
			boolean cancelVisible = cancelElement != null && !TextUtils.isEmpty(cancelElement.getTitle());
			if (cancelVisible)
			{
				String cancelLabel = cancelElement.getTitle();
				if (!TextUtils.isEmpty(cancelLabel))
				{
					controls.setButtonLabel(ControlBar.ButtonSlot.LEFT, 0, 0, cancelLabel, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							KeyboardUtils.hideKeyboard(getActivity());
							if(completionListener != null) {
								completionListener.onComplete();
							}
						}
					});
					controls.setButtonEnabled(ControlBar.ButtonSlot.LEFT, !cancelElement.isDisabled());
				}
			}
			else
			{
				controls.setButtonDrawable(ControlBar.ButtonSlot.LEFT, View.INVISIBLE, 0, 0, null);
			}

			((NavigationActivity)getActivity()).getControlBar().resetButtons(ControlBar.ButtonSlot.LEFT, ControlBar.ButtonSlot.RIGHT);
		}
	}

	public interface CompletionListener {
		void onComplete();
	}

	public SetupBrowseFragment(SetupActivity.SetupFragmentArgs setupStep, BrowseContext browseContext, QueryResponseEntry entry, int pageNumber)
	{
		super(browseContext, entry, pageNumber);
		setArguments(new Bundle());
		// Only the ordinal is stored, so onActivityCreated can rebuild the enum constant from the
		// arguments.
		getArguments().putInt("param.step", setupStep.ordinal());
	}

	@Override
	protected SeparatedListAdapter createAdapter()
	{
		SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity());
		BrowseCallback listener = new RowsListener();
		LibraryListAdapter section = new LibraryListAdapter(getActivity(), getBrowseContext(), getContainerEntry(), listener)
		{

			@Override
			protected boolean isEditMode()
			{
				return supportsInlineEditFlag();
			}
		};

		adapter.addSection(section);
		return adapter;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.library_list_no_sort_fragment;
	}

	@Override
	protected void popNavigation()
	{
		// Each id gathered from the list adapter has its row subscription dropped before the step
		// reports completion.
		Collection<String> collectedIdsStack = collectIds((ListAdapter) getSectionAdapter());
		for( String id : collectedIdsStack ) {
			String.format("%s: unsubscribing from path '%s'", getClass().getSimpleName(), id);
			ZoneUtils.unsubscribe(getActivity(), getCurrentZone(), id, Subscription.SubscriptionType.Rows, TAG3);
		}

		KeyboardUtils.hideKeyboard(getActivity());

		if(completionListener != null) {
			completionListener.onComplete();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Needs the arguments written by the four-argument constructor, and the enum's declared
		// order must match the stored ordinal.
		step = SetupActivity.SetupFragmentArgs.values()[getArguments().getInt("param.step")];
		// The step state is the CompletionListener; a new one is created on every activity creation.
		completionListener = (CompletionListener) step.createStepState((SetupActivity) getActivity());
	}

	@Override
	public SetupActivity.SetupFragmentArgs getStep()
	{
		return step;
	}

	protected class RowsListener extends BrowseCallback
	{
		protected RowsListener()
		{
		}

		@Override
		public void onResponse(Response onBehalfOf)
		{
			// Responses arriving after the activity is gone or finishing are dropped.
			if(getActivity() != null && !getActivity().isFinishing())
			{
				if(onBehalfOf instanceof ErrorEvent)
				{
					ErrorEvent event = (ErrorEvent)onBehalfOf;
					showState(ListState.ERROR_STATE, event.getErrorMessage());
				}
				else if(onBehalfOf instanceof BrowseResponse && getPendingAdapter() != null)
				{
					// With a pending adapter waiting, the response is applied, that adapter
					// becomes the list's adapter, and it is then cleared from pending.
					final BrowseResponse browseResp = (BrowseResponse)onBehalfOf;
					applyResponse(browseResp);
					setListAdapter((ListAdapter) getPendingAdapter());
					// new Handler() binds to the calling thread's Looper; posting defers
					// onQueryResponse until after the adapter swap, and the checks are repeated
					// because the activity may finish before the runnable runs.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						public void run() {
							if(getActivity() != null && !getActivity().isFinishing() && getSectionAdapter() != null) {
								getSectionAdapter().onQueryResponse(SetupBrowseFragment.this, browseResp);
							}
						}
					});
					clearPendingAdapter();
					showState(ListState.EMPTY_STATE, null);
				}
				else if(onBehalfOf instanceof BrowseResponse)
				{
					// Without a pending adapter the response goes straight to the current section
					// adapter, if there is one.
					BrowseResponse browseResp = (BrowseResponse)onBehalfOf;
					applyResponse(browseResp);
					if(getSectionAdapter() != null) {
						getSectionAdapter().onQueryResponse(SetupBrowseFragment.this, browseResp);
					}
				}
			}
		}
	}
}
