/*
 * Defines one set of service endpoints: a base URL, an API key and a URL per feature. The two
 * classes here differ only in host, path prefix and key form.
 */
package io.draveza.service.main.key;

public interface IDravezaAPI {
    public String getTesterMeataDataUrl();
    public String getCheckpointURL();

    public String getCrashURL();

    public String getSendCaptureURL();

    public String getSessionURL();

    public String getAPIKey();

    public String getOnlineSessionURL();

    public String getBaseURL();

    public String getSurveyExposureURL();
    public String getSurveyResultURL();

}
