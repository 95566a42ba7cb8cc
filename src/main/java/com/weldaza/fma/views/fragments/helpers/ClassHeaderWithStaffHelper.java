/*
 * Fills a class header layout with the class name, instructor, date, time, a length and spaces
 * line, and a room line. The data comes from one of three model types: ClassData, ScheduleItem or
 * ClassSchedule. The constructor looks up every view once, and each setup method then writes into
 * those views. All three setup methods go through updateStaffData, which resets the instructor
 * photo, starts its download and sets up the tap that opens the staff info screen. The fragment
 * supplies the strings and resources and the hosting activity. The room view is reused: it shows
 * the room name for ClassData, is hidden for ScheduleItem, and holds the enrollment days for
 * ClassSchedule.
 */
package com.weldaza.fma.views.fragments.helpers;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CircleImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.HttpImageAsync;
import com.weldaza.fma.util.ImageDownloadObserver;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainNavigationActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Component that holds the data for class scheduling header
 */
public class ClassHeaderWithStaffHelper {
    
    /**
     * This section is only enabled or disabled, through setElementsEnabled.
     */
    private ViewGroup staffDateInfo;
    private TextView instructorName;
    private CircleImageView instructorPic;
    private TextView className;
    private TextView classDate;
    private TextView classTime;
    private ViewGroup instructorInfo;
    private TextView classLengthRemainingSpaces;
    private TextView classRoom;
    
    /**
     * Source of strings and resources. Its activity must be a MainNavigationActivity for the
     * instructor photo tap to work.
     */
    private Fragment fragment;
    
    /**
     * Every view is looked up once from rootView, so rootView must contain all of these IDs. The
     * fragment supplies the strings, resources and hosting activity used later.
     */
    public ClassHeaderWithStaffHelper(Fragment fragment, View rootView) {
        this.fragment = fragment;
        staffDateInfo = (ViewGroup)rootView.findViewById(R.id.profile_info);
        instructorInfo = (ViewGroup)rootView.findViewById(R.id.instructor_info);
        instructorName = (TextView)rootView.findViewById(R.id.class_instructor);
        instructorPic = (CircleImageView)rootView.findViewById(R.id.instructor_pic);
        className = (TextView)rootView.findViewById(R.id.className);
        classDate = (TextView)rootView.findViewById(R.id.classDate);
        classTime = (TextView)rootView.findViewById(R.id.classTime);
        classLengthRemainingSpaces = (TextView)rootView.findViewById(R.id.classLengthSpacesLeft);
        classRoom = (TextView) rootView.findViewById(R.id.classRoom);
    }
    
