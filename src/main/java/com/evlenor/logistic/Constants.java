package com.evlenor.logistic;

/**
 * Process-wide branch settings. PasswordActivity fills them from the branch server's answer or
 * from preferences; every field starts empty.
 */
public class Constants {
    /** Where a branch code is checked; a run points it at another server. */
    public static String VALIDATE_URL = "https://logistics.example/api/logisticvalidate/";
    public static String BASE_URL = "";
    public static String LOGO_URL = "";
    public static String LANGUAGE = "";
    public static String SUPERVISOR_NUMBER = "";
    public static String CALL_CENTER_NUMBER = "";
    public static String DEFAULT_CURRENCY_CODE = "";
    public static String PLATFORM = "";
    public static String ENVIRONMENT = "";
    public static String with_currency = "";
}
