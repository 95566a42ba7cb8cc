/*
 * Loads the signed-in client's visits from the past six months and shows them in the list. A load
 * starts on resume when a client id is set, and on reload. Only one request is kept in a field; a
 * new load cancels the old one, and `cancelRequests` clears it. When a load succeeds, visits after
 * the current time are dropped, the rest are sorted and shown through `ProfileMyClassesAdapter`.
 * On success and on error, the callbacks hide the progress dialog and stop the refresh spinner.
 */
package com.weldaza.fma.views.fragments;

import android.util.Log;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class ProfileMyAttendanceFragment extends RefreshableListFragment {

    private static final String TAG = ProfileMyAttendanceFragment.class.getName();
    /**
     * The request now running, or null when idle; both callbacks and `cancelRequests` reset it.
     */
    private AsyncGetClientScheduleRequest asyncGetVisitsRequest;
    /**
     * The one list handed to the adapter; each successful response clears and refills it.
     */
    private List<Visit> visits = new ArrayList<Visit>();

    @Override
    protected int getEmptyText() {
        return R.string.no_visits;
    }

    @Override
    protected void reload() {
        getAsyncGetVisitsRequest(credentialsManager.getClientId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a client id, resuming does not start a load.
        if (credentialsManager.getClientId() != null) {
            getAsyncGetVisitsRequest(credentialsManager.getClientId());
        }
    }

    @Override
    protected void cancelRequests() {
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }
    }


    private void getAsyncGetVisitsRequest(String clientID) {
        // A request that is still running is cancelled before the field is replaced.
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }
        // During pull-to-refresh the spinner already shows progress, so the modal dialog is shown
        // only otherwise.
        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }
        Calendar calendar = new GregorianCalendar();
        // The window runs from six months before now up to now; if today is 15 September,
        // `fromDate` is 15 March.
        calendar.add(Calendar.MONTH, -6);

        Date fromDate = calendar.getTime();
        Date toDate = Calendar.getInstance().getTime();

        asyncGetVisitsRequest = new AsyncGetClientScheduleRequest("GetVisitsRequest", credentialsManager, clientID, fromDate, toDate);
        asyncGetVisitsRequest.execute(createAsyncGetVisitsRequestListener());
    }

    // Removes visits that lie in the future, keeping only past attendance.
    protected void filterList(List<Visit> list) {
        Iterator<Visit> it = list.iterator();
        while (it.hasNext()) {
            Visit visitData = it.next();
            if (VisitsFilter.isAfterNow(visitData)) {
                it.remove();
            }
        }
    }

    private AsyncServerRequestTask.ServerRequestTaskListener<GetVisitsResponse> createAsyncGetVisitsRequestListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetVisitsResponse>() {

            @Override
            public void onServerRequestTaskComplete(GetVisitsResponse response, String taskTag) {
                dialogHelper.hideModalProgressDialog();
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest response=" + response);
                }
                // Null marks that no request is running, so a later `cancelRequests` does nothing.
                asyncGetVisitsRequest = null;
                if (response.isSuccess()) {
                    visits.clear();
                    List<Visit> filteredList = response.getVisits();
                    filterList(filteredList);
                    visits.addAll(filteredList);
                    Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                    // Reversing after the sort lists the visits in the opposite of the
                    // comparator's date order.
                    Collections.reverse(visits);
                    // Both display flags fall back to false when no gym info is loaded.
                    boolean isInstructorAvailable = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings().isInstructorNameAvailable() : false;
                    boolean hideWaitlistConfirmInfo = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings().getHideWaitlistConfirmInfo() : false;
                    setListAdapter(new ProfileMyClassesAdapter(getActivity(), visits, isInstructorAvailable, hideWaitlistConfirmInfo));
                }
                // The spinner is stopped even when the response is not a success.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest error=" + exception);
                }
                asyncGetVisitsRequest = null;
                dialogHelper.hideModalProgressDialog();
                // The error path also tells the user about the connection problem.
                dialogHelper.showConnectionErrorDialog();
                refreshLayout.setRefreshing(false);
            }
        };
    }
}
