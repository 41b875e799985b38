/*
 * Holds the endpoint addresses of the v1 web API as string constants. Most are built by appending
 * a resource path to APIV1_WS_URL_NEW, so they share its host and version prefix, while the city,
 * area, branch and Stripe entries are written out in full. As interface fields they are implicitly
 * public, static and final, and as compile-time constants their values are copied into the code
 * that reads them when that code is compiled.
 */
package com.selnenix.core.util;

public interface APIURL_V1 {

	/**
	 * Every REST_ constant below is derived from this base, so changing it moves all of them at
	 * once; the full literals for cities, areas, branches and Stripe do not follow it and must be
	 * edited separately.
	 */
	static final String APIV1_WS_URL_NEW = "https://api.platform.example/api/v1";

	//New cities url
	static final String APIV1_CITY_WS_URL_NEW = "https://api.platform.example/api/v1/cities";
	//New area url
	static final String APIV1_AREA_WS_URL_NEW = "https://api.platform.example/api/v1/areas";

	/**
	 * Same value as REST_BRANCH_WS_URL, written as a literal rather than built by concatenation.
	 */
	static final String APIV1_BRANCH_WS_URL_NEW = "https://api.platform.example/api/v1/branches";
	/**
	 * Equal to the bare base URL, not a /stripe path; the Stripe resource paths are
	 * REST_STRIPE_WS_URL and REST_STRIPEUSER_WS_URL.
	 */
	static final String APIV1_STRIPE = "https://api.platform.example/api/v1";


	static final String REST_ADDRESS_WS_URL = APIV1_WS_URL_NEW + "/addresses";
	static final String REST_ALLERGY_WS_URL = APIV1_WS_URL_NEW + "/allergies";
	static final String REST_APPLICATIONVERSION_WS_URL = APIV1_WS_URL_NEW + "/applicationversions";
	static final String REST_APP_WS_URL = APIV1_WS_URL_NEW + "/apps";
	static final String REST_BRANCH_WS_URL = APIV1_WS_URL_NEW + "/branches";
	static final String REST_BUSINESSCATEGORY_WS_URL = APIV1_WS_URL_NEW + "/businesscategories";
	static final String REST_BUSINESSSUBCATEGORY_WS_URL = APIV1_WS_URL_NEW + "/businesssubcategories";
	static final String REST_CATAGORY_WS_URL = APIV1_WS_URL_NEW + "/categories";
	static final String REST_COMPANY_WS_URL = APIV1_WS_URL_NEW + "/companies";
	static final String REST_CUSTOMERORDER_WS_URL = APIV1_WS_URL_NEW + "/customerorders";
	static final String REST_CUSTOMERPASSWORDRESETTOKEN_WS_URL = APIV1_WS_URL_NEW + "/customerpasswordresettokens";
	static final String REST_CUSTOMER_WS_URL = APIV1_WS_URL_NEW + "/customers";
	static final String REST_DAYOPENINGTIME_WS_URL = APIV1_WS_URL_NEW + "/dayopeningtimes";
	static final String REST_DELIVERYZONE_WS_URL = APIV1_WS_URL_NEW + "/deliveryzones";
	static final String REST_IDEMPOTENCYKEY_WS_URL = APIV1_WS_URL_NEW + "/idempotencykeys";
	static final String REST_MENU_WS_URL = APIV1_WS_URL_NEW + "/menus";
	static final String REST_ONESIGNALCREDENTIALS_WS_URL = APIV1_WS_URL_NEW + "/onesignalcredentials";
	static final String REST_OPENINGTIME_WS_URL = APIV1_WS_URL_NEW + "/openingtimes";
	static final String REST_OPTION_WS_URL = APIV1_WS_URL_NEW + "/options";

	//Order Discount details from here
	static final String REST_ORDERRULETRANSACTION_WS_URL = APIV1_WS_URL_NEW + "/orderdiscountruletransactions";
	static final String REST_ORDERRULE_WS_URL = APIV1_WS_URL_NEW + "/orderdiscountrules";
	//Order Discount details upto here

	static final String REST_PAYMENTMETHOD_WS_URL = APIV1_WS_URL_NEW + "/paymentmethods";
	static final String REST_PAYPALPAYMENT_WS_URL = APIV1_WS_URL_NEW + "/paypal";
	static final String REST_PREORDERING_WS_URL = APIV1_WS_URL_NEW + "/preorderings";
	static final String REST_PRODUCT_WS_URL = APIV1_WS_URL_NEW + "/products";

	//Promocode discount details from here
	static final String REST_PROMOCODERULETRANSACTION_WS_URL = APIV1_WS_URL_NEW + "/promocodediscountruletransactions";
	//Promocode discount details upto here

	static final String REST_REVIEW_WS_URL = APIV1_WS_URL_NEW + "/reviews";
	static final String REST_SERVICE_WS_URL = APIV1_WS_URL_NEW + "/services";
	static final String REST_STRIPEUSER_WS_URL = APIV1_WS_URL_NEW + "/stripeuser";
	static final String REST_STRIPE_WS_URL = APIV1_WS_URL_NEW + "/stripe";
	/**
	 * Alias of the bare base for callers that append their own path; RestURLConstants declares a
	 * field with this name but a different value.
	 */
	static final String REST_WS_URL = APIV1_WS_URL_NEW;
}
