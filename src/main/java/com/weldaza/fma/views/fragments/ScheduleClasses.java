/*
 * Schedule tab for classes: shows the calendar, loads the list from the calendar's current date
 * through a class adapter provider, and adds days when more results are wanted.
 */
package com.weldaza.fma.views.fragments;

import android.widget.BaseAdapter;

import com.weldaza.fma.views.fragments.adapters.providers.AsyncClassAdapterProvider;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;

public class ScheduleClasses extends ScheduleMainAbstract<AsyncClassAdapterProvider> {

    @Override
    public void onAsyncCallSuccess(AsyncListAdapterProvider<?, ?> provider, BaseAdapter adapter) {
        super.onAsyncCallSuccess(provider, adapter);
    }

    @Override
    protected void setupScheduleAdapters() {
        showCalendar(true);

        setAdapterProvider(new AsyncClassAdapterProvider(getActivity(), getCredentialsManager(), tabData));
        asyncGetListAdapter(getCalendar().getTime());
    }

    @Override
    protected void loadMoreResults() {
        // Days are added to the provider before the reload, so that the reload works from the
        // wider range of days.
        getAdapterProvider().addMoreDays();
        asyncGetListAdapter();
    }
}
