/*
 * Shows the signed-in client's Perkville vouchers in a list with pull-to-refresh, loading them
 * each time the fragment resumes and whenever the user swipes. fetchVouchers reads the gym's
 * Perkville business ID, username and password and the client's email from the application's
 * CredentialsManager, starts an AsyncPerkvilleGetVouchersRequest, and on success sorts the
 * vouchers by ascending expiry date into a VouchersArrayAdapter. The one request field is shared
 * by fetchVouchers and onPause: a new fetch cancels the previous request, and onPause cancels and
 * clears it. The layout's android.R.id.empty view, which ListFragment shows while the list has no
 * items, gets a large warning icon.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVGetVouchersResponse;
import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.fma.model.enums.PKVVoucherSortOrder;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.perkville.AsyncPerkvilleGetVouchersRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.VouchersArrayAdapter;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.Collections;
import java.util.List;

public class PerkvilleVouchersFragment extends ListFragment
{
    private static final String TAG = PerkvilleVouchersFragment.class.getSimpleName();

    private DialogHelper dialogHelper;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Current request; replaced by each fetchVouchers call and set back to null in onPause.
     */
    private AsyncPerkvilleGetVouchersRequest asyncPerkvilleGetVouchersRequest;

    @Override
    public void onStart()
    {
        super.onStart();
        // The Flurry analytics session runs from onStart until onEndSession in onStop.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_perkville_vouchers, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction,
                R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                fetchVouchers();
            }
        });

        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume, so returning to the screen always refreshes the list;
        // onCreateView has run by then, so refreshLayout is already set.
        fetchVouchers();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Null means no fetch has started since the last pause, so there is nothing to cancel.
        if (asyncPerkvilleGetVouchersRequest != null)
        {
            asyncPerkvilleGetVouchersRequest.cancel();
            asyncPerkvilleGetVouchersRequest = null;
        }
    }

    private void fetchVouchers()
    {
        // Shows the spinner at once, also when the fetch comes from onResume rather than a swipe;
        // both listener callbacks turn it off again.
        refreshLayout.setRefreshing(true);

        CredentialsManager credentialsManager = ((Application) getActivity()
                .getApplication()).getCredentialsManager();

        String businessId = "";
        String username = null;
        String password = null;
        GymSettings settings = null;

        // Gym info or its settings may be missing; then businessId keeps its starting value,
        // username and password stay null, and the request is still sent.
        if(credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }
        if (settings != null)
        {
            // The += turns the ID into a String whatever its type.
            businessId += settings.getPerkvilleBusinessID();
            username = settings.getPerkvilleUsername();
            password = settings.getPerkvillePassword();
        }

        String email = credentialsManager.getClient().getEmail();

        // A swipe during a running fetch cancels the older request before the field is
        // overwritten.
        if (asyncPerkvilleGetVouchersRequest != null)
        {
            asyncPerkvilleGetVouchersRequest.cancel();
        }

        asyncPerkvilleGetVouchersRequest = new AsyncPerkvilleGetVouchersRequest(TAG, businessId,
                email, username, password);

        AsyncServerRequestTask.ServerRequestTaskListener voucherRequestListener
                = new AsyncServerRequestTask.ServerRequestTaskListener<PKVGetVouchersResponse>()
        {
            @Override
            public void onServerRequestTaskComplete(PKVGetVouchersResponse result, String tag)
            {
                // An unsuccessful or empty result leaves the adapter from any earlier fetch in
                // place, so the list keeps its old vouchers or the empty view.
                if (result.isSuccess() && result.getExpanded().size() > 0)
                {
                    List<PKVVoucher> vouchers = result.getExpanded();
                    // Sorts the returned list in place, earliest expiry first.
                    Collections.sort(vouchers, PKVVoucherSortOrder.EXP_DATE_ASC.getComparator());
                    setListAdapter(new VouchersArrayAdapter(getActivity(), vouchers));
                }

                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onServerRequestTaskError(Exception error, String tag)
            {
                // Errors only show a dialog; the list keeps its previous content.
                dialogHelper.showErrorDialog(error);
                refreshLayout.setRefreshing(false);
            }
        };

        asyncPerkvilleGetVouchersRequest.execute(voucherRequestListener);
    }
}
