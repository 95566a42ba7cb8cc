/*
 * Runs the startup sequence behind the splash screen. onCreate caches any push message from the
 * launch intent, and each onResume picks up from there. It shows that message, asks once about
 * re-enabling notifications, checks Play Services and registers the device. It then sends the init
 * request, whose status decides how a gym is chosen. A chosen gym must have Android enabled before
 * location settings and schedule tabs are loaded into credentialsManager. Anonymous users then go
 * to main navigation, and others go there after credential revalidation. onPause cancels whichever
 * requests are still pending, so the chain restarts from the beginning on the next resume.
 */
package com.weldaza.fma.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.domain.view.ValidateClientDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientModeTabResponse;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.AsyncGetGymInfoRequest;
import com.weldaza.fma.server.api.json.AsyncInitRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientModeTabRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationMBOSettingsSQLRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.NotificationFragment;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Map;

public class SplashActivity extends FMAActivity implements ValidateClientDomain.ValidateClientListener {

    private static final String TAG =
            SplashActivity.class.getSimpleName();

    /**
     * Last init response received; written both by the init listener and by processInitResponse.
     */
    private InitResponse initResponse;

    private View splash;
    private Button continueButton;
    private ImageView watermark;

    /**
     * Request handles are kept in fields only so onPause can cancel them; each new request
     * replaces the previous handle.
     */
    private AsyncInitRequest asyncInitRequest;
    private AsyncGetGymInfoRequest asyncGetContactRequest;
    private AsyncGetLocationMBOSettingsSQLRequest asyncGetLocationMBOSettingsSQLRequest;
    private AsyncGetClientModeTabRequest asyncGetClientModeTabRequest;
    private CredentialsManager credentialsManager;
    private DialogHelper dialogHelper;

