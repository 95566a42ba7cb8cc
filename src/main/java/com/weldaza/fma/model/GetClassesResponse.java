/*
 * Holds the class list of a response and turns a failed answer into a specific user message by
 * searching the server's text. getHumanizedMessageResource joins the top-level message with every
 * class's merged messages and lowercases the result. It then picks a string resource, falling back
 * to the base class mapping when no phrase matches. The static comparator sorts ClassData by start
 * time.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Classes of a GetClasses request. It is also the answer of RemoveClientsFromClasses, whose
 * refusals are mapped to the late-cancel and cancel-not-allowed messages.
 */
public class GetClassesResponse extends BaseMindBodyResponse {
    private List<ClassData> classes;

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }

    /**
     * Each call returns a new comparator, ascending by start date; null dates sort first.
     */
    public static Comparator<ClassData> getClassDataComparatorByDate() {
        // Delegates to the inherited static compareDates, so the ordering rules match the other
        // response comparators.
        return new Comparator<ClassData>() {
            @Override
            public int compare(ClassData lhs, ClassData rhs) {
                return compareDates(lhs.getStartDateTime(), rhs.getStartDateTime());
            }
        };
    }

    @Override
    public int getHumanizedMessageResource() {
        if (!isSuccess()) {
            // A null top-level message starts the buffer empty, so only the per-class messages are
            // searched.
            StringBuilder sb = new StringBuilder(getMessage() == null ? "" : getMessage());
            if (classes != null) {
                for (ClassData classData : classes) {
                    for (String message : classData.getMergedMessages()) {
                        sb.append('\n').append(message);
                    }
                }
            }
            // Locale.US keeps lowercasing stable under locales such as Turkish, where "I" would
            // not become "i" and the phrase tests would miss.
            String text = sb.toString().toLowerCase(Locale.US);
            // "not allowed" is tested first, so a text holding both phrases yields the
            // cancel-not-allowed message; e.g. "Late cancel not allowed" gives
            // class_cancel_not_allowed.
            if (text.contains("not allowed")) {
                return R.string.class_cancel_not_allowed;
            } else if (text.contains("late cancel")) {
                return R.string.class_late_cancel_warning_msg;
            }
        }
        // Successful responses, and failures that match neither phrase, use the base mapping.
        return super.getHumanizedMessageResource();
    }

    @Override
    public String toString() {
        return "GetClassesResponse [classes=" + classes + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage()
                + ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()=" + getResultCount()
                + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
