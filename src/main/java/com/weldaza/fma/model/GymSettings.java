/*
 * Holds one gym's app configuration as a mutable, serializable bean. It covers dozens of feature
 * flags, day and line limits, a ZXing barcode format, a service sort order and a set of credential
 * fields, each with a plain getter and setter. Nothing is computed across fields: all state lives
 * in the instance's own fields, and no method needs another to be called first. Most Boolean and
 * Integer fields start null, and their getters hand that null back, while a few getters fold null
 * into false. toString builds a one-line dump of the settings with the password masked.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.util.StringUtil;
import com.google.zxing.BarcodeFormat;

import java.io.Serializable;

/**
 * No method synchronizes, so an instance shared between threads needs outside coordination when it
 * is written.
 */
public class GymSettings implements Serializable {

    /**
     * Fixed so that adding fields keeps older serialized instances readable; changing this value
     * makes them fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 8672111847565588877L;
    /**
     * Boolean flags use the wrapper type, so each one is null until set. Only isAndroidEnabled,
     * getSendLocationIDOnCheckout, getHideMyProfile and getHideMap turn null into false; every
     * other flag getter can return null.
     */
    private Boolean allowMobileSignup;
    private Boolean allowEditProfile;
    private Boolean instructorNameAvailable;
    private Boolean spaceInClassAvailable;
    private Boolean classDurationAvailable;
    private Boolean androidEnabled;
    private Boolean recurringReservations;
    /**
     * A ZXing BarcodeFormat enum constant, or null when no format has been set; it is only stored
     * here, never checked.
     */
    private BarcodeFormat barcodeType;
    /**
     * The only field with a default, so a new instance sorts by PRICE_ASC until
     * setGetServicesSortOrder replaces it, possibly with null.
     */
    private GetServicesSortOrder getServicesSortOrder = GetServicesSortOrder.PRICE_ASC;

    private String feedbackEmail;
    /**
     * Integer wrappers are null when unset, and unboxing one into an int throws
     * NullPointerException.
     */
    private Integer appointmentsDescriptionLines;
    private Boolean enableWorkshops;
    private Boolean enableAppointments;
    private Boolean enableClasses;
    private Boolean groupAppointmentsPrograms;
    private Boolean enableMyInfoAppointments;
    private Boolean sortAppointmentsByDate;
    private Boolean enableBuyServicesTab;
    private Boolean enableWhatshotTab;
    private Boolean forceAPIPayments;
    private Boolean showWorkshopsInClassesTab;
    private Boolean hideUserPhoto;
    private Boolean hideIdCard;
    private Boolean hideMyWaitlists;
    private Boolean hideMyPurchases;
    private Boolean hideMyAccount;
    private Boolean hideMyAttendance;
    private Boolean enableCreateAccount;
    private Boolean allowWorkshopsSignUp;
    private Integer perkvilleBusinessID;
    private String perkvilleUsername;
    /**
     * Stored as given; toString prints "****" in its place when it is non-null.
     */
    private String perkvillePassword;
    private Boolean sendLocationIDOnCheckout;
    private Boolean disableCCPayments;
    private Boolean hideMyProfile;
    private Boolean showQuickPicker;
    private Boolean hideMap;
    /**
     * The setter takes any Integer, including null, zero or negatives, with no range check.
     */
    private Integer appointmentsDaysAhead;
    /**
     * Held by reference: the getter and setter pass the same array object, so a change to its
     * elements is seen by every holder.
     */
    private String[] serviceCategoriesIdsFilter;
    private Boolean useSSLPinning;
    private Boolean hideWaitlistConfirmInfo;
    private Boolean hideLogin;
    private Boolean hideFacebookLogin;
    private Boolean allowAppointmentsSignUp;
    private Boolean disableMBOTabsClasses;
    private Boolean disableMBOTabsAppointments;
    private Boolean disableMBOTabsWorkshops;
    private Integer classesDaysAhead;

