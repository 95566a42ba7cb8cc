/*
 * Holds the resources of a response together with the shared status, message and paging fields.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

public class GetResourcesResponse extends BaseMindBodyResponse {

    private List<Resource> resources;

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    public List<Resource> getResources() {
        // Lazily stores an empty list in place of null, so every caller after the first sees the
        // same list object and additions persist. The setter can still put null back.
        if (resources == null) {
            resources = new ArrayList<Resource>();
        }
        return resources;
    }

    @Override
    public String toString() {
        return "GetResourcesResponse [resources=" + resources
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
