package com.selnenix.core.response.json;

/**
 * A page of rows of type T for a data table; only received whole.
 */
public class DataTablesResponse<T> {
}
