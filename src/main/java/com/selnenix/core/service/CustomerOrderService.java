/*
 * Wraps a remote order service behind plain Java calls. Each public method builds a URL from its
 * arguments, sends one HTTP request through the shared RestTemplate, and returns the converted
 * response body. Reads mostly use GET with ids in the path. Writes use POST or PUT with the model
 * or a request DTO as the body. List endpoints return arrays, which are wrapped with Arrays.asList
 * into fixed-size collections. The only state is the injected RestTemplate, so setRestTemplate
 * must run before any other method. The two methods that assemble query strings build them with
 * UriComponentsBuilder and pass the result through CommonUtil.getDecodeUrl before the request.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.GetOrderDetailsHtmlDTO;
import com.selnenix.core.dto.GetOrderItemDetailsHtmlDTO;
import com.selnenix.core.dto.GetShoppingCartMenuHtmlDTO;
import com.selnenix.core.dto.SendOrderDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.OrdersBarChartResponse;
import com.selnenix.core.response.json.DataTablesResponse;
import com.selnenix.core.util.CommonUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class CustomerOrderService {
	
	
    /**
     * Set only through setRestTemplate. Every method dereferences it, so a call made before
     * injection throws NullPointerException.
     */
    private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
    
    
    /**
     * The id is appended by string concatenation, so a null id yields a path ending in the text
     * "null" rather than an error on this side.
     */
    public CustomerOrder findById(Integer id) throws Exception {
    	
         String url = "https://api.foodshop.example/api/v1/customerorders/"+id;
         return restTemplate.getForObject(url, CustomerOrder.class);
    }

    
    public CustomerOrder findByTransId(String transId) throws Exception {
    	
        String url = "https://api.foodshop.example/rest/customer-order/transid/"+transId;
        return restTemplate.getForObject(url, CustomerOrder.class);
   }
    
	
	/**
	 * Strips back-references from the order graph in place, then posts it. The caller's
	 * OrderItemOption objects keep these fields nulled after the call, so don't reuse them
	 * expecting the groups to still be there. getOrderItems() must not be null, and every option
	 * must have a non-null getOption(), since neither is checked; parent option and parent group
	 * are checked because they can be absent.
	 */
	public CustomerOrder createCustomerOrder(CustomerOrder customerOrder) throws Exception {

		for (OrderItem orderItem : customerOrder.getOrderItems()) {
			
			// Items with a null or empty option list need no trimming and are skipped.
			if (orderItem.getOrderItemOptions() != null && orderItem.getOrderItemOptions().size() != 0) {
				for (OrderItemOption orderItemOption : orderItem.getOrderItemOptions()) {
					// Clear nested option groups and options before sending the order
					orderItemOption.getOption().setOptionGroups(null);
					if(orderItemOption.getParentOption()!=null){
					 orderItemOption.getParentOption().setOptionGroups(null);
					}
					if(orderItemOption.getParentOptionGroup()!=null){
					 orderItemOption.getParentOptionGroup().setOptions(null);
					}
				}
			}
		}
		
		return  restTemplate.postForObject("https://api.foodshop.example/rest/customer-order", customerOrder, CustomerOrder.class);
	}
	
	
	
	public CustomerOrder updateCustomerOrderOrderDateAndStatus(CustomerOrder customerOrder) {

		return restTemplate.postForObject("https://api.foodshop.example/rest/customer-order/update-orderdate-status", customerOrder, CustomerOrder.class);
	}
	
	
	/**
	 * Unlike findCustomerOrders, excludeFields is only null-checked here, so an empty string still
	 * adds an empty excludeFields parameter.
	 */
	public CustomerOrder findCustomerOrderByID(Integer customerOrderId,String excludeFields) throws Exception {

        String url = "https://api.foodshop.example/api/v1/customerorders/" + customerOrderId;
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();

        if (excludeFields != null) {
               queryParams.add("excludeFields", excludeFields);
        }

        // build() is called without encoding; the URI is then handed to CommonUtil.getDecodeUrl,
        // and that result is what gets requested.
        UriComponents componentUri = UriComponentsBuilder.fromHttpUrl(url.toString())
                     .queryParams(queryParams).build();

        return restTemplate.getForObject(CommonUtil.getDecodeUrl(componentUri.toUri()), CustomerOrder.class);
	}
	
	
	
	public CustomerOrder updateCustomerOrderPaymentGatewayReference(CustomerOrder customerOrder) {

		return restTemplate.postForObject("https://api.foodshop.example/rest/customer-order/update-paymentgatewayreference", customerOrder, CustomerOrder.class);
	}
	
	
	public DataTablesResponse<CustomerOrder> findAll(DataTablesRequest request) {

		return restTemplate.postForObject("https://api.foodshop.example/rest/customer-order/find-all", request, DataTablesResponse.class);

	}
	
	
	public String findLastOrderDateByIdAndCustomerId(CustomerOrder customerOrder) {

		// Both path segments come from the passed order, so its id and customerId must be set;
		// either one being null becomes the text "null" in the path.
		String url = "https://api.foodshop.example/rest/customer-order/get-last-orderdate/customerorder/"+customerOrder.getId()+"/customer/"+customerOrder.getCustomerId();
		return restTemplate.getForObject(url, String.class);
	}
	
	
	public Collection<CustomerOrder> findAllNotPrintedAndProcessedOrdersByBranchId(Integer branchId) {
		
        String url = "https://api.foodshop.example/rest/customer-order/get-all-processed-and-notprinted-orders/branch/"+branchId;
        return Arrays.asList(restTemplate.getForObject(url, CustomerOrder[].class));
		
	}
	
	

	/**
	 * The three bar-chart methods share one path prefix and differ only in the scope segment after
	 * the chart type: none for all companies, /company/{id}, or /store/{id}.
	 */
	public Collection<OrdersBarChartResponse> findOrdersBarChartDataByAllCompanies(String type) {
		
		String url = "https://api.foodshop.example/rest/customer-order/find-orders-barchart-data/chart-type/"+type;
		return Arrays.asList(restTemplate.getForObject(url, OrdersBarChartResponse[].class));

	}
	
	
	public Collection<OrdersBarChartResponse> findOrdersBarChartDataByCompanyId(String type,Integer companyId) {
		
		String url = "https://api.foodshop.example/rest/customer-order/find-orders-barchart-data/chart-type/"+type+"/company/"+companyId;
		return Arrays.asList(restTemplate.getForObject(url, OrdersBarChartResponse[].class));

	}
	
	
	
	public Collection<OrdersBarChartResponse> findOrdersBarChartDataByStoreId(String type,Integer storeId) {
		
		String url = "https://api.foodshop.example/rest/customer-order/find-orders-barchart-data/chart-type/"+type+"/store/"+storeId;
		return Arrays.asList(restTemplate.getForObject(url, OrdersBarChartResponse[].class));

	}
	
	
	/**
	 * Paging and sorting travel in the posted DataTablesRequest, while the branch filter goes in
	 * the path. The company and customer variants below follow the same split.
	 */
	public DataTablesResponse<CustomerOrder> findCustomerOrdersByBranchId(Integer branchId, DataTablesRequest request) {

		String url = "https://api.foodshop.example/rest/customer-order/branch/"+branchId;
		return restTemplate.postForObject(url, request, DataTablesResponse.class);
	}
	
	
	
	public DataTablesResponse<CustomerOrder> findCustomerOrdersByCompanyId(Integer companyId, DataTablesRequest request) {

		String url = "https://api.foodshop.example/rest/customer-order/company/"+companyId;
		return restTemplate.postForObject(url, request, DataTablesResponse.class);
	}
	
	
	public DataTablesResponse<CustomerOrder> findCustomerOrdersByCustomerId(Integer customerId, DataTablesRequest request) {

		String url = "https://api.foodshop.example/rest/customer-order/customer/"+customerId;
		return restTemplate.postForObject(url, request, DataTablesResponse.class);
	}
	
	
	/**
	 * Always asks for PROCESSED orders only. Offset and limit are concatenated directly, so offset
	 * 20 and limit 10 produce "?orderStatus=PROCESSED&offset=20&limit=10", and a null value is
	 * sent as the literal text "null".
	 */
	public Collection<CustomerOrder> findCustomerOrdersByCustomerIdGetRequest(Integer customerId,Integer offset,Integer limit) throws Exception{
		
	     String url = "https://api.foodshop.example/rest/customer-order/customer/"+customerId+"?orderStatus=PROCESSED&offset="+offset+"&limit="+limit;

	     return Arrays.asList(restTemplate.getForObject(url, CustomerOrder[].class));
	}
	
	
	
	/**
	 * The whole Customer is posted as the body rather than ids in the path, so the fields the
	 * endpoint needs must be populated on it.
	 */
	public BigDecimal getSubTotalByCustomerIdAndBranchId(Customer customer) {

		return restTemplate.postForObject("https://api.foodshop.example/rest/customer-order/subtotal", customer, BigDecimal.class);
	}
	
	
	public String getLastOrderDateByCustomerIdAndBranchId(Integer customerId,Integer branchId) {
		String url = "https://api.foodshop.example/rest/customer-order/get-last-orderdate/customer/"+customerId+"/branch/"+branchId;
		return restTemplate.getForObject(url, String.class);
	}
	
	
	/**
	 * The three last-order-id lookups query the same endpoint narrowed by branch, by company, or
	 * not at all.
	 */
	public Integer getLastOrderIdByBranchId(Integer branchId) {
		String url = "https://api.foodshop.example/rest/customer-order/get-last-orderid/branch/"+branchId;
		return restTemplate.getForObject(url, Integer.class);
	}
	
	public Integer getLastOrderIdByCompanyId(Integer companyId) {
		String url = "https://api.foodshop.example/rest/customer-order/get-last-orderid/company/"+companyId;
		return restTemplate.getForObject(url, Integer.class);
	}	
	
	public Integer getLastOrderIdByAllCompanies() {
		String url = "https://api.foodshop.example/rest/customer-order/get-last-orderid";
		return restTemplate.getForObject(url, Integer.class);
	}	
	
	
	/**
	 * The order id goes both into the path and into the DTO body, alongside the two locales. The
	 * order-details and item-details methods below build their requests the same way with their
	 * own DTO types.
	 */
	public String getShoppingCartMenuHtmlByCustomerOrderId(Integer customerOrderId, Locale customerLocale, Locale companyLocale) {
		String url = "https://api.foodshop.example/rest/customer-order/get-shoppingcartmenu-html/customer-order/"+customerOrderId;
		GetShoppingCartMenuHtmlDTO requestDTO = new GetShoppingCartMenuHtmlDTO();
		requestDTO.setCustomerOrderId(customerOrderId);
		requestDTO.setCustomerLocale(customerLocale);
		requestDTO.setCompanyLocale(companyLocale);
		return restTemplate.postForObject(url, requestDTO, String.class);
	}
	
	
	
	public String getOrderDetailsHtmlByCustomerOrderId(Integer customerOrderId, Locale customerLocale, Locale companyLocale) {
		String url = "https://api.foodshop.example/rest/customer-order/get-orderdetails-html/customer-order/"+customerOrderId;
		GetOrderDetailsHtmlDTO requestDTO = new GetOrderDetailsHtmlDTO();
		requestDTO.setCustomerOrderId(customerOrderId);
		requestDTO.setCustomerLocale(customerLocale);
		requestDTO.setCompanyLocale(companyLocale);
		return restTemplate.postForObject(url, requestDTO, String.class);
	}
	
	
	
	public String getOrderItemDetailsHtmlByCustomerOrderId(Integer customerOrderId, Locale customerLocale, Locale companyLocale) {
		String url = "https://api.foodshop.example/rest/customer-order/get-orderitemdetails-html/customer-order/"+customerOrderId;
		GetOrderItemDetailsHtmlDTO requestDTO = new GetOrderItemDetailsHtmlDTO();
		requestDTO.setCustomerOrderId(customerOrderId);
		requestDTO.setCustomerLocale(customerLocale);
		requestDTO.setCompanyLocale(companyLocale);
		return restTemplate.postForObject(url, requestDTO, String.class);
	}
	
	
	
	/**
	 * Checks a transaction id on the server without fetching the order itself, unlike
	 * findByTransId.
	 */
	public boolean transIDExists(String transId) throws Exception {
		String url = "https://api.foodshop.example/rest/customer-order/transid-exists/"+transId;
		return restTemplate.getForObject(url, Boolean.class);
	}
	
	
	public boolean hasPlacedCustomerOrder(Integer customer_id) throws Exception {
		String url = "https://api.foodshop.example/rest/customer-order/has-placed-order/"+customer_id;
		return restTemplate.getForObject(url, Boolean.class);
		
	}
	
	
	/**
	 * Sent as PUT, which returns no body, so the caller gets no updated order back and must
	 * re-fetch if it needs the new printing status.
	 */
	public void updatePrintingStatusPrintedById(CustomerOrder customerOrder) {
		String url = "https://api.foodshop.example/rest/customer-order/update-printingstatus-printed";
		restTemplate.put(url, customerOrder);
	}
	

	/**
	 * Bundles the nine arguments into one SendOrderDTO and sends it by PUT. The method returns
	 * nothing for the caller to check.
	 */
	public void sendOrder(ShoppingCart cart,Company company,Branch branch,Customer customer,CustomerOrder customerOrder ,
			                           PaymentMethod paymentMethod,String lastOrderDate,Locale companyLocale,Locale customerLocale) throws Exception {
			
			String url = "https://api.foodshop.example/rest/customer-order/send-order";
			 
	        SendOrderDTO requestDTO = new SendOrderDTO();
	        requestDTO.setShoppingCart(cart);
	        requestDTO.setCompany(company);;
	        requestDTO.setBranch(branch);
	        requestDTO.setCustomer(customer);
	        requestDTO.setCustomerOrder(customerOrder);
	        requestDTO.setPaymentMethod(paymentMethod);
	        requestDTO.setLastOrderDate(lastOrderDate);
	        requestDTO.setCompanyLocale(companyLocale);
	        requestDTO.setCustomerLocale(customerLocale);
	        
	        restTemplate.put(url, requestDTO);
	}
	
	
    /**
     * Builds an optional-filter query: each argument is added only when present. Numeric arguments
     * are added when non-null, and text arguments when StringUtils.hasText is true, so empty or
     * blank strings are dropped. For example, offset 0, limit 10, orderStatus "PROCESSED" and
     * everything else null gives "?offset=0&limit=10&orderStatus=PROCESSED", in the insertion
     * order kept by LinkedMultiValueMap.
     */
    public Collection<CustomerOrder> findCustomerOrders(Integer offset, Integer limit, Integer companyId, Integer branchId, Integer customerId,
			              String transId, String orderByColumn, String order, String orderStatus, String orderConfirmationStatus,
			              String orderType, String paymentType, String source, String startDate, String endDate, String excludeFields) throws Exception {
		 
		 String url = "https://api.foodshop.example/api/v1/customerorders";
		 
		 MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
		 
		 if(offset!=null) {
			 queryParams.add("offset",String.valueOf(offset)); 
		 }
		 
		 if(limit!=null) {
			 queryParams.add("limit",String.valueOf(limit)); 
		 }
		 
		 // The query names differ from the argument names (companyID, branchID, customerID,
		 // transID); keep these spellings when adding filters.
		 if(companyId!=null) {
			 queryParams.add("companyID",String.valueOf(companyId)); 
		 }
		 
		 if(branchId!=null) {
			 queryParams.add("branchID",String.valueOf(branchId)); 
		 }
		 
		 if(customerId!=null) {
			 queryParams.add("customerID",String.valueOf(customerId)); 
		 }
		 
		 if(StringUtils.hasText(transId)) {
			 queryParams.add("transID",transId); 
		 }
		 
		 if(StringUtils.hasText(orderByColumn)) {
			 queryParams.add("orderByColumn",orderByColumn); 
		 }
		 
		 if(StringUtils.hasText(order)) {
			 queryParams.add("order",order); 
		 }
		 
		 if(StringUtils.hasText(orderStatus)) {
			 queryParams.add("orderStatus",orderStatus); 
		 }
		 
		 if(StringUtils.hasText(orderConfirmationStatus)) {
			 queryParams.add("orderConfirmationStatus",orderConfirmationStatus); 
		 }
		 
		 if(StringUtils.hasText(orderType)) {
			 queryParams.add("orderType",orderType); 
		 }
		 
		 if(StringUtils.hasText(paymentType)) {
			 queryParams.add("paymentType",paymentType); 
		 }
		 
		 if(StringUtils.hasText(source)) {
			 queryParams.add("source",source); 
		 }
		 
		 // endDate is sent as toDate and startDate as fromDate. toDate is added first, so it comes
		 // before fromDate in the query string.
		 if(StringUtils.hasText(endDate)) {
			 queryParams.add("toDate",endDate); 
		 }
		 
		 if(StringUtils.hasText(startDate)) {
			 queryParams.add("fromDate",startDate); 
		 }
		 
		 if (StringUtils.hasText(excludeFields)) {
			 queryParams.add("excludeFields",excludeFields); 
		 }
		 
		 
		 UriComponents componentUri = UriComponentsBuilder.fromHttpUrl(url.toString())
					.queryParams(queryParams).build();
		 
		 return Arrays.asList(restTemplate.getForObject(CommonUtil.getDecodeUrl(componentUri.toUri()), CustomerOrder[].class));
	}
		
		

}
