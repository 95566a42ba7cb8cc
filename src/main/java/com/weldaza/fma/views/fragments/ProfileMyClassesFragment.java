/*
 * Loads the client's visits from now to six months ahead and keeps the upcoming ones that carry a
 * booking id. It sorts them by date and lists them through ProfileMyClassesAdapter. It overrides
 * reload and cancelRequests of RefreshableListFragment and reports load state with loadStarted,
 * loadFinished and loadFailed. Subclasses change which visits are kept by overriding bookingId, as
 * ProfileMyAppointmentsFragment does. A tap runs a second request that finds the matching class
 * and opens it as a reservation.
 */
package com.weldaza.fma.views.fragments;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the signed-in client's upcoming class reservations (the next six months) and reloads them
 * on resume or swipe. A tap opens the class, where the reservation can be cancelled.
 */
public class ProfileMyClassesFragment extends RefreshableListFragment {

    private static final String TAG = ProfileMyClassesFragment.class.getName();
    /**
     * Each request field is set while its request runs and cleared in its callbacks or in
     * cancelRequests.
     */
    private AsyncGetClientScheduleRequest asyncGetVisitsRequest;
    private AsyncGetClassesRequest asyncGetClassesRequest;
    /**
     * The same list is given to each new adapter. It is cleared and refilled only on a successful
     * response.
     */
    private List<Visit> visits = new ArrayList<Visit>();

    @Override
    protected int getEmptyText() {
        return R.string.no_upcoming_classes;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no client id no load runs.
        if (credentialsManager.getClientId() != null) {
            reload();
        }
    }

    @Override
    protected void cancelRequests() {
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }
        if (asyncGetClassesRequest != null) {
            asyncGetClassesRequest.cancel();
            asyncGetClassesRequest = null;
        }
    }

    @Override
    protected void reload() {
        // loadStarted is called before the request, and loadFinished or loadFailed is called in a
        // callback.
        loadStarted();
        Calendar c = Calendar.getInstance();
        Date fromDate = c.getTime();
        // Calendar clamps the day to the target month's length, so August 31 plus six months gives
        // the last day of February.
        c.add(Calendar.MONTH, 6);
        asyncGetVisitsRequest = new AsyncGetClientScheduleRequest("GetVisitsRequest", credentialsManager, credentialsManager.getClientId(), fromDate, c.getTime());
        asyncGetVisitsRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetVisitsResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetVisitsResponse response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetVisits response=" + response);
                asyncGetVisitsRequest = null;
                // loadFinished is called before the success check, so an unsuccessful response
                // ends the load but leaves the current list.
                loadFinished();
                if (response.isSuccess()) {
                    visits.clear();
                    List<Visit> filteredList = response.getVisits();
                    // The response's own list is filtered in place before it is copied into
                    // visits.
                    filterList(filteredList);
                    visits.addAll(filteredList);
                    Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                    GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
                    // The instructor name is shown, and waitlist confirm info hidden, only when
                    // each flag is exactly TRUE. Null settings give false for both.
                    setListAdapter(new ProfileMyClassesAdapter(getActivity(), visits,
                            settings != null && Boolean.TRUE.equals(settings.isInstructorNameAvailable()),
                            settings != null && Boolean.TRUE.equals(settings.getHideWaitlistConfirmInfo())));
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetVisits error=" + exception);
                asyncGetVisitsRequest = null;
                loadFailed();
            }
        });
    }

    /** The id a visit must carry to be listed here: its class id (null or 0 means none). */
    protected Integer bookingId(Visit visit) {
        // The default id is the visit's class id.
        return visit.getClassID();
    }

    /** Keeps the visits that are still to come and carry a {@link #bookingId(Visit)}. */
    protected void filterList(List<Visit> list) {
        Iterator<Visit> it = list.iterator();
        while (it.hasNext()) {
            Visit visit = it.next();
            Integer bookingId = bookingId(visit);
            // A visit is dropped if its time is not after now, or if its id is null or not above
            // zero. For example, a future visit with class id 0 is removed.
            if (!VisitsFilter.isAfterNow(visit) || bookingId == null || bookingId <= 0) {
                it.remove();
            }
        }
    }

    /** Looks the class up by its time span and opens it as a reserved class. */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Visit visit = (Visit) l.getItemAtPosition(position);
        // Any load or lookup still running is cancelled first, so only this lookup can answer.
        cancelRequests();
        dialogHelper.showModalProgressDialog();
        // A visit without an end time is searched for over a zero-length span at its start.
        Date endDate = visit.getEndDateTime() != null ? visit.getEndDateTime() : visit.getStartDateTime();
        asyncGetClassesRequest = new AsyncGetClassesRequest("GetClassesRequest", credentialsManager, visit.getStartDateTime(), endDate, (String) null);
        asyncGetClassesRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClassesResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClassesResponse response, String taskTag) {
                asyncGetClassesRequest = null;
                dialogHelper.hideModalProgressDialog();
                for (ClassData classData : response.getClasses()) {
                    // getClassID is non-null here because filterList kept only visits with a
                    // positive id.
                    if (visit.getClassID().equals(classData.getId())) {
                        classData.setIsReservation(Boolean.TRUE);
                        // visitId is set to the class id, converted to long.
                        classData.setVisitId(visit.getClassID().longValue());
                        List<Visit> classVisits = new ArrayList<Visit>();
                        classVisits.add(visit);
                        classData.setVisits(classVisits);
                        ArrayList<ClassData> list = new ArrayList<ClassData>();
                        list.add(classData);
                        ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getClassDetailFragment(list, 0));
                        return;
                    }
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                asyncGetClassesRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        });
    }
}
