package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.views.MainNavigationActivity;

import java.util.Iterator;
import java.util.List;

/**
 * Lists the signed-in client's upcoming appointments. A tap opens the appointment, where it can be
 * cancelled.
 */
public class ProfileMyAppointmentsFragment extends ProfileMyClassesFragment {

    @Override
    protected int getEmptyText() {
        return R.string.no_appointments;
    }

    /** Keeps the appointment visits that are still to come (an appointment id of 0 means none). */
    @Override
    protected void filterList(List<Visit> list) {
        Iterator<Visit> it = list.iterator();
        while (it.hasNext()) {
            Visit visit = it.next();
            if (!VisitsFilter.isAfterNow(visit) || visit.getAppointmentID() == null || visit.getAppointmentID() <= 0) {
                it.remove();
            }
        }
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
        scheduleItem.setEndDateTime(visit.getEndDateTime() != null ? visit.getEndDateTime() : visit.getStartDateTime());
        Bundle args = new Bundle();
        args.putSerializable(ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM, scheduleItem);
        args.putSerializable(ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM, visit);
        ScheduleAppointmentDetailFragment fragment = new ScheduleAppointmentDetailFragment();
        fragment.setArguments(args);
        ((MainNavigationActivity) getActivity()).addFragmentToStack(fragment);
    }
}
