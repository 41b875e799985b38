/*
 * Collects the endpoint addresses of the rest API as string constants, each formed by appending a
 * resource segment to REST_WS_URL. Segments are mostly singular and mix hyphenated and
 * run-together spellings, each of which must match one server path exactly. Several names, such as
 * REST_WS_URL, REST_ADDRESS_WS_URL and REST_CUSTOMER_WS_URL, also exist in APIURL_V1 with
 * different values, so a class implementing both interfaces must qualify them with the interface
 * name, or the reference fails to compile as ambiguous.
 */
package com.selnenix.core.util;

public interface RestURLConstants {

	/**
	 * Changing this base moves every constant in the interface; because they are compile-time
	 * constants, callers compiled against the old value keep it until they are rebuilt.
	 */
	static final String REST_WS_URL = "https://api.platform.example/rest";

	static final String REST_ADDRESS_WS_URL = REST_WS_URL + "/address";
	static final String REST_COMPANY_WS_URL = REST_WS_URL + "/company";
	static final String REST_BRANCH_WS_URL = REST_WS_URL + "/branch";

	static final String REST_MENU_WS_URL = REST_WS_URL + "/menu";
	static final String REST_CATEGORY_WS_URL = REST_WS_URL + "/category";
	static final String REST_PRODUCT_WS_URL = REST_WS_URL + "/product";

	static final String REST_EMAILSENDER_WS_URL = REST_WS_URL + "/email-sender";
	static final String REST_JUDOPAY_WS_URL = REST_WS_URL + "/judopay";
	static final String REST_BLOCKEDRULE_WS_URL = REST_WS_URL + "/blocked-rule";
	static final String REST_BLOCKEDPHONESRULE_WS_URL = REST_WS_URL + "/blocked-phone-rule";
	static final String REST_BRANCHTEMPLATE_WS_URL = REST_WS_URL + "/branchtemplate";
	static final String REST_CATEGORYSEO_WS_URL = REST_WS_URL + "/categoryseo";
	static final String REST_COMPANYTEMPLATE_WS_URL = REST_WS_URL + "/companytemplate";
	static final String REST_COMPANYLOCALE_WS_URL = REST_WS_URL + "/companylocale";
	static final String REST_CUSTOMER_WS_URL = REST_WS_URL + "/customer";
	static final String REST_CUSTOMER_ORDER_WS_URL = REST_WS_URL + "/customer-order";
	static final String REST_DAY_OPENING_TIME_WS_URL = REST_WS_URL + "/dayopeningtime";
	static final String REST_OPTIONGROUP_WS_URL = REST_WS_URL + "/optiongroup";
	static final String REST_ORDERDISCOUNTRULE_WS_URL = REST_WS_URL + "/orderdiscount-rule";
	static final String REST_PAYMENTMETHODRULE_WS_URL = REST_WS_URL + "/paymentmethod-rule";
	static final String REST_PROMOCODEDISCOUNTRULE_WS_URL = REST_WS_URL + "/promocodediscount-rule";
	static final String REST_TRANSID_WS_URL = REST_WS_URL + "/transid";
	static final String REST_BLOCKEDIPADDRESSRULE_WS_URL = REST_WS_URL + "/blocked-ip-address-rule";
	static final String REST_BLOCKEDCUSTOMERIDRULE_WS_URL = REST_WS_URL + "/blocked-customer-id-rule";
	static final String REST_CITYPAY_WS_URL = REST_WS_URL + "/citypay";
	static final String REST_CUISINETYPE_WS_URL = REST_WS_URL + "/cuisinetype";
	static final String REST_DELIVERY_POSTCODE_WS_URL = REST_WS_URL + "/delivery-postcode";
	static final String REST_FAX_WS_URL = REST_WS_URL + "/fax";
	static final String REST_OPENINGTIME_WS_URL = REST_WS_URL + "/openingtime";
	static final String REST_ORDER_DISCOUNT_WS_URL = REST_WS_URL + "/orderdiscount";
	static final String REST_PAYMENT_METHOD_WS_URL = REST_WS_URL + "/paymentmethod";
	static final String REST_PAYPOINT_WS_URL = REST_WS_URL + "/paypoint";
	static final String REST_FEEDBACK_WS_URL = REST_WS_URL + "/feedback";
	static final String REST_POSTCODEANYWHERE_WS_URL = REST_WS_URL + "/postcodeanywhere";
	/**
	 * Plural segment, unlike most neighbours here; it has the same spelling as the v1 reviews path
	 * but sits under /rest.
	 */
	static final String REST_REVIEW_WS_URL = REST_WS_URL + "/reviews";
	static final String REST_TWILIO_WS_URL = REST_WS_URL + "/twilio";
	static final String REST_USER_WS_URL = REST_WS_URL + "/user";
	static final String REST_WEBSITE_WS_URL = REST_WS_URL + "/website";
	static final String REST_EMAILMANAGER_WS_URL = REST_WS_URL + "/email-manager";
	/**
	 * The name lacks the _WS_URL suffix that the others carry, so a search for that suffix will
	 * miss it.
	 */
	static final String REST_TABLERESERVATION = REST_WS_URL + "/table-reservation";
	static final String REST_CUSTOMERORDERADDRESS_WS_URL = REST_WS_URL + "/customerorderaddress";

	static final String REST_APP_WS_URL = REST_WS_URL + "/app";
	/**
	 * Despite the APP in the name, this path and the next hang directly off the base, not under
	 * /app.
	 */
	static final String REST_APP_MAILCHIMP_WS_URL = REST_WS_URL + "/mailchimp";
	static final String REST_APP_GOOGLECLOUDPRINT_WS_URL = REST_WS_URL + "/googlecloudprint";

	static final String REST_STORE_CUISINETYPE_WS_URL = REST_WS_URL + "/store-cuisinetype";

	static final String REST_PHONENOTIFY_WS_URL = REST_WS_URL + "/phone-notify";
	static final String REST_SERVICE_WS_URL = REST_WS_URL + "/service";

}
