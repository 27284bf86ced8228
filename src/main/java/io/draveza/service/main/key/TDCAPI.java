/*
 * Gives the same endpoints as DravezaAPI, but on another host under /v1/analytics/enduser. It does
 * not take a ready-made key: getAPIKey builds one by prefixing the stored project key, while
 * getTDCProjectKey returns the raw value.
 */
package io.draveza.service.main.key;

public class TDCAPI implements IDravezaAPI {
    /**
     * This is a header name; nothing in this class sends it.
     */
    public static final String HTTP_HEADER_TDCPROJECTKEY = "TDCProjectKey";

    /**
     * The field is package-private and not final, so classes in the same package can replace it
     * after construction.
     */
    String projectKey = "";

    public TDCAPI(String _projectKey) {
        this.projectKey = _projectKey;
    }

    public String getTDCProjectKey() {
        return projectKey;
    }
    @Override
    public String getBaseURL() {
        return "https://apis.partner.example";
    }

    @Override
    public String getAPIKey() {
        // For example, project key "abc" yields "sk_abc". A null key yields "sk_null", because
        // string concatenation turns null into that text.
        return "sk_"+projectKey;
    }

    @Override
    public String getTesterMeataDataUrl() {
        return getBaseURL() + "/v1/analytics/enduser/metadata";
    }

    @Override
    public String getCheckpointURL() {
        return getBaseURL() + "/v1/analytics/enduser/checkpoints";
    }

    @Override
    public String getCrashURL() {
        return getBaseURL() + "/v1/analytics/enduser/crashes";
    }

    @Override
    public String getSendCaptureURL() {
        return getBaseURL() + "/v1/analytics/enduser/screen_activities.json";
    }

    @Override
    public String getSessionURL() {
        return getBaseURL() + "/v1/analytics/enduser/sessions";
    }

    @Override
    public String getOnlineSessionURL() {
        // This is identical to getSessionURL.
        return getBaseURL() + "/v1/analytics/enduser/sessions";
    }

    @Override
    public String getSurveyExposureURL() {
        return getBaseURL() + "/v1/analytics/enduser/survey_exposures";
    }
    @Override
    public String getSurveyResultURL() {
        return getBaseURL() + "/v1/analytics/enduser/survey_results";
    }

}
