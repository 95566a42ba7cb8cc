/*
 * Models one class schedule: what is taught, by whom and where, the date range and time of day,
 * who is enrolled, and which weekdays it repeats on. The seven day flags are nullable Booleans,
 * but their getters turn null into false. This lets getDaysOfWeekString unbox them without checks
 * and build an ordered map of day names. Dates and times of day sit in separate fields, so a
 * caller combines startDate with startTime to get one moment.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.util.DateFormatHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A recurring class or a workshop ("enrollment"). Dates and times of day are kept apart.
 */
public class ClassSchedule implements Serializable {

    private static final long serialVersionUID = 368171406068905888L;
    private Integer id;
    private ClassDescription classDescription;
    private Staff staff;
    private Location location;
    /**
     * startDate and endDate bound the run of days; startTime and endTime below hold the time of
     * day.
     */
    private Date startDate;
    private Date endDate;
    private Date startTime;
    private Date endTime;
    /**
     * Unlike the day flags, its getter returns the raw value, so null can come back.
     */
    private Boolean isAvailable;
    /**
     * Null until set; the getter returns the stored list itself, so changes to it show up here.
     */
    private List<Client> clients;
    /**
     * Null means the day was never set; the getters below read that as false, while toString shows
     * the raw null.
     */
    private Boolean dayMonday;
    private Boolean dayTuesday;
    private Boolean dayWednesday;
    private Boolean dayThursday;
    private Boolean dayFriday;
    private Boolean daySaturday;
    private Boolean daySunday;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public void setClassDescription(ClassDescription classDescription) {
        this.classDescription = classDescription;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Boolean getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(Boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public List<Client> getClients() {
        return clients;
    }

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    public void setDayMonday(Boolean dayMonday) {
        this.dayMonday = dayMonday;
    }

    public void setDayTuesday(Boolean dayTuesday) {
        this.dayTuesday = dayTuesday;
    }

    public void setDayWednesday(Boolean dayWednesday) {
        this.dayWednesday = dayWednesday;
    }

    public void setDayThursday(Boolean dayThursday) {
        this.dayThursday = dayThursday;
    }

    public void setDayFriday(Boolean dayFriday) {
        this.dayFriday = dayFriday;
    }

    public void setDaySaturday(Boolean daySaturday) {
        this.daySaturday = daySaturday;
    }

    public void setDaySunday(Boolean daySunday) {
        this.daySunday = daySunday;
    }

    /**
     * Boolean.TRUE.equals is true only for a stored true, so null and false both give false and
     * the result is never null; the six getters below follow the same rule.
     */
    public Boolean getDayMonday() {
        return Boolean.TRUE.equals(dayMonday);
    }

    public Boolean getDayTuesday() {
        return Boolean.TRUE.equals(dayTuesday);
    }

    public Boolean getDayWednesday() {
        return Boolean.TRUE.equals(dayWednesday);
    }

    public Boolean getDayThursday() {
        return Boolean.TRUE.equals(dayThursday);
    }

    public Boolean getDayFriday() {
        return Boolean.TRUE.equals(dayFriday);
    }

    public Boolean getDaySaturday() {
        return Boolean.TRUE.equals(daySaturday);
    }

    public Boolean getDaySunday() {
        return Boolean.TRUE.equals(daySunday);
    }

    /**
     * The days this schedule runs, Monday first: the short day name of the default locale mapped
     * to its Calendar.DAY_OF_WEEK.
     */
    public Map<String, Integer> getDaysOfWeekString() {
        // flags and days are parallel arrays, index 0 Monday through index 6 Sunday; reordering
        // one without the other pairs a flag with the wrong day.
        Boolean[] flags = {getDayMonday(), getDayTuesday(), getDayWednesday(), getDayThursday(), getDayFriday(),
                getDaySaturday(), getDaySunday()};
        int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                Calendar.SATURDAY, Calendar.SUNDAY};
        // LinkedHashMap keeps insertion order, so entries come out Monday first; with no day set
        // the map is empty, not null.
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < days.length; i++) {
            // Unboxing here cannot throw because the day getters never return null.
            if (flags[i]) {
                // The helper receives the index i, with Monday as 0, while the stored value is the
                // Calendar constant. With only Monday and Wednesday set, the map holds two
                // entries: Monday's short name maps to Calendar.MONDAY (2), Wednesday's to
                // Calendar.WEDNESDAY (4).
                result.put(DateFormatHelper.getShortDayName(i), days[i]);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints the raw day fields, so unset days show as null here even though their getters
        // return false.
        return "ClassSchedule [id=" + id + ", classDescription=" + classDescription + ", staff=" + staff + ", location=" + location
                + ", startDate=" + startDate + ", endDate=" + endDate + ", startTime=" + startTime + ", endTime=" + endTime
                + ", isAvailable=" + isAvailable + ", clients=" + clients + ", dayMonday=" + dayMonday + ", dayTuesday=" + dayTuesday
                + ", dayWednesday=" + dayWednesday + ", dayThursday=" + dayThursday + ", dayFriday=" + dayFriday + ", daySaturday=" + daySaturday
                + ", daySunday=" + daySunday + "]";
    }
}
