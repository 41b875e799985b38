/*
 * Pairs a DataTables request with a map from filter names to filter values, for filtering customer
 * lists.
 */
package com.selnenix.core.request;

import java.util.Map;

public class FilterCustomersDataTablesRequest {

    private DataTablesRequest dataTablesRequest;
    /**
     * Keys and values are both Strings. A null map and an empty map are distinct here, so readers
     * handle both.
     */
    private Map<String, String> filterMap;

    public DataTablesRequest getDataTablesRequest() {
        return dataTablesRequest;
    }

    public void setDataTablesRequest(DataTablesRequest dataTablesRequest) {
        this.dataTablesRequest = dataTablesRequest;
    }

    public Map<String, String> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, String> filterMap) {
        this.filterMap = filterMap;
    }

}
