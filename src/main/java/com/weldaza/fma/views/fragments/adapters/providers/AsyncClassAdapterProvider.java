/*
 * Loads a class schedule one window of days at a time and marks the classes the client has booked
 * or is waitlisted for. createRequest makes a new two-count latch, starts the waitlist and visits
 * requests, and returns the classes request for the same date window. Each side request counts the
 * latch down once, on success, on error, or straight away when no client ID is set.
 * waitForOtherThreads waits on that latch for up to 10 seconds, and createListAdapter reads the
 * lists those requests fill. setDateParam starts over from a new date and clears the list on the
 * next result, while addMoreDays moves the window so later results are appended to the same
 * adapter. The window length comes from the gym's classes-days-ahead setting, or 7 when that is
 * missing.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesSQLRequest;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.ClassArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A subclass of AsyncListAdapterProvider that retrieves a list of classes.
 */
public class AsyncClassAdapterProvider extends AsyncListAdapterProvider<SoapMessageBuilder.GetClassesParam, GetClassesResponse> {

    private String TAG = getClass().getSimpleName();
    private CredentialsManager credentialsManager;
    /**
     * Kept so a load that starts while the previous one is still running can cancel it.
     */
    private AsyncGetClientScheduleRequest asyncGetVisitsRequest;
    private AsyncGetWaitlistEntriesSQLRequest asyncGetWaitlistEntriesRequest;
    /**
     * Filled by the request listeners, cleared when each load starts, and read in
     * createListAdapter.
     */
    private List<Visit> clientVisits = new ArrayList<Visit>();
    private List<WaitlistEntry> clientWaitlist = new ArrayList<WaitlistEntry>();
    /**
     * Replaced by each createRequest; its count of 2 is one for the waitlist request and one for
     * the visits request.
     */
    private CountDownLatch countdown;
    /**
     * Days from startDate to the first day of the current window; addMoreDays adds daysAhead to it
     * and setDateParam resets it to 0.
     */
    private int daysOffset = 0;
    /**
     * True from setDateParam until the next adapter build, so only the first window after a date
     * change starts from an empty list.
     */
    private boolean shouldClearList = true;

    // Adapter sections are the dates of the classes in that section. This is the format for
    // each section date.
    private DateFormat formatter = new SimpleDateFormat("EEEE / MMMM dd");
    
    /**
     * Read once at construction and handed to a newly created ClassArrayAdapter; the other methods
     * read the settings again each time.
     */
    private GymSettings gymSettings;
    
    /**
     * Creates a class list provider.
     */
    public AsyncClassAdapterProvider(Context ctx, CredentialsManager credentialsMgr, MBOTab mboTab) {
        super(ctx, mboTab);
        credentialsManager = credentialsMgr;
        gymSettings = (credentialsMgr.getGymInfo() != null) ? credentialsMgr.getGymInfo().getSettings() : null;
    }
    
    @Override
    protected String getErrorMessageFromException(Exception exception) {
        return exception.getMessage();
    }
    
