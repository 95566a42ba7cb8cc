/*
 * Renders a list of gym classes grouped under day headers, each row styled by a row state. The
 * state comes from the class and from whether gym settings allow mobile signup. That state's
 * ordinal is also the row's view type, so a view first styled for one state is only reused for
 * rows of the same state. createItemViewHolder runs createHolder, which caches child views and
 * mutable background drawables in a ClassHolder tag, then initRowItem, which paints state colors
 * and icons. bindItemView fills in time, name, instructor line, waitlist number and capacity text
 * per position, and setBackgroundColor handles two platform-version paths for recoloring the row.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.widgets.StateDrawable;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ClassArrayAdapter extends SectionArrayAdapter<ClassData> {

    /**
     * May be null; getItemViewType and createHolder treat a null value, or a null flag, as signup
     * off and instructor names hidden.
     */
    private GymSettings gymSettings;
    /**
     * Shared time formatter; bindView splits its output on a space to separate the hour from an
     * AM/PM marker.
     */
    private final DateFormat formatter = DateFormatHelper.getSupportedTimeFormatter();
    /**
     * When true, substitute instructors get the substitute label, and in Available or
     * FullyAllocatedWithWaitlist rows a red instructor color.
     */
    private boolean isSubsInRed;

    /**
     * Headers use the appointment header layout with text in text1, and the section key comes from
     * the anonymous Sectionizer below.
     */
    public ClassArrayAdapter(Context context, List<ClassData> objects, GymSettings gymSettings, boolean isSubsInRed) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, objects, new Sectionizer<ClassData>() {
            // EEEE gives the full weekday name, MMMM the full month name and dd a two-digit day,
            // all in the default locale; getSection upper-cases the result, so classes on the same
            // day share one header string.
            private DateFormat formatter = new SimpleDateFormat("EEEE / MMMM dd");

            @Override
            public String getSection(ClassData classData) {

                // Classes without a start time all get the empty string as their section key.
                return classData.getStartDateTime() != null ? formatter.format(classData.getStartDateTime()).toUpperCase() : "";
            }
        });

        this.gymSettings = gymSettings;
        this.isSubsInRed = isSubsInRed;
    }

    @Override
    public int getItemViewType(int position) {
        // Header positions keep the base type; only item positions are mapped to a row state.
        int type = super.getItemViewType(position);
        if (type != VIEW_TYPE_HEADER) {

            ClassData classData = getItem(position);
            if (classData == null) {
                return -1;
            }

            // Signup counts as disabled unless the settings exist and the flag is exactly true.
            boolean sessionDisabled = gymSettings == null || gymSettings.isAllowMobileSignup() == null || !gymSettings.isAllowMobileSignup();
            ClassData.ClassRowState state = classData.getClassState();
            // Any state except NotAvailable, Reserved and Waitlisted included, is shown as
            // NotBookable when signup is off; NotAvailable keeps its own look.
            if (state != ClassData.ClassRowState.NotAvailable && sessionDisabled) {
                state = ClassData.ClassRowState.NotBookable;
            }
            // The ordinal is also used by initRowItem and bindView as an index into values(), so
            // the enum's constant order ties view types to states.
            type = state.ordinal();
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {

        // One item type from the base count is replaced by one type per row state; for instance a
        // base count of 2 and 7 states gives 8.
        int superCount = super.getViewTypeCount() - 1;
        return superCount + ClassData.ClassRowState.values().length;
    }

    /**
     * Per-row cache stored as the view tag. row_bg is the mutated color entry of the row
     * background, and the two rowampm fields are the border and fill layers of the time box for
     * its current state.
     */
    private class ClassHolder {
        TextView hour;
        TextView hourAMPM;
        TextView className;
        TextView classInstructor;
        TextView classTotalBooked;
        TextView userStatusIcon;
        IconTextView rowArrow;
        View row;
        ColorDrawable row_bg;
        GradientDrawable rowampm_border;
        GradientDrawable rowampm_background;
    }

    /**
     * Applies state-specific colors and icons once, when the view is created; a reused view keeps
     * them because its view type equals its state.
     */
    private void initRowItem(ClassHolder holder, int position) {

        Context context = getContext();
        Resources resource = context.getResources();

        ClassData.ClassRowState classRowState = ClassData.ClassRowState.values()[getItemViewType(position)];

        int textColor = 0;
        int backgroundColor = 0;

        // Visibilities are reset to defaults first, so each case only changes what differs from
        // them.
        holder.rowArrow.setVisibility(View.VISIBLE);
        holder.userStatusIcon.setVisibility(View.GONE);
        holder.classTotalBooked.setVisibility(View.VISIBLE);

        // Defaults apply to NotAvailable, which only hides the arrow.
        textColor = resource.getColor(R.color.scheduleLabelNormal);
        backgroundColor = resource.getColor(R.color.scheduleBackgroundNormal);
        switch (classRowState) {

            case NotAvailable:

                holder.rowArrow.setVisibility(View.GONE);

                break;

            case Available:
            case FullyAllocated:
            case FullyAllocatedWithWaitlist:
            case NotBookable:

                textColor = resource.getColor(R.color.scheduleLabelNormal);
                backgroundColor = resource.getColor(R.color.scheduleBackgroundNormal);

                // Tints the people icon with the text color normally, the selected color when
                // pressed and the unavailable color when disabled, and places it above the booked
                // text.
                StateDrawable bookedIconDrawable = new StateDrawable(new Drawable[]{resource.getDrawable(R.drawable.cell_people)});
                bookedIconDrawable.setNormalColor(textColor);
                bookedIconDrawable.setPressedColor(resource.getColor(R.color.scheduleLabelSelected));
                bookedIconDrawable.setDisabledColor(resource.getColor(R.color.scheduleLabelUnavailable));

                holder.classTotalBooked.setCompoundDrawablesWithIntrinsicBounds(null, bookedIconDrawable, null, null);

                break;

            case Waitlisted:

                textColor = resource.getColor(R.color.scheduleLabelWaitlisted);
                backgroundColor = resource.getColor(R.color.scheduleBackgroundWaitlisted);

                // Waitlisted swaps the count for the status icon, whose text bindView sets to the
                // waitlist number.
                holder.classTotalBooked.setVisibility(View.GONE);
                holder.userStatusIcon.setVisibility(View.VISIBLE);

                StateDrawable statusIconDrawable = new StateDrawable(new Drawable[]{resource.getDrawable(R.drawable.cell_waitlist)});
                statusIconDrawable.setNormalColor(textColor);
                statusIconDrawable.setPressedColor(resource.getColor(R.color.scheduleLabelSelected));
                statusIconDrawable.setDisabledColor(resource.getColor(R.color.scheduleLabelUnavailable));


                holder.userStatusIcon.setBackgroundDrawable(statusIconDrawable);

                break;

            case Reserved:

                textColor = resource.getColor(R.color.scheduleLabelBooked);
                backgroundColor = resource.getColor(R.color.scheduleBackgroundBooked);

                holder.classTotalBooked.setVisibility(View.GONE);
                holder.userStatusIcon.setVisibility(View.VISIBLE);

                // Pressed is added first because a StateListDrawable uses the first matching
                // entry, and a pressed row is also enabled.
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed}, new IconDrawable(context, Iconify.IconValue.fa_check_circle_o).colorRes(R.color.scheduleLabelSelected).sizeDp(25));
                drawable.addState(new int[]{android.R.attr.state_enabled}, new IconDrawable(context, Iconify.IconValue.fa_check_circle_o).color(textColor).sizeDp(25));

                holder.userStatusIcon.setBackgroundDrawable(drawable);


                break;
        }

        // The border uses 0.8 times the darkening amount that the time box fill uses, so the two
        // shades differ.
        int darkerBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * 0.8f);
        int backgroundDarkBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);

        setBackgroundColor(holder, backgroundColor);

        // Stroke width, color, dash width and dash gap are taken from dimension resources.
        holder.rowampm_border.setStroke((int) resource.getDimension(R.dimen.schedule_time_border_width), darkerBackgroundColor, resource.getDimension(R.dimen.schedule_time_border_dash_width), resource.getDimension(R.dimen.schedule_time_border_dash_gap));

        holder.rowampm_background.setColor(backgroundDarkBackgroundColor);

        // Disabled is checked first, so a disabled row shows the unavailable color even when
        // pressed; the negative attribute matches when the state is absent.
        int[][] colorStates = new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {android.R.attr.state_enabled},};

        int[] colors = new int[]{resource.getColor(R.color.scheduleLabelUnavailable), resource.getColor(R.color.scheduleLabelSelected), textColor};

        ColorStateList textColorStateList = new ColorStateList(colorStates, colors);

        holder.classTotalBooked.setTextColor(textColorStateList);

        // The same color list is given to every text and icon view in the row, so they all change
        // together with the row's state.
        holder.classInstructor.setTextColor(textColorStateList);
        holder.className.setTextColor(textColorStateList);
        holder.hour.setTextColor(textColorStateList);
        holder.hourAMPM.setTextColor(textColorStateList);


        holder.rowArrow.setTextColor(textColorStateList);
        holder.userStatusIcon.setTextColor(textColorStateList);

    }

    /**
     * Must run before initRowItem or bindView, since both read the holder from the view tag it
     * sets here.
     */
    public void createHolder(View convertView) {

        ClassHolder holder = new ClassHolder();

        Context context = getContext();
        Resources resource = context.getResources();


        holder.hour = (TextView) convertView.findViewById(R.id.class_hour);
        holder.hourAMPM = (TextView) convertView.findViewById(R.id.class_ampm);
        holder.className = (TextView) convertView.findViewById(R.id.class_name);
        holder.classInstructor = (TextView) convertView.findViewById(R.id.class_instructor);
        holder.classTotalBooked = (TextView) convertView.findViewById(R.id.class_total_booked);
        holder.userStatusIcon = (TextView) convertView.findViewById(R.id.user_status_icon);
        holder.rowArrow = (IconTextView) convertView.findViewById(R.id.row_arrow);
        holder.row = convertView.findViewById(R.id.class_row);

        View rowampm = convertView.findViewById(R.id.class_row_ampm);

        // Pressed, focused and selected share the selected color; enabled rows get the normal
        // color and disabled rows the unavailable color.
        StateListDrawable rowBgDrawableStateList = createStateDrawableColorBackground(resource.getColor(R.color.scheduleBackgroundSelected), resource.getColor(R.color.scheduleBackgroundNormal), resource.getColor(R.color.scheduleBackgroundUnavailable));
        holder.row.setBackgroundDrawable(rowBgDrawableStateList);
        // The entry for the row's current drawable state is mutated so that later color changes
        // affect only this row's background.
        holder.row_bg = (ColorDrawable) rowBgDrawableStateList.getCurrent().mutate();


        // The resource is a state list whose entries are layer drawables with border and
        // background layers.
        StateListDrawable leftBgDrawableStateList = (StateListDrawable) resource.getDrawable(R.drawable.class_row_left_bg);
        rowampm.setBackgroundDrawable(leftBgDrawableStateList);
        // The current state is saved, the list is moved to pressed so the pressed layers can be
        // recolored with the selected color, and the saved state is restored afterwards.
        int[] currentState = leftBgDrawableStateList.getState();

        leftBgDrawableStateList.setState(new int[]{android.R.attr.state_pressed});
        // mutate keeps the recoloring from spreading to other views that load the same drawable
        // resource.
        LayerDrawable bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();

        GradientDrawable selectedBgBorder = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.border).mutate();
        GradientDrawable selectedBg = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.background).mutate();


        int backgroundColor = resource.getColor(R.color.scheduleBackgroundSelected);
        int darkerBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * 0.8f);
        int backgroundDarkBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);

        selectedBgBorder.setStroke((int) resource.getDimension(R.dimen.schedule_time_border_width), darkerBackgroundColor, resource.getDimension(R.dimen.schedule_time_border_dash_width), resource.getDimension(R.dimen.schedule_time_border_dash_gap));

        selectedBg.setColor(backgroundDarkBackgroundColor);


        leftBgDrawableStateList.setState(currentState);
        // The layers for the restored state are cached so initRowItem and bindView can recolor the
        // time box.
        bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        holder.rowampm_border = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.border);
        holder.rowampm_background = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.background);


        // INVISIBLE rather than GONE keeps the instructor line's space in the layout when names
        // are not shown.
        if ((gymSettings != null && gymSettings.isInstructorNameAvailable() != null && gymSettings.isInstructorNameAvailable()) || ApplicationConstants.CUSTOMIZATIONS_SHOW_SESSION_TYPE_NAME_IN_SCHEDULE) {
            holder.classInstructor.setVisibility(View.VISIBLE);
        } else {
            holder.classInstructor.setVisibility(View.INVISIBLE);
        }

        convertView.setTag(holder);

    }


    /**
     * Entries are matched in order, so the pressed, focused and selected entries come before
     * enabled, and disabled comes last.
     */
    private StateListDrawable createStateDrawableColorBackground(int colorSelected, int colorNormal, int colorDisabled) {

        StateListDrawable bgDrawableStateList = new StateListDrawable();
        bgDrawableStateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colorSelected));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(colorSelected));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(colorSelected));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(colorNormal));
        bgDrawableStateList.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(colorDisabled));

        return bgDrawableStateList;
    }

    /**
     * Honeycomb and later recolor the cached ColorDrawable in place; older versions rebuild the
     * state list with a new ColorDrawable for the current state and keep the existing pressed and
     * disabled entries.
     */
    private void setBackgroundColor(ClassHolder holder, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            holder.row_bg.setColor(color);
        } else {
            StateListDrawable bgDrawableStateList = (StateListDrawable) holder.row.getBackground().mutate();
            holder.row_bg = new ColorDrawable(color);

            // The current state's entry is added first, then pressed and disabled, in the order
            // the combined list will match them.
            int[] currentState = bgDrawableStateList.getState();

            bgDrawableStateList.setState(new int[]{android.R.attr.state_pressed});
            Drawable bgDrawablePressed = bgDrawableStateList.getCurrent().mutate();

            bgDrawableStateList.setState(new int[]{-android.R.attr.state_enabled});
            Drawable bgDrawableDisabled = bgDrawableStateList.getCurrent().mutate();

            StateListDrawable combinedBgDrawableStateList = new StateListDrawable();
            combinedBgDrawableStateList.addState(currentState, holder.row_bg);
            combinedBgDrawableStateList.addState(new int[]{android.R.attr.state_pressed}, bgDrawablePressed);
            combinedBgDrawableStateList.addState(new int[]{-android.R.attr.state_enabled}, bgDrawableDisabled);

            holder.row.setBackgroundDrawable(combinedBgDrawableStateList);
        }
    }

    public void bindView(int position, View convertView, ViewGroup parent) {

        Context context = getContext();
        // The holder set by createHolder carries the cached views for this row.
        ClassHolder holder = (ClassHolder) convertView.getTag();

        ClassData dataItem = getItem(position);

        ClassData.ClassRowState classRowState = ClassData.ClassRowState.values()[getItemViewType(position)];

        // Cleared on every bind so a reused view does not keep an earlier row's waitlist number.
        holder.userStatusIcon.setText("");

        final boolean classCanceled = Boolean.TRUE.equals(dataItem.getIsCanceled());

        // These two states get the normal background and time box colors reapplied on each bind.
        if (classRowState == ClassData.ClassRowState.FullyAllocatedWithWaitlist || classRowState == ClassData.ClassRowState.Available) {

            Resources resource = context.getResources();

            int backgroundColor = resource.getColor(R.color.scheduleBackgroundNormal);
            int darkerBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * 0.8f);
            int backgroundDarkBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);

            setBackgroundColor(holder, backgroundColor);

            holder.rowampm_border.setStroke((int) resource.getDimension(R.dimen.schedule_time_border_width), darkerBackgroundColor, resource.getDimension(R.dimen.schedule_time_border_dash_width), resource.getDimension(R.dimen.schedule_time_border_dash_gap));

            holder.rowampm_background.setColor(backgroundDarkBackgroundColor);


        }


        // Canceled or NotAvailable rows are disabled, which selects the unavailable entries in the
        // color and background state lists.
        holder.row.setEnabled(isRowEnabled(dataItem));

        // Splits on the space between time and marker: "9:30 AM" gives hour "9:30" and "AM". A
        // format with no space hides the AM/PM view. A class with no start date shows no time.
        String timeString = dataItem.getStartDateTime() != null ? formatter.format(dataItem.getStartDateTime()) : "";
        String[] time_ampm = timeString.split(" ");

        final boolean hasAMPM = time_ampm.length > 1;

        holder.hourAMPM.setVisibility(hasAMPM ? View.VISIBLE : View.GONE);
        holder.hourAMPM.setText(hasAMPM ? time_ampm[1] : "");
        holder.hour.setText(time_ampm[0]);

        ClassDescription description = dataItem.getClassDescription();
        if (description != null) {
            // Html.fromHtml renders markup in the name; with no description the text view is left
            // unchanged.
            holder.className.setText(Html.fromHtml(description.getName()));
        }

        List<String> instructorAndType = new ArrayList<String>();

        // Canceled takes priority over full, and either one replaces the instructor name; the
        // session type may still be appended after it.
        if (classCanceled) {
            instructorAndType.add(convertView.getContext().getString(R.string.class_cancelled));
        } else if (classRowState == ClassData.ClassRowState.FullyAllocated) {
            instructorAndType.add(convertView.getContext().getString(R.string.class_full));
        } else if (gymSettings != null && gymSettings.isInstructorNameAvailable() != null && gymSettings.isInstructorNameAvailable()) {
            Staff staff = dataItem.getStaff();
            String instructorName;

            if (dataItem.getSubstitute() && isSubsInRed) {
                // The substitute string is formatted with the staff name, or with an empty string
                // when there is no staff.
                instructorName = context.getString(R.string.staff_substitute, staff != null ? Html.fromHtml(staff.getName()) : "");
                if (classRowState == ClassData.ClassRowState.Available || classRowState == ClassData.ClassRowState.FullyAllocatedWithWaitlist) {
                    holder.classInstructor.setTextColor(Color.RED);
                }
            } else {

                instructorName = staff != null ? Html.fromHtml(staff.getName()).toString() : "";
                // Resets to the hour's color list so a reused view drops any red left by a
                // substitute row.
                holder.classInstructor.setTextColor(holder.hour.getTextColors());
            }

            instructorAndType.add(instructorName);
        }

        if (ApplicationConstants.CUSTOMIZATIONS_SHOW_SESSION_TYPE_NAME_IN_SCHEDULE && description != null) {
            instructorAndType.add(description.getSessionType().getName());
        }

        // Two or more parts are joined with " | ", giving e.g. "instructor | session type"; with
        // none, the previous text is kept.
        if (instructorAndType.size() > 1) {
            String[] stringArray = new String[instructorAndType.size()];
            holder.classInstructor.setText(StringUtil.join(instructorAndType.toArray(stringArray), " | "));
        } else if (instructorAndType.size() == 1) {
            holder.classInstructor.setText(instructorAndType.get(0));
        }

        if (classRowState == ClassData.ClassRowState.Waitlisted) {

            // The position is formatted as "#" plus its value, e.g. position 3 shows "#3".
            holder.userStatusIcon.setText(String.format("#%1$s", dataItem.getWaitlistEntry().getPosition()));
        }

        // Capacity is shown only for non-canceled rows that are not NotAvailable, NotBookable,
        // Reserved or Waitlisted, and then only if the class is full or the space flag is not
        // explicitly false (a null flag still shows it).
        if (!classCanceled && classRowState != ClassData.ClassRowState.NotAvailable && classRowState != ClassData.ClassRowState.NotBookable && classRowState != ClassData.ClassRowState.Reserved && classRowState != ClassData.ClassRowState.Waitlisted &&
                (classRowState == ClassData.ClassRowState.FullyAllocated || !Boolean.FALSE.equals(gymSettings.isSpaceInClassAvailable()))) {

            holder.classTotalBooked.setVisibility(View.VISIBLE);

            int maxCapacity = 0;
            int totalBooked = 0;

            // Missing capacity or booking counts become 0.
            if (dataItem.getMaxCapacity() != null) {
                maxCapacity = dataItem.getMaxCapacity();
            }

            if (dataItem.getTotalBooked() != null) {
                totalBooked = dataItem.getTotalBooked();
            }

            // Example: capacity 20 and 15 booked leave 5 open, so the text is built from 15 and
            // 20. With 0 or fewer open it reads as waitlist if one is available, else full.
            int openSpaces = maxCapacity - totalBooked;
            // A null waitlist flag counts as no waitlist.
            boolean isWaitListAvailable = (dataItem.getIsWaitlistAvailable() != null && Boolean.TRUE.equals(dataItem.getIsWaitlistAvailable()));

            holder.classTotalBooked.setText(openSpaces > 0 ?
                    context.getString(R.string.class_space_left, totalBooked, maxCapacity)
                    : isWaitListAvailable ?
                    context.getString(R.string.class_wait_list) : context.getString(R.string.class_full));
        } else {
            holder.classTotalBooked.setVisibility(View.GONE);
        }
    }

    /**
     * Indicate that a row may be selected.
     */
    private boolean isRowEnabled(ClassData dataItem) {
        // Uses the raw class state rather than the signup-adjusted view type, so NotBookable rows
        // stay enabled unless canceled or NotAvailable.
        final boolean classCanceled = Boolean.TRUE.equals(dataItem.getIsCanceled());
        return !classCanceled && !ClassData.ClassRowState.NotAvailable.equals(dataItem.getClassState());
    }

    @Override
    protected int getItemResource(int position) {
        // Every class row inflates the same layout, whatever its state.
        return R.layout.class_row;
    }

    @Override
    protected void createItemViewHolder(int position, View itemView) {
        // Holder creation comes before initRowItem because initRowItem colors the drawables that
        // createHolder caches.
        createHolder(itemView);
        ClassHolder holder = (ClassHolder) itemView.getTag();
        initRowItem(holder, position);
    }

    @Override
    protected void bindItemView(int position, View itemView, ViewGroup parent, int viewType) {
        // The passed view type is not used; bindView recomputes the state from the position.
        bindView(position, itemView, parent);
    }

    @Override
    protected CharSequence getEmptySectionText() {
        // Text shown for a section that has no classes.
        return getContext().getString(R.string.no_classes);
    }
}
