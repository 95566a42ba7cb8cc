/*
 * Loads the appointment (session) types for the tab's programs through a SOAP request and turns
 * the response into a sectioned list adapter. createRequest builds the request from the
 * credentials and the tab's program IDs. createListAdapter copies the returned types and reads the
 * description line count from the gym settings, falling back to 0, which hides descriptions, when
 * gym info or settings are missing. getFragmentFromListPosition maps a tapped session type to its
 * appointment-times screen.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetSessionTypesSQLRequest;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.SessionTypesSectionAdapter;

import java.util.ArrayList;

/**
 * Adapter provider for appointment types (a.k.a. session types).
 */
public class AsyncApointmentsAdapterProvider extends AsyncListAdapterProvider<SoapMessageBuilder.GetSessionTypesParam, GetSessionTypesResponse> {
    
    /**
     * Supplies the request credentials and the gym settings read when building the adapter.
     */
    private CredentialsManager credentialsManager;
    
    public AsyncApointmentsAdapterProvider(Context ctx, CredentialsManager credentialsMgr, MBOTab mboTab) {
        super(ctx, mboTab);
        credentialsManager = credentialsMgr;
    }

    @Override
    protected String getErrorMessageFromException(Exception exception) {
        // The exception's message is passed on as is, so it can be null when the exception carries
        // none.
        return exception.getMessage();
    }
    
    @Override
    protected BaseAdapter createListAdapter(GetSessionTypesResponse response) {
        // Copies the response's types so the adapter holds its own list.
        ArrayList<SessionType> appointmentTypeArrayList = new ArrayList<SessionType>(response.getSessionTypes());
        // Stays 0, which hides descriptions, unless gym settings give a value.
        int appointmentDescriptionLines = 0;
        GymSettings gymSettings = null;
                
        if (credentialsManager.getGymInfo() != null)
            gymSettings = credentialsManager.getGymInfo().getSettings();
        
        if (gymSettings != null)
            appointmentDescriptionLines = gymSettings.getAppointmentsDescriptionLines();
        
        return new SessionTypesSectionAdapter(getContext(), appointmentTypeArrayList, appointmentDescriptionLines);
    }

    @Override
    protected AsyncSoapServerRequestTask<SoapMessageBuilder.GetSessionTypesParam, GetSessionTypesResponse> createRequest() {
        // Limits the session types fetched to the programs of this provider's tab.
        return new AsyncGetSessionTypesSQLRequest("GetSessionTypes", credentialsManager, getMboTab().getProgramIDs());
    }

    @Override
    public Fragment getFragmentFromListPosition(ListView listView, int position) {
        // The row can be a section header, not a SessionType.
        final Object listItem = listView.getAdapter().getItem(position);        
        Fragment actionFragment = null;
        
        // Headers and any other non-SessionType rows give null, so tapping them opens nothing.
        if (listItem instanceof SessionType) {
            SessionType item = (SessionType)listItem;
            actionFragment = NavigationActivityHelper.getAppointmentTimesFragment(item);
        }
        
        return actionFragment;
    }
}
