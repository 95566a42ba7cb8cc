package com.weldaza.fma.views.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.AsyncGetPromosRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.PromosArrayAdapter;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;

/**
 * "What's hot": the studio's current promotions, reloaded on resume or swipe. A tap on one with a
 * link opens it in the browser.
 */
public class PromosFragment extends ListFragment {

    private static final String TAG = PromosFragment.class.getSimpleName();
    private CredentialsManager credentialsManager;
    private DialogHelper dialogHelper;
    private SwipeRefreshLayout refreshLayout;
    private AsyncGetPromosRequest asyncGetPromosRequest;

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
        View v = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAsyncGetPromosRequest();
            }
        });
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_promos);
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getAsyncGetPromosRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (asyncGetPromosRequest != null) {
            asyncGetPromosRequest.cancel();
            asyncGetPromosRequest = null;
        }
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    private void getAsyncGetPromosRequest() {
        if (asyncGetPromosRequest != null) {
            asyncGetPromosRequest.cancel();
        }
        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }
        asyncGetPromosRequest = new AsyncGetPromosRequest(TAG, credentialsManager.getGymId());
        asyncGetPromosRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<ArrayList<Promo>>() {
            @Override
            public void onServerRequestTaskComplete(ArrayList<Promo> response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetPromos response=" + response);
                asyncGetPromosRequest = null;
                dialogHelper.hideModalProgressDialog();
                refreshLayout.setRefreshing(false);
                setListAdapter(new PromosArrayAdapter(getActivity(), response));
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetPromos error=" + exception);
                asyncGetPromosRequest = null;
                dialogHelper.hideModalProgressDialog();
                refreshLayout.setRefreshing(false);
                dialogHelper.showConnectionErrorDialog();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Promo promo = (Promo) l.getItemAtPosition(position);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promo.getUrl())));
    }
}
