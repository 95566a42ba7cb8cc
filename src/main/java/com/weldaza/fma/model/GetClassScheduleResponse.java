/*
 * Extends the shared response with the single class schedule the server returned; it stays null
 * until set, the getter returns the stored object itself, and toString prints it through
 * ClassSchedule.toString.
 */
package com.weldaza.fma.model;

public class GetClassScheduleResponse extends BaseMindBodyResponse {

    private ClassSchedule classSchedule;

    public ClassSchedule getClassSchedule() {
        return classSchedule;
    }

    public void setClassSchedule(ClassSchedule classSchedule) {
        this.classSchedule = classSchedule;
    }

    @Override
    public String toString() {
        return "GetClassScheduleResponse [classSchedule=" + classSchedule
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