    /**
     * Method that set the values for the staff and class.
     * 
     * @param data Class that contains the staff and class information
     * @param settings Gym settings that control which details are shown
     * @param isSubsInRed true to show a substitute instructor's name in red
     */
    public void setupWithClassData(ClassData data,
            GymSettings settings, boolean isSubsInRed) {
        
        // When mobile signup is off, any state except NotAvailable becomes NotBookable. Below, the
        // state is used only for the reserved check, so a reserved class then counts as not
        // reserved.
        ClassData.ClassRowState state = data.getClassState();
        // A null setting counts as signup not allowed.
        boolean allowMobileSignup = (settings.isAllowMobileSignup() != null &&
                settings.isAllowMobileSignup()) ? true : false;
        
        if(state != ClassData.ClassRowState.NotAvailable &&
                !allowMobileSignup)
            state = ClassData.ClassRowState.NotBookable;            
        
        ClassDescription classDesc = data.getClassDescription();        
        Staff staff = data.getStaff();
        
        if(classDesc != null)
            className.setText(classDesc.getName());
        else
            className.setText("");        
        
        // A null cancel flag counts as not canceled.
        boolean classCanceled = Boolean.TRUE.equals(data.getIsCanceled());
        // ClassData is the only source that passes real substitute and cancel flags to
        // updateStaffData.
        updateStaffData(staff, settings.isInstructorNameAvailable(),
                data.getSubstitute(), classCanceled, isSubsInRed);
        
        // The parts collected here are joined into one line with " | " between them.
        ArrayList<String> classLengthSpacesAvailable = new ArrayList<String>();
        
        if(settings.isClassDurationAvailable()) {
            long startMillis = data.getStartDateTime().getTime();
            long endMillis = data.getEndDateTime().getTime();
            // For example, a class from 18:00 to 19:15 spans 4,500,000 ms, which is 75 minutes
            // after integer division by 60,000.
            long diffMinutes = (endMillis - startMillis) / (60 * 1000);
            classLengthSpacesAvailable.add(fragment.getString(R.string.
                    classDuration, diffMinutes));
        }
        
        // A null capacity or booked count is read as 0, so a class with no capacity set lands in
        // the wait list or full branch.
        int capacity = 0;
        int totalBooked = 0;
        
        if(data.getMaxCapacity() != null)
            capacity = data.getMaxCapacity();
        
        if(data.getTotalBooked() != null)
            totalBooked = data.getTotalBooked();
        
        int leftSpace = capacity - totalBooked;
        
        // Overbooking is clamped: a capacity of 10 with 12 booked gives -2, which becomes 0.
        if(leftSpace < 0)
            leftSpace = 0;
        
        boolean isWaitlistAvailable = (data.getIsWaitlistAvailable() != null 
                && Boolean.TRUE.equals(data.getIsWaitlistAvailable())) ? true : false;
        boolean isReserved = (state == ClassData.ClassRowState.Reserved);
        boolean isLeftSpacesAvailable =
                Boolean.TRUE.equals(settings.isSpaceInClassAvailable()) ? true : false;        
        
        // When spaces remain but the space setting is off, nothing is added. With no spaces left,
        // a class with a wait list that the user has not reserved shows the wait list text. A
        // reserved class, or one without a wait list, shows the full text.
        if(leftSpace > 0) {
            if(isLeftSpacesAvailable)
                classLengthSpacesAvailable.add(fragment.getString(R.string.spacesAvailable,
                        leftSpace));
        } else if(isWaitlistAvailable && !isReserved) {
            classLengthSpacesAvailable.add(fragment.getString(R.string.class_wait_list));
        } else {
            classLengthSpacesAvailable.add(fragment.getString(R.string.class_full));
        }            
        
        String[] lengthSpacesArray = new String[classLengthSpacesAvailable.size()];
        lengthSpacesArray = classLengthSpacesAvailable.toArray(lengthSpacesArray);        
        String lengthSpaces = StringUtil.join(lengthSpacesArray, " | ");        
        classLengthRemainingSpaces.setText(lengthSpaces);
        
        // A fixed pattern with the full weekday name, the full month name and a two-digit day,
        // formatted in the default locale.
        SimpleDateFormat dateFormatter = 
                new SimpleDateFormat("EEEE / MMMM dd");
        DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
        
        classDate.setText(dateFormatter.format(data.getStartDateTime()));
        classTime.setText(timeFormatter.format(data.getStartDateTime()));
        
        // The room line is hidden when the customization flag is set or the room name is null or
        // empty.
        if(ApplicationConstants.CUSTOMIZATION_HIDE_CLASS_ROOM_INFORMATION ||
                (data.getResource() == null || data.getResource().getName() == null
                || "".equals(data.getResource().getName()))) {
            classRoom.setVisibility(View.GONE);
        } else {
            classRoom.setVisibility(View.VISIBLE);
            // parse the room name as HTML so entities in it are displayed correctly
            Spanned classRoomString = Html.fromHtml(data.getResource().getName());
            classRoom.setText(fragment.getString(R.string.class_room, classRoomString));
        }
    }
    