    @Override
    protected void waitForOtherThreads() {
        try {
            // Wait up to 10 seconds for the visits and waitlist requests.
            countdown.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected BaseAdapter createListAdapter(GetClassesResponse response) {
        // Copied so the response's list is not sorted or changed in place.
        final ArrayList<ClassData> newSetOfClasses = new ArrayList<ClassData>(response.getClasses());
        
        // Sort the classes by class date.
        Collections.sort(newSetOfClasses, GetClassesResponse.getClassDataComparatorByDate());
        
        // Stays false when there are no MBO settings.
        Boolean isSubsInRed = false;
        if (credentialsManager.getMBOSettings() != null) {
            isSubsInRed = credentialsManager.getMBOSettings().getSubsInRed();
        }
        
        int daysAhead = 7;
        GymSettings settings = null;
        
        if (credentialsManager.getGymInfo() != null)
            settings = credentialsManager.getGymInfo().getSettings();
        
        if ((settings != null) && (settings.getClassesDaysAhead() != null)) {
        	daysAhead = settings.getClassesDaysAhead();
        }
        
        Integer classID;
        // For each visit only the first class with the same ID is marked as a reservation and gets
        // a one-element visit list, because of the break.
        for (Visit visit : clientVisits) {
            classID = visit.getClassID();
            for (ClassData classData : newSetOfClasses) {
              if (classID.equals(classData.getId())) {
                  classData.setIsReservation(Boolean.TRUE);
                  classData.setVisitId(visit.getClassID().longValue());
                  List<Visit> visits = new ArrayList<Visit>();
                  visits.add(visit);
                  classData.setVisits(visits);
                  break;
              }
            }
        }

        // Runs after the visit loop, so for a class that matches both, the waitlist entry's ID
        // replaces the visit ID set above.
        for (WaitlistEntry waitlistEntry : clientWaitlist) {
            classID = waitlistEntry.getClassID();
            for (ClassData classData : newSetOfClasses) {
                if (classID.equals(classData.getId())) {
                    classData.setVisitId(waitlistEntry.getID().longValue());
                    classData.setWaitlistEntry(waitlistEntry);
                    break;
                }
            }
        }
        
        // Reuses the adapter from earlier windows so new days are appended to it, not put in a new
        // list.
        ClassArrayAdapter listAdapter = (ClassArrayAdapter) getAdapter();
        
        if (listAdapter == null) {
            listAdapter = new ClassArrayAdapter(getContext(), new ArrayList<ClassData>(), gymSettings, isSubsInRed);
        }
        
        if (shouldClearList) {
            // Clear the list on the first request after the start date was set,
            // later requests append to it.
            listAdapter.clear();
            // Later results from addMoreDays add to the list until the date is set again.
            shouldClearList = false;
        }
        
        // Build each section of the list, these sections are dates of the classes.
        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(startDate);
        // The window starts at startDate plus daysOffset, so with an offset of 7 and daysAhead of
        // 7 the sections cover days 7 to 13 after the start date.
        startDateCalendar.add(Calendar.DAY_OF_YEAR, daysOffset);
        
        // One section label per day of the window, including days with no classes.
        String[] sections = new String[daysAhead];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = formatter.format(startDateCalendar.getTime());
            startDateCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Add the new sections and classes.
        listAdapter.addSections(sections);
        listAdapter.addAllItems(newSetOfClasses);
        
        return listAdapter;
    }
    
    /**
     * Only moves the window forward; the classes for those days are fetched when the next request
     * is created.
     */
    public void addMoreDays() {
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null)
            settings = credentialsManager.getGymInfo().getSettings();
        int daysAhead = 7;
        if ((settings != null) && (settings.getClassesDaysAhead() != null)) {
            daysAhead = settings.getClassesDaysAhead();
        }
        // With daysAhead 7, successive calls move the offset from 0 to 7, then 14.
        daysOffset += daysAhead;
    }
    
    @Override
    public void setDateParam(Date date) {
        super.setDateParam(date);
        // The new date clears the list on the next result and moves the window back to its start.
        shouldClearList = true;
        daysOffset = 0;
    }
    
    @Override
    protected AsyncSoapServerRequestTask<SoapMessageBuilder.GetClassesParam, GetClassesResponse> createRequest() {
        // Must exist before asyncGetWaitlist, since with no client ID that call counts down at
        // once.
        countdown = new CountDownLatch(2);
        asyncGetWaitlist();
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null)
            settings = credentialsManager.getGymInfo().getSettings();
        
        int daysAhead = 7;
        if ((settings != null) && (settings.getClassesDaysAhead() != null)) {
          daysAhead = settings.getClassesDaysAhead();
        }
        
        //only fetch visits for days returned by getClasses
        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(startDate);
        startDateCalendar.add(Calendar.DAY_OF_YEAR, daysOffset);
        
        Calendar endDateCalendar = Calendar.getInstance();
        endDateCalendar.setTime(startDateCalendar.getTime());
        // The end day is inclusive, so daysAhead of 7 covers the start day and the six after it,
        // matching the sections built in createListAdapter.
        endDateCalendar.add(Calendar.DAY_OF_YEAR, daysAhead - 1);
        
        // Visits are fetched for the same window as the classes, so only those days' bookings are
        // matched.
        asyncGetVisits(startDateCalendar.getTime(), endDateCalendar.getTime());
        
        return new AsyncGetClassesRequest("GetClasses", credentialsManager, startDateCalendar.getTime(), endDateCalendar.getTime(), getMboTab().getProgramIDs());
    }
    
