/*
 * Central place for screen transitions. The start methods build an Intent and call startActivity
 * or startActivityForResult on the given activity. The get methods return a new Fragment whose
 * arguments Bundle carries model objects as Serializable values under keys defined on the target
 * fragment class. Nothing here commits a fragment transaction: callers must add or replace the
 * returned fragment themselves.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.views.CreateAccountActivity;
import com.weldaza.fma.views.ForgotPasswordActivity;
import com.weldaza.fma.views.InitLocationActivity;
import com.weldaza.fma.views.LoginActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SettingsActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.fragments.CheckoutFragment;
import com.weldaza.fma.views.fragments.PerkvilleVouchersFragment;
import com.weldaza.fma.views.fragments.ProfileMemberCardFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointmentDetailFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointmentItemsFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetail;
import com.weldaza.fma.views.fragments.ScheduleClassSignupFragment;
import com.weldaza.fma.views.fragments.ScheduleEnrollmentDetail;
import com.weldaza.fma.views.fragments.ScheduleStaffInfoFragment;
import com.weldaza.fma.views.fragments.ShoppingCartFragment;

import java.util.ArrayList;

/**
 * Starts the activities and builds the fragments, with their arguments, that screens navigate to.
 * The start screens (location picker, main screen) clear the task, so back never returns into the
 * start-up chain.
 */
public class NavigationActivityHelper {

    /**
     * CLEAR_TASK only takes effect together with NEW_TASK; combined, they finish every activity in
     * the task before the target starts.
     */
    private static final int CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    public static void startSplashActivity(Activity activity) {
        // No flags, so the splash screen is pushed on top of the calling activity.
        activity.startActivity(new Intent(activity, SplashActivity.class));
    }

    public static void startInitLocationActivity(Activity activity) {
        activity.startActivity(new Intent(activity, InitLocationActivity.class).addFlags(CLEAR_TASK));
    }

