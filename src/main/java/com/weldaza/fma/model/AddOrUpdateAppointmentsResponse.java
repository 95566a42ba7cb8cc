/*
 * Carries the appointment from a booking or a change, together with that appointment's own error
 * text. When the call failed, getHumanizedMessageResource picks a string resource from keywords
 * found in that text, or in the response message when the appointment's own text is missing.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.Locale;

/**
 * Answer of AddOrUpdateAppointments, for booking and cancelling alike.
 */
public class AddOrUpdateAppointmentsResponse extends BaseMindBodyResponse {
    private Appointment appointment;
    /** The appointment's own error messages, one per line. */
    private String errorString;

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    /**
     * The appointment's error messages; the response message when there are none.
     */
    public String getErrorString() {
        // An empty string is treated as missing; the result is still null when the response
        // message is null too.
        return errorString == null || errorString.length() == 0 ? getMessage() : errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    /**
     * A failed booking maps to appointment_no_payment when the client has no service to pay with,
     * to appointment_invalid_time when the slot is not free, and to appointment_error_default
     * otherwise.
     */
    @Override
    public int getHumanizedMessageResource() {
        if (isSuccess()) {
            return super.getHumanizedMessageResource();
        }
        // Lowercasing with Locale.US keeps the keyword match independent of the device language,
        // for example the dotless i of Turkish.
        String error = getErrorString() == null ? "" : getErrorString().toLowerCase(Locale.US);
        // Payment is checked first, so "payment not available" maps to appointment_no_payment;
        // "Client needs a service to book" does as well.
        if (error.contains("payment") || error.contains("needs a service")) {
            return R.string.appointment_no_payment;
        } else if (error.contains("not available") || error.contains("unavailable") || error.contains("outside")) {
            return R.string.appointment_invalid_time;
        }
        // A failure with no matching keyword, including an empty error, gets the default string.
        return R.string.appointment_error_default;
    }

    @Override
    public String toString() {
        return "AddOrUpdateAppointmentsResponse [appointment=" + appointment + ", errorString=" + errorString
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()="
                + getXmlDetail() + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()="
                + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
