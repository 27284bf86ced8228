/*
 * Gives the endpoints of the default service. Each URL appends a fixed path under /v1/enduser to
 * one base host, and the API key given to the constructor is returned unchanged.
 */
package io.draveza.service.main.key;

/**
 * Default API endpoints with a plain API key
 */

public class DravezaAPI implements IDravezaAPI {
    /**
     * The field is public and read on every getAPIKey call, so a later assignment changes the key
     * that is reported.
     */
    public String apikey = "";
    public DravezaAPI(String _apikey) {
        apikey = _apikey;
    }
    @Override
    public String getBaseURL() {
        // There is no trailing slash, because every path added below starts with "/".
        return "https://api.service.example";
    }

    @Override
    public String getAPIKey() {
        return this.apikey;
    }

    @Override
    public String getTesterMeataDataUrl() {
        return getBaseURL() + "/v1/enduser/metadata";
    }

    @Override
    public String getCheckpointURL() {
        return getBaseURL() + "/v1/enduser/checkpoints";
    }

    @Override
    public String getCrashURL() {
        return getBaseURL() + "/v1/enduser/crashes";
    }

    @Override
    public String getSendCaptureURL() {
        return getBaseURL() + "/v1/enduser/screen_activities.json";
    }

    @Override
    public String getSessionURL() {
        return getBaseURL() + "/v1/enduser/sessions";
    }

    /**
     * This returns the same path as getSessionURL.
     */
    @Override
    public String getOnlineSessionURL() {
        return getBaseURL() + "/v1/enduser/sessions";
    }

    @Override
    public String getSurveyExposureURL() {
        return getBaseURL() + "/v1/enduser/survey_exposures";
    }
    @Override
    public String getSurveyResultURL() {
        return getBaseURL() + "/v1/enduser/survey_results";
    }

}
