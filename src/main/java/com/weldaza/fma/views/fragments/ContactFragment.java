/*
 * Shows a gym's contact details as a tappable list. onResume first fills the list from the gym
 * info already held by the CredentialsManager, then starts a server request under a modal progress
 * dialog. The request's listener rebuilds the list from the returned contact. initContactList
 * turns one Contact into ordered ContactInfo rows: logo, optional business name, address, hours,
 * comments, phone, email, website and extra links. The field asyncGetGymInfoRequest is set when a
 * request starts and cleared by either callback, and onStop uses it to cancel a request that is
 * still pending.
 */
package com.weldaza.fma.views.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.ExtraLink;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.views.ContactInfo;
import com.weldaza.fma.model.views.ContactInfo.ContactInfoType;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.AsyncGetGymInfoRequest;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.ContactArrayAdapter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays the contact information in a list.
 */
public class ContactFragment extends ListFragment {

    private static final String TAG = ContactFragment.class.getSimpleName();

    protected Handler mHandler = new Handler();

    private DialogHelper dialogHelper;

    /**
     * Holds the request from the latest asyncGetContact call; both listener callbacks reset it to
     * null, so a non-null value means a request may still be running.
     */
    private AsyncGetGymInfoRequest asyncGetGymInfoRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The dialog helper is created here, which runs before onResume, so asyncGetContact can
        // already show its progress dialog.
        super.onActivityCreated(savedInstanceState);

