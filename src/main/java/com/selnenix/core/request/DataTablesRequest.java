package com.selnenix.core.request;

/**
 * Only passed through by services nobody calls; no property of it is read or set in the sources.
 */
public class DataTablesRequest {

}
