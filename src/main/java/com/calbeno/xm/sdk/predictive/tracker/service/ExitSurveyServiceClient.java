/*
 * Sends contact details to the contact service and reports the outcome as a ValidationResult.
 * initializeContactNotification first rejects blank or malformed input without a request. It then
 * builds the JSON body in buildRequestBody and runs a ContactRequestTask. The task's parseResponse
 * maps the status and error body through ValidationResult.fromResponse, and the asynchronous
 * callback passes that result on. isResolvable is a separate pre-check that the service's host can
 * be looked up.
 */
package com.calbeno.xm.sdk.predictive.tracker.service;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.environment.AbstractBaseEnvironment;
import com.calbeno.xm.sdk.common.environment.Environment;
import com.calbeno.xm.sdk.common.storyEngine.tasks.HttpAsyncTask;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.surveymanagement.tasks.JsonPostTask;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.URL;
import java.util.Map;

/**
 * Client of the contact service (the Environment's CALBENO_SDK_PREDICTIVE_CONTACT_SERVICE): a
 * contact invite posts the entered email address or phone number there as JSON, and the service
 * sends the respondent the survey link. The answer is a ValidationResult: any 2xx is VALID, a 4xx
 * carries the service's error code in its body ({"code": "...", "message": "..."}), a 5xx is
 * SERVER_ERROR. A request that gets no answer goes to the callback's onFailure.
 */
public class ExitSurveyServiceClient {

    /**
     * The outcomes of a contact submission. The code of each error is the one the contact service
     * puts in its error body; VALID has none.
     */
    public enum ValidationResult {
        /**
         * VALID's code 0 is never matched against an error body, because fromErrorCode skips
         * VALID.
         */
        VALID(0),
        REQUIRED_FIELD(1001),
        INVALID_ARGUMENT_SUPPLIED(1002),
        USER_ALREADY_EXISTS(1003),
        CAMPAIGN_DOES_NOT_EXIST(1004),
        INVALID_PROJECT_EXCEPTION(1005),
        INVALID_CAMPAIGN(1006),
        CANNOT_PROVIDE_EMAIL_AND_MOBILE(1007),
        EXCEEDS_MAXIMUM_LENGTH(1008),
        REPLAY_DATA_INVALID(1009),
        SMS_NOT_LICENSED(1010),
        /** A 4xx whose body names no known code. */
        UNKNOWN_CLIENT_ERROR(400),
        SERVER_ERROR(500);

        /**
         * The numeric code matched against the "code" field of the service's error body.
         */
        private final int code;

        ValidationResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * The result for a client error body's code; UNKNOWN_CLIENT_ERROR when the code is missing,
         * not a number or not one of the service's codes.
         */
        static ValidationResult fromErrorCode(String code) {
            if (code != null) {
                try {
                    // Surrounding spaces are trimmed before parsing, so " 1003 " gives
                    // USER_ALREADY_EXISTS.
                    int value = Integer.parseInt(code.trim());
                    for (ValidationResult result : values()) {
                        // VALID is skipped, so an error body with code "0" still gives
                        // UNKNOWN_CLIENT_ERROR.
                        if (result != VALID && result.code == value) {
                            return result;
                        }
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric code is logged and then falls through to UNKNOWN_CLIENT_ERROR.
                    Logging.log(Logging.LogLevel.WARN, LogTags.NETWORK, "Contact service error code is not a number: " + code);
                }
            }
            // This is reached for a null code, a code that is not a number, or a number that
            // matches no entry, such as "999".
            return UNKNOWN_CLIENT_ERROR;
        }

        /**
         * Maps an answer of the contact service: its status, and its error body as a map (null
         * when there is none).
         */
        public static ValidationResult fromResponse(Map responseBody, int statusCode) {
            // The whole 200–299 range counts as success, whatever the body says.
            if (statusCode >= 200 && statusCode < 300) {
                return VALID;
            }
            if (Util.isHttpClientError(statusCode)) {
                // A missing body and a body without "code" both pass null on, which gives
                // UNKNOWN_CLIENT_ERROR.
                Object code = responseBody != null ? responseBody.get("code") : null;
                return fromErrorCode(code != null ? code.toString() : null);
            }
            // Any status that is neither 2xx nor a client error gives SERVER_ERROR.
            return SERVER_ERROR;
        }
    }

    /**
     * Posts one JSON body to the contact service and turns the answer into a ValidationResult.
     */
    private static class ContactRequestTask extends JsonPostTask {
        ContactRequestTask(String userAgent) {
            // Every contact submission is a POST that carries the caller's user agent.
            super(RequestMethod.POST, userAgent);
        }

        @Override
        protected Object parseResponse(Map responseBody, int statusCode) {
            // The value returned here is the Object that the task hands to its
            // AsyncCallback.onComplete. That callback casts it back to ValidationResult.
            ValidationResult result = ValidationResult.fromResponse(responseBody, statusCode);
            Logging.log(Logging.LogLevel.DEBUG, LogTags.NETWORK, "Contact service answered " + statusCode + ": " + result);
            return result;
        }
    }

    /**
     * @return the contact service URL of the current environment, or null when it has none
     */
    protected String getContactServiceUrl() {
        // Read on every call, so an environment switch is picked up by the next submission or
        // check.
        return Environment.getAsString(AbstractBaseEnvironment.EnvItemTypes.CALBENO_SDK_PREDICTIVE_CONTACT_SERVICE);
    }

