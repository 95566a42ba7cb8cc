/*
 * Shows the client's loyalty balance and opens the perks, redeem, vouchers and join screens on the
 * main screen's fragment stack. Each resume runs two chained requests behind one modal progress
 * dialog. The balance request sets entity, then the perks request refills the filtered perks list,
 * and showState redraws the view from those two fields. A null entity is what marks the client as
 * not connected. Pausing cancels whichever request is running and closes the dialog.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.perkville.AsyncGetPerksRequest;
import com.weldaza.fma.server.api.json.perkville.AsyncPerkvilleGetBalanceRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The client's loyalty points: the balance, and the ways into the perks, redeeming and the
 * vouchers; for a client not yet connected to the studio's program, the way to join. Reloaded on
 * every resume, so a redemption or a subscription made on a stacked screen shows at once.
 */
public class PerkvilleMainFragment extends Fragment {

    private static final String TAG = PerkvilleMainFragment.class.getSimpleName();
    private CredentialsManager credentialsManager;
    private DialogHelper dialogHelper;
    private TextView balance;
    private TextView message;
    private Button perksButton;
    private Button redeemButton;
    private Button vouchersButton;
    private Button subscribeButton;
    /**
     * Holds the last balance response. It is null before any load, after a failed one, or when the
     * balance request is refused. It outlives the view, so the showState call in onCreateView
     * draws the last known state.
     */
    private PKVEntity entity;
    /**
     * Swapped for a new list on each successful perks response. An unsuccessful or failed response
     * keeps the previous list.
     */
    private ArrayList<Perk> perks = new ArrayList<Perk>();
    /**
     * Set while its request runs and cleared in its callbacks or in onPause, so a non-null value
     * means there is a request to cancel.
     */
    private AsyncPerkvilleGetBalanceRequest asyncGetBalanceRequest;
    private AsyncGetPerksRequest asyncGetPerksRequest;

