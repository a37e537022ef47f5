/*
 * Setup step that lets the user pick a country from a list loaded once per fragment instance. On
 * activity creation a background task fetches country JSON from a configurable URL, falling back
 * to a bundled asset, then maps each entry to its localized name and replaces the shared countries
 * list; LoadCountriesTask then attaches a new adapter. Selecting a row stores its ISO code,
 * redraws the list so the check mark moves, enables the right control bar button only for a
 * non-empty code, and reports the code to the CountryListener held as step state.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.setup.SetupActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.R;

public class LocationFragment extends SetupStepFragment {

	public interface CountryListener {
		void onCountrySelected(String isoCode);
	}

	/**
	 * Empty string means nothing is selected; CountryAdapter compares each row's code against it
	 * to set the check mark.
	 */
	private String selectedCode = "";
	
	ListView listView;
	
	@SuppressLint("ValidFragment")
	public LocationFragment( SetupActivity.SetupFragmentArgs step ) {
		super(step);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_location_fragment, container, false);
		
		listView = (ListView) v.findViewById(R.id.list);
		listView.setOnItemClickListener(itemClickListener );
		View empty = v.findViewById(android.R.id.empty);
		listView.setEmptyView(empty);
		return v;
	}

	private void selectCountry(String isoCode) {
		selectedCode = isoCode;
		// A new adapter makes every visible row re-evaluate its checked state against the new
		// code.
		listView.setAdapter(new CountryAdapter());
		
		getControlBar().getButton(ControlBar.ButtonSlot.RIGHT).setEnabled(!TextUtils.isEmpty(isoCode));
		
		// The step state must be a CountryListener or null; any other type throws
		// ClassCastException.
		CountryListener listener = (CountryListener) getStepState();
		if( listener != null ) {
			listener.onCountrySelected(isoCode);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// loadTask is set once and never reset, so at most one load runs per fragment instance.
		if( countries.isEmpty() && loadTask == null ) {
			NuvoApplication app = NuvoApplication.getInstance();
			// The base URL can be overridden through the countries.baseUrl system property;
			// release mode appends the release data path, otherwise the dev one.
			String url = System.getProperty("countries.baseUrl", "http://development.vendor.example/countries") + (app.isReleaseMode() ? "/country_data" : "/dev/country_data");

            String devFile = app.isReleaseMode() ? "countries/country_data" : "countries/dev/country_data";

            loadTask = new LoadCountriesTask(this);
            loadTask.execute(url, devFile);

		}

		// Each activity creation clears the selection, which disables the right button until a row
		// is tapped.
		selectCountry("");
	}
	
	class CountryDownloadTask extends AsyncTask<String, Void, String> {

		private String downloadText(String urlOrAsset) {
			InputStream in = null;
			InputStreamReader reader = null;
			try {
				// Only http and https strings are opened as URLs; anything else is treated as a
				// path inside the app's assets.
				if( URLUtil.isHttpUrl(urlOrAsset) || URLUtil.isHttpsUrl(urlOrAsset) ) {
					URL url = new URL(urlOrAsset);
					in = url.openStream();
				} else {
					in = getResources().getAssets().open(urlOrAsset);
				}
				
				in = new BufferedInputStream(in);
				reader = new InputStreamReader(in);
				
				StringBuffer data = new StringBuffer();
				char[] buf = new char[1024];
				int read;
				while( (read = reader.read(buf)) > 0 ) {
					data.append(buf, 0, read);
				}
				
				return data.toString();
			} catch ( IOException e ) {
				// fall through and return null
			} finally {
				try {
					if( reader != null ) {
						reader.close();
					}
				} catch ( IOException e ) {}
				try {
					if( in != null ) {
						in.close();
					}
				} catch (IOException e) {}
			}
			
			// Reached only after an IOException, so callers see null for any read failure.
			return null;
		}
		
		private String assetPath;

		@Override
		protected String doInBackground(String... params) {
			// Expects exactly two params: the remote URL first and the bundled asset path second.
			if( params.length != 2) {
				return null;
			}
			assetPath = params[1];
			String data = downloadText(params[0]);
			// A null or empty remote result falls back to the asset; for example, a failed network
			// read yields the asset contents.
			if(TextUtils.isEmpty(data)) {
				data = downloadText(params[1]);
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			String[] nativeNames = getResources().getStringArray(R.array.setup_country_names);
			Map<String, String> nativeNamesMap = new HashMap<String, String>();
			for( int i = 0; i < nativeNames.length; i++ ) {
				// Each entry has the form English name;native name, and entries that do not split
				// into exactly two parts are skipped.
				String[] nameIdParts = nativeNames[i].split(";");
				if( nameIdParts.length == 2 ) {
					nativeNamesMap.put(nameIdParts[0], nameIdParts[1]);
				}
			}
			
			try {
				JSONObject allCountries = new JSONObject(result);
				JSONArray countries = allCountries.getJSONArray("countries");
				
				// The list is replaced only after every entry parses. A JSONException leaves the
				// previous list untouched.
				List<Pair<String, String>> parsed = new ArrayList<Pair<String, String>>();
				for( int i = 0; i < countries.length(); i++ ) {
					JSONObject country = countries.getJSONObject(i);
					String englishName = country.getString("english");
					String code = country.getString("alpha2");
					String nativeName = englishName;
					// Countries with no localized entry show their English name and log a warning.
					if( nativeNamesMap.containsKey(englishName) ) {
						nativeName = nativeNamesMap.get(englishName);
					} else {
						Log.w(SetupActivity.LOG_TAG, "No localization for " + englishName);
					}
					
					// first holds the alpha2 code used for selection, second the display name.
					parsed.add(new Pair<String, String>(code, nativeName));
				}
				LocationFragment.this.countries.clear();
				LocationFragment.this.countries.addAll(parsed);
				
			} catch( JSONException e ) {
				// leave the list as it is and try the bundled asset once
				Log.e(SetupActivity.LOG_TAG, "Could not parse country data", e);
				String asset = assetPath;
				assetPath = null;
				// assetPath is nulled before the retry, so the recursive call can fall back at
				// most once; a fallback identical to the failed text is not parsed again.
				if( asset != null ) {
					String fallback = downloadText(asset);
					if( fallback != null && !fallback.equals(result) ) {
						onPostExecute(fallback);
					}
				}
			}
		}
	}

	/**
	 * Filled only by the task's onPostExecute, which runs on the main thread, and read by
	 * CountryAdapter.
	 */
	private final List<Pair<String, String>> countries = new ArrayList<Pair<String,String>>();
	private CountryDownloadTask loadTask = null;
	
	class CountryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return countries.size();
		}

		@Override
		public Object getItem(int position) {
			return countries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if( convertView == null ) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.single_choice_list_item, null);
			}
			
			Pair<String,String> countryInfo = (Pair<String, String>) getItem(position);
			
			CheckedTextView langItem = (CheckedTextView) convertView.findViewById(R.id.item_text);
			langItem.setText(countryInfo.second);
			langItem.setTag(countryInfo.first);
			langItem.setChecked(TextUtils.equals(selectedCode, countryInfo.first));
			return convertView;
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Pair<String,String> countryInfo = (Pair<String, String>) ((CountryAdapter) parent.getAdapter()).getItem(position);
			selectCountry(countryInfo.first);
		}
		
	};

}
