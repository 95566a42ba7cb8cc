/*
 * Lets the user pick a gym through chained country, state and studio spinners, then saves it and
 * runs a chain of server requests before opening main navigation. onSaveGymSelected stores the gym
 * id, registers the device through GCMHelper and requests the gym info. If the fetched site id
 * differs from the one stored before and the user is not anonymous, the client is revalidated
 * first, and validationFinished resumes the chain. The chain continues with getSettingsFromMBO,
 * then getMBOTabs, which stores the tabs and calls startNextActivity. With a single gym the save
 * starts in onCreate without any user choice.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.domain.view.ValidateClientDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientModeTabResponse;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.AsyncGetGymInfoRequest;
import com.weldaza.fma.server.api.json.AsyncInitRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientModeTabRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationMBOSettingsSQLRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.widgets.SelectionHierarchyBuilder;
import com.weldaza.fma.views.widgets.SelectionItem;
import com.weldaza.fma.views.widgets.SmartSpinner;

import java.util.List;

public class InitLocationActivity extends FMAActivity implements ValidateClientDomain.ValidateClientListener {

	private static final String TAG = InitLocationActivity.class.getSimpleName();

	private SmartSpinner countrySpinner;
	private SmartSpinner stateSpinner;
	private SmartSpinner studioSpinner;
	private Button saveButton;

	private CredentialsManager credentialsManager;
	private DialogHelper dialogHelper;

	private AsyncInitRequest asyncInitRequest;
	private AsyncGetGymInfoRequest asyncGetGymInfoRequest;
	private AsyncGetClientModeTabRequest asyncGetClientModeTabRequest;
	private AsyncGetLocationMBOSettingsSQLRequest asyncGetLocationMBOSettingsSQLRequest;

	private ValidateClientDomain mValidateDomain;

	/**
	 * Set from the studio spinner's selected Gym, or directly in onCreate when there is only one
	 * gym; the save button does nothing while it is null.
	 */
	private String selectedGymId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Application application = getFMAApplication();
		List<Gym> gyms = application.getGyms();
		if (gyms == null || gyms.size() == 0) {
			//user did not come from Splash Activity (where we initialized gyms)
			NavigationActivityHelper.startSplashActivity(this);
			// Finishing and returning keeps the rest of onCreate from running, since it needs both
			// the gym list and the layout.
			finish();
			return;
		}

		setContentView(R.layout.activity_init_location);

		credentialsManager = application.getCredentialsManager();

		GymInfo gymInfo = credentialsManager.getGymInfo();
		// Site id of the gym info held before this screen saves anything, or an empty string when
		// any link in the chain is null. It is captured here, before onSaveGymSelected clears the
		// gym, so the gym info listener can compare the newly fetched site id against it.
		final String actualSiteID = (gymInfo == null || gymInfo.getContact() == null || gymInfo.getContact().getSiteid() == null) 
				? "" : gymInfo.getContact().getSiteid();
		saveButton = (Button) findViewById(R.id.save_location);
		// Stays disabled until the studio spinner reports an item tagged with a Gym.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedGymId != null) {
					onSaveGymSelected(actualSiteID, selectedGymId);
				}
			}
		});
		
		dialogHelper = new DialogHelper(this);

		this.countrySpinner = (SmartSpinner) findViewById(R.id.country);
		this.stateSpinner = (SmartSpinner) findViewById(R.id.state);
		this.studioSpinner = (SmartSpinner) findViewById(R.id.studio);

		// Country feeds state and state feeds studio; both upper spinners are flagged to show only
		// when they hold more than one item.
		this.countrySpinner.setNextSmartSpinner(this.stateSpinner);
		this.countrySpinner.setVisibleOnlyWithMultipleItems(true);
		this.countrySpinner.setHint(R.string.spinner_country_hint);

		this.stateSpinner.setNextSmartSpinner(this.studioSpinner);
		this.stateSpinner.setVisibleOnlyWithMultipleItems(true);
		this.stateSpinner.setHint(R.string.spinner_state_hint);
		
		this.studioSpinner.setHint(R.string.spinner_studio_hint);
		this.studioSpinner.setOnItemSelectedListener(createOnGymItemSelectedListener());

		// With exactly one gym there is nothing to choose, so the save chain starts at once; the
		// spinners are still filled below.
		if (gyms.size() == 1) {
			selectedGymId = gyms.get(0).getId();
			onSaveGymSelected(actualSiteID, selectedGymId);
		}

		// The hierarchy built from the gym list goes only to the country spinner, the head of the
		// chain.
		List<SelectionItem> countriesList = SelectionHierarchyBuilder.buildSelectionHierarchy(gyms);
		countrySpinner.setSelectionItems(countriesList);

		FMAButtonHelper.setButtonBackgroundColor(saveButton, getResources().getColor(R.color.primaryAction));

		// This activity is passed as the listener, so validationFinished is where a revalidation
		// started by the gym info listener hands control back.
		mValidateDomain = new ValidateClientDomain(credentialsManager, this, this);
		mValidateDomain.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancelling the pending requests keeps their callbacks from running after the screen is
		// left; the progress dialog is hidden as well.
		if (asyncInitRequest != null) {
			asyncInitRequest.cancel();
		}

		if (asyncGetGymInfoRequest != null) {
			asyncGetGymInfoRequest.cancel();
		}

		if (asyncGetClientModeTabRequest != null) {
			asyncGetClientModeTabRequest.cancel();
		}

		dialogHelper.hideModalProgressDialog();
	}

	/**
	 * Clears the stored gym, then stores the new id before any request runs, so the requests below
	 * use the new gym. lastSelectedGymSiteID is only passed on to the gym info listener.
	 */
	protected void onSaveGymSelected(String lastSelectedGymSiteID, String gymId) {
		credentialsManager.clearGym();
		credentialsManager.setGymId(gymId);
		
		String clientID = "";
		if (credentialsManager.getClient() != null) {
			clientID = credentialsManager.getClient().getId();
		}
		// An empty client id is sent when no client is stored.
		GCMHelper.registerDevice(this, clientID, false);

		//update Gym Info; once we have the response from gym info we will start main activity
		asyncGetGymInfoRequest = new AsyncGetGymInfoRequest("getGymInfo", gymId, credentialsManager);
		asyncGetGymInfoRequest.execute(createAysncGetGymInfoListener(lastSelectedGymSiteID));
		// The modal progress dialog stays up through the whole chain; it is hidden on a gym info
		// error, or when the tabs request completes or fails.
		dialogHelper.showModalProgressDialog();
	}
	
	private void getMBOTabs(){
		// A tabs request that is still running is cancelled before a new one replaces it.
		if(asyncGetClientModeTabRequest != null){
			asyncGetClientModeTabRequest.cancel();
		}
		
		asyncGetClientModeTabRequest = new AsyncGetClientModeTabRequest(TAG, credentialsManager);
		asyncGetClientModeTabRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClientModeTabResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetClientModeTabResponse response, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				// The tabs are stored before the next activity starts.
				credentialsManager.setScheduleTabs(response.getMboTabs());
				startNextActivity();
			}

			@Override
			public void onServerRequestTaskError(Exception error, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), error, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button finishes the activity.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							finish();
						}						
					}
				});
			}
		});
	}
	
	private void getSettingsFromMBO(){
		// A location settings request that is still running is cancelled first, even when no new
		// one will be sent.
		if(asyncGetLocationMBOSettingsSQLRequest != null){
			asyncGetLocationMBOSettingsSQLRequest.cancel();
		}
		
		// location settings are only fetched while the locale code is still unknown
		if(credentialsManager.getLocaleCode() == null){
			asyncGetLocationMBOSettingsSQLRequest = new AsyncGetLocationMBOSettingsSQLRequest(TAG, credentialsManager);
			asyncGetLocationMBOSettingsSQLRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetLocationMBOSettingsResponse>() {

				@Override
				public void onServerRequestTaskComplete(GetLocationMBOSettingsResponse response, String taskTag) {
					// Settings are stored, then the chain moves on to the tabs; a failure below
					// also moves on to the tabs.
					credentialsManager.setMBOSettings(response.getLocationSettings());
					getMBOTabs();
				}

				@Override
				public void onServerRequestTaskError(Exception error, String taskTag) {
					// no biggie, get the tabs.
					getMBOTabs();
				}
			});
		}
		else{
			getMBOTabs();
		}
	}
	
	
	/**
	 * We finished updating the gym info; this is the last step in this activity so we will start
	 * the main navigation.
	 */
	protected void startNextActivity() {
		NavigationActivityHelper.startMainNavigationActivity(this);
	}

	private AsyncServerRequestTask.ServerRequestTaskListener<GymInfo> createAysncGetGymInfoListener(final String lastSelectedGymSiteID) {
		return new AsyncServerRequestTask.ServerRequestTaskListener<GymInfo>() {

			@Override
			public void onServerRequestTaskComplete(GymInfo response, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetGymInfo response=" + response);
				// Example: stored site "A", response site "B" and a signed-in user: revalidation
				// runs and the settings step waits for validationFinished. A matching site id, an
				// anonymous user or a response without a site id goes straight to
				// getSettingsFromMBO.
				boolean hasGymSiteId = (response.getContact() != null && response.getContact().getSiteid() != null);
				boolean executeGetSettings = true;
				// revalidate the user if the gym site changed
				if (hasGymSiteId && !credentialsManager.isAnonymousUser()
						&& !response.getContact().getSiteid().equals(lastSelectedGymSiteID)) {
					validateUserCredentials();
					executeGetSettings = false;
				} 
				if (executeGetSettings) {		
					getSettingsFromMBO();
				}
			}

			@Override
			public void onServerRequestTaskError(Exception error, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetGymInfo error=" + error);

				// On error the chain stops here and the activity stays open.
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showErrorDialog(error);
			}
		};
	}

	private void validateUserCredentials() {
		mValidateDomain.reValidateClient();
			
	}

	private AdapterView.OnItemSelectedListener createOnGymItemSelectedListener() {
		return new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The button is enabled before the tag is checked; an item without a Gym tag
				// disables it again through onNothingSelected, while selectedGymId keeps its
				// previous value.
				saveButton.setEnabled(true);
				SelectionItem selectedItem = (SelectionItem) parent.getItemAtPosition(pos);
				Gym selectedGym = (Gym) selectedItem.getTag();
				if (selectedGym != null) {
					selectedGymId = selectedGym.getId();
				} else {
					onNothingSelected(parent);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				saveButton.setEnabled(false);
			}
			
		};
	}

	/**
	 * The progress dialog shown by onSaveGymSelected is already visible at this point.
	 */
	@Override
	public void validationWillStart() {
		//do nothing
	}
	
	@Override
	public void validationFinished(Client mboClient, Exception error) {
		// as we want to revalidate user credentials even if they "failed" then lets continue.
		getSettingsFromMBO();
	}
}