    /**
     * Returns the raw wrapper, so a flag that was never set comes back null.
     */
    public Boolean isInstructorNameAvailable() {
        return instructorNameAvailable;
    }

    public void setInstructorNameAvailable(Boolean instructorNameAvailable) {
        this.instructorNameAvailable = instructorNameAvailable;
    }

    public Boolean isSpaceInClassAvailable() {
        return spaceInClassAvailable;
    }

    public void setSpaceInClassAvailable(Boolean spaceInClassAvailable) {
        this.spaceInClassAvailable = spaceInClassAvailable;
    }

    public Boolean isClassDurationAvailable() {
        return classDurationAvailable;
    }

    public void setClassDurationAvailable(Boolean classDurationAvailable) {
        this.classDurationAvailable = classDurationAvailable;
    }

    public Boolean isAllowMobileSignup() {
        return allowMobileSignup;
    }

    public void setAllowMobileSignup(Boolean allowMobileSignup) {
        this.allowMobileSignup = allowMobileSignup;
    }

    public Boolean isRecurringReservations() {
        return this.recurringReservations;
    }

    /**
     * Returns a primitive and never throws. The null check runs first, so == true only unboxes a
     * non-null value: null gives false, FALSE gives false, TRUE gives true.
     */
    public boolean isAndroidEnabled() {
        return androidEnabled != null && androidEnabled == true;
    }

    public void setAndroidEnabled(Boolean androidEnabled) {
        this.androidEnabled = androidEnabled;
    }

    /**
     * Returns the stored array itself, not a copy, or null if none was set.
     */
    public String[] getServiceCategoriesIdsFilter() {
        return serviceCategoriesIdsFilter;
    }

    /**
     * Keeps the caller's array without copying, so later changes the caller makes to it also
     * change these settings.
     */
    public void setServiceCategoriesIdsFilter(String[] serviceCategoriesIdsFilter) {
        this.serviceCategoriesIdsFilter = serviceCategoriesIdsFilter;
    }

    public void setRecurringReservations(Boolean recurringReservations) {
        this.recurringReservations = recurringReservations;
    }

    public BarcodeFormat getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(BarcodeFormat barcodeType) {
        this.barcodeType = barcodeType;
    }

    /**
     * The doubled "Get" comes from the field name getServicesSortOrder plus the bean prefix.
     */
    public GetServicesSortOrder getGetServicesSortOrder() {
        return getServicesSortOrder;
    }