        // initialize the dialog helper
        dialogHelper = new DialogHelper(getActivity());
    }

    /**
     * Shows the cached contact info and async asks for fresh contact info
     */
    @Override
    public void onResume() {
        super.onResume();

        Application application = (Application) getActivity().getApplication();
        CredentialsManager credentialsManager = application.getCredentialsManager();

        Contact contact = null;

        // With no cached gym info, or a gym info without a contact, the list is left without an
        // adapter until the server answers.
        if (credentialsManager.getGymInfo() != null) {
            contact = credentialsManager.getGymInfo().getContact();
        }

        if (contact == null) {
            setListAdapter(null);
        } else {
            setListAdapter(new ContactArrayAdapter(getActivity(), initContactList(contact)));
        }

        // The request is sent on every resume, even when cached rows were just shown, so a
        // successful answer always replaces them.
        asyncGetContact(credentialsManager);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ContactInfo contactInfo = (ContactInfo) l.getItemAtPosition(position);

        // Only address rows react to taps here. For an address "1 Main St", Uri.encode yields
        // "1%20Main%20St" and the intent data becomes "geo:0,0?q=1%20Main%20St", which asks a maps
        // app to search for that text.
        if (contactInfo.getType() == ContactInfoType.ContactMap) {
            String uri = String.format("geo:0,0?q=%s", Uri.encode(contactInfo.getInfo()));
            getActivity().startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The analytics session opened here is closed in onStop, so the two calls stay paired with
        // the fragment's visible lifetime.
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(getActivity());

        // stop the tasks that may be active
        if (asyncGetGymInfoRequest != null) {
            asyncGetGymInfoRequest.cancel();

            dialogHelper.hideModalProgressDialog();
        }
    }

    /**
     * Starts a gym info request tagged "getContact" for the current gym id, then shows the modal
     * dialog that the listener hides on success or error; the field is overwritten without
     * cancelling any earlier request.
     */
    protected void asyncGetContact(CredentialsManager credentialsManager) {
        asyncGetGymInfoRequest = new AsyncGetGymInfoRequest("getContact", credentialsManager.getGymId(), credentialsManager);
        asyncGetGymInfoRequest.execute(createAysncGetGymInfoListener());

        dialogHelper.showModalProgressDialog();
    }

    /**
     * Creates the listener callback that fires when the getGymInfo operation of the api succeeds or fails.
     * @return a callback for the event on success or failure
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GymInfo> createAysncGetGymInfoListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GymInfo>() {
            @Override
            public void onServerRequestTaskComplete(GymInfo gymInfo, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetGymInfo response=" + gymInfo);
                }

                // Cleared first so a later onStop does not cancel a finished request or hide the
                // dialog a second time.
                asyncGetGymInfoRequest = null;

                // The rows come from the returned contact, but initContactList still reads the
                // hide-map setting from the gym info cached in the CredentialsManager.
                setListAdapter(new ContactArrayAdapter(getActivity(), initContactList(gymInfo.getContact())));

                dialogHelper.hideModalProgressDialog();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetGymInfo error=" + exception);
                }

                asyncGetGymInfoRequest = null;

                dialogHelper.hideModalProgressDialog();

                // On error the rows already shown, cached or empty, are kept and only the
                // connection error dialog is added.
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * Builds the list of contact info from the given contact.
     *
     * @param contact Contact
     * @return a list of contact info
     */
    private List<ContactInfo> initContactList(Contact contact) {
        // Rows are appended in a fixed order, and every optional row is skipped when its source
        // text is null or empty, so the list is never shorter than the single logo row.
        List<ContactInfo> list = new ArrayList<ContactInfo>();
        ContactInfo contactInfo;
        String info;

        // first add the normal logo graphic
        contactInfo = new ContactInfo();
        contactInfo.setType(ContactInfoType.ContactLogo);
        list.add(contactInfo);

        // get the gym name
        Application application = (Application) getActivity().getApplication();
        // The hide-map setting comes from the cached gym info, not from the contact passed in.
        GymSettings gymSettings = application.getCredentialsManager().getGymInfo().getSettings();
        Gym selectedGym = application.getSelectedGym();
        String gymName = null;
        // The selected gym's studio name is used when it is set and non-empty; otherwise the app
        // name string stands in.
        if (selectedGym != null && selectedGym.getStudio() != null && !"".equals(selectedGym.getStudio())) {
            gymName = selectedGym.getStudio();
        } else {
            gymName = getString(R.string.app_name);
        }

        // add the contact name.
        if (ApplicationConstants.CUSTOMIZATION_SHOW_CONTACT_TITLE) {
            contactInfo = new ContactInfo();
            contactInfo.setType(ContactInfoType.ContactBussinessName);
            contactInfo.setTitle(gymName);
            list.add(contactInfo);
        }

        // add the address info
        info = contact.getAddress();

        // A null hideMap counts as showing the map, so the address row is dropped only when the
        // setting is explicitly true and there is an address.
        if (gymSettings.getHideMap() == null || !gymSettings.getHideMap()) {
            if (info != null && !"".equals(info)) {
                contactInfo = new ContactInfo();
                contactInfo.setInfo(info);
                contactInfo.setTitle(getString(R.string.contact_title_address));
                contactInfo.setType(ContactInfoType.ContactMap);
                list.add(contactInfo);
            }
        }

        // add the hours
        StringBuilder builder = new StringBuilder();
        info = contact.getMonday();
        if (info != null && !"".equals(info)) {
            // Each non-empty day adds one line of upper-cased short day name, a space, a run of
            // tabs and the hours, ending with a newline; Tuesday, Friday and Saturday use five
            // tabs and the other days four, which lines up the hours column. Day indices 0 to 6
            // pair with Monday to Sunday.
            builder.append(String.format("%1$s \t\t\t\t%2$s", DateFormatHelper.getShortDayName(0).toUpperCase(), info));
            builder.append("\n");
        }
        info = contact.getTuesday();
        if (info != null && !"".equals(info)) {
            builder.append(String.format("%1$s \t\t\t\t\t%2$s", DateFormatHelper.getShortDayName(1).toUpperCase(), info));
            builder.append("\n");
        }
        info = contact.getWednesday();
        if (info != null && !"".equals(info)) {
            builder.append(String.format("%1$s \t\t\t\t%2$s", DateFormatHelper.getShortDayName(2).toUpperCase(), info));
            builder.append("\n");
        }
        info = contact.getThursday();
        if (info != null && !"".equals(info)) {
            builder.append(String.format("%1$s \t\t\t\t%2$s", DateFormatHelper.getShortDayName(3).toUpperCase(), info));
            builder.append("\n");
        }
        info = contact.getFriday();
        if (info != null && !"".equals(info)) {
            builder.append(String.format("%1$s \t\t\t\t\t%2$s", DateFormatHelper.getShortDayName(4).toUpperCase(), info));
            builder.append("\n");
        }
        info = contact.getSaturday();
        if (info != null && !"".equals(info)) {
            builder.append(String.format("%1$s \t\t\t\t\t%2$s", DateFormatHelper.getShortDayName(5).toUpperCase(), info));
            builder.append("\n");
        }
        info = contact.getSunday();
        if (info != null && !"".equals(info)) {
            builder.append(String.format("%1$s \t\t\t\t%2$s", DateFormatHelper.getShortDayName(6).toUpperCase(), info));
            builder.append("\n");
        }

        // toString never returns null; the string is empty only when no day had hours, in which
        // case no hours row is added. Otherwise the text keeps the final newline.
        info = builder.toString();
        if (info != null && !"".equals(info)) {
            contactInfo = new ContactInfo();
            contactInfo.setType(ContactInfoType.ContactNormal);
            contactInfo.setInfo(info);
            contactInfo.setTitle(getString(R.string.contact_title_hours));
            list.add(contactInfo);
        }

        // add the comments
        info = contact.getComments();
        if (info != null && !"".equals(info)) {
            contactInfo = new ContactInfo();
            contactInfo.setType(ContactInfoType.ContactNormal);
            contactInfo.setInfo(info);
            contactInfo.setTitle(getString(R.string.contact_title_comments));
            list.add(contactInfo);
        }

        // add the phone number
        info = contact.getPhone();
        if (info != null && !"".equals(info)) {
            contactInfo = new ContactInfo();
            contactInfo.setType(ContactInfoType.ContactPhone);
            contactInfo.setInfo(info);
            // The phone title is a formatted string resource that takes the number as its
            // argument.
            contactInfo.setTitle(getString(R.string.contact_title_phone, info));
            list.add(contactInfo);
        }

        // add the email
        info = contact.getEmail();
        if (info != null && !"".equals(info)) {
            contactInfo = new ContactInfo();
            contactInfo.setType(ContactInfoType.ContactEmail);
            contactInfo.setInfo(info);
            contactInfo.setTitle(getString(R.string.contact_title_email));
            list.add(contactInfo);
        }

        // add the website
        info = contact.getWebsite();
        if (info != null && !"".equals(info)) {
            contactInfo = new ContactInfo();
            // Website and extra links share the button row type, with the URL kept in info.
            contactInfo.setType(ContactInfoType.ContactButton);
            contactInfo.setInfo(info);
            contactInfo.setTitle(getString(R.string.contact_title_website));
            list.add(contactInfo);
        }

        // add the extra links
        List<ExtraLink> extraLinks = contact.getExtraLinks();
        // Each extra link becomes its own button row, labelled by the link's label and in list
        // order.
        if (extraLinks != null && extraLinks.size() > 0) {
            for (ExtraLink extraLink : extraLinks) {
                contactInfo = new ContactInfo();
                contactInfo.setType(ContactInfoType.ContactButton);
                contactInfo.setInfo(extraLink.getUrl());
                contactInfo.setTitle(extraLink.getLabel());
                list.add(contactInfo);
            }
        }

        return list;
    }
}
