/*
 * Reads the settings of the gym's location through the data service's select-data action.
 * createParams takes the location id from the gym credentials held by the base task, so those
 * credentials must be available when the parameters are built. parseResponse copies four columns
 * of the first row into a LocationMBOSettings.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.List;
import java.util.Map;

/**
 * Reads the gym location's settings (locale, currency, subs in red, country) from the
 * LocationSettings view.
 */
public class AsyncGetLocationMBOSettingsSQLRequest
        extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetLocationSettingsParam, GetLocationMBOSettingsResponse> {

    public AsyncGetLocationMBOSettingsSQLRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.DATA_SERVICE_RELATIVE_URI, ServerApiConstants.SELECT_DATA_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.GetLocationSettingsParam createParams() throws Exception {
        // The location id is passed as the string the credentials hold. The resources and services
        // requests, by contrast, convert it with toInteger first.
        return new SoapMessageBuilder.GetLocationSettingsParam(getGymCredentials().getLocationid());
    }

    @Override
    protected GetLocationMBOSettingsResponse parseResponse(Element result) {
        GetLocationMBOSettingsResponse response = new GetLocationMBOSettingsResponse();
        List<Map<String, String>> rows = SoapResponseParser.rows(result);
        // No rows leaves the response without settings; only the first row is read.
        if (!rows.isEmpty()) {
            Map<String, String> row = rows.get(0);
            LocationMBOSettings settings = new LocationMBOSettings();
            settings.setStudioLocale(row.get("StudioLocale"));
            // UseRegionCurrency and SubsInRed are text columns turned into booleans by the parser,
            // while StudioLocale and LocationCountryCode stay raw strings.
            settings.setUseRegionCurrency(SoapResponseParser.toBoolean(row.get("UseRegionCurrency")));
            settings.setSubsInRed(SoapResponseParser.toBoolean(row.get("SubsInRed")));
            settings.setLocationCountryCode(row.get("LocationCountryCode"));
            response.setLocationSettings(settings);
        }
        return response;
    }
}