    private void asyncGetWaitlist() {
        // Stops an earlier waitlist request before its results are cleared.
        if (asyncGetWaitlistEntriesRequest != null) {
            asyncGetWaitlistEntriesRequest.cancel();
        }
        
        clientWaitlist.clear();
        if (credentialsManager.getClientId() != null) {
        	asyncGetWaitlistEntriesRequest = new AsyncGetWaitlistEntriesSQLRequest("GetWaitlistEntries", credentialsManager);
        	asyncGetWaitlistEntriesRequest.execute(createAysncWaitlistListener());
        } else {
        	// With no client ID there is nothing to fetch; counting down keeps the wait from
        	// running the full 10 seconds.
        	asyncGetWaitlistDone();
        }
    }
    
    private AsyncServerRequestTask.ServerRequestTaskListener<GetWaitlistEntriesResponse> createAysncWaitlistListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetWaitlistEntriesResponse>() {
          @Override
          public void onServerRequestTaskComplete(GetWaitlistEntriesResponse response, String taskTag) {
              if (LogConstants.DEBUG) {
                  Log.d(TAG, "GetWaitlistEntries response=" + response);
              }

              // The entries are added before counting down, so they are in place when the wait is
              // released.
              clientWaitlist.addAll(response.getWaitlistEntries());
              asyncGetWaitlistDone();
          }

          @Override
          public void onServerRequestTaskError(Exception exception,
                  String taskTag) {
              // A failed request still counts down and leaves the waitlist empty, so classes show
              // no waitlist state.
              asyncGetWaitlistDone();
          }
        };
    }

    private void asyncGetWaitlistDone() {
        countdown.countDown();
    }
    
    private void asyncGetVisits(final Date startDate, final Date endDate) {
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }
        
        // Cleared before the new request so visits from different windows do not mix.
        clientVisits.clear();
        
        if (credentialsManager.getClientId() != null) {
        	asyncGetVisitsRequest = new AsyncGetClientScheduleRequest("GetVisits", credentialsManager, credentialsManager.getClientId(), startDate, endDate);
        	asyncGetVisitsRequest.execute(createAysncGetVisitsListener());
        } else {
            // With no client ID the visits count is released at once.
            asyncGetVisitsDone();
        }
    }
    
    private AsyncServerRequestTask.ServerRequestTaskListener<GetVisitsResponse> createAysncGetVisitsListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetVisitsResponse>() {
          @Override
          public void onServerRequestTaskComplete(GetVisitsResponse response, String taskTag) {
              if (LogConstants.DEBUG) {
                  Log.d(TAG, "GetVisits response=" + response);
              }

              // The visits are added before counting down, for the same reason as the waitlist
              // entries.
              clientVisits.addAll(response.getVisits());
              asyncGetVisitsDone();
          }

          @Override
          public void onServerRequestTaskError(Exception exception, String taskTag) {
              // On error the latch is still released and no classes are marked as reservations.
              asyncGetVisitsDone();
          }
        };
    }

    private void asyncGetVisitsDone() {
        countdown.countDown();
    }
  
    /** 
     * Returns a class detail fragment for the class at the given list position, or null
     * if the item is not a class or the class is canceled or not available.
     */
    @Override
    public Fragment getFragmentFromListPosition(final ListView listView, final int position) {
        // The row can be a section header, not a ClassData.
        Object itemObj = listView.getAdapter().getItem(position);
        
        if (itemObj instanceof ClassData) {
            ClassData item = (ClassData) itemObj;
            // A null canceled flag counts as not canceled.
            boolean classCanceled = Boolean.TRUE.equals(item.getIsCanceled());
            boolean showClassDetails = !classCanceled && !ClassData.ClassRowState.NotAvailable.equals(item.getClassState());
            
            if (showClassDetails) {
                ArrayList<ClassData> list = new ArrayList<ClassData>();
                list.add(item);
                // The detail screen gets a one-class list, opened at index 0.
                return NavigationActivityHelper.getClassDetailFragment(list, 0);
            }
        }
        
        return null;
    }
  }
