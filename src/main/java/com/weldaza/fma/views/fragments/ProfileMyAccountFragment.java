/*
 * Shows the signed-in client's name, email, photo, account balance and stored card, and opens the
 * member card and card update screens. The static parts come from CredentialsManager and the gym
 * settings when the view is made. The balance and the card come from two requests chained on every
 * resume, behind one modal progress dialog. That dialog opens before the first request and closes
 * when the second ends or either one fails. Pausing cancels whichever request is running and
 * closes the dialog.
 */
package com.weldaza.fma.views.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CircleImageView;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetClientAccountBalancesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.HttpImageAsync;
import com.weldaza.fma.util.ImageDownloadObserver;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.flurry.android.FlurryAgent;

import java.text.NumberFormat;

/**
 * The signed-in client's account: name, email and photo, account balance and the card on file,
 * with the ways into the member card (unless the studio hides it) and the card update (if it allows profile edits).
 */
public class ProfileMyAccountFragment extends Fragment {

    private static final String TAG = ProfileMyAccountFragment.class.getSimpleName();
    private CredentialsManager credentialsManager;
    private DialogHelper dialogHelper;
    private TextView balance;
    private TextView storedCCInfo;
    /**
     * Each request field is set while its request runs and cleared in its callbacks or in onPause.
     */
    private AsyncGetClientAccountBalancesRequest asyncGetClientAccountBalancesRequest;
    private AsyncGetClientsRequest asyncGetClientsRequest;

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up in onCreate because onCreateView and onResume both read it and run after this
        // method.
        credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_my_account, container, false);
        // Null when there is no gym info. Every flag read below then takes its default, so the
        // photo and both buttons are shown.
        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        Client client = credentialsManager.getClient();
        balance = (TextView) v.findViewById(R.id.account_balance);
        storedCCInfo = (TextView) v.findViewById(R.id.stored_cc_info);

        CircleImageView photo = (CircleImageView) v.findViewById(R.id.profile_pic);
        // The tinted placeholder stays in place when there is no photo URL, when there is no
        // client, or until a download replaces it.
        photo.setColorFilter(getResources().getColor(R.color.menuPrimaryText), PorterDuff.Mode.SRC_ATOP);
        photo.setImageResource(R.drawable.staff_profile);
        // The photo is hidden only when the flag is exactly TRUE. A null flag or null settings
        // leave it visible.
        boolean hidePhoto = settings != null && Boolean.TRUE.equals(settings.getHideUserPhoto());
        photo.setVisibility(hidePhoto ? View.GONE : View.VISIBLE);
        // With no client, the name and email keep the layout's text and no download starts.
        if (client != null) {
            ((TextView) v.findViewById(R.id.client_name)).setText(client.getFirstName() + " " + client.getLastName());
            ((TextView) v.findViewById(R.id.client_mail)).setText(client.getEmail());
            String photoUrl = client.getPhotoURL();
            // A hidden photo is never downloaded.
            if (photoUrl != null && !hidePhoto) {
                HttpImageAsync req = new HttpImageAsync();
                req.addObserver(new ImageDownloadObserver(photoUrl, photo));
                // The view is tagged with the same URL the observer was given, before the request
                // starts.
                photo.setTag(photoUrl);
                req.request(photoUrl);
            }
        }

        Button memberCard = (Button) v.findViewById(R.id.member_card_button);
        FMAButtonHelper.setButtonBackgroundColor(memberCard, getResources().getColor(R.color.primaryAction));
        // The member card is hidden only for an explicit TRUE.
        memberCard.setVisibility(settings != null && Boolean.TRUE.equals(settings.getHideIdCard()) ? View.GONE : View.VISIBLE);
        memberCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getProfileMemberCardFragment());
            }
        });
        Button updateCard = (Button) v.findViewById(R.id.update);
        FMAButtonHelper.setButtonBackgroundColor(updateCard, getResources().getColor(R.color.primaryAction));
        // Only an explicit FALSE hides the update button. With null settings, or a null flag, it
        // stays visible.
        updateCard.setVisibility(settings != null && Boolean.FALSE.equals(settings.getAllowEditProfile()) ? View.GONE : View.VISIBLE);
        updateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainNavigationActivity) getActivity()).addFragmentToStack(new ProfileUpdateCCFragment());
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no client id no request runs, and the balance and card text keep their layout
        // values.
        if (credentialsManager.getClientId() != null) {
            getAsyncGetClientAccountBalancesRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (asyncGetClientAccountBalancesRequest != null) {
            asyncGetClientAccountBalancesRequest.cancel();
            asyncGetClientAccountBalancesRequest = null;
        }
        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
            asyncGetClientsRequest = null;
        }
        // Closes the dialog opened by the balance request, whichever of the two requests was
        // running.
        dialogHelper.hideModalProgressDialog();
    }

    /** Gets the balance, then the card on file. */
    private void getAsyncGetClientAccountBalancesRequest() {
        // This dialog covers both requests. getAsyncGetClientsRequest or onRequestError closes it.
        dialogHelper.showModalProgressDialog(R.string.getclasses_retrieving_account_balance);
        asyncGetClientAccountBalancesRequest = new AsyncGetClientAccountBalancesRequest("GetClientAccountBalancesRequest", credentialsManager, credentialsManager.getClientId());
        asyncGetClientAccountBalancesRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClientAccountBalancesResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClientAccountBalancesResponse response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetClientAccountBalances response=" + response);
                asyncGetClientAccountBalancesRequest = null;
                // An unsuccessful response leaves the balance text untouched, but the chain still
                // goes on to the card.
                if (response.isSuccess()) {
                    // The studio's currency formatter turns the numeric balance into text, which
                    // is then placed into the account_balance string.
                    NumberFormat formatter = CurrencyHelper.getFormatter(credentialsManager.getMBOSettings());
                    balance.setText(getString(R.string.account_balance, formatter.format(response.getClient().getAccountBalance())));
                }
                // The card request runs after any completed balance response, whether it succeeded
                // or not.
                getAsyncGetClientsRequest();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                asyncGetClientAccountBalancesRequest = null;
                onRequestError(exception);
            }
        });
    }

    private void getAsyncGetClientsRequest() {
        asyncGetClientsRequest = new AsyncGetClientsRequest("GetClientsRequest", credentialsManager, credentialsManager.getClientId(), true);
        asyncGetClientsRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClientsResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClientsResponse response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetClients response=" + response);
                asyncGetClientsRequest = null;
                // This is the end of the chain, so the progress dialog is closed here.
                dialogHelper.hideModalProgressDialog();
                // A failed response, or one without a client, gives a null card, and
                // showStoredCard then receives null.
                ClientCreditCard clientCC = response.isSuccess() && response.getClient() != null ? response.getClient().getClientCreditCard() : null;
                ProfileUpdateCCFragment.showStoredCard(storedCCInfo, clientCC);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                asyncGetClientsRequest = null;
                onRequestError(exception);
            }
        });
    }

    /**
     * Shared by both requests: it closes the dialog and shows the same connection error without
     * retrying, so a balance failure also skips the card request.
     */
    private void onRequestError(Exception exception) {
        if (LogConstants.DEBUG) Log.d(TAG, "My account error=" + exception);
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }
}