    /**
     * Resets the photo to the placeholder on every call, so a reused header never keeps the
     * previous instructor's picture before the new one arrives. The instructor row is shown only
     * when staff is present and the instructor setting is on.
     */
    private void updateStaffData(Staff staff, boolean isInstructorAvailable,
                                 boolean isSubstitute, boolean classCanceled, boolean isSubsInRed) {
        Resources res = fragment.getResources();
        
        // The tint is set on the view, so it also applies to any image the view shows later.
        instructorPic.setColorFilter(res.getColor(R.color.classDetailTextColor),
                PorterDuff.Mode.SRC_ATOP);
        
        instructorPic.setImageResource(R.drawable.staff_profile);
        
        if(staff != null && isInstructorAvailable) {
            instructorInfo.setVisibility(View.VISIBLE);
            String thumbUrl = staff.getImageUrl();
            if(thumbUrl != null) {
                // The view is tagged with the URL it requested before the download starts.
                instructorPic.setTag(thumbUrl);
                HttpImageAsync req = new HttpImageAsync();
                req.addObserver(new ImageDownloadObserver(thumbUrl, instructorPic));
                req.request(thumbUrl);                
            }
            
            if (classCanceled) {
                // On this path the text color is left unchanged, so it keeps whatever an earlier
                // call set.
                instructorName.setText(R.string.class_cancelled);
            } else {
                if (isSubstitute && isSubsInRed) {
                    instructorName.setTextColor(Color.RED);
                } else {
                    instructorName.setTextColor(res.getColor(R.color.classDetailTextColor));
                }
                // Staff names are parsed as HTML, the same way as the room name.
                instructorName.setText(Html.fromHtml(staff.getName()));
            }
            
            // The cast requires the hosting activity to be a MainNavigationActivity. The staff
            // object captured here is the one shown when the tap happens.
            instructorPic.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ((MainNavigationActivity)fragment.getActivity()).
                        addFragmentToStack(NavigationActivityHelper.
                            getScheduleStaffInfoFragment(fragment.getActivity(), staff));
                    
                }
            });
        } else {
            // Clearing the tap handler stops a reused header from opening the previous instructor.
            instructorInfo.setVisibility(View.GONE);
            instructorName.setText("");            
            instructorPic.setOnClickListener(null);            
        }
    }
    
    /**
     * Enables or disables the staff and date info section.
     * 
     * @param enabled true to enable and false otherwise.
     */
    public void setElementsEnabled(boolean enabled) {
        staffDateInfo.setEnabled(enabled);
    }
    
    public void setupWithScheduleItem(ScheduleItem scheduleItem, 
                                      GymSettings settings) {
        Staff staff = scheduleItem.getStaff();
        // Schedule items carry no substitute or cancel flags, so false is passed for both, along
        // with false for the red highlight.
        updateStaffData(staff, settings.isInstructorNameAvailable(), false, false, false);
        
        className.setText(scheduleItem.getSessionType() != null ? scheduleItem.getSessionType().getName() : "");
        
        SimpleDateFormat dateFormatter = 
                new SimpleDateFormat("EEEE / MMMM dd");
        DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
        
        classDate.setText(dateFormatter.format(scheduleItem.getStartDateTime()));
        // With no end time, the text ends in a dangling "start - ".
        classTime.setText(String.format("%s - %s", 
                                        timeFormatter.format(scheduleItem.getStartDateTime()), 
                                        scheduleItem.getEndDateTime() != null ? timeFormatter.format(scheduleItem.getEndDateTime()) : ""));
        // Schedule items have no room, so the line is always hidden.
        classRoom.setVisibility(View.GONE);
        
        SessionType scheduleItemSessionType = scheduleItem.getSessionType();
        // The session type's default length takes priority. A null type or a null length gives 0,
        // which falls back to the actual span when the end is known: 9:00 to 9:45 gives 45.
        int timeLength = scheduleItemSessionType != null ?
            (scheduleItemSessionType.getDefaultTimeLength() != null ?
                    scheduleItemSessionType.getDefaultTimeLength() : 0) : 0;
        
        // The minute span is narrowed to int to match the length taken from the session type.
        if(timeLength == 0 && scheduleItem.getEndDateTime() != null) {
            long startMillis = scheduleItem.getStartDateTime().getTime();
            long endMillis = scheduleItem.getEndDateTime().getTime();
            long diffMinutes = (endMillis - startMillis) / (60 * 1000);
            timeLength = (int)diffMinutes;
        }
        
        classLengthRemainingSpaces.setText(fragment.getString(R.string.classDuration, 
                timeLength));
    }

    public void setupWithClassSchedule(ClassSchedule data, 
                                       GymSettings settings) {
        Staff staff = data.getStaff();
        ClassDescription desc = data.getClassDescription();
        // Like schedule items, class schedules pass false for the substitute, cancel and red
        // flags.
        updateStaffData(staff, settings.isInstructorNameAvailable(), false, false, false);
        if(desc != null)
            className.setText(desc.getName());
        else
            className.setText("");
        
        // The date range uses the locale's short date style, unlike the fixed pattern in the other
        // setup methods.
        DateFormat dateFormatter =
                DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

        String startTime;
        if(data.getStartTime() != null) {
            startTime = timeFormatter.format(data.getStartTime());
        } else {
            // A missing start time is replaced by the "to be decided" text, for example "TBD text
            // - 10:00". A missing end time gives an empty end, so the result ends in " - ".
            startTime = fragment.getString(R.string.enrollment_time_tdb);
        }
        
        String endTime;
        if(data.getEndTime() != null) {
            endTime = timeFormatter.format(data.getEndTime());
        } else {
            endTime = "";
        }
        
        String enrollmentTime = String.format("%s - %s", startTime, endTime);
        classDate.setText(String.format("%s - %s", 
                dateFormatter.format(data.getStartDate()),
                dateFormatter.format(data.getEndDate())));
        classTime.setText(enrollmentTime);

        // update the enrollment days text view
        updateEnrollmentDays(data);
        
        if(settings.isClassDurationAvailable()) {
            // A missing time counts as 0 ms, and the end counts only with a start, so a missing
            // time gives a difference that is not positive. Such a result leaves the duration
            // text empty while the view stays visible.
            long startMillis = 0;
            if(data.getStartTime() != null)
                startMillis = data.getStartTime().getTime();
            
            long endMillis = 0;
            if(data.getEndTime() != null && data.getStartTime() != null)
                endMillis = data.getEndTime().getTime();
            
            long diffMinutes = (endMillis - startMillis) / (60 * 1000);
            String classLength = "";
            if(diffMinutes > 0) {
                classLength = fragment.getString(R.string.classDuration,
                        diffMinutes);
            }
            
            classLengthRemainingSpaces.setVisibility(View.VISIBLE);
            classLengthRemainingSpaces.setText(classLength);
        } else {
            classLengthRemainingSpaces.setVisibility(View.GONE);
            classLengthRemainingSpaces.setText("");
        }
    }

    /**
     * Collects the short names of the flagged days in order from Monday to Sunday. Monday,
     * Wednesday and Friday flagged, for example, give their three names joined by " - ".
     */
    protected void updateEnrollmentDays(ClassSchedule data) {
        ArrayList<String> days = new ArrayList<String>();
        // day indexes run from 0 (Monday) to 6 (Sunday)
        if(data.getDayMonday()) {
            days.add(DateFormatHelper.getShortDayName(0));
        }

        if(data.getDayTuesday()) {
            days.add(DateFormatHelper.getShortDayName(1));
        }

        if(data.getDayWednesday()) {
            days.add(DateFormatHelper.getShortDayName(2));
        }

        if(data.getDayThursday()) {
            days.add(DateFormatHelper.getShortDayName(3));
        }

        if(data.getDayFriday()) {
            days.add(DateFormatHelper.getShortDayName(4));
        }

        if(data.getDaySaturday()) {
            days.add(DateFormatHelper.getShortDayName(5));
        }

        if(data.getDaySunday()) {
            days.add(DateFormatHelper.getShortDayName(6));
        }
        
        String[] daysArray = new String[days.size()];
        daysArray = days.toArray(daysArray);        
        String daysString = StringUtil.join(daysArray, " - ");
        classRoom.setText(daysString);
    }
}