    /**
     * Accepts null, which replaces the PRICE_ASC default with null.
     */
    public void setGetServicesSortOrder(GetServicesSortOrder getServicesSortOrder) {
        this.getServicesSortOrder = getServicesSortOrder;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public void setFeedbackEmail(String feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
    }

    public Integer getAppointmentsDescriptionLines() {
        return appointmentsDescriptionLines;
    }

    public void setAppointmentsDescriptionLines(Integer appointmentsDescriptionLines) {
        this.appointmentsDescriptionLines = appointmentsDescriptionLines;
    }

    /**
     * Like most getters here, returns the stored Boolean unchanged, so a caller that unboxes it in
     * a condition must handle null.
     */
    public Boolean getEnableWorkshops() {
        return enableWorkshops;
    }

    public void setEnableWorkshops(Boolean enableWorkshops) {
        this.enableWorkshops = enableWorkshops;
    }

    public Boolean getEnableAppointments() {
        return enableAppointments;
    }

    public void setEnableAppointments(Boolean enableAppointments) {
        this.enableAppointments = enableAppointments;
    }

    public Boolean getEnableClasses() {
        return enableClasses;
    }

    public void setEnableClasses(Boolean enableClasses) {
        this.enableClasses = enableClasses;
    }

    public Boolean getEnableMyInfoAppointments() {
        return enableMyInfoAppointments;
    }

    public void setEnableMyInfoAppointments(Boolean enableMyInfoAppointments) {
        this.enableMyInfoAppointments = enableMyInfoAppointments;
    }

    public Boolean getGroupAppointmentsPrograms() {
        return groupAppointmentsPrograms;
    }

    public void setGroupAppointmentsPrograms(Boolean groupAppointmentsPrograms) {
        this.groupAppointmentsPrograms = groupAppointmentsPrograms;
    }

    public Boolean getSortAppointmentsByDate() {
        return sortAppointmentsByDate;
    }

    public void setSortAppointmentsByDate(Boolean sortAppointmentsByDate) {
        this.sortAppointmentsByDate = sortAppointmentsByDate;
    }

    public Boolean getEnableBuyServicesTab() {
        return enableBuyServicesTab;
    }

    public void setEnableBuyServicesTab(Boolean enableBuyServicesTab) {
        this.enableBuyServicesTab = enableBuyServicesTab;
    }

    public Boolean getEnableWhatshotTab() {
        return enableWhatshotTab;
    }

    public void setEnableWhatshotTab(Boolean enableWhatshotTab) {
        this.enableWhatshotTab = enableWhatshotTab;
    }

    public Boolean getForceAPIPayments() {
        return forceAPIPayments;
    }

    public void setForceAPIPayments(Boolean forceAPIPayments) {
        this.forceAPIPayments = forceAPIPayments;
    }

    public Boolean getShowWorkshopsInClassesTab() {
        return showWorkshopsInClassesTab;
    }

    public void setShowWorkshopsInClassesTab(Boolean showWorkshopsInClassesTab) {
        this.showWorkshopsInClassesTab = showWorkshopsInClassesTab;
    }

    public Boolean getHideUserPhoto() {
        return hideUserPhoto;
    }

    public void setHideUserPhoto(Boolean hideUserPhoto) {
        this.hideUserPhoto = hideUserPhoto;
    }

    public Boolean getHideIdCard() {
        return hideIdCard;
    }

    public void setHideIdCard(Boolean hideIdCard) {
        this.hideIdCard = hideIdCard;
    }

    public Boolean getAllowEditProfile() {
        return allowEditProfile;
    }

    public void setAllowEditProfile(Boolean allowEditProfile) {
        this.allowEditProfile = allowEditProfile;
    }

    public Boolean getHideMyWaitlists() {
        return hideMyWaitlists;
    }

    public void setHideMyWaitlists(Boolean hideMyWaitlists) {
        this.hideMyWaitlists = hideMyWaitlists;
    }

    public Boolean getHideMyPurchases() {
        return hideMyPurchases;
    }

    public void setHideMyPurchases(Boolean hideMyPurchases) {
        this.hideMyPurchases = hideMyPurchases;
    }

    public Boolean getHideMyAccount() {
        return  hideMyAccount;
    }

    public void setHideMyAccount(Boolean hideMyAccount) {
        this.hideMyAccount = hideMyAccount;
    }

    public Boolean getHideMyAttendance() {
        return  hideMyAttendance;
    }

    public void setHideMyAttendance(Boolean hideMyAttendance) {
        this.hideMyAttendance = hideMyAttendance;
    }

    public Boolean getEnableCreateAccount() {
        return enableCreateAccount;
    }

    public void setEnableCreateAccount(Boolean enableCreateAccount) {
        this.enableCreateAccount = enableCreateAccount;
    }

    /**
     * Has an "is" prefix but returns the Boolean wrapper, so the result can be null.
     */
    public Boolean isAllowWorkshopsSignUp() {
        return allowWorkshopsSignUp;
    }

    public void setAllowWorkshopsSignUp(Boolean allowWorkshopsSignUp) {
        this.allowWorkshopsSignUp = allowWorkshopsSignUp;
    }

    public Integer getPerkvilleBusinessID() {
        return perkvilleBusinessID;
    }

    public void setPerkvilleBusinessID(Integer perkvilleBusinessID) {
        this.perkvilleBusinessID = perkvilleBusinessID;
    }

    public String getPerkvilleUsername() {
        return perkvilleUsername;
    }

    public void setPerkvilleUsername(String perkvilleUsername) {
        this.perkvilleUsername = perkvilleUsername;
    }

    public String getPerkvillePassword() {
        return perkvillePassword;
    }

    public void setPerkvillePassword(String perkvillePassword) {
        this.perkvillePassword = perkvillePassword;
    }

    /**
     * Declared as Boolean but never null. The expression yields a primitive that is then boxed:
     * null gives false, TRUE gives true.
     */
    public Boolean getSendLocationIDOnCheckout() {
        return sendLocationIDOnCheckout!= null && sendLocationIDOnCheckout == true;
    }

    public void setSendLocationIDOnCheckout(Boolean sendLocationIDOnCheckout) {
        this.sendLocationIDOnCheckout = sendLocationIDOnCheckout;
    }

    public Boolean getDisableCCPayments() {
        return disableCCPayments;
    }

    public void setDisableCCPayments(Boolean disableCCPayments) {
        this.disableCCPayments = disableCCPayments;
    }

    /**
     * Folds null into false in the same way, so an unset flag reads as not hidden.
     */
    public Boolean getHideMyProfile() {
        return hideMyProfile != null && hideMyProfile == true ;
    }

    public void setHideMyProfile(Boolean hideMyProfile) {
        this.hideMyProfile = hideMyProfile;
    }

    public Boolean getShowQuickPicker() {
        return showQuickPicker;
    }

    public void setShowQuickPicker(Boolean showQuickPicker) {
        this.showQuickPicker = showQuickPicker;
    }

    /**
     * Also never returns null: an unset value becomes false, so the map is shown by default.
     */
    public Boolean getHideMap() {
        return hideMap != null && hideMap == true;
    }

    public void setHideMap(Boolean hideMap) {
        this.hideMap = hideMap;
    }

    /**
     * Returns null when unset, with no fallback number applied here.
     */
    public Integer getAppointmentsDaysAhead() {
        return appointmentsDaysAhead;
    }

    public void setAppointmentsDaysAhead(Integer appointmentsDaysAhead) {
        this.appointmentsDaysAhead = appointmentsDaysAhead;
    }

    /**
     * Returns the raw value, so it is null unless a value was set.
     */
    public Boolean getUseSSLPinning() {
        return useSSLPinning;
    }

    public void setUseSSLPinning(Boolean useSSLPinning) {
        this.useSSLPinning = useSSLPinning;
    }

    public Boolean getHideWaitlistConfirmInfo() {
        return hideWaitlistConfirmInfo;
    }

    public void setHideWaitlistConfirmInfo(Boolean hideWaitlistConfirmInfo) {
        this.hideWaitlistConfirmInfo = hideWaitlistConfirmInfo;
    }

    public Boolean getHideLogin() {
        return hideLogin;
    }

    public void setHideLogin(Boolean hideLogin) {
        this.hideLogin = hideLogin;
    }

    public Boolean getHideFacebookLogin() {
        return hideFacebookLogin;
    }

    public void setHideFacebookLogin(Boolean hideFacebookLogin) {
        this.hideFacebookLogin = hideFacebookLogin;
    }

    public Boolean getAllowAppointmentsSignUp() {
        return allowAppointmentsSignUp;
    }

    public void setAllowAppointmentsSignUp(Boolean allowAppointmentsSignUp) {
        this.allowAppointmentsSignUp = allowAppointmentsSignUp;
    }

    public Boolean getDisableMBOTabsClasses() {
        return disableMBOTabsClasses;
    }

    public void setDisableMBOTabsClasses(Boolean disableMBOTabsClasses) {
        this.disableMBOTabsClasses = disableMBOTabsClasses;
    }

    public Boolean getDisableMBOTabsAppointments() {
        return disableMBOTabsAppointments;
    }

    public void setDisableMBOTabsAppointments(Boolean disableMBOTabsAppointments) {
        this.disableMBOTabsAppointments = disableMBOTabsAppointments;
    }

    public Boolean getDisableMBOTabsWorkshops() {
        return disableMBOTabsWorkshops;
    }

    public void setDisableMBOTabsWorkshops(Boolean disableMBOTabsWorkshops) {
        this.disableMBOTabsWorkshops = disableMBOTabsWorkshops;
    }

    public Integer getClassesDaysAhead() {
        return classesDaysAhead;
    }

    /**
     * Like appointmentsDaysAhead, takes any Integer, including null or negatives, without
     * checking.
     */
    public void setClassesDaysAhead(Integer classesDaysAhead) {
        this.classesDaysAhead = classesDaysAhead;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so unset values print as "null" and do not show the false
        // that the null-folding getters would return. A few labels differ from the field names,
        // such as instructorName, allowSignup and showSpaceAvailableInClass. The category filter
        // is joined with commas inside brackets by StringUtil.join.
        return "GymSettings [instructorName= " + instructorNameAvailable +
                ", allowSignup=" + allowMobileSignup +
                ", showSpaceAvailableInClass=" + spaceInClassAvailable +
                ", showClassDuration=" + classDurationAvailable +
                ", recurringReservations=" + recurringReservations +
                ", barcodeType=" + barcodeType +
                ", getServicesSortOrder=" + getServicesSortOrder +
                ", feedbackEmail=" + feedbackEmail +
                ", showClassDuration=" + classDurationAvailable +
                ", recurringReservations=" + recurringReservations +
                ", appointmentsDescriptionLines=" + appointmentsDescriptionLines +
                ", enableWorkshops=" + enableWorkshops +
                ", enableAppointments=" + enableAppointments +
                ", enableClasses=" + enableClasses +
                ", enableMyInfoAppointments=" + enableMyInfoAppointments +
                ", groupAppointmentsPrograms=" + groupAppointmentsPrograms +
                ", sortAppointmentsByDate=" + sortAppointmentsByDate +
                ", enableBuyServicesTab=" + enableBuyServicesTab +
                ", enableWhatshotTab=" + enableWhatshotTab +
                ", forceAPIPayments=" + forceAPIPayments +
                ", showWorkshopsInClassesTab=" + showWorkshopsInClassesTab +
                ", hideUserPhoto=" + hideUserPhoto +
                ", hideIdCard=" + hideIdCard +
                ", allowEditProfile=" + allowEditProfile +
                ", hideMyWaitlists=" + hideMyWaitlists +
                ", hideMyPurchases=" + hideMyPurchases +
                ", hideMyAccount=" + hideMyAccount +
                ", hideMyAttendance=" + hideMyAttendance +
                ", enableCreateAccount=" + enableCreateAccount +
                ", allowWorkshopsSignUp=" + allowWorkshopsSignUp +
                ", perkvilleBusinessID=" + perkvilleBusinessID +
                ", perkvilleUsername=" + perkvilleUsername +
                ", perkvillePassword=" + (perkvillePassword != null ? "****" : null) +
                ", sendLocationIDOnCheckout=" + sendLocationIDOnCheckout + 
                ", disableCCPayments=" + disableCCPayments +
                ", hideMyProfile=" + hideMyProfile +
                ", showQuickPicker=" + showQuickPicker +
                ", hideMap=" + hideMap +
                ", appointmentsDaysAhead=" + appointmentsDaysAhead +
                ", useSSLPinning=" + useSSLPinning +
                ", hideWaitlistConfirmInfo=" + hideWaitlistConfirmInfo +
                ", hideLogin=" + hideLogin +
                ", hideFacebookLogin=" + hideFacebookLogin +
                ", allowAppointmentsSignUp=" + allowAppointmentsSignUp +
                ", disableMBOTabsClasses=" + disableMBOTabsClasses +
                ", disableMBOTabsAppointments=" + disableMBOTabsAppointments +
                ", disableMBOTabsWorkshops=" + disableMBOTabsWorkshops +
                ", classesDaysAhead=" + classesDaysAhead +
                ", serviceCategoriesIdsFilter=" + "[" + StringUtil.join(serviceCategoriesIdsFilter, ",") + "]" +
                " ]";
    }
}