    /**
     * Whether the contact service's host can be resolved, so that a submission for the measure can
     * reach it. Blocks on the name lookup: call it off the UI thread.
     */
    public boolean isResolvable(MeasureConfigurationInternal measure) {
        String serviceUrl = getContactServiceUrl();
        // A blank or missing URL fails before any lookup.
        if (Util.isBlank(serviceUrl)) {
            Logging.log(Logging.LogLevel.WARN, LogTags.NETWORK, "No contact service URL in the current environment");
            return false;
        }
        try {
            // The resolved address is discarded: only whether the lookup throws matters. A
            // malformed URL and an unknown host both end in the catch.
            InetAddress.getByName(new URL(serviceUrl).getHost());
            return true;
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.WARN, LogTags.NETWORK, "Contact service host not resolvable for measure "
                    + (measure != null ? measure.getName() : null) + ": " + e);
            return false;
        }
    }

    /**
     * Sends the contact details entered on a contact invite. An empty entry is answered with
     * REQUIRED_FIELD and a malformed one with INVALID_ARGUMENT_SUPPLIED, both without a request.
     * Otherwise the callback gets the service's answer on the UI thread, or onFailure when the
     * request failed.
     *
     * @param contact the email address or phone number entered
     * @param type Email or PhoneNumber
     * @param countryCode the selected dialling code, "-1" when none was selected
     */
    public void initializeContactNotification(String contact, ContactType type, String countryCode,
                                              TrackingContext trackingContext, MeasureConfigurationInternal measure,
                                              final Callback<ValidationResult> callback) {
        // The blank check runs on the raw input, so an entry of only spaces gives REQUIRED_FIELD,
        // not INVALID_ARGUMENT_SUPPLIED.
        if (Util.isBlank(contact)) {
            callback.onComplete(ValidationResult.REQUIRED_FIELD);
            return;
        }
        // The trimmed text is what gets validated and what is sent.
        final String trimmedContact = contact.trim();
        if (!Util.isContactDetailsValidForType(type, trimmedContact)) {
            callback.onComplete(ValidationResult.INVALID_ARGUMENT_SUPPLIED);
            return;
        }

        // Input errors are handled above, so they are reported as a ValidationResult even when no
        // service is configured.
        String serviceUrl = getContactServiceUrl();
        if (Util.isBlank(serviceUrl)) {
            // A missing URL goes to onFailure rather than a ValidationResult, because the service
            // was never asked.
            callback.onFailure(new IllegalStateException("No contact service URL in the current environment"));
            return;
        }

        JsonObject body = buildRequestBody(trimmedContact, type, countryCode, trackingContext, measure);

        ContactRequestTask task = new ContactRequestTask(getUserAgent());
        task.setBody(body.toString());
        task.setCallback(new HttpAsyncTask.AsyncCallback() {
            @Override
            public void onComplete(Object response) {
                // The cast holds because ContactRequestTask.parseResponse always returns a
                // ValidationResult.
                callback.onComplete((ValidationResult) response);
            }

            @Override
            public void onFailure(Throwable t) {
                Logging.log(Logging.LogLevel.WARN, LogTags.NETWORK, "Contact details not sent: " + t);
                callback.onFailure(t);
            }
        });
        Logging.log(Logging.LogLevel.INFO, LogTags.NETWORK, "Sending contact details (" + type + ") to the contact service");
        // A String[] of its own: ContactRequestTask is raw, so a varargs call would pass an Object[].
        task.execute(new String[]{serviceUrl});
    }

    /**
     * The JSON the contact service gets: the survey id of the measure, "email" or "mobile" (with
     * "countryCode" when one was selected), and the custom parameters ("cpps").
     */
    protected JsonObject buildRequestBody(String contact, ContactType type, String countryCode,
                                          TrackingContext trackingContext, MeasureConfigurationInternal measure) {
        // Field order in the body follows the order of the addProperty calls: surveyId, email or
        // mobile with countryCode, then cpps.
        JsonObject body = new JsonObject();
        if (measure != null) {
            body.addProperty("surveyId", measure.getLocalizedOrDefaultSurveyId());
        }
        // Any type other than Email is sent as "mobile".
        if (type == ContactType.Email) {
            body.addProperty("email", contact);
        } else {
            body.addProperty("mobile", contact);
            // For example, "44" is sent as countryCode, while "-1", an empty string or null leaves
            // the field out.
            if (!Util.isBlank(countryCode) && !"-1".equals(countryCode)) {
                body.addProperty("countryCode", countryCode);
            }
        }

        // "cpps" is always present. It is an empty object when there is no tracking context, no
        // configuration or no custom parameters.
        JsonObject cpps = new JsonObject();
        IConfiguration configuration = trackingContext != null ? trackingContext.getCurrentConfiguration() : null;
        if (configuration != null && configuration.getCpps() != null) {
            for (Map.Entry<String, String> cpp : configuration.getCpps().entrySet()) {
                cpps.addProperty(cpp.getKey(), cpp.getValue());
            }
        }
        body.add("cpps", cpps);
        return body;
    }

    /**
     * The web view's user agent, or the SDK's name when there is no application to ask.
     */
    private static String getUserAgent() {
        CoreContext coreContext = CoreContext.getInstance();
        String userAgent = null;
        if (coreContext != null && coreContext.getApplication() != null) {
            userAgent = Util.getUserAgent(coreContext.getApplication());
        }
        // A missing CoreContext, a missing application, and a null result from Util.getUserAgent
        // all fall back to the fixed SDK name.
        return userAgent != null ? userAgent : "CalbenoXMSdk";
    }
}
