package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddClientsToClassesResponse extends BaseMindBodyResponse {
	private List<ClassData> classes;

	public List<ClassData> getClasses() {
		return classes;
	}
	
	public void setClasses(List<ClassData> classes) {
		this.classes = classes;
	}

    public List<ClassData> getClassesWithFailedAction() {
        List<ClassData> failedClasses = new ArrayList<ClassData>();

        if (classes != null){
            for (ClassData classData : classes) {

                // A class counts as failed only when the whole response is unsuccessful. On a
                // successful response this list is always empty.
                if (classData.hasFailedAction() && !isSuccess()) {
                    failedClasses.add(classData);
                }
            }
        }
        return failedClasses;
    }

    public List<ClassData> getClassesWithNeedsPaymentError() {
        List<ClassData> failedClasses = new ArrayList<ClassData>();

        if (classes != null) {
            for (ClassData classData : classes) {

                if (classData.hasNeedsPaymentError()) {
                    failedClasses.add(classData);
                }
            }
        }
        return failedClasses;
    }

	/**
	 * Merge the error messages together into a single string
	 */
	public String getMergedErrorMessages(){
        // Each failed class adds an optional short date in the default locale followed by ": ",
        // then one line per message. The single replace pass collapses doubled newlines: "a\n\n"
        // becomes "a\n", while "\n\n\n" becomes "\n\n".
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
		StringBuilder sb = new StringBuilder();

		// Go through each of the failed classes
		for (ClassData clazz : getClassesWithFailedAction()){

            if (clazz.getStartDateTime() != null && !"".equals(clazz.getStartDateTime()))
                sb.append(formatter.format(clazz.getStartDateTime())).append(": ");

            // Add in the class/client messages
			if (clazz.getMessages() != null && clazz.getMessages().size() > 0){
				for(String message : clazz.getMessages()){
					sb.append(message).append("\n");
				}
			}

            // Add in the first client's messages
            if (clazz.getClients() != null && clazz.getClients().size() > 0
                    && clazz.getClients().get(0).getMessages() != null){
                // Only the first client's messages are added.
                for(String message : clazz.getClients().get(0).getMessages()){
                    sb.append(message).append("\n");
                }
            }
		}
		// Clean up the message
		return sb.toString().replace("\n\n", "\n");
    }

	@Override
	public int getHumanizedMessageResource() {
		List<ClassData> failedClasses = getClassesWithFailedAction();
		// Precondition: at least one failed class, which needs an unsuccessful response. Otherwise
		// get(0) throws IndexOutOfBoundsException.
		ClassData failedClassData = failedClasses.get(0);
        Client firstClient;

        String message = null;
        // Only the first message of the first client is parsed. With no clients or no messages,
        // message stays null and the default resource is used.
        if (failedClassData.getClients() != null && !failedClassData.getClients().isEmpty()){
            firstClient = failedClassData.getClients().get(0);

            // Client has a message
            if (firstClient.getMessages() != null && !firstClient.getMessages().isEmpty()) {
                message = firstClient.getMessages().get(0);
            }
        }

		// Parse the error message, if possible
		if (message != null){

            // Check pattern
            String patternHolder = "Client is already booked at this time" + "\n" + ".*";
            // DOTALL lets ".*" run across the following lines. The message matches when its first
            // line is exactly the booked text followed by a newline and anything after.
            Pattern pAlreadyBooked = Pattern.compile(patternHolder, Pattern.DOTALL);
            Matcher mAlreadyBooked = pAlreadyBooked.matcher(message);

            // Client needs a service
            String waitlistServiceNeededPattern = "Client needs a service(.*)";
            Pattern pNeedService = Pattern.compile(waitlistServiceNeededPattern, Pattern.DOTALL);
            Matcher mNeedService = pNeedService.matcher(message);

            // No available payment or service needed
            if (Pattern.matches("ClientID (.*) has no available payments for ClassID (.*)", message) || mNeedService.matches()){
				return R.string.class_error_no_payment_options;
            } else if (Pattern.matches("ClassID: (.*) - Client is outside scheduling window.", message)){
                // Outside schedule window
                return R.string.class_error_outside_schedule_window;
            } else if (Pattern.matches("(.*) Class prereq ClassID: (.*) - Client does not meet the prereqs for this class.", message)){
                // Prereqs
                return R.string.class_error_client_dont_meet_prereqs;
            } else if (Pattern.matches("(.*) in waitlist - Client is already in waitlist.", message)){
                // Already in waitlist
                return R.string.class_error_client_already_in_waitlist;
            } else if (mAlreadyBooked.matches()){
                // Client is already booked at this time
                return R.string.class_error_client_already_booked;
            }
		}

        // No pattern matched, fall back to the default message resource
        return super.getHumanizedMessageResource();
    }

	@Override
	public String toString() {
		return "AddClientToClassResponse [classes=" + classes + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount() + ", isSuccess()=" + isSuccess() + "]";
	}
	
	
}
