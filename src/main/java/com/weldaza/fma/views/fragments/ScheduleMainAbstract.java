/*
 * Base for schedule list screens: a retained list fragment that shows rows built by an
 * asynchronous adapter provider, with pull-to-refresh, paging as the list is scrolled and a date
 * picker in the action bar. A subclass supplies the provider through setAdapterProvider, which
 * registers this fragment as its listener and hands it the selected date, and
 * setupScheduleAdapters runs on every resume. The first load, a refresh and a date change all go
 * through asyncGetListAdapter, which starts the provider's request. The provider answers through
 * onAsyncCallSuccess or onAsyncCallError, which clear loadingMore and the progress indicators. The
 * shared calendar holds the selected day and feeds both the provider's date parameter and the
 * picker's first day.
 */
package com.weldaza.fma.views.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.listeners.AsyncListProviderListener;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * T is the concrete provider type, so getAdapterProvider returns it to subclasses without a cast.
 */
public abstract class ScheduleMainAbstract<T extends AsyncListAdapterProvider<?,?>>
        extends ListFragment implements AsyncListProviderListener, BackButtonSupportable {

    /**
     * Bundle key for the MBOTab argument, read in onCreateView.
     */
    public static final String ARG_TAB_DATA = "ScheduleMainAbstract.ARG_TAB_DATA";

    /**
     * Key for tabData in saved state; it is written only when a provider exists and read back only
     * under the same condition.
     */
    private static final String SAVED_MBO_TAB = "ScheduleMainAbstract.SAVED_MBO_TAB";

    protected MBOTab tabData;

    protected ImageView calendarButton;
    protected ImageView filterButton;


    /**
     * Set when the scroll listener starts a page load and cleared by either async callback; while
     * true, no further paging starts and asyncGetListAdapter skips the modal dialog.
     */
    private boolean loadingMore;

    private T adapterProvider;
    private Calendar calendar;
    private CalendarDatePickerDialog dateDialog;

    protected SwipeRefreshLayout refreshLayout;

    private DialogHelper dialogHelper;

    private CredentialsManager credentialsManager;

    private static final String TAG = ScheduleMainAbstract.class.getSimpleName();

    @Override
    public void onStart() {
        super.onStart();
        // Start Flurry session
        // Flurry Analytics
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop Flurry session
        FlurryAgent.onEndSession(getActivity());

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Application app = (Application)getActivity().getApplication();

        app.setApplicationLanguage();

        // The instance survives configuration changes, so calendar, adapterProvider and
        // loadingMore keep their values and onCreate is not run again on recreation. What is
        // bound to the activity is made in onCreateView.
        setRetainInstance(true);

        // Starts at the current moment; onDateChanged moves it, and each request date is read from
        // it.
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        credentialsManager = ((Application)getActivity().getApplication())
                .getCredentialsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {

        Contact contact = null;

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_schedule, container, false);

        // Made again for each activity, including one recreated under this retained instance.
        dialogHelper = new DialogHelper(getActivity());
        dateDialog = null;

        // The contact is reached only when both the manager and its gym info exist; otherwise the
        // activity title is left as it was.
        if (credentialsManager != null && credentialsManager.getGymInfo() != null) {
            contact = credentialsManager.getGymInfo().getContact();

        }
        if (contact != null) {
            getActivity().setTitle(contact.getTitle());
        }

        // Arguments are applied first, so a saved tab read below overrides them.
        if (getArguments() != null && getArguments().containsKey(ARG_TAB_DATA)) {
            tabData = (MBOTab)getArguments().getSerializable(ARG_TAB_DATA);
        }

        // Saved state is restored only if a provider is already present; when it is null, the
        // saved tab is ignored as well.
        if (adapterProvider != null && savedInstanceState != null) {
            adapterProvider.onRestoreInstance(savedInstanceState);

            if (savedInstanceState.containsKey(SAVED_MBO_TAB)) {
                tabData = (MBOTab)savedInstanceState.getSerializable(SAVED_MBO_TAB);
            }
        }

        setupListView(v);

        createTitleBarCustomButtons();

        return v;
    }

    /**
     * Called on every onResume; because onPause clears the list adapter, whatever this sets up
     * decides which adapter the next onAsyncCallSuccess installs.
     */
    protected abstract void setupScheduleAdapters();

    @Override
    public void onResume() { 
        super.onResume();

        if (LogConstants.DEBUG) Log.d(TAG, "onResume called...");

        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);

        setupScheduleAdapters();

    }


    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adapterProvider != null) {
            adapterProvider.onSaveInstance(outState);
            outState.putSerializable(SAVED_MBO_TAB, tabData);
        }
    }


    @Override
    public void onPause() {

        super.onPause();

        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();

        if (LogConstants.DEBUG) Log.d(TAG, "onPause called...");

        // Stops the provider's current request; the spinner and modal dialog are then hidden here
        // directly, as the async callbacks normally do.
        adapterProvider.cancelRequest();

        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
        // Reverses the setDisplayShowCustomEnabled(true) made in onResume, hiding the calendar and
        // filter buttons.
        actionBar.setDisplayShowCustomEnabled(false);

        // need to set to null, because we might reuse another adapter based on tab selection
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(final ListView     listView, 
            final View         v, 
                    final int          position, 
                    final long         id) {

        // The provider decides what a row click means: a fragment to push onto the activity's
        // stack, or null, in which case only the menu indicator is updated from isStacked. The
        // host activity must be a MainNavigationActivity for either cast.
        Fragment nextFragment =  adapterProvider.getFragmentFromListPosition(listView, position);

        FragmentActivity parent = getActivity();
        if (nextFragment != null) {
            ((MainNavigationActivity)parent).addFragmentToStack(nextFragment);
        }
        else {
            ((MainNavigationActivity)parent).setupMenuIndicator(adapterProvider.isStacked());
        }

    }

    /**
     * Sets up the list view. Created to keep onCreateView clean
     * @param v the inflated fragment layout
     */
    private void setupListView(final View v) {
        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Reloads the selected day; isRefreshing is true at this point, so
                // asyncGetListAdapter does not also show the modal dialog.
                asyncGetListAdapter(calendar.getTime());

                // "loading more" will be set to false on the async callback for either success or fail
            }
        });

        ListView listView = (ListView)v.findViewById(android.R.id.list);

        final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_loading, listView, false);
        // The footer is added as not selectable; onScroll's totalItemCount includes it.
        listView.addFooterView(footerView, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // The footer shows only when the list is longer than the screen, that is, when
                // some items are still out of view.
                footerView.setVisibility(visibleItemCount == totalItemCount?View.GONE:View.VISIBLE);

                final int lastItem = firstVisibleItem + visibleItemCount;
                // start loading more once 70% of the list has been scrolled into view
                int startLoadingAtPosition = (int)(totalItemCount * 0.7);
                // An absent or empty adapter blocks paging, so the footer alone never triggers a
                // load.
                boolean adapterEmptyState = (view.getAdapter() == null || view.getAdapter().isEmpty());

                // Example: with 20 items, startLoadingAtPosition is (int)(20 * 0.7) = 14; showing
                // items 8 through 13 gives lastItem 8 + 6 = 14, so loading starts unless a refresh
                // or another page load is running.
                if((lastItem >= startLoadingAtPosition) && totalItemCount > 0 && 
                        !refreshLayout.isRefreshing() && !loadingMore && !adapterEmptyState){
                    // The flag is set before the call so further scroll events do not start a
                    // second load.
                    loadingMore = true;
                    loadMoreResults();
                }
            }
        });
    }

    /**
     * The default leaves loadingMore true, so paging stays blocked until a callback or
     * setLoadingMore clears it; a paging subclass must start a request whose callback does so.
     */
    protected void loadMoreResults() {
        // What to do here depends on list type.
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }


    /**
     * Shows or hides the calendar button in the action bar
     * @param show whether the button is visible
     */
    protected void showCalendar(boolean show) {
        // Null before onCreateView builds the action bar buttons, so calls before then do nothing.
        if (calendarButton != null) {
            calendarButton.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }

    private void createTitleBarCustomButtons() {

        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();


        // The layout is set once only to inflate it; it is then set again with params that pin it
        // right, wrap its width and fill the bar's height.
        actionBar.setCustomView(R.layout.schedule_custom_navigation);
        ActionBar.LayoutParams params = new 
                ActionBar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        params.width=ActionBar.LayoutParams.WRAP_CONTENT;
        params.height=ActionBar.LayoutParams.MATCH_PARENT;

        View customNav = actionBar.getCustomView();
        actionBar.setCustomView(customNav, params);
        calendarButton = (ImageView)customNav.findViewById(R.id.schedule_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Changing the date here will refresh data. 
                onCreateDateDialog().show();
            }
        });


        filterButton = (ImageView)customNav.findViewById(R.id.schedule_filter);
        // Hidden by default below; filterButton is protected, so a subclass can show it and set
        // its own listener.
        filterButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
            }
        });

        filterButton.setVisibility(View.GONE);

    }

    protected Dialog onCreateDateDialog() {
        // The dialog is built once for each view and cached. Its initial day comes from calendar
        // at that moment; later date changes do not move it.
        if (dateDialog == null)
        {
            // A separate calendar splits the date into year, zero-based month and day for the
            // picker.
            Calendar cal = new GregorianCalendar();
            cal.setTime(calendar.getTime());
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            dateDialog = new CalendarDatePickerDialog(getActivity(), mDateSetListener, year, month, day);
        }
        return dateDialog;
    }

    /**
     * On date changed listener. 
     */
    private CalendarDatePickerDialog.OnDateSetListener mDateSetListener = new CalendarDatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
            // Order changes here: the listener receives year, month, day, while changeStartDate
            // takes day, month, year.
            changeStartDate(dayOfMonth, monthOfYear, year);
        }
    };

    private void changeStartDate(int day, int month, int year) {
        // Builds midnight local time of the chosen day, month zero-based as the picker gives it,
        // so the time of day held in calendar is reset on each date change.
        GregorianCalendar calSel = new GregorianCalendar(year, month, day);

        Date date = calSel.getTime();

        onDateChanged(date);
    }


    public T getAdapterProvider() {
        return adapterProvider;
    }

    /**
     * Must run before any request, row click, pause or back press, since those use the provider
     * directly; the provider's date starts as the currently selected day.
     */
    public void setAdapterProvider(final T adapterProvider) {
        this.adapterProvider = adapterProvider;
        adapterProvider.setAsyncListAdapterListener(this);

        adapterProvider.setDateParam(calendar.getTime());
    }

    protected void asyncGetListAdapter() {
        // A null date keeps the provider's existing date parameter.
        asyncGetListAdapter(null);
    }

    protected void asyncGetListAdapter(Date date) {
        // The modal dialog appears only for loads with no other indicator: a pull-to-refresh has
        // its spinner and paging has the footer.
        if (!refreshLayout.isRefreshing() && !loadingMore) {
            dialogHelper.showModalProgressDialog();
        }
        if (date != null) {
            adapterProvider.setDateParam(date);
        }
        adapterProvider.startRequest();
    }

    protected void onDateChanged(Date date) {
        // Calendar is updated first, so later refreshes and a newly set provider use the same day.
        calendar.setTime(date);
        asyncGetListAdapter(date);
    }


    @Override
    public void onAsyncCallSuccess(AsyncListAdapterProvider<?, ?> source,
            BaseAdapter adapter) {

        loadingMore = false;
        // An attached adapter is not replaced, so only the first success after onPause cleared it
        // installs a new one.
        if (getListAdapter() == null) {
            setListAdapter(adapter);
        }

        dialogHelper.hideModalProgressDialog();
        refreshLayout.setRefreshing(false);


    }

    @Override
    public void onAsyncCallError(AsyncListAdapterProvider<?, ?> source,
            String errorMessage) {

        loadingMore = false;
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean backButtonPressed() {
        // Whether the back press was consumed is left wholly to the provider.
        return adapterProvider.backKeyPressed();
    }

    public CredentialsManager getCredentialsManager() {
        return credentialsManager;
    }

    /**
     * Returns the shared instance itself; changing it alters the date used by later refreshes and
     * by setAdapterProvider.
     */
    public Calendar getCalendar() {
        return calendar;
    }

}
