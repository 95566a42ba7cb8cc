/*
 * Shows a student's class enrollments as rows listing class name, trainer, date range, time span
 * and weekdays. getView inflates enrollment_row only when there is no recycled view, createHolder
 * caches its text views in the tag and fixes trainer visibility from the gym settings, and
 * bindView refills every field on each call. The time and date formatters are built once in the
 * constructor and reused for all rows.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.StringUtil;

import java.text.DateFormat;
import java.util.List;
import java.util.Set;

public class EnrollmentsArrayAdapter  extends ArrayAdapter<ClassSchedule>{
	
	private Context context; 
	private GymSettings gymSettings;
	
	/**
	 * Times use the helper's supported format; dates use the locale's short date style.
	 */
	private final DateFormat timeFormatter;
    private final DateFormat dateFormatter;
	
	public EnrollmentsArrayAdapter(Context context, List<ClassSchedule> objects, GymSettings gymSettings) {
		super(context, 0, objects);
		
		this.context = context;
		this.gymSettings = gymSettings;

		timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
		dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        Context ctx = getContext();
        
        if(convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    		convertView = inflater.inflate(R.layout.enrollment_row, parent, false);
    		
    		createHolder(convertView);
        }
        
        bindView(position, convertView, parent);
        
        return convertView;
	}
	
	public void createHolder(View convertView) {
		EnrollmentHolder holder = new EnrollmentHolder();
		
		holder.enrollmentName = (TextView)convertView.findViewById(R.id.enrollment_name);
		holder.enrollmentTrainer = (TextView) convertView.findViewById(R.id.enrollment_trainer);
		holder.enrollmentDateRange = (TextView) convertView.findViewById(R.id.enrollment_date_range);
        holder.enrollmentTime = (TextView) convertView.findViewById(R.id.enrollment_time);
        holder.enrollmentDaysOfWeek = (TextView) convertView.findViewById(R.id.enrollment_days_of_week);
        holder.row = convertView.findViewById(R.id.class_row);
		
		// isInstructorNameAvailable returns a Boolean, so null counts as unavailable; INVISIBLE
		// keeps the trainer's space in the layout, and the choice is made once per inflated view,
		// not per bind.
		if(gymSettings.isInstructorNameAvailable() != null
				&& gymSettings.isInstructorNameAvailable()) {
			holder.enrollmentTrainer.setVisibility(View.VISIBLE);
		} else {
			holder.enrollmentTrainer.setVisibility(View.INVISIBLE);
		}
		
		convertView.setTag(holder);
	}
	
	public void bindView(int position, View convertView, ViewGroup parent) {
		
		EnrollmentHolder holder = (EnrollmentHolder) convertView.getTag();
		
		final ClassSchedule item = getItem(position);

        // Rows are enabled only when getIsAvailable is exactly TRUE, so false and null both
        // disable the row.
        holder.row.setEnabled(isRowEnabled(item));
		
		String startStrTime, endStrTime;
		// A missing start time shows the enrollment_time_tdb string and a missing end time shows
		// nothing, giving "<tdb text> - ".
		if(item.getStartTime() != null) {
			startStrTime = timeFormatter.format(item.getStartTime());
		} else {
			startStrTime = context.getString(R.string.enrollment_time_tdb);
		}
		if(item.getEndTime() != null) {
			endStrTime = timeFormatter.format(item.getEndTime());
		} else {
			endStrTime = "";
		}


        // Start and end dates are passed to the formatter without a null check.
        String startStrDate = dateFormatter.format(item.getStartDate());
        String endStrDate = dateFormatter.format(item.getEndDate());

        String dateRange = String.format("%s - %s", startStrDate, endStrDate);
		String time =  String.format("%s - %s", startStrTime, endStrTime);

		holder.enrollmentName.setText(item.getClassDescription().getName());
        holder.enrollmentDateRange.setText(dateRange);
		holder.enrollmentTime.setText(time);
		
		String trainerName = "";
		Staff trainer = item.getStaff();
		if(trainer != null) {
            // Converting through Html.fromHtml turns markup and entities in the staff name into
            // plain text; no staff leaves the trainer field empty.
            trainerName = Html.fromHtml(trainer.getName()).toString();
		}
		holder.enrollmentTrainer.setText(trainerName);

        // Day labels are the keys of the returned map, joined in its key-set order, e.g. keys Mon
        // and Wed give "Mon - Wed".
        Set<String> dayNames = item.getDaysOfWeekString().keySet();
        String[] days = dayNames.toArray(new String[dayNames.size()]);
        holder.enrollmentDaysOfWeek.setText(StringUtil.join(days , " - "));
	}
	
	private class EnrollmentHolder{
		TextView enrollmentName;
		TextView enrollmentTrainer;
        TextView enrollmentDateRange;
		TextView enrollmentTime;
        TextView enrollmentDaysOfWeek;
        View row;
	}

    /**
     * Boolean.TRUE.equals treats a null availability as false instead of failing on unboxing.
     */
    private boolean isRowEnabled(ClassSchedule schedule) {
        return Boolean.TRUE.equals(schedule.getIsAvailable());
    }
}
