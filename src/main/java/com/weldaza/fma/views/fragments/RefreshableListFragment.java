/*
 * Base for the list screens that load from the server. Subclasses supply the empty text, how to
 * load and how to cancel, and their requests call loadStarted, then loadFinished or loadFailed.
 * The same progress handling covers a normal load, which shows a modal dialog, and a swipe, which
 * shows the layout's own spinner. credentialsManager and dialogHelper are set in onCreate and
 * refreshLayout in onCreateView, so a load must not start before the view exists.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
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
import com.weldaza.fma.util.DialogHelper;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

/**
 * A list that a swipe loads again, with an empty text under an icon, the Flurry session of the
 * screen, and its requests cancelled when the screen pauses.
 */
public abstract class RefreshableListFragment extends ListFragment {

    /**
     * Taken from the Application in onCreate; subclasses read the client, gym and settings from
     * it.
     */
    protected CredentialsManager credentialsManager;
    protected DialogHelper dialogHelper;
    /**
     * Null until onCreateView. loadStarted, loadFinished and onPause all use it.
     */
    protected SwipeRefreshLayout refreshLayout;

    /** The text shown while the list is empty. */
    protected abstract int getEmptyText();

    /** Loads the list again. */
    protected abstract void reload();

    /**
     * Must stop every running request and cope with none running, since it is called on pause and
     * at the start of every load.
     */
    protected abstract void cancelRequests();

    @Override
    public void onStart() {
        super.onStart();
        // Each started list screen opens its own Flurry session, which onStop closes again.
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
        // All subclasses share this layout, so it must hold the swipe container and a text view
        // with id android.R.id.empty.
        View v = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe sets the spinner before this runs, so loadStarted sees it refreshing and
                // shows no dialog.
                reload();
            }
        });
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(getEmptyText());
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // After cancelling, no callback will call loadFinished, so the spinner and dialog are
        // cleared here instead.
        cancelRequests();
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Cancels the running requests and shows the modal progress dialog, unless a swipe started
     * the load and shows its own spinner.
     */
    protected void loadStarted() {
        // Cancels first so the previous load's callbacks cannot finish after this one and
        // overwrite its list.
        cancelRequests();
        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }
    }

    /** Hides the progress dialog and stops the swipe spinner. */
    protected void loadFinished() {
        dialogHelper.hideModalProgressDialog();
        refreshLayout.setRefreshing(false);
    }

    /** Ends the load as {@link #loadFinished()} does and shows the connection error. */
    protected void loadFailed() {
        loadFinished();
        dialogHelper.showConnectionErrorDialog();
    }
}
