/*
 * Developer screen that switches the app between three preset sets of server endpoints: release,
 * rc and debug. Five parallel string arrays from resources hold the candidate values. A button
 * click copies one entry from each array into the shared EdaRegistry and saves the registry.
 * refreshData then shows the registry's current values in five text views. onViewCreated must look
 * up those views before refreshData can run.
 */
package ru.bribelia.eda.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;

public class PreferencesFragment extends EdaFragment<ObjectBase> implements View.OnClickListener{

	public final static String TAG = "fragment.PreferencesFragment";

	/**
	 * Candidate values loaded from config arrays; onClick indexes them directly. config_api_urls
	 * needs at least three entries and the others at least two, or a click throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] mIdUrls;
	private String[] mIdProtocols;
	private String[] mHostIdUrls;
	private String[] mApiAuthorizationUrls;
	private String[] mApiUrls;

	private TextView mProtocolView;
	private TextView mIdUrlView;
	private TextView mHostIdUrlView;
	private TextView mAuthorizationView;
	private TextView mApiUrlView;

	public final static PreferencesFragment newInstance(Bundle arguments) {
		PreferencesFragment fragment = new PreferencesFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	protected void initializeFieldsAndData(Bundle extras, boolean savedState) {
		super.initializeFieldsAndData(extras, savedState);

		mIdProtocols = getResources().getStringArray(R.array.config_id_protocols);
		mIdUrls = getResources().getStringArray(R.array.config_id_urls);
		mHostIdUrls = getResources().getStringArray(R.array.config_host_id_urls);
		mApiAuthorizationUrls = getResources().getStringArray(R.array.config_api_authorization_urls);
		mApiUrls = getResources().getStringArray(R.array.config_api_urls);

		setHasOptionsMenu(true);
	}

	@Override
	public void onAttachLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		super.onAttachLayout(inflater, container, savedState);

		inflater.inflate(R.layout.layout_preferences, container, true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.preferences_release).setOnClickListener(this);
		view.findViewById(R.id.preferences_rc).setOnClickListener(this);
		view.findViewById(R.id.preferences_debug).setOnClickListener(this);

		mProtocolView = (TextView) view.findViewById(R.id.preferences_protocol);
		mIdUrlView = (TextView) view.findViewById(R.id.preferences_id_url);
		mHostIdUrlView = (TextView) view.findViewById(R.id.preferences_host_id);
		mAuthorizationView = (TextView) view.findViewById(R.id.preferences_authorization_url);
		mApiUrlView = (TextView) view.findViewById(R.id.preferences_api_url);

		// Nothing is loaded asynchronously here, so the first load is marked complete as soon as
		// the views exist.
		firstStartLoadComplete();
	}

	@Override
	public void refreshData() {
		// Reads the shared registry rather than local fields, so the screen always reflects the
		// values that were last set.
		EdaRegistry registry = (EdaRegistry) EdaApplication.getRegistry();

		mProtocolView.setText(registry.preferenceProtocol);
		mIdUrlView.setText(registry.preferenceIdUrl);
		mHostIdUrlView.setText(registry.preferenceHostIdUrl);
		mAuthorizationView.setText(registry.preferenceAuthorizationUrl);
		mApiUrlView.setText(registry.preferenceApiUrl);
	}

	@Override
	public void onClick(View view) {
		EdaRegistry registry = (EdaRegistry) EdaApplication.getRegistry();

		switch(view.getId()) {
		// Release uses the first entry of every array. Rc differs only in the API url, which uses
		// the second entry. Debug uses the second entry of each array, but the third for the API
		// url.
		case R.id.preferences_release:
			registry.preferenceProtocol = mIdProtocols[0];
			registry.preferenceIdUrl = mIdUrls[0];
			registry.preferenceHostIdUrl = mHostIdUrls[0];
			registry.preferenceAuthorizationUrl = mApiAuthorizationUrls[0];
			registry.preferenceApiUrl = mApiUrls[0];
			break;

		case R.id.preferences_rc:
			registry.preferenceProtocol = mIdProtocols[0];
			registry.preferenceIdUrl = mIdUrls[0];
			registry.preferenceHostIdUrl = mHostIdUrls[0];
			registry.preferenceAuthorizationUrl = mApiAuthorizationUrls[0];
			registry.preferenceApiUrl = mApiUrls[1];
			break;

		case R.id.preferences_debug:
			registry.preferenceProtocol = mIdProtocols[1];
			registry.preferenceIdUrl = mIdUrls[1];
			registry.preferenceHostIdUrl = mHostIdUrls[1];
			registry.preferenceAuthorizationUrl = mApiAuthorizationUrls[1];
			registry.preferenceApiUrl = mApiUrls[2];
			break;
		}

		// Persists the chosen preset before redisplaying it, so the screen shows what was saved.
		registry.saveCurrentPreferences();

		refreshData();
	}

}
