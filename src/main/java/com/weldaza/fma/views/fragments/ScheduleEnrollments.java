/*
 * Workshop schedule screen built on ScheduleMainAbstract: it hides the calendar, sets it to now
 * and loads the list through an AsyncWorkshopsAdapterProvider built from tabData.
 */
package com.weldaza.fma.views.fragments;

import android.widget.BaseAdapter;

import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncWorkshopsAdapterProvider;

import java.util.Date;

public class ScheduleEnrollments extends ScheduleMainAbstract<AsyncWorkshopsAdapterProvider> {
	@Override
	public void onAsyncCallSuccess(AsyncListAdapterProvider<?, ?> provider, BaseAdapter adapter) {
		super.onAsyncCallSuccess(provider, adapter);
	}

	@Override
	protected void setupScheduleAdapters() {
		showCalendar(false);
		getCalendar().setTime(new Date());
		AsyncWorkshopsAdapterProvider provider = new AsyncWorkshopsAdapterProvider(getActivity(),
				getCredentialsManager(), tabData);
		setAdapterProvider(provider);
		// Loading starts from the current moment set on the calendar above.
		asyncGetListAdapter(getCalendar().getTime());
	}
}
