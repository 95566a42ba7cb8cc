/*
 * Builds, sends and unpacks one SOAP call. doRequest takes the operation name from the SOAP action
 * and wraps the gym credentials and the subclass's params into a message. It posts the message to
 * the SOAP base address plus relativeUri and parses the OpResult element. A status other than
 * Success becomes an ApplicationException unless the subclass turns that off; otherwise
 * parseResponse builds the typed response and the shared status fields are copied onto it.
 */
package com.weldaza.fma.server;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;
import com.weldaza.fma.util.HttpUtil;

import org.w3c.dom.Element;

import java.io.Reader;

/**
 * Base of the MBO SOAP requests. K is the operation's SoapMessageBuilder param holder, built off
 * the UI thread; the operation's name is the last segment of the SOAP action. The answer's OpResult
 * is parsed into T. The gym's source credentials come from
 * CredentialsManager.getGymCredentials().
 */
public abstract class AsyncSoapServerRequestTask<K, T extends BaseMindBodyResponse> extends AsyncServerRequestTask<T> {

    protected final CredentialsManager credentialsManager;
    private final String relativeUri;
    private final String soapAction;

    public AsyncSoapServerRequestTask(String tag, CredentialsManager credentialsManager, String relativeUri, String soapAction) {
        super(tag);
        this.credentialsManager = credentialsManager;
        this.relativeUri = relativeUri;
        this.soapAction = soapAction;
    }

    /** Builds the operation's param holder (a SoapMessageBuilder.SoapParam). */
    protected abstract K createParams() throws Exception;

    /** Builds the response from the OpResult element; the common fields are filled afterwards. */
    protected abstract T parseResponse(Element result) throws Exception;

    /**
     * Whether a Status other than Success goes to the error callback as an ApplicationException.
     * Requests whose callers read the failure from the response return false.
     */
    protected boolean isFailureAnError() {
        return true;
    }

    /**
     * Throws an ApplicationException when no gym is chosen, so doRequest fails before any network
     * call.
     */
    protected Contact getGymCredentials() throws ApplicationException {
        Contact credentials = credentialsManager.getGymCredentials();
        if (credentials == null) {
            throw new ApplicationException("No gym selected");
        }
        return credentials;
    }

    @Override
    protected T doRequest() throws Exception {
        // Takes the text after the last slash; with no slash, lastIndexOf gives -1 and the whole
        // action is used, e.g. Ns/Api/GetClasses gives GetClasses.
        String operation = soapAction.substring(soapAction.lastIndexOf('/') + 1);
        // createParams must return a SoapMessageBuilder.SoapParam; any other object throws
        // ClassCastException, which reaches the error callback like any other failure.
        String message = SoapMessageBuilder.buildMessage(getGymCredentials(), operation, (SoapMessageBuilder.SoapParam) createParams());
        Reader reader = HttpUtil.executeHttpSoapRequest(ApplicationConstants.BASE_SOAP_SERVER_URI + relativeUri, soapAction, message);
        try {
            Element result = SoapResponseParser.parseResult(reader);
            String status = SoapResponseParser.text(result, "Status");
            if (isFailureAnError() && !BaseMindBodyResponse.STATUS_SUCCESS.equals(status)) {
                String text = SoapResponseParser.text(result, "Message");
                // Uses the Message text when it is not empty, and otherwise the raw status string.
                throw new ApplicationException(text != null && text.length() > 0 ? text : status);
            }
            return SoapResponseParser.fill(parseResponse(result), result);
        } finally {
            reader.close();
        }
    }
}
