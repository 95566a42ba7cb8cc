/*
 * Shows the signed-in client's purchases from the past year in a swipe-to-refresh list. Both
 * onResume and a swipe call getAsyncGetPurchasesRequest. It cancels any request still running,
 * shows a modal progress dialog unless the swipe spinner is already on, and starts a server
 * request whose listener refills the list. The single asyncGetPurchasesRequest field tracks the
 * request in flight: onPause cancels it and clears both progress indicators, and each listener
 * callback sets it back to null. An analytics session runs from onStart to onStop.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetPurchasesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.ProfileMyPurchasesAdapter;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ProfileMyPurchasesFragment extends ListFragment {

    private static final String TAG = ProfileMyPurchasesFragment.class.getName();

    private CredentialsManager credentialsManager;
    private AsyncGetPurchasesRequest asyncGetPurchasesRequest;
    protected DialogHelper dialogHelper;

    protected SwipeRefreshLayout refreshLayout;
    /**
     * The same list object is cleared and refilled on each successful response and passed to each
     * new adapter.
     */
    private List<SaleItem> purchases = new ArrayList<>();

    public ProfileMyPurchasesFragment() {}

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

        credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();

        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_mypurchases, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	getAsyncGetPurchasesRequest(credentialsManager.getClientId());
            }
        });

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        // Drawn at 150 dp above the empty-list text, which shows when the list has no rows.
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle).colorRes(R.color.menuPrimaryText).sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    	// Without a client id no request is made, so the list keeps whatever it showed before.
    	if (credentialsManager.getClientId() != null) {
    		getAsyncGetPurchasesRequest(credentialsManager.getClientId());
    	}
    }

    @Override
    public void onPause() {
        super.onPause();

        if (asyncGetPurchasesRequest != null) {
            asyncGetPurchasesRequest.cancel();
            asyncGetPurchasesRequest = null;
        }

        // Both progress indicators are cleared here so neither stays on screen once the tracked
        // request has been cancelled and dropped.
        refreshLayout.setRefreshing(false);

        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Executes the asynchronous request to retrieve the client's purchases of the last year.
     */
	private void getAsyncGetPurchasesRequest(String clientID) {
        // Cancelling the earlier request keeps two responses from filling the list one after the
        // other; the field is then replaced by the new request.
        if (asyncGetPurchasesRequest != null) {
            asyncGetPurchasesRequest.cancel();
        }

        // A swipe turns the spinner on before onRefresh runs, so the modal dialog appears only for
        // requests started from onResume.
        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }
        
        // fromDate is the same moment one calendar year before now, and toDate is now, so the
        // request covers the last year up to the present.
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.YEAR, -1);
        
        Date fromDate = calendar.getTime();
        Date toDate = Calendar.getInstance().getTime();
        
        asyncGetPurchasesRequest = new AsyncGetPurchasesRequest(
                "GetPurchasesRequest",
                credentialsManager, 
                clientID, 
                fromDate, 
                toDate);
        asyncGetPurchasesRequest.execute(createAsyncGetPurchasesRequestListener());
    }

    /**
     * Helper method to create the listener for the async get purchases request.
     * 
     * @return The listener for the get purchases request.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GetPurchasesResponse> createAsyncGetPurchasesRequestListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetPurchasesResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetPurchasesResponse response, String taskTag) {
                dialogHelper.hideModalProgressDialog();
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetPurchasesRequest response=" + response);
                }
                // Cleared before the result is handled, so a later onPause does not try to cancel
                // a task that has already finished.
                asyncGetPurchasesRequest = null;

                // An unsuccessful response leaves the earlier rows in place and shows no dialog;
                // only the progress indicators are cleared.
                if (response.isSuccess()) {
                	purchases.clear();
                	purchases.addAll(response.getSaleItems());
                	// The reverse flips the comparator's date order: items that it ranks 1, 2, 3
                	// end up listed as 3, 2, 1.
                	Collections.sort(purchases, GetPurchasesResponse.getSaleItemComparatorByDate());
                	Collections.reverse(purchases);
                	setListAdapter(new ProfileMyPurchasesAdapter(getActivity(), credentialsManager, purchases));
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest error=" + exception);
                }
                // Every exception type, whatever its cause, leads to the same connection error
                // dialog.
                asyncGetPurchasesRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
                refreshLayout.setRefreshing(false);
            }
        };
    }
}
