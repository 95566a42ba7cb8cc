/*
 * Signs the current client up to the gym's Perkville program, sending their stored email, name and
 * location with the gym's Perkville business ID and account. onCreate reads the Perkville settings
 * once into fields, onCreateView builds the email view and send button, and onResume fills the
 * email view from the current client. The button goes through handleButton to subscribeEmail,
 * whose request is kept in a field so onDestroy can cancel it. Success shows an alert whose
 * dismissal pops this screen; failures show the first server error, a generic failure text or the
 * exception.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVAddClientResponse;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.perkville.AsyncPerkvilleAddClientRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class PerkvilleSubscribeFragment
        extends Fragment
{
    private static final String TAG = PerkvilleSubscribeFragment.class.getSimpleName();

    private DialogHelper dialogHelper;
    /**
     * Display only: subscribeEmail reads the address from the credentials, not from this view.
     */
    private TextView email;
    private Button buttonSendEmail;
    /**
     * The latest subscribe request; onDestroy cancels and clears it.
     */
    private AsyncPerkvilleAddClientRequest asyncPerkvilleAddClientRequest;

    /**
     * These three are read once in onCreate, so gym settings that change later are not seen until
     * the fragment is created again.
     */
    private String perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;

    @Override
    public void onStart()
    {
        super.onStart();
        // The analytics session is opened here and closed in onStop, so it spans only the time the
        // fragment is started.
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());

        CredentialsManager credentialsManager =
                ((com.weldaza.fma.Application) getActivity()
                        .getApplication()).getCredentialsManager();

        GymSettings settings = null;

        if (credentialsManager.getGymInfo() != null)
        {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        // With no gym info or settings the business ID is an empty string and the username and
        // password stay null; otherwise concatenation turns the ID into a String whatever its
        // type.
        perkvilleBusinessID = "" + (settings != null ? settings.getPerkvilleBusinessID() : "");
        perkvilleUsername = settings != null ? settings.getPerkvilleUsername() : null;
        perkvillePassword = settings != null ? settings.getPerkvillePassword() : null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {

        View v = inflater.inflate(R.layout.fragment_perkville_subscribe, container, false);
        email = (TextView) v.findViewById(R.id.email);

        int successColor = getResources().getColor(R.color.successAction);

        // One listener for the view's buttons; handleButton picks the action by view ID.
        View.OnClickListener buttonClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleButton((Button) v);
            }
        };

        buttonSendEmail = (Button) v.findViewById(R.id.send_email);
        FMAButtonHelper.setButtonBackgroundColor(buttonSendEmail, successColor);
        buttonSendEmail.setOnClickListener(buttonClickListener);

        // An envelope icon is drawn to the left of the email text.
        IconDrawable awesomeIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_envelope_o)
                .color(0xFF333333)
                .sizeDp(16);
        email.setCompoundDrawablesWithIntrinsicBounds(awesomeIcon, null, null, null);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CredentialsManager credentialsManager =
                ((com.weldaza.fma.Application) getActivity()
                        .getApplication()).getCredentialsManager();
        // Refreshed on every resume, so the view shows the current client's email even after
        // returning from another screen.
        email.setText(credentialsManager.getClient().getEmail());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The answer needs this screen, so a request still running when it closes is dropped.
        if (asyncPerkvilleAddClientRequest != null)
        {
            asyncPerkvilleAddClientRequest.cancel();
            asyncPerkvilleAddClientRequest = null;
        }
    }

    /**
     * Builds and sends the subscribe request from the client's stored details and the Perkville
     * settings captured in onCreate. It reads the client and gym credentials without null checks,
     * so both must be set before the button is pressed, and no progress dialog is shown while the
     * request runs.
     */
    private void subscribeEmail()
    {
        CredentialsManager credentialsManager =
                ((com.weldaza.fma.Application) getActivity()
                        .getApplication()).getCredentialsManager();
        String email = credentialsManager.getClient().getEmail();
        String firstName = credentialsManager.getClient().getFirstName();
        String lastName = credentialsManager.getClient().getLastName();
        // Only the location ID is sent here, whereas the redeem request puts the site ID in front
        // of it.
        String locationID = credentialsManager.getGymCredentials().getLocationid();

        // Stored in the field so onDestroy can cancel it while it is still running.
        asyncPerkvilleAddClientRequest = new AsyncPerkvilleAddClientRequest(TAG,
                email,
                firstName,
                lastName,
                locationID,
                perkvilleBusinessID,
                perkvilleUsername,
                perkvillePassword);
        asyncPerkvilleAddClientRequest.execute(
                new AsyncServerRequestTask.ServerRequestTaskListener<PKVAddClientResponse>()
                {
                    @Override
                    public void onServerRequestTaskComplete(PKVAddClientResponse response,
                                                            String taskTag)
                    {
                        if (response.isSuccess())
                        {
                            dialogHelper.showAlertDialog(R.string.dialog_success_title,
                                    R.string.pkv_subscription_success,
                                    new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface)
                                        {
                                            MainNavigationActivity activity =
                                                    (MainNavigationActivity) getActivity();
                                            // Runs only after the success alert is dismissed, and
                                            // returns to the screen that opened this one.
                                            activity.popFragmentStack();
                                        }
                                    });
                        }
                        else if (response.isFailure() && response.getErrors() != null
                                && response.getErrors().size() > 0)
                        {
                            PKVErrorCode error = response.getErrors().get(0);
                            dialogHelper.showErrorDialog(getString(R.string.dialog_error_title),
                                    new Throwable(error.getMessage()));
                        }
                        else
                        {
                            dialogHelper.showErrorDialog(getString(R.string.dialog_error_title),
                                    new Throwable(getString(R.string.pkv_subscription_failed)));
                        }
                    }

                    @Override
                    public void onServerRequestTaskError(Exception exception, String taskTag)
                    {
                        // Transport or parsing failures show the exception itself rather than a
                        // server message.
                        dialogHelper.showErrorDialog(exception);
                    }
                }
        );
    }

    private void handleButton(Button button)
    {
        // Only send_email has an action; clicks from any other button ID are ignored.
        switch (button.getId())
        {
            case R.id.send_email:
                subscribeEmail();
                break;
        }
    }
}
