/*
 * Schedule tab for appointments: hides the calendar, resets the start date to now and loads the
 * list through an appointments adapter provider built from the tab's data.
 */
package com.weldaza.fma.views.fragments;

import android.widget.BaseAdapter;

import com.weldaza.fma.views.fragments.adapters.providers.AsyncApointmentsAdapterProvider;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;

import java.util.Date;

public class ScheduleAppointments extends ScheduleMainAbstract<AsyncApointmentsAdapterProvider> {

    @Override
    public void onAsyncCallSuccess(AsyncListAdapterProvider<?, ?> provider, BaseAdapter adapter) {
        super.onAsyncCallSuccess(provider, adapter);
    }

    @Override
    protected void setupScheduleAdapters() {
        showCalendar(false);
        // Reset each time the adapters are set up, so this tab starts from the current time rather
        // than an earlier date.
        getCalendar().setTime(new Date());

        setAdapterProvider(new AsyncApointmentsAdapterProvider(getActivity(), getCredentialsManager(), tabData));
        asyncGetListAdapter();
    }
}
