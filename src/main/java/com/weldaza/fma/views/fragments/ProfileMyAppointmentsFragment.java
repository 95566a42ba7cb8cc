/*
 * Reuses the class list to show appointments. It swaps the empty text, keeps visits that carry an
 * appointment id rather than a class id, and opens an appointment detail screen directly instead
 * of looking the visit up as a class.
 */
package com.weldaza.fma.views.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

/**
 * Lists the signed-in client's upcoming appointments. A tap opens the appointment, where it can be
 * cancelled.
 */
public class ProfileMyAppointmentsFragment extends ProfileMyClassesFragment {

    @Override
    protected int getEmptyText() {
        return R.string.no_appointments;
    }

    /** Lists the visits by their appointment id instead. */
    @Override
    protected Integer bookingId(Visit visit) {
        // filterList in the base class drops visits whose appointment id is null or not above
        // zero.
        return visit.getAppointmentID();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Visit visit = (Visit) l.getItemAtPosition(position);
        // The detail screen shows the visit as a schedule item named after it.
        SessionType sessionType = new SessionType();
        sessionType.setName(visit.getName());
        ScheduleItem scheduleItem = new ScheduleItem();
        scheduleItem.setSessionType(sessionType);
        scheduleItem.setStartDateTime(visit.getStartDateTime());
        // A visit without an end time gets a zero-length span from its start.
        scheduleItem.setEndDateTime(visit.getEndDateTime() != null ? visit.getEndDateTime() : visit.getStartDateTime());
        Fragment fragment = NavigationActivityHelper.getAppointmentDetailFragment(scheduleItem);
        // This relies on the helper returning a fragment that already carries an arguments bundle.
        // The visit is added to that bundle so the detail screen can cancel it.
        fragment.getArguments().putSerializable(ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM, visit);
        ((MainNavigationActivity) getActivity()).addFragmentToStack(fragment);
    }
}
