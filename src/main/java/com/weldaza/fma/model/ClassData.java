/*
 * Holds one scheduled class as a serializable bean, along with the clients, visits and waitlist
 * entry attached to it, and turns that state into a display row state. Several getters replace a
 * null field with 0 or false and store that value, so later reads, toString and getClassState all
 * see the default. Client results feed hasFailedAction, getMergedMessages and
 * hasNeedsPaymentError, which only read the clients list. getClassState reads capacity, booking,
 * flags and start time through the getters in a fixed priority order, so only the values set
 * matter, not the order of the setter calls.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ClassData implements Serializable{

    private static final long serialVersionUID = -3137321161256689040L;
    /**
     * Labels for the action field; nothing in this class assigns or compares them.
     */
    public static String ACTION_CODE_NONE = "None";
    public static String ACTION_CODE_ADDED = "Added";
    public static String ACTION_CODE_UPDATED = "Updated";
    public static String ACTION_CODE_FAILED = "Failed";

	private Integer classScheduleId;
	
	private Integer maxCapacity;
	private Integer webCapacity;
	private Integer totalBooked;
	private Integer webBooked;
	private Integer semesterId;
	private Boolean isCanceled;
    
    private String action;
	private Integer id;
	private Boolean isAvailable;
	private Boolean isWaitlistAvailable;
	private Boolean active;
	private Boolean isReservation;	
	private Date startDateTime;
	private Date endDateTime;
	private Location location;
	private ClassDescription classDescription;
	private Staff staff;
	private List<String> messages;
	private Resource resource;
    private Long visitId;
    private Boolean isEnrolled;
    private Boolean hideCancel;
    private Boolean substitute;
	
	private List<Client> clients;
	private WaitlistEntry waitlistEntry;
	private List<Visit> visits;
	
	public Integer getClassScheduleId() {
		return classScheduleId;
	}
	public void setClassScheduleId(Integer classScheduleId) {
		this.classScheduleId = classScheduleId;
	}
	/**
	 * A null capacity becomes 0 and is kept, so getClassState can unbox and compare it without a
	 * null check; webCapacity, totalBooked, isCanceled, isAvailable, isWaitlistAvailable and
	 * substitute follow the same pattern.
	 */
	public Integer getMaxCapacity() {
	    if (maxCapacity == null) {
	        maxCapacity = 0;
	    }
		return maxCapacity;
	}
	public void setMaxCapacity(Integer maxCapacity) {
		this.maxCapacity = maxCapacity;
	}
	public Integer getWebCapacity() {
	    if (webCapacity == null) {
            webCapacity = 0;
        }
		return webCapacity;
	}
	public void setWebCapacity(Integer webCapacity) {
		this.webCapacity = webCapacity;
	}
	public Integer getTotalBooked() {
	    if (totalBooked == null) {
	        totalBooked = 0;
	    }
		return totalBooked;
	}
	public void setTotalBooked(Integer totalBooked) {
		this.totalBooked = totalBooked;
	}
	/**
	 * Unlike getTotalBooked, this returns null as is when the value was never set.
	 */
	public Integer getWebBooked() {
		return webBooked;
	}
	public void setWebBooked(Integer webBooked) {
		this.webBooked = webBooked;
	}
	public Integer getSemesterId() {
		return semesterId;
	}
	public void setSemesterId(Integer semesterId) {
		this.semesterId = semesterId;
	}
	public Boolean getIsCanceled() {
	    if (isCanceled == null) {
	        isCanceled = false;
	    }
		return isCanceled;
	}
	public void setIsCanceled(Boolean isCanceled) {
		this.isCanceled = isCanceled;
	}
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Boolean getIsAvailable() {
	    if (isAvailable == null) {
	        isAvailable = false;
	    }
        return isAvailable;
    }
    public void setIsAvailable(Boolean isAvailable) {
		this.isAvailable = isAvailable;
	}
	public Boolean getIsWaitlistAvailable() {
	    if (isWaitlistAvailable == null) {
	        isWaitlistAvailable = false;
	    }
		return isWaitlistAvailable;
	}
	public void setIsWaitlistAvailable(Boolean isWaitlistAvailable) {
		this.isWaitlistAvailable = isWaitlistAvailable;
	}
	/**
	 * Returns null when unset; getClassState guards isReservation with its own null check for this
	 * reason.
	 */
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public Boolean getIsReservation() {
		return isReservation;
	}
	public void setIsReservation(Boolean isReservation) {
		this.isReservation = isReservation;
	}
	public Date getStartDateTime() {
		return startDateTime;
	}
	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}
	public Date getEndDateTime() {
		return endDateTime;
	}
	public void setEndDateTime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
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
	public List<String> getMessages() {
		return messages;
	}
	public void setMessages(List<String> messages) {
		this.messages = messages;
	}
	public List<Visit> getVisits() {
		return visits;
	}
	public void setVisits(List<Visit> visits) {
		this.visits = visits;
	}
	public List<Client> getClients() {
		return clients;
	}
	public void setClients(List<Client> clients) {
		this.clients = clients;
	}
	public Long getVisitId() {
		return visitId;
	}
	public void setVisitId(Long visitId) {
		this.visitId = visitId;
	}
	
	public Boolean getIsEnrolled() {
		return isEnrolled;
	}
	public void setIsEnrolled(Boolean isEnrolled) {
		this.isEnrolled = isEnrolled;
	}

	public Boolean getHideCancel() {
		return hideCancel;
	}
	public void setHideCancel(Boolean hideCancel) {
		this.hideCancel = hideCancel;
	}
	public Boolean getSubstitute() {
	    if (substitute == null) {
	        substitute = false;
	    }
		return substitute;
	}
	public void setSubstitute(Boolean substitute) {
		this.substitute = substitute;
	}
	public WaitlistEntry getWaitlistEntry() {
		return waitlistEntry;
	}
	public void setWaitlistEntry(WaitlistEntry waitlistEntry) {
		this.waitlistEntry = waitlistEntry;
	}
	public Resource getResource() {
		return resource;
	}
	public void setResource(Resource resource) {
		this.resource = resource;
	}

    /**
     * Returns true as soon as any client reports a failed action; a null or empty clients list
     * gives false.
     */
    public boolean hasFailedAction() {
        if (clients != null) {
		    for (Client client : clients) {
                if (client.isActionFailed()) {
                    return true;
                }
		    }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Builds a new list with the class's own messages first, then each client's messages in list
     * order; duplicates are kept and null lists are skipped, so the result is never null and may
     * be empty.
     */
    public List<String> getMergedMessages() {
        List<String> messages = new ArrayList<String>();

        if (this.getMessages() != null) {
            messages.addAll(this.getMessages());
        }
        
        if (this.clients != null && this.clients.size() > 0) {
            for (Client client : clients) {
                if (client.getMessages() != null) {
                    messages.addAll(client.getMessages());
                }
            }
        }
        
        return messages;
    }
    
    /**
     * This method evaluates if any failed client's messages say
     * the client has no available payments or needs a service
     * @return true if a pattern matches one of those messages
     */
    public boolean hasNeedsPaymentError() {
        // Both patterns must match the whole message. The second is compiled with DOTALL, so its
        // (.*) also spans line breaks; for example "Client needs a service\nfor this class"
        // matches. The first runs through Pattern.matches without DOTALL, so its wildcards stop at
        // line breaks.
        if (clients != null) {
            String errorStringRegEx = "ClientID (.*) has no available payments for ClassID (.*)";
            String needsPaymentRegEx = "Client needs a service(.*)";
            
            Pattern needsPaymentPattern = Pattern.compile(needsPaymentRegEx, Pattern.DOTALL);
            
            for (Client client : clients) {
                // Only clients whose action failed are examined; a matching message on any other
                // client does not count.
                if (client.isActionFailed()) {
                   List<String>  clientMessages = client.getMessages();
                   if (clientMessages == null) {
                       continue;
                   }
                   for (String message : clientMessages) {
                       if ((Pattern.matches(errorStringRegEx,message)) || (needsPaymentPattern.matcher(message).matches())){
                           return true;
                       }
                   }
                }
            }
            return false;
        }else {
            return false;
        }
        
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on id alone. Every other field is ignored, and a class without an id
        // equals only itself.
        if (!(o instanceof ClassData) || this.id == null) {
            return this == o;
        }
        ClassData c = (ClassData)o;
        return this.id.equals(c.getId());
    }

    @Override
    public int hashCode() {
        // Keeps the equals contract: equal ids give equal hashes, and every class without an id
        // hashes to 0 while still equalling only itself.
        return id != null ? id.hashCode() : 0;
    }
    
     @Override
    public String toString() {
        // Reads the raw fields rather than the getters, so unset values print as null instead of
        // their defaults; isEnrolled, hideCancel, substitute and waitlistEntry are not printed.
        return "ClassData [classScheduleId=" + classScheduleId + ", visits="
				+ visits + ", clients=" + clients + ", location=" + location
				+ ", maxCapacity=" + maxCapacity + ", webCapacity="
				+ webCapacity + ", totalBooked=" + totalBooked + ", webBooked="
				+ webBooked + ", semesterId=" + semesterId + ", isCanceled="
				+ isCanceled + ", action=" + action + ", id=" + id
				+ ", isAvailable=" + isAvailable + ", isWaitlistAvailable="
				+ isWaitlistAvailable + ", active=" + active
				+ ", isReservation=" + isReservation + ", startDateTime="
				+ startDateTime + ", endDateTime=" + endDateTime
				+ ", classDescription=" + classDescription + ", staff=" + staff
				+ ", messages=" + messages + ", resource=" + resource
				+ ", visitId=" + visitId + "]";
    }



    /**
     * Possible results of getClassState, which returns NotAvailable from several different
     * branches.
     */
    public enum ClassRowState { NotAvailable, Reserved, Waitlisted, FullyAllocatedWithWaitlist,
        FullyAllocated, NotBookable, Available }
    
    /**
     * Get the state of the class
     * @return the row state to display for this class
     */
    public ClassRowState getClassState() {
        // A class with no start time, or that has already started, is always NotAvailable, even
        // if it is reserved or waitlisted, so this check must stay first.
        if (getStartDateTime() == null || getStartDateTime().before(Calendar.getInstance().getTime())) {
            // don't display any of the labels if the class has already started
            return ClassRowState.NotAvailable;
        }
        
        // Catches a class that is neither offered nor waitlistable while seats remain. Example:
        // isAvailable false, isWaitlistAvailable false, maxCapacity 10, totalBooked 4, no waitlist
        // entry gives NotAvailable. With totalBooked 10 this check is skipped, and with
        // webCapacity above 0, no reservation and no cancellation the method reaches
        // FullyAllocated. A maxCapacity of 0 also skips it and ends at NotBookable.
        if (!getIsAvailable() && !getIsWaitlistAvailable()
                && getMaxCapacity() != 0 && getWaitlistEntry() == null
                && getTotalBooked() < getMaxCapacity()) {
            return ClassRowState.NotAvailable;
        }
        
        // A reservation outranks the waitlist, capacity and cancellation checks below.
        if (getIsReservation() != null && getIsReservation()) {
            return ClassRowState.Reserved;
        }
        
        // Waitlist label is displayed regardless of Web Capacity
        if(getWaitlistEntry() != null) {
            return ClassRowState.Waitlisted;
        }
        
        if (getIsWaitlistAvailable()) {
            return ClassRowState.FullyAllocatedWithWaitlist;
        }
        
        // Web capacity 0 or maxCapacity 0 gives NotBookable. This is checked before the canceled
        // flag, so a canceled class without web capacity shows NotBookable rather than
        // NotAvailable.
        if (getWebCapacity() <= 0 || getMaxCapacity() == 0) {
            return ClassRowState.NotBookable;
        }
        
        if (getIsCanceled()) {
            return ClassRowState.NotAvailable;
        }
        
        // Overbooking counts as full: totalBooked 12 against maxCapacity 10 gives FullyAllocated.
        if (getTotalBooked() >= getMaxCapacity()) {
            return ClassRowState.FullyAllocated;
        }
        
        // The clock is read again here, so a start time equal to the current moment passes the
        // first check but fails this one and falls through to NotAvailable.
        if(getIsAvailable() && getStartDateTime().after(Calendar.getInstance().getTime())) {
            return ClassRowState.Available;
        }
        
        return ClassRowState.NotAvailable;
    }
}
