/*
 * Setup step that asks whether a player or a soundbar is being added. The choices come from a
 * private enum and are shown through a BaseAdapter in a header grid, with the prompt text as its
 * header. A tap turns the chosen entry into a ComponentKind and hands it to the step state, which
 * is expected to implement ComponentTypeListener. The column count is recomputed at creation and
 * on each configuration change.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlabex.android.fragments.ContainerGridFragment;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.widgets.HeaderGridView;
import com.zenlabex.android.utils.ViewUtils;

import us.bridanix.android.R;

public class ComponentTypeFragment extends SetupStepFragment {

	public interface ComponentTypeListener {
		/**
		 * Called when player or soundbar is selected in Component Type step
		 * @param component the selected component kind
		 */
		void onComponentSelected(SetupActivity.ComponentKind component);
	}
	
	/**
	 * Each constant pairs a ComponentKind with its label resource and a skin logo reference;
	 * adding a constant adds a grid tile, because the adapter reads values() directly.
	 */
	private enum ComponentType {
		Player(SetupActivity.ComponentKind.Player, R.string.setup_component_type_player, "skin:logoPlayer"),
		Soundbar(SetupActivity.ComponentKind.Soundbar, R.string.setup_component_type_soundbar, "skin:logoSoundbar");
		
		private final SetupActivity.ComponentKind component;
		private final int nameRes;
		private final String logoSkin;
		
		private ComponentType(SetupActivity.ComponentKind component, int nameRes, String logoSkin) {
			this.component = component;
			this.nameRes = nameRes;
			this.logoSkin = logoSkin;
		}

		/**
		 * The item id is the constant's name, for example "Player", with the localized label, type
		 * "object.item" and the logo reference.
		 */
		public final QueryResponseEntry toQueryEntry(Resources resources) {
			return new QueryResponseEntry(name(), resources.getString(nameRes), "object.item", logoSkin);
		}
		
		public final SetupActivity.ComponentKind getComponent() {
			return component;
		}
	}
	
	/**
	 * Grid positions map one to one onto enum ordinals, so position 1 is Soundbar and its item id
	 * is 1.
	 */
	private class ComponentTypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ComponentType.values().length;
		}

		@Override
		public ComponentType getItem(int pos) {
			return ComponentType.values()[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Tiles are built by ContainerGridFragment.createItemView from the enum's query entry,
			// with convertView passed through.
			return ContainerGridFragment.createItemView(getActivity(), convertView, getItem(pos).toQueryEntry(getResources()));
		}
	}
	
	private TextView headerView;
	private HeaderGridView gridView;

	@SuppressLint("ValidFragment")
	public ComponentTypeFragment(SetupActivity.SetupFragmentArgs step) {
		super(step);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.container_grid, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ViewGroup view = (ViewGroup) getView();

		// The layout's empty view is dropped and the grid gets none, because this list of two
		// choices is never empty.
		ViewUtils.removeFromParent(view.findViewById(android.R.id.empty));
		
		headerView = (TextView) view.findViewById(R.id.header);
		headerView.setText(R.string.setup_component_type_message);
		// The header is detached from the layout first so it can be handed to the grid as its
		// header view.
		ViewUtils.removeFromParent(headerView);
		
		gridView = (HeaderGridView) view.findViewById(R.id.grid);
		gridView.setEmptyView(null);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.addHeaderView(headerView);
		
		ComponentTypeAdapter adapter = new ComponentTypeAdapter();
		gridView.setAdapter(adapter);
		
		ContainerGridFragment.updateColumns(gridView);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count is recomputed on each configuration change, as it is in onActivityCreated().
		ContainerGridFragment.updateColumns(gridView);
	}
	
	/**
	 * Set when the fragment is constructed, so it is already in place when onActivityCreated
	 * attaches it, even though it is declared below.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int gridPos, long id) {
			// When the step state is null, the tap is ignored.
			ComponentTypeListener componentTypeListener = (ComponentTypeListener) getStepState();
			if (componentTypeListener != null) {
				componentTypeListener.onComponentSelected(((ComponentType)parent.getAdapter().getItem(gridPos)).getComponent());
			}
		}
	};
}
