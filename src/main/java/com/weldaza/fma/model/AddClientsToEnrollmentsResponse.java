/*
 * Holds the enrollments returned by the server and turns per-client failures into text for the
 * user. getMergedErrorMessages gathers the messages of failed clients, falling back to the
 * response message. getHumanizedMessageResource scans those lines and picks the no-payment string
 * for two known failure wordings, deferring to the base class otherwise.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Answer of AddClientsToEnrollments. Each enrollment carries its clients with their action and
 * messages, as the classes of AddClientsToClassesResponse do.
 */
public class AddClientsToEnrollmentsResponse extends BaseMindBodyResponse {
    private List<ClassSchedule> enrollments;

    public List<ClassSchedule> getEnrollments() {
        return enrollments;
    }

    public void setEnrollments(List<ClassSchedule> enrollments) {
        this.enrollments = enrollments;
    }

    /**
     * The messages of every client whose action failed, one per line; the response message when
     * there are none.
     */
    public String getMergedErrorMessages() {
        StringBuilder sb = new StringBuilder();
        if (enrollments != null) {
            for (ClassSchedule enrollment : enrollments) {
                if (enrollment.getClients() != null) {
                    for (Client client : enrollment.getClients()) {
                        if (client.isActionFailed()) {
                            for (String message : client.getMessages()) {
                                sb.append(message).append("\n");
                            }
                        }
                    }
                }
            }
        }
        // The response message is used only when no client message was gathered at all.
        if (sb.length() == 0 && getMessage() != null) {
            sb.append(getMessage());
        }
        // A message that already ends with a newline would leave a blank line, so these are
        // collapsed; "a\n" plus "\n" gives "a\n\n", which becomes "a\n". replace works in one
        // pass, so three newlines in a row become two, not one.
        return sb.toString().replace("\n\n", "\n");
    }

    @Override
    public int getHumanizedMessageResource() {
        if (!isSuccess()) {
            // matches() requires the whole line to match, and DOTALL lets .* run across any line
            // break left in a message; "ClientID 100 has no available payments for Yoga" matches.
            Pattern noPayments = Pattern.compile("ClientID (.*) has no available payments for (.*)", Pattern.DOTALL);
            Pattern needService = Pattern.compile("Client needs a service(.*)", Pattern.DOTALL);
            // The lines include the fallback response message, so it is tested against the same
            // patterns.
            for (String message : getMergedErrorMessages().split("\n")) {
                if (noPayments.matcher(message).matches() || needService.matcher(message).matches()) {
                    return R.string.class_error_no_payment_options;
                }
            }
        }
        // Reached on success, or when no line matches either pattern.
        return super.getHumanizedMessageResource();
    }

    @Override
    public String toString() {
        return "AddClientsToEnrollmentsResponse [enrollments=" + enrollments + ", getStatus()=" + getStatus()
                + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()="
                + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()="
                + getTotalPageCount() + "]";
    }
}
