/*
 * Shows the signed-in client's waitlisted classes using two chained requests. The waitlist entries
 * are fetched first. Only when there are some is the class schedule from now to six months ahead
 * fetched and filtered down to the classes those entries point at. Each matched class gets its
 * entry attached, and the list is sorted by date and handed to ClassArrayAdapter. Both requests
 * live in fields so that cancelRequests can stop whichever one is running; the base class calls it
 * on pause and at the start of every load, and onRequestError calls it after an error.
 */
package com.weldaza.fma.views.fragments;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesSQLRequest;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ClassArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists the classes of the next six months the signed-in client is waitlisted for, with the
 * place on the list, as the schedule shows them. A tap opens the class, where the client can leave
 * the waitlist.
 */
public class ProfileMyWaitlistFragment extends RefreshableListFragment {

    private static final String TAG = ProfileMyWaitlistFragment.class.getName();
    /**
     * Set while the entries request runs and cleared in its success callback, so cancelRequests
     * only cancels a live request.
     */
    private AsyncGetWaitlistEntriesSQLRequest asyncGetWaitlistEntriesRequest;
    private AsyncGetClassesRequest asyncGetClassesRequest;

    @Override
    public void onResume() {
        super.onResume();
        // Without a client ID there is nothing to ask for, so the list keeps what it showed and no
        // progress dialog opens.
        if (credentialsManager.getClientId() != null) {
            reload();
        }
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_waitlist_entries;
    }

    @Override
    protected void cancelRequests() {
        if (asyncGetWaitlistEntriesRequest != null) {
            asyncGetWaitlistEntriesRequest.cancel();
            asyncGetWaitlistEntriesRequest = null;
        }
        if (asyncGetClassesRequest != null) {
            asyncGetClassesRequest.cancel();
            asyncGetClassesRequest = null;
        }
    }

    @Override
    protected void reload() {
        loadStarted();
        // loadStarted above has already cancelled both requests of any earlier load, so only this
        // load's callbacks can fill the list.
        asyncGetWaitlistEntriesRequest = new AsyncGetWaitlistEntriesSQLRequest("GetWaitlistEntries", credentialsManager);
        asyncGetWaitlistEntriesRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetWaitlistEntriesResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetWaitlistEntriesResponse response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetWaitlistEntries response=" + response);
                asyncGetWaitlistEntriesRequest = null;
                List<WaitlistEntry> entries = response.getWaitlistEntries();
                // No entries skips the classes request entirely. The empty list still goes through
                // showClasses so the progress ends and the empty text appears.
                if (entries == null || entries.isEmpty()) {
                    showClasses(new ArrayList<ClassData>());
                } else {
                    getAsyncGetClassesRequest(entries);
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                onRequestError(exception);
            }
        });
    }

    /** Gets the classes of the coming six months and keeps those the entries are for. */
    private void getAsyncGetClassesRequest(final List<WaitlistEntry> entries) {
        // The window runs from now to the same moment six months on. Calendar.add clamps the day,
        // so a window starting on 31 August ends on 28 or 29 February.
        Calendar c = Calendar.getInstance();
        Date fromDate = c.getTime();
        c.add(Calendar.MONTH, 6);
        asyncGetClassesRequest = new AsyncGetClassesRequest("GetClassesRequest", credentialsManager, fromDate, c.getTime(), (String) null);
        asyncGetClassesRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClassesResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClassesResponse response, String taskTag) {
                asyncGetClassesRequest = null;
                List<ClassData> classes = new ArrayList<ClassData>();
                // A class is kept once for each entry whose class ID equals its ID. Classes with
                // no matching entry are dropped, and entries whose class lies beyond the six-month
                // window find no class and are not shown.
                for (ClassData classData : response.getClasses()) {
                    for (WaitlistEntry entry : entries) {
                        if (entry.getClassID().equals(classData.getId())) {
                            // Stores the entry's own ID as the class's visit ID and attaches the
                            // whole entry before keeping the class.
                            classData.setVisitId(entry.getID());
                            classData.setWaitlistEntry(entry);
                            classes.add(classData);
                        }
                    }
                }
                // Sorted with GetClassesResponse's date comparator, so the order does not depend
                // on how the server returned the classes or the entries.
                Collections.sort(classes, GetClassesResponse.getClassDataComparatorByDate());
                showClasses(classes);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                onRequestError(exception);
            }
        });
    }

    private void showClasses(List<ClassData> classes) {
        // Ending the load first stops the dialog and the swipe spinner even when no adapter gets
        // set.
        loadFinished();
        // Without gym info the list is left as it was.
        if (credentialsManager.getGymInfo() != null) {
            // Subs-in-red falls back to false when the settings object is missing.
            Boolean isSubsInRed = credentialsManager.getMBOSettings() != null ? credentialsManager.getMBOSettings().getSubsInRed() : false;
            setListAdapter(new ClassArrayAdapter(getActivity(), classes, credentialsManager.getGymInfo().getSettings(), isSubsInRed));
        }
    }

    private void onRequestError(Exception exception) {
        if (LogConstants.DEBUG) Log.d(TAG, "Waitlist error=" + exception);
        // Cancels both requests, since a failure in either ends the whole load, before showing the
        // connection error.
        cancelRequests();
        loadFailed();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        // Only ClassData items open the detail screen, which is given a one-item list and index 0.
        if (item instanceof ClassData) {
            ArrayList<ClassData> list = new ArrayList<ClassData>();
            list.add((ClassData) item);
            ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getClassDetailFragment(list, 0));
        }
    }
}
