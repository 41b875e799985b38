package com.selnenix.evnelia.util;

import java.util.Locale;

public class Constants {


    /**
     * The locale, COUNTRY_ID and COUNTRY_CODE describe one country and should be changed together.
     */
    public static final Locale LOCALE = new Locale("en", "GB");
    public static final int COUNTRY_ID = 4;
    public static final String COUNTRY_CODE = "gb";

    // Change company id here
    public static final int COMPANY_ID = 206;

    public static final String APP_NAME = "SAMPLE KITCHEN";
    public static final String COMPANY_TYPE = "RESTAURANT";
    public static final String TERMS_AND_CONDITIONS = "http://www.restaurant.example/termsandconditions";
    public static final String PRIVACY_POLICY = "http://www.restaurant.example/privacypolicy";

    public static final String EMAIL_SUPPORT = "info@restaurant.example";

    /**
     * Boxed Boolean constants; comparing them with == checks object identity, not value.
     */
    public static final Boolean MENU_ACTIVE = true;
    public static final Boolean MENU_ARCHIVE = false;

    //	Delivery Zone Type
    public static final String DELIVERY_ZONE_TYPE = "ZIPCODE";

    //	Temporary Hides the postcode if set true
    public static final boolean IS_HIDE_POSTCODE = true;

    //	Call support constant is used to display call support number
    public static final String CALL_SUPPORT = "02079460123";

    //	No banner at the bottom
    public static final boolean NO_BANNER_BOTTOM = true;

}
