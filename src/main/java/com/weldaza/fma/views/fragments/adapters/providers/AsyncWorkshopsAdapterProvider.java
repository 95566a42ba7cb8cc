/*
 * Supplies the workshops list: createRequest builds a GetEnrollments request from the credentials
 * manager, the start date and the tab's program IDs, and the base class's start call executes it.
 * When the response arrives, the base class calls createListAdapter, which sorts the enrollments
 * by date and wraps them with the gym settings. Tapping a row opens the enrollment detail screen
 * for that single item.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetEnrollmentsRequest;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.EnrollmentsArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class AsyncWorkshopsAdapterProvider extends
		AsyncListAdapterProvider<SoapMessageBuilder.GetEnrollmentsParam, GetEnrollmentsResponse> {

	private CredentialsManager credentialsManager;

	public AsyncWorkshopsAdapterProvider(Context ctx, CredentialsManager credentialsMgr, MBOTab mboData) {
		super(ctx, mboData);
		credentialsManager = credentialsMgr;
	}

	@Override
	protected String getErrorMessageFromException(Exception exception) {
		return exception.getMessage();
	}

	@Override
	protected ArrayAdapter<?> createListAdapter(
			GetEnrollmentsResponse response) {
		// The list returned by getEnrollments is sorted in place below, so the rows appear
		// oldest-to-newest according to the response's comparator.
		ArrayList<ClassSchedule> list = (ArrayList<ClassSchedule>) response
				.getEnrollments();
		GymSettings settings = credentialsManager.getGymInfo().getSettings();
		Collections.sort(list, GetEnrollmentsResponse.getClassScheduleByDate());
		return new EnrollmentsArrayAdapter(
				getContext(), list, settings);
	}

	@Override
	protected AsyncSoapServerRequestTask<SoapMessageBuilder.GetEnrollmentsParam, GetEnrollmentsResponse> createRequest() {
		// startDate is read here, when the request is built, so setDateParam must be called before
		// the request starts for the date to apply.
		return new AsyncGetEnrollmentsRequest("GetEnrollments",
				credentialsManager, startDate, getMboTab().getProgramIDs());
	}

	@Override
	public Fragment getFragmentFromListPosition(ListView listView, int position) {
		// The item is read back from the list view's own adapter at the tapped position, then
		// wrapped in a one-element list so the detail fragment opens index 0 with no neighbouring
		// entries.
		ClassSchedule item = (ClassSchedule) listView.getAdapter().getItem(position);
		ArrayList<ClassSchedule> list = new ArrayList<ClassSchedule>();
		list.add(item);
		return NavigationActivityHelper.getEnrollmentDetailFragment(list, 0);
	}
}
