/*
 * Carries the list of Service entries from a services answer next to the inherited status, message
 * and paging fields. Unlike GetResourcesResponse, its getter returns null when nothing was set.
 * toString prints the list with those fields.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetServicesResponse extends BaseMindBodyResponse {

    private List<Service> services;

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    @Override
    public String toString() {
        return "GetServicesResponse [services=" + services
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
