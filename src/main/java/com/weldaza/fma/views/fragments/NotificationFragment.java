/*
 * Shows paged notification messages for this device, fetched from the server with the gym id and
 * the GCM registration id. onResume and pull-to-refresh reset the list and load page 0, and the
 * scroll listener asks for the next page once most rows are on screen; answers either create a new
 * adapter or append to the current one. The fields page, totalItems, loadingMore and the pending
 * request are shared by the scroll listener, the request callbacks and onPause. onPause cancels
 * any request and clears the list and counters so the next resume starts over.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.AsyncGetAndroidMessagesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.views.fragments.adapters.NotificationMessageArrayAdapter;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

/**
 * Fragment that displays the notification messages in a list.
 */
public class NotificationFragment extends ListFragment {

    private static final String TAG = NotificationFragment.class.getSimpleName();

    private DialogHelper dialogHelper;

    private AsyncGetAndroidMessagesRequest asyncGetAndroidMessagesRequest;

    private CredentialsManager credentialsManager;

    /**
     * Zero-based page index sent with each request; raised before a load-more request and lowered
     * back if that request fails.
     */
    private int page;

    /**
     * Total message count from the latest answer; the scroll listener compares it with the row
     * count to tell whether more pages remain.
     */
    private int totalItems = 0;

    /**
     * True while a next-page request is pending; it blocks further scroll-triggered loads and
     * keeps the modal dialog from showing.
     */
    private boolean loadingMore;

    protected SwipeRefreshLayout refreshLayout;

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

        // Set the language if necessary
        Application application = (Application) getActivity().getApplication();
        application.setApplicationLanguage();

        // Keeps this fragment instance, and so its fields, when the activity is recreated.
        setRetainInstance(true);

        // initialize the dialog helper
        dialogHelper = new DialogHelper(getActivity());

        // Fetched once here and used later by onCreateView and asyncGetMessages.
        this.credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);

        Contact contact = null;

        if (credentialsManager != null) {
            if (credentialsManager.getGymInfo() != null) {
                contact = credentialsManager.getGymInfo().getContact();
            }
        }

        if (contact != null) {
            getActivity().setTitle(contact.getTitle());
        }

        // setup the pull to refresh and the list view
        setupListView(v);

        // add an icon to the empty view
        TextView emptyTextView = (TextView) v.findViewById(android.R.id.empty);
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        // Places the icon above the empty view's text.
        emptyTextView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (LogConstants.DEBUG) {
            Log.d(TAG, "onResume called...");
        }

        // Every resume reloads from page 0, matching the reset done in onPause.
        asyncGetMessages(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (LogConstants.DEBUG) {
            Log.d(TAG, "onPause called...");
        }

        // stop the tasks that may be active
        if (asyncGetAndroidMessagesRequest != null) {
            asyncGetAndroidMessagesRequest.cancel();
            asyncGetAndroidMessagesRequest = null;
        }

        // stop the refresh indicator
        refreshLayout.setRefreshing(false);

        dialogHelper.hideModalProgressDialog();

        // Dropping the adapter and counters makes the next asyncGetMessages answer build a fresh
        // adapter.
        setListAdapter(null);
        page = 0;
        totalItems = 0;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // clicks on messages are ignored
    }

    private void setupListView(View v) {
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground,
                R.color.neutralAction, R.color.contactAction);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                asyncGetMessages(true);
            }
        });

        // add loading more footer
        final ListView listView = (ListView) v.findViewById(android.R.id.list);
        final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_loading, listView, false);
        // The footer is added as a non-selectable row and is counted in the list's totalItemCount,
        // which is why the scroll check subtracts one.
        listView.addFooterView(footerView, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // not used
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 messages plus the footer give totalItemCount 21 and
                // startLoadingAtPosition (int)14.7 = 14; with firstVisibleItem 8 and 6 rows
                // visible, lastInScreen is 14, so page 2 loads if the server reported more than
                // 20, say 45, and no refresh or load is running.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // start loading the next page once 70% of the list has been scrolled
                int startLoadingAtPosition = (int)(totalItemCount * 0.7);

                if((lastInScreen >= startLoadingAtPosition) && (totalItemCount > 0) && !refreshLayout.isRefreshing()
                        && !loadingMore && totalItemCount - 1 < totalItems) { // less the footer row
                    footerView.setVisibility(View.VISIBLE);
                    loadingMore = true;
                    loadMoreResults();
                } else {
                    // The footer is hidden in every other case, including later scroll events
                    // while a load is pending.
                    footerView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The page is advanced before the request; the error callback steps it back.
     */
    protected void loadMoreResults() {
        page++;
        asyncGetMessages(false);
    }

    protected void asyncGetMessages(boolean resetList) {
        if (resetList) {
            // A request still running belongs to the list dropped here, so its answer is not wanted.
            if (asyncGetAndroidMessagesRequest != null) {
                asyncGetAndroidMessagesRequest.cancel();
            }
            setListAdapter(null);
            page = 0;
        }

        // The modal dialog is shown only for loads not started by a swipe or a scroll, since those
        // already show their own indicator.
        if (!refreshLayout.isRefreshing() && !loadingMore) {
            dialogHelper.showModalProgressDialog();
        }
        String gymID = this.credentialsManager.getGymId();
        String deviceID = GCMHelper.getRegistrationId(getActivity());
        // Without a registration id no request is sent, and all loading indicators and the
        // loadingMore flag are cleared right away.
        if(!"".equals(deviceID)) {
            asyncGetAndroidMessagesRequest = new AsyncGetAndroidMessagesRequest(TAG, gymID, deviceID, page);
            asyncGetAndroidMessagesRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetAndroidMessagesResponse>() {
                @Override
                public void onServerRequestTaskComplete(GetAndroidMessagesResponse response, String taskTag) {
                    loadingMore = false;
                    totalItems = response.getTotal();
                    // After a reset the adapter is null, so the first page creates a new adapter;
                    // later pages are appended to it.
                    if (getListAdapter() == null) {
                        setListAdapter(new NotificationMessageArrayAdapter(getActivity(), response.getMessages()));
                    } else {
                        ((NotificationMessageArrayAdapter) getListAdapter()).addAll(response.getMessages());
                    }

                    dialogHelper.hideModalProgressDialog();
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onServerRequestTaskError(Exception exception, String taskTag) {
                    // Clearing loadingMore lets scrolling trigger another load, of the same page.
                    loadingMore = false;
                    // Only load-more requests moved the page forward, so only they step it back; a
                    // reset request stays on page 0.
                    if (!resetList) {
                        page--;
                    }
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showErrorDialog(exception);

                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            dialogHelper.hideModalProgressDialog();
            refreshLayout.setRefreshing(false);
            loadingMore = false;
        }
    }
}
