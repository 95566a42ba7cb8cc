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
import android.widget.ImageView;
import android.widget.ListView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetBookableItemsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.BookableItemsArrayAdapter;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shows the bookable appointment items for one session type. Items are fetched in windows of the
 * gym's appointments-days-ahead, starting at the selected date, and later windows are appended as
 * the user scrolls.
 */
public class ScheduleAppointmentItemsFragment extends ListFragment {
    protected static final String TAG = ScheduleAppointmentItemsFragment.class.getSimpleName();

    public static final String ARGS_SESSION_TYPE = "ScheduleClassDetail.ARGS_SESSION_TYPE";
    /**
     * Bundle key that keeps daysOffset across fragment recreation, so it is not reset to zero
     * then.
     */
    private static final String SAVE_DAYSOFFSET = "ScheduleAppointmentItemsFragment.SAVE_DAYSOFFSET";

    /**
     * Set when a scroll-triggered page load starts and cleared when its response or error
     * arrives, so repeated onScroll calls start only one load at a time.
     */
    private boolean loadingMore;

    /** Datepicker */
    private CalendarDatePickerDialog dateDialog;

    /** Pull to refresh */
    protected SwipeRefreshLayout pullToRefresh;

    /** Sort appointments by date */
    private boolean sortAppointmentsByDate;

    private SessionType selectedSessionType;

    /** Calendar for keeping track of requested time */
    private Calendar calendar;

    private CredentialsManager credentialsManager;

    /** true = clear the elements in the list, false = just add to the elements in the list **/
    private boolean shouldClearList = true;

    private AsyncGetBookableItemsRequest asyncGetBookableItemsRequest;

    /** Dialog helper */
    protected DialogHelper dialogHelper;

    /** Calendar icon in action bar **/
    protected ImageView calendarButton;

    private DateFormat formatter = new SimpleDateFormat("EEEE / MMMM dd");

    /**
     * Number of days past the selected date that have already been requested
     */
    private int daysOffset;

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

        Bundle args = getArguments();
        if (args != null) {
            selectedSessionType = (SessionType) args.getSerializable(ARGS_SESSION_TYPE);
        }

        calendar = Calendar.getInstance();
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (LogConstants.DEBUG) { Log.d(TAG, "onCreateView called..."); }

        View v = inflater.inflate(R.layout.fragment_appointments_items,
                                  container,
                                  false);