    /**
     * Push message taken from the launch intent. When it is non-null, onResume shows it in a
     * dialog and the main navigation screen opens on NotificationFragment.
     */
    private String notificationMessage;
    /**
     * Preference key handed to the do-not-show-again dialog; both notification warning paths share
     * it, so suppressing one suppresses the other.
     */
    private static final String DONT_SHOW_AGAIN_PREF =
            "SplashActivity.DONT_SHOW_AGAIN_PREF";
    /**
     * Request code given to the Play Services error dialog and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 6293107;
    /**
     * Revalidates a signed-in client and reports back through validationFinished, because this
     * activity is its listener.
     */
    private ValidateClientDomain mValidateDomain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_page);

        splash = findViewById(R.id.splash_screen);
        continueButton = (Button) findViewById(R.id.continue_button);
        watermark = (ImageView) findViewById(R.id.watermark);

        Application application = getFMAApplication();
        credentialsManager = application.getCredentialsManager();

        watermark.setColorFilter(getResources().getColor(R.color.watermarkColor));
        dialogHelper = new DialogHelper(this);

        // save notification data
        Bundle bundle = getIntent().getExtras();
        // The extras bundle is null when the activity is launched without extras, for example from
        // the launcher rather than a notification.
        if (bundle != null) {
            notificationMessage =
                bundle.getString("com.weldaza.fma.GCM.EXTRA_MESSAGE");
        }

        // The button leads to the location picker; onGymSelected makes it visible when the chosen
        // gym cannot be used on Android.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivityHelper.startInitLocationActivity(SplashActivity.this);
            }
        });
        FMAButtonHelper.setButtonBackgroundColor(continueButton,
                getResources().getColor(R.color.primaryAction));

        // The validator gets the saved state so it can restore whatever it keeps across
        // recreation.
        mValidateDomain = new ValidateClientDomain(credentialsManager, this, this);
        mValidateDomain.onCreate(savedInstanceState);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // The launch event is logged on every start, not once per process.
        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        FlurryAgent.logEvent("Application launched", parameters);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The startup chain begins here, so it reruns on every resume after onPause has cancelled
        // the requests. A push message adds one dialog before the chain, and both OK and cancel
        // continue into showResetNotificationDialog.
        if (notificationMessage != null) {
            Map<String, String> parameters = getFMAApplication().getFlurryParameters();

            // Fixed label logged when no client id is stored.
            String currentClient = "Annonymous";
            if (credentialsManager != null && credentialsManager.getClientId() != null) {
                currentClient = credentialsManager.getClientId();
            }
            parameters.put("ClientID", currentClient);
            FlurryAgent.logEvent("Application launched from Push", parameters);


            Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.icon)
            .setMessage(notificationMessage)
            .setPositiveButton(R.string.dialog_ok_button_text, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    showResetNotificationDialog();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showResetNotificationDialog();
                }
            })
            .create();

            dialog.show();
        } else {
            showResetNotificationDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play Services recovery result is handled here. Cancelling recovery shows the
        // unsupported-notifications dialog, whose dismissal starts the init request. Other result
        // codes for this request end here.
        switch (requestCode) {
        case REQUEST_CODE_RECOVER_PLAY_SERVICES:
            if (resultCode == RESULT_CANCELED) {
                showUnsupportedNotificationsDialog(R.string.gcm_disabled_notifications);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Warns that notifications are unavailable, then starts the init request once the dialog is
     * dismissed, so startup continues without push support.
     */
    private void showUnsupportedNotificationsDialog(int messageResourceId) {
        DialogHelper.showDoNotShowAgainDialog(this, R.string.sorry,
                messageResourceId, DONT_SHOW_AGAIN_PREF,
                new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                executeInitRequest();
            }
        });
    }

    /**
     * Device registration and the init request happen only when Play Services is available;
     * otherwise the dialogs opened by checkPlayServices lead to executeInitRequest themselves.
     */
    private void continueWithInitProcess() {
        if (checkPlayServices()) {
            // An empty id is passed when no client is stored.
            String clientID = "";
            if (credentialsManager != null && credentialsManager.getClient() != null) {
                clientID = credentialsManager.getClient().getId();
            }

            GCMHelper.registerDevice(this, clientID, false);

            executeInitRequest();
        }
    }

    /**
     * Builds a fresh request on each call because the previous one may have been cancelled in
     * onPause.
     */
    private void executeInitRequest() {
        asyncInitRequest =
            new AsyncInitRequest("init",
                                 ApplicationConstants.OWNER_ID,
                                 credentialsManager);
        asyncInitRequest.execute(createAysncInitListener());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling here keeps callbacks from touching views and dialogs after the activity has
        // left the foreground.
        if (asyncInitRequest != null) {
            asyncInitRequest.cancel();
        }

        if (asyncGetContactRequest != null) {
            asyncGetContactRequest.cancel();
        }

        if (asyncGetClientModeTabRequest != null) {
            asyncGetClientModeTabRequest.cancel();
        }

        if (asyncGetLocationMBOSettingsSQLRequest != null) {
            asyncGetLocationMBOSettingsSQLRequest.cancel();
        }
    }

    /**
     * Gyms from the response are stored on the application before the status is examined, so every
     * branch sees them. API_USER_DISABLED ends the activity once its alert is dismissed.
     * NO_GYMS_AVAILABLE only swaps the background and starts nothing further.
     */
    protected void processInitResponse(InitResponse initResponse) {
        this.initResponse = initResponse;
        Application application = (Application) getApplication();
        application.setGyms(initResponse.getGyms());

        switch (initResponse.getStatus()) {
            case API_USER_DISABLED:
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "InitResponse API_USER_DISABLED");
                }

                dialogHelper.showAlertDialog(
                    R.string.dialog_error_title,
                    R.string.dialog_api_user_disabled_message,
                    createDialogOnDismissListener());
            break;
            case HAS_MANY_GYMS:
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "InitResponse HAS_MANY_GYMS");
                }

                onHasManyGyms(initResponse);
                break;
            case HAS_EXACTLY_A_GYM:
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "InitResponse HAS_EXACTLY_A_GYM");
                }
                onHasExactlyOneGym(initResponse);
                break;
            case NO_GYMS_AVAILABLE:
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "InitResponse NO_GYMS_AVAILABLE");
                }
                splash.setBackgroundResource(R.drawable.blocked_user);
                break;
        }
    }

    /**
     * The flag lives in the private FMAPref file and is cleared and committed before the prompt
     * appears, so the question is asked only once even if the user leaves mid-dialog.
     */
    private void showResetNotificationDialog() {
        SharedPreferences prefs = getSharedPreferences("FMAPref", MODE_PRIVATE);
        boolean resetPushNotificationFlag =
            prefs.getBoolean(
            "com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY", false);

        if (resetPushNotificationFlag) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY", false);
            editor.commit();

            // Yes, No and cancel all continue startup; only Yes writes true to the notification
            // preference in the default shared preferences.
            new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_reset_notifications_title)
            .setMessage(R.string.dialog_reset_notifications_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences mainSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                    final SharedPreferences.Editor mainSharedEditor = mainSharedPreferences.edit();
                    mainSharedEditor.putBoolean(getString(R.string.preference_key_notification),true);
                    mainSharedEditor.commit();
                    continueWithInitProcess();
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    continueWithInitProcess();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    continueWithInitProcess();
                }
            })
            .show();
        } else {
            continueWithInitProcess();
        }
    }

    /**
     * With no saved gym id the user picks a location. With a saved id, gym info is fetched when
     * none is cached or it belongs to another gym. For example, a saved id of 12 with cached info
     * for gym 7 triggers GetGymInfo, while cached info for gym 12 goes straight to onGymSelected.
     */
    protected void onHasManyGyms(InitResponse initResponse) {
        String gymId = credentialsManager.getGymId();
        if (gymId == null) {
            NavigationActivityHelper.startInitLocationActivity(this);
        } else {
            GymInfo gymInfo = credentialsManager.getGymInfo();
            if (gymInfo == null || !gymId.equals(gymInfo.getGymId())) {
                asyncGetContactRequest =
                    new AsyncGetGymInfoRequest("GetGymInfo",
                                               gymId,
                                               credentialsManager);
                asyncGetContactRequest.execute(createAysncGetGymInfoListener());
            } else {
                onGymSelected();
            }
        }
    }

    /**
     * The gym id comes from the response contact and is saved before onGymSelected reads the
     * cached gym info.
     */
    protected void onHasExactlyOneGym(InitResponse initResponse) {
        String gymId = initResponse.getContact().getGymId();
        credentialsManager.setGymId(gymId);
        onGymSelected();
    }

    /**
     * A gym is usable only when its info and settings exist and Android is enabled. Otherwise the
     * saved gym id is cleared so the next launch starts without a gym, and the continue button
     * offers another choice.
     */
    protected void onGymSelected() {
        GymInfo gymInfo = credentialsManager.getGymInfo();

        if (gymInfo == null || gymInfo.getSettings() == null || !gymInfo.getSettings().isAndroidEnabled()) {
            splash.setBackgroundResource(R.drawable.android_disabled);
            credentialsManager.setGymId(null);
            continueButton.setVisibility(View.VISIBLE);

        } else {
            getSettingsFromMBO();
        }
    }

    /**
     * Cancels any earlier tab request first, so only one completion can reach goNextScreen. This
     * is the step that hides the progress dialog opened by getSettingsFromMBO.
     */
    private void getMBOTabs() {
        if (asyncGetClientModeTabRequest != null) {
            asyncGetClientModeTabRequest.cancel();
        }
        asyncGetClientModeTabRequest = new AsyncGetClientModeTabRequest(TAG, credentialsManager);
        asyncGetClientModeTabRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClientModeTabResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClientModeTabResponse response, String requestTaskTag) {
                dialogHelper.hideModalProgressDialog();

                credentialsManager.setScheduleTabs(response.getMboTabs());
                goNextScreen();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String requestTaskTag) {
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showErrorDialog(
                            getString(R.string.dialog_error_title),
                            exception,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button closes the activity; other buttons
                                    // leave the splash on screen with no request pending.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        finish();
                                    }
                                }
                            });
            }
        });
    }

    /**
     * Settings are fetched only when none are cached. A failure is ignored and still proceeds to
     * tabs, so missing settings never block startup.
     */
    private void getSettingsFromMBO() {
        if (asyncGetLocationMBOSettingsSQLRequest != null) {
            asyncGetLocationMBOSettingsSQLRequest.cancel();
        }
        if (credentialsManager.getMBOSettings() == null) {
            asyncGetLocationMBOSettingsSQLRequest = new AsyncGetLocationMBOSettingsSQLRequest(TAG, credentialsManager);
            dialogHelper.showModalProgressDialog();
            asyncGetLocationMBOSettingsSQLRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetLocationMBOSettingsResponse>() {
                @Override
                public void onServerRequestTaskComplete(GetLocationMBOSettingsResponse response, String requestTaskTag) {
                    credentialsManager.setMBOSettings(response.getLocationSettings());
                    getMBOTabs();
                }

                @Override
                public void onServerRequestTaskError(Exception exception, String requestTaskTag) {
                  getMBOTabs();
                }
            });
        } else {
            getMBOTabs();
        }
    }

    /**
     * Anonymous users go straight to main navigation. Signed-in users are revalidated first, and
     * validationFinished navigates once that completes.
     */
    private void goNextScreen() {
        if (credentialsManager.isAnonymousUser()) {
            if (notificationMessage != null) {
                NavigationActivityHelper.startMainNavigationActivity(this, NotificationFragment.class.getName());
            } else {
                NavigationActivityHelper.startMainNavigationActivity(this);
            }
        } else {
            validateUserCredentials();
        }

    }

    private void validateUserCredentials() {
        mValidateDomain.reValidateClient();
   }



    /**
     * On success the response is saved and dispatched by status; on failure the network error
     * alert closes the activity.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<InitResponse> createAysncInitListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<InitResponse>() {
            @Override
            public void onServerRequestTaskComplete(InitResponse response, String requestTaskTag) {
                initResponse = response;
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "InitResponse response=" + response);
                }

                processInitResponse(initResponse);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String requestTaskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "InitResponse error=" + exception);
                }

                onServerRequestError(exception);
            }
        };
    }

    /**
     * Only logs the fetched gym info; onGymSelected then reads the gym info back from
     * credentialsManager.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GymInfo> createAysncGetGymInfoListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GymInfo>() {
            @Override
            public void onServerRequestTaskComplete(GymInfo response, String requestTaskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetGymInfo response=" + response);
                }


                onGymSelected();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String requestTaskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetGymInfo error=" + exception);
                }

                onServerRequestError(exception);
            }
        };
    }

    /**
     * Any request failure routed here ends the activity when the alert is dismissed.
     */
    protected void onServerRequestError(Exception exception) {
        dialogHelper.showAlertDialog(
            R.string.dialog_error_title,
            R.string.network_operation_error,
            createDialogOnDismissListener());
    }

    /**
     * Shared by the disabled-API-user alert and the network error alert.
     */
    private DialogInterface.OnDismissListener createDialogOnDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Close the activity
                finish();
            }
        };
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A recoverable error shows the
     * do-not-show-again warning; if its dismiss callback receives a dialog, the Play Services
     * resolution dialog follows, otherwise init starts directly. An unrecoverable error shows the
     * unsupported warning. In every false case the caller skips init, and these dialogs start it
     * later.
     */
    private boolean checkPlayServices() {
        final int resultCode =
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                DialogHelper.showDoNotShowAgainDialog(this, R.string.sorry,
                        R.string.gcm_disabled_notifications, DONT_SHOW_AGAIN_PREF,
                        new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialogInterface != null) {
                            showErrorDialog(resultCode);
                        } else {
                            executeInitRequest();
                        }
                    }
                });
            } else {
                showUnsupportedNotificationsDialog(R.string.gcm_unsupported_notifications);
            }
            return false;
        }
        return true;
    }

    /**
     * Cancelling the resolution dialog still starts init. A completed resolution comes back
     * through onActivityResult with REQUEST_CODE_RECOVER_PLAY_SERVICES.
     */
    void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                executeInitRequest();
            }
        }).show();
    }

    /**
     * Nothing is shown when revalidation starts.
     */
    @Override
    public void validationWillStart() {
    }

    @Override
    public void validationFinished(Client mboClient, Exception exception) {
        if (exception != null) {
            Toast.makeText(getFMAApplication(), R.string.user_credentials_expired, Toast.LENGTH_LONG).show();
        }

        if (notificationMessage != null) {
            NavigationActivityHelper.startMainNavigationActivity(SplashActivity.this, NotificationFragment.class.getName());
        } else {
            NavigationActivityHelper.startMainNavigationActivity(SplashActivity.this);
        }
    }
}