    @Override
    public void onStart() {
        super.onStart();
        // Each fragment start opens a Flurry session, and the matching onStop closes it.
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
        View v = inflater.inflate(R.layout.fragment_perkville_main, container, false);
        balance = (TextView) v.findViewById(R.id.pkv_balance);
        message = (TextView) v.findViewById(R.id.pkv_message);
        perksButton = (Button) v.findViewById(R.id.pkv_perks);
        redeemButton = (Button) v.findViewById(R.id.pkv_redeem);
        vouchersButton = (Button) v.findViewById(R.id.pkv_vouchers);
        subscribeButton = (Button) v.findViewById(R.id.pkv_subscribe);
        int primaryColor = getResources().getColor(R.color.primaryAction);
        FMAButtonHelper.setButtonBackgroundColor(perksButton, primaryColor);
        FMAButtonHelper.setButtonBackgroundColor(redeemButton, getResources().getColor(R.color.successAction));
        FMAButtonHelper.setButtonBackgroundColor(vouchersButton, primaryColor);
        FMAButtonHelper.setButtonBackgroundColor(subscribeButton, getResources().getColor(R.color.successAction));
        perksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The stacked screen gets a copy, not the list this fragment keeps and later
                // replaces.
                args.putSerializable(PerkvillePerksFragment.ARGS_PERKS, new ArrayList<Perk>(perks));
                addFragmentToStack(new PerkvillePerksFragment(), args);
            }
        });
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putSerializable(PerkvilleRedeemFragment.ARGS_PERKS, new ArrayList<Perk>(perks));
                // The redeem button is only visible when entity is set, so a click here passes a
                // non-null entity.
                args.putSerializable(PerkvilleRedeemFragment.ARGS_PKV_ENTITY, entity);
                addFragmentToStack(new PerkvilleRedeemFragment(), args);
            }
        });
        vouchersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getPerkvilleVouchersFragment());
            }
        });
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes null arguments, because the join screen needs none.
                addFragmentToStack(new PerkvilleSubscribeFragment(), null);
            }
        });
        // Draws the state before any response arrives: the not-connected layout on first creation,
        // or the last known state when the view is rebuilt.
        showState();
        return v;
    }

    private void addFragmentToStack(Fragment fragment, Bundle args) {
        // The arguments must be set before the fragment is added. A null bundle is allowed.
        fragment.setArguments(args);
        ((MainNavigationActivity) getActivity()).addFragmentToStack(fragment);
    }

    /** Shows the balance and the ways in for a connected client, the way to join for any other. */
    private void showState() {
        boolean connected = entity != null;
        // For example, a balance of 120 is formatted into pkv_perks_pts as "120". A client who is
        // not connected sees an empty balance. The perks button stays visible in both states.
        balance.setText(connected ? getString(R.string.pkv_perks_pts, String.valueOf(entity.getBalance())) : "");
        message.setText(connected ? R.string.pkv_balance : R.string.pkv_not_connected);
        redeemButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        vouchersButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        subscribeButton.setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no signed-in client nothing is requested, and the view keeps what showState last
        // drew.
        if (credentialsManager.getClient() != null) {
            fetchBalance();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (asyncGetBalanceRequest != null) {
            asyncGetBalanceRequest.cancel();
            asyncGetBalanceRequest = null;
        }
        if (asyncGetPerksRequest != null) {
            asyncGetPerksRequest.cancel();
            asyncGetPerksRequest = null;
        }
        // Closes the dialog that fetchBalance opened, whichever of the two requests was running.
        dialogHelper.hideModalProgressDialog();
    }

    private GymSettings getSettings() {
        // Returns null when there is no gym info. The callers then send an empty business id and
        // null credentials.
        return credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
    }

    /** Gets the balance, then the perks. */
    private void fetchBalance() {
        GymSettings settings = getSettings();
        // The dialog stays open across both requests. It closes when the perks request ends, or
        // when the balance request fails with something other than an ApplicationException.
        dialogHelper.showModalProgressDialog();
        // The client's email identifies the member. The client is non-null here because onResume
        // checks it before calling this method.
        asyncGetBalanceRequest = new AsyncPerkvilleGetBalanceRequest(TAG,
                "" + (settings != null ? settings.getPerkvilleBusinessID() : ""),
                credentialsManager.getClient().getEmail(),
                settings != null ? settings.getPerkvilleUsername() : null,
                settings != null ? settings.getPerkvillePassword() : null);
        asyncGetBalanceRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<PKVEntity>() {
            @Override
            public void onServerRequestTaskComplete(PKVEntity response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetBalance response=" + response);
                asyncGetBalanceRequest = null;
                // entity is set before the perks load, so the showState that follows the perks
                // shows the connected state.
                entity = response;
                fetchPerks();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetBalance error=" + exception);
                asyncGetBalanceRequest = null;
                // A refusal means the client has not joined the program yet.
                entity = null;
                // An ApplicationException still loads the perks, so a client outside the program
                // sees them together with the join button. Any other failure ends the chain with a
                // connection error.
                if (exception instanceof ApplicationException) {
                    fetchPerks();
                } else {
                    showState();
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showConnectionErrorDialog();
                }
            }
        });
    }

    private void fetchPerks() {
        GymSettings settings = getSettings();
        asyncGetPerksRequest = new AsyncGetPerksRequest(TAG,
                "" + (settings != null ? settings.getPerkvilleBusinessID() : ""),
                settings != null ? settings.getPerkvilleUsername() : null,
                settings != null ? settings.getPerkvillePassword() : null);
        asyncGetPerksRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<PKVGetPerksResponse>() {
            @Override
            public void onServerRequestTaskComplete(PKVGetPerksResponse response, String taskTag) {
                asyncGetPerksRequest = null;
                dialogHelper.hideModalProgressDialog();
                // If the response is unsuccessful or has no perks, the previous list stays, but
                // the view is still redrawn.
                if (response.isSuccess() && response.getPerks() != null) {
                    perks = new ArrayList<Perk>(response.getPerks());
                    // Inactive or pointless perks reach neither the perks nor the redeem screen.
                    for (Iterator<Perk> it = perks.iterator(); it.hasNext(); ) if (PerkFilters.filterValues(it.next())) it.remove();
                }
                showState();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                asyncGetPerksRequest = null;
                dialogHelper.hideModalProgressDialog();
                showState();
                // Unlike a balance failure, a perks failure shows the exception's own error
                // dialog.
                dialogHelper.showErrorDialog(exception);
            }
        });
    }
}