        createActionBarCustomButtons();
        setupListView(v);
        // Restored after the list is set up. A fresh list starts at the selected date with no
        // offset; a view made again for the kept list keeps its offset.
        if (savedInstanceState != null) {
            daysOffset = savedInstanceState.getInt(SAVE_DAYSOFFSET);
        } else if (getListAdapter() == null) {
            daysOffset = 0;
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();
        GymSettings gymSettings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        sortAppointmentsByDate = gymSettings != null ?
                gymSettings.getSortAppointmentsByDate().booleanValue() : false;
        // Loads only when there is no adapter yet. The adapter is created on the first response,
        // so coming back to this fragment keeps the list already shown.
        if (getListAdapter() == null) {
            // start off by loading today's items
            onDateChanged(calendar.getTime());
        } else if (loadingMore || shouldClearList) {
            // A load that onPause cancelled is asked for again.
            asyncGetBookableItems(calendar.getTime());
        }
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        // Any pending request is cancelled and both progress indicators are cleared before the
        // custom action bar view is hidden.
        if (asyncGetBookableItemsRequest != null) {
            asyncGetBookableItemsRequest.cancel();
        }
        dialogHelper.hideModalProgressDialog();
        pullToRefresh.setRefreshing(false);
        actionBar.setDisplayShowCustomEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_DAYSOFFSET, daysOffset);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        ScheduleItem scheduleItem = (ScheduleItem) listView.getAdapter().getItem(position);
        Fragment nextFragment = NavigationActivityHelper.getAppointmentDetailFragment(scheduleItem);
        if (nextFragment != null) {
            FragmentActivity parent = getActivity();
            ((MainNavigationActivity) parent).addFragmentToStack(nextFragment);
        }
    }

    private void createActionBarCustomButtons() {
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        // The first call inflates the layout. The second sets that same view again with params
        // that place it at the right edge, vertically centred.
        actionBar.setCustomView(R.layout.schedule_custom_navigation);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        params.width = ActionBar.LayoutParams.WRAP_CONTENT;
        params.height = ActionBar.LayoutParams.MATCH_PARENT;
        View customNav = actionBar.getCustomView();
        actionBar.setCustomView(customNav, params);

        calendarButton = (ImageView) customNav.findViewById(R.id.schedule_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCreateDateDialog().show();
            }
        });

        ImageView filterButton = (ImageView) customNav.findViewById(R.id.schedule_filter);
        filterButton.setVisibility(View.GONE);
    }

    protected Dialog onCreateDateDialog() {
        // The dialog is built once and then reused, so its initial date is the selected date at
        // the first open.
        if (dateDialog == null) {
            // Use the selected date for initial date selection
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
     * Obtain reference of list view
     */
    private void setupListView(View v) {

        /** Initialize swipe-to-refresh */
        pullToRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        pullToRefresh.setColorSchemeResources(R.color.primaryAction,
                                              R.color.navigationBarBackground,
                                              R.color.neutralAction,
                                              R.color.contactAction);

        // Pull to refresh reloads from the selected date, which resets daysOffset and replaces the
        // list.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                onDateChanged(calendar.getTime());
            }
        });

        /** Initialize list view */
        ListView listView = (ListView) v.findViewById(android.R.id.list);

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_loading,
                                                        listView,  //this is the 'parent' view, it simply passes layout parameters along to the View
                                                        false); //no, don't attach it

        //footer layout must be added before setAdapter() for this to work
        listView.addFooterView(footerView, null, false); //packing footer with null view, callback, and no selection

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Not used
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Hide the footer when all items fit on screen
                footerView.setVisibility(visibleItemCount == totalItemCount ? View.GONE : View.VISIBLE);

                // totalItemCount includes the footer view, so it is one more than the number of
                // loaded items.
                final int lastVisibleItem = firstVisibleItem + visibleItemCount;
                // Loading starts once the visible range reaches 70% of the total. For example,
                // with 21 rows the load starts when lastVisibleItem reaches 14.
                final int startLoadingAtPosition = (int) (totalItemCount * 0.7);

                final boolean adapterIsEmpty;
                // An empty or missing adapter never triggers paging. The first window comes from
                // onDateChanged instead.
                if (view.getAdapter() == null || view.getAdapter().isEmpty()) {
                    adapterIsEmpty = true;
                } else {
                    adapterIsEmpty = false;
                }

                // When more than x% of the items have made their way up the list
                // Lets add more items to the array adapter
                if (lastVisibleItem >= startLoadingAtPosition && totalItemCount > 0 && !pullToRefresh.isRefreshing() &&
                        !loadingMore && !adapterIsEmpty) {
                    // Set before the request is made so that scroll events arriving meanwhile do
                    // not start another load.
                    loadingMore = true;
                    loadMoreResults();
                }
            }

        });
    }

    private void loadMoreResults() {
        int appointmentsDaysAhead = getAppointmentsDaysAhead();

        // Moves the window forward by one days-ahead span. With 7, the next request starts 7 days
        // after the selected date. The list is appended to, not cleared, because shouldClearList
        // is false by now.
        daysOffset += appointmentsDaysAhead;
        asyncGetBookableItems(calendar.getTime());
    }

    /**
     * The studio's days-ahead setting: the length in days, counting the start date, of each window
     * of bookable items. 7 when no setting is present.
     */
    private int getAppointmentsDaysAhead() {
        final GymSettings gymSettings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        if (gymSettings != null && gymSettings.getAppointmentsDaysAhead() != null) {
            return gymSettings.getAppointmentsDaysAhead();
        }
        return 7;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * When the date is changed
     * @param newDate the new start date
     */
    protected void onDateChanged(Date newDate) {
        // A new date restarts paging from offset 0 and makes the next response replace the list
        // instead of appending to it.
        calendar.setTime(newDate);
        // When the date changes, reset the index back to 0
        daysOffset = 0;
        shouldClearList = true;
        asyncGetBookableItems(newDate);
    }

    private void changeStartDate(int dayOfMonth, int monthOfYear, int year) {
        // The time is midnight local time. monthOfYear is zero-based, matching the Calendar.MONTH
        // value the dialog was given.
        Date selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
        onDateChanged(selectedDate);
    }

    /**
     * Callback for when date is set.
     */
    private CalendarDatePickerDialog.OnDateSetListener mDateSetListener = new CalendarDatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
            changeStartDate(dayOfMonth, monthOfYear, year);
        }
    };

    private void asyncGetBookableItems(Date startDate) {
        // Window length in days, counting the start date.
        int gymSettingsDaysAhead = getAppointmentsDaysAhead();

        // Don't show infinite spinner when pulling to refresh
        if (!pullToRefresh.isRefreshing() && !loadingMore) {
            dialogHelper.showModalProgressDialog();
        }

        // Any earlier request is cancelled before the reference is replaced by the new one.
        if (asyncGetBookableItemsRequest != null) {
            asyncGetBookableItemsRequest.cancel();
        }

        // create a calendar for this start date
        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(startDate);
        // The window start is the selected date plus daysOffset.
        startDateCalendar.add(Calendar.DAY_OF_YEAR, daysOffset);

        // find the end date based on this start date
        Calendar endDateCalendar = Calendar.getInstance();
        endDateCalendar.setTime(startDateCalendar.getTime());
        // We subtract 1 because gymSettingsDaysAhead includes the base date so if the
        // gym config set the days ahead to be 7, we only want to fetch 6 days ahead.
        int daysToAdd = gymSettingsDaysAhead - 1;
        // With days-ahead 7 and daysOffset 7, the window covers days 7 through 13 after the
        // selected date, both ends included.
        endDateCalendar.add(Calendar.DAY_OF_YEAR, daysToAdd);

        asyncGetBookableItemsRequest = new AsyncGetBookableItemsRequest("GetBookableItems",
                                                                        credentialsManager,
                                                                        selectedSessionType.getId(),
                                                                        startDateCalendar.getTime(),
                                                                        endDateCalendar.getTime());
        // The listener gets the start calendar itself and advances it while building the section
        // labels.
        asyncGetBookableItemsRequest.execute(createAysncGetBookableItemsListener(startDateCalendar, endDateCalendar));
    }

    private AsyncServerRequestTask.ServerRequestTaskListener<GetBookableItemsResponse> createAysncGetBookableItemsListener(final Calendar startDateCalendar,
                                                                                                    final Calendar endDateCalendar) {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetBookableItemsResponse>() {

            @Override
            public void onServerRequestTaskComplete(GetBookableItemsResponse response, String caller) {
                List<ScheduleItem> scheduleItems = response.getScheduleItems();


                // The same default as the request, so the number of section labels matches the
                // requested window.
                int gymSettingsDaysAhead = getAppointmentsDaysAhead();
                final GymSettings gymSettings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;

                // Sorting is applied only to this response's items, before they are appended.
                if (sortAppointmentsByDate) {
                    Collections.sort(scheduleItems, GetBookableItemsResponse.getItemComparatorByDate());
                }

                BookableItemsArrayAdapter bookableItemsArrayAdapter = (BookableItemsArrayAdapter) getListAdapter();

                // The adapter is created lazily on the first response. An empty backing list is
                // used because items come in through addAllItems.
                if (bookableItemsArrayAdapter == null) {
                    bookableItemsArrayAdapter = new BookableItemsArrayAdapter(getActivity(),
                                                                       new ArrayList<ScheduleItem>(),
                                                                       gymSettings);
                    setListAdapter(bookableItemsArrayAdapter);
                }

                if (shouldClearList) {
                    bookableItemsArrayAdapter.clear();
                    // Reset this flag so that we DO NOT clear the list again
                    // UNLESS we clear the entire view (pull to refresh, change dates, etc...)
                    shouldClearList = false;
                }

                // We need to arrange the bookable items into sections by date,
                // one section per day starting at the requested start date
                String[] sections = new String[gymSettingsDaysAhead];

                for (int i = 0; i < sections.length; i++) {
                    sections[i] = formatter.format(startDateCalendar.getTime());
                    startDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                bookableItemsArrayAdapter.addSections(sections);
                bookableItemsArrayAdapter.addAllItems(scheduleItems);

                // Clearing loadingMore here lets the next scroll past the threshold request the
                // following window.
                dialogHelper.hideModalProgressDialog();
                pullToRefresh.setRefreshing(false);
                loadingMore = false;
            }

            @Override
            public void onServerRequestTaskError(Exception e, String caller) {
                // Both progress indicators are hidden before the connection error dialog is shown.
                // A failed page load gives its window back, so the next scroll asks for it again.
                if (loadingMore) {
                    daysOffset -= getAppointmentsDaysAhead();
                    loadingMore = false;
                }
                dialogHelper.hideModalProgressDialog();
                pullToRefresh.setRefreshing(false);
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }
}
