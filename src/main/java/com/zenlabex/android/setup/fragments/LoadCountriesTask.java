/*
 * After the base task rebuilds the fragment's country list, shows that list through a fresh
 * CountryAdapter.
 */
package com.zenlabex.android.setup.fragments;

class LoadCountriesTask extends LocationFragment.CountryDownloadTask {

    final LocationFragment fragment;
    LoadCountriesTask(LocationFragment fragment) {
        // CountryDownloadTask is an inner class, so it needs an enclosing LocationFragment
        // instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        fragment.listView.setAdapter(fragment.new CountryAdapter());
    }
}
