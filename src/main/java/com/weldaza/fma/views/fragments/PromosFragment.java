/*
 * Loads the studio's promotions with one request keyed by the gym ID and shows them through
 * PromosArrayAdapter. It does this on every resume and on each swipe. The request is held in a
 * field until its callback runs, so the base class can cancel it on pause or when a new load
 * starts.
 */
package com.weldaza.fma.views.fragments;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.AsyncGetPromosRequest;
import com.weldaza.fma.views.fragments.adapters.PromosArrayAdapter;

import java.util.ArrayList;

/**
 * "What's hot": the studio's current promotions, reloaded on resume or swipe. A tap on one with a
 * link opens it in the browser.
 */
public class PromosFragment extends RefreshableListFragment {

    private static final String TAG = PromosFragment.class.getSimpleName();
    private AsyncGetPromosRequest asyncGetPromosRequest;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the promotions are fetched again each time
        // the screen comes back.
        reload();
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_promos;
    }

    @Override
    protected void cancelRequests() {
        if (asyncGetPromosRequest != null) {
            asyncGetPromosRequest.cancel();
            asyncGetPromosRequest = null;
        }
    }

    @Override
    protected void reload() {
        loadStarted();
        // TAG doubles as the request's task tag.
        asyncGetPromosRequest = new AsyncGetPromosRequest(TAG, credentialsManager.getGymId());
        asyncGetPromosRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<ArrayList<Promo>>() {
            @Override
            public void onServerRequestTaskComplete(ArrayList<Promo> response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetPromos response=" + response);
                // Cleared before the adapter is set so a later cancelRequests finds nothing stale
                // to cancel.
                asyncGetPromosRequest = null;
                loadFinished();
                setListAdapter(new PromosArrayAdapter(getActivity(), response));
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetPromos error=" + exception);
                // Cleared in the error path too, for the same reason as on success.
                asyncGetPromosRequest = null;
                loadFailed();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The cast assumes every row of this list is a Promo.
        Promo promo = (Promo) l.getItemAtPosition(position);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promo.getUrl())));
    }
}