    public static void startMainNavigationActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MainNavigationActivity.class).addFlags(CLEAR_TASK));
    }

    /**
     * Opens the main screen on the fragment with the given class name.
     */
    public static void startMainNavigationActivity(Activity activity, String fragmentClassName) {
        activity.startActivity(new Intent(activity, MainNavigationActivity.class).addFlags(CLEAR_TASK)
                .putExtra(MainNavigationActivity.SELECTED_MENU_ITEM, fragmentClassName));
    }

    public static void startLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void startLoginActivityForResult(Activity activity, int requestCode) {
        // The result comes back to this activity's onActivityResult under requestCode.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    public static void startForgotPasswordActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ForgotPasswordActivity.class));
    }

    public static void startCreateNewAccountForResult(Activity activity, int requestCode) {
        // As with login, the outcome is delivered to the given activity's onActivityResult with
        // requestCode.
        activity.startActivityForResult(new Intent(activity, CreateAccountActivity.class), requestCode);
    }

    public static void startSettingsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static Fragment getProfileMemberCardFragment() {
        return new ProfileMemberCardFragment();
    }

    public static Fragment getPerkvilleVouchersFragment() {
        return new PerkvilleVouchersFragment();
    }

    public static Fragment getScheduleStaffInfoFragment(Activity activity, Staff staff) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleStaffInfoFragment.ARG_STAFF_DATA, staff);
        return withArguments(new ScheduleStaffInfoFragment(), args);
    }

    /**
     * All five values are stored as given, nulls included; isForWaitlist is a primitive, so it is
     * always present.
     */
    public static Fragment getShoppingCartFragment(ArrayList<Service> services, ArrayList<ClassData> classes,
            Appointment appointment, ClassSchedule enrollment, boolean isForWaitlist) {
        Bundle args = new Bundle();
        args.putSerializable(ShoppingCartFragment.ARG_SERVICES, services);
        args.putSerializable(ShoppingCartFragment.ARG_CLASSES, classes);
        args.putSerializable(ShoppingCartFragment.ARG_APPOINTMENT, appointment);
        args.putSerializable(ShoppingCartFragment.ARG_ENROLLMENT, enrollment);
        args.putBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST, isForWaitlist);
        return withArguments(new ShoppingCartFragment(), args);
    }

    /**
     * Same pattern as the cart, plus useAccountBalance; the schedule goes under ARG_CLASS_SCHEDULE
     * rather than an enrollment key.
     */
    public static Fragment getCheckoutFragment(ArrayList<Service> services, boolean useAccountBalance,
            ArrayList<ClassData> classes, Appointment appointment, ClassSchedule classSchedule, boolean isForWaitlist) {
        Bundle args = new Bundle();
        args.putSerializable(CheckoutFragment.ARG_SERVICES, services);
        args.putBoolean(CheckoutFragment.ARG_USE_ACCOUNT_BALANCE, useAccountBalance);
        args.putSerializable(CheckoutFragment.ARG_CLASSES, classes);
        args.putSerializable(CheckoutFragment.ARG_APPOINTMENT, appointment);
        args.putSerializable(CheckoutFragment.ARG_CLASS_SCHEDULE, classSchedule);
        args.putBoolean(CheckoutFragment.ARG_IS_FOR_WAITLIST, isForWaitlist);
        return withArguments(new CheckoutFragment(), args);
    }

    /**
     * Only ARGS_SCHEDULE_ITEM is set; the Appointment overload sets ARGS_APPOINTMENT instead, so
     * one Bundle never holds both keys.
     */
    public static Fragment getAppointmentDetailFragment(ScheduleItem scheduleItem) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM, scheduleItem);
        return withArguments(new ScheduleAppointmentDetailFragment(), args);
    }

    /**
     * The detail fragment signs the client up for this appointment as soon as it opens.
     */
    public static Fragment getAppointmentDetailFragment(Appointment appointment) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT, appointment);
        return withArguments(new ScheduleAppointmentDetailFragment(), args);
    }

    /**
     * index is stored as given with no bounds check here; for example, 2 with a list of five names
     * the third entry.
     */
    public static Fragment getEnrollmentDetailFragment(ArrayList<ClassSchedule> enrollments, int index) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleEnrollmentDetail.ARGS_CLASSES, enrollments);
        args.putInt(ScheduleEnrollmentDetail.ARGS_CLASS_INDEX, index);
        return withArguments(new ScheduleEnrollmentDetail(), args);
    }

    /**
     * The detail fragment enrols the client in this workshop as soon as it opens.
     */
    public static Fragment getEnrollmentDetailFragment(ClassSchedule enrollment) {
        // Uses ARG_ENROLLMENT alone, unlike the list overload's ARGS_CLASSES and ARGS_CLASS_INDEX
        // pair, so the two cases are told apart by which keys exist.
        Bundle args = new Bundle();
        args.putSerializable(ScheduleEnrollmentDetail.ARG_ENROLLMENT, enrollment);
        return withArguments(new ScheduleEnrollmentDetail(), args);
    }

    /**
     * Like the enrollment list overload: the whole list plus the position of the chosen class
     * within it.
     */
    public static Fragment getClassDetailFragment(ArrayList<ClassData> classes, int index) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleClassDetail.ARGS_CLASSES, classes);
        args.putInt(ScheduleClassDetail.ARGS_CLASS_INDEX, index);
        return withArguments(new ScheduleClassDetail(), args);
    }

    /**
     * The session type alone is passed; the fragment starts with no other arguments.
     */
    public static Fragment getAppointmentTimesFragment(SessionType sessionType) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleAppointmentItemsFragment.ARGS_SESSION_TYPE, sessionType);
        return withArguments(new ScheduleAppointmentItemsFragment(), args);
    }

    public static Fragment getScheduleClassSignupFragment(Activity activity, ClassData classData) {
        Bundle args = new Bundle();
        // Only the class goes into the arguments, under ARG_CLASS.
        args.putSerializable(ScheduleClassSignupFragment.ARG_CLASS, classData);
        return withArguments(new ScheduleClassSignupFragment(), args);
    }

    /**
     * setArguments must be called before the fragment is attached; these fragments are always
     * freshly created, so that holds.
     */
    private static Fragment withArguments(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        return fragment;
    }
}
