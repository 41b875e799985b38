package com.selnenix.core.response;

/**
 * One bar of the orders chart; only received whole.
 */
public class OrdersBarChartResponse {
}
