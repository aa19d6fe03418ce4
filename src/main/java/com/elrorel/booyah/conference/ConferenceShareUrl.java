/*
 * Holds either a share URL or an error text from fetching one; each factory method sets just one
 * of the two fields, and isError reports whether the error is non-null.
 */
package com.elrorel.booyah.conference;

public class ConferenceShareUrl {

    private String url;
    private String error;

    private ConferenceShareUrl(String url, String error) {
        this.url = url;
        this.error = error;
     }

    public static ConferenceShareUrl buildWithUrl(String url) {
        return new ConferenceShareUrl(url, null);
    }

    public static ConferenceShareUrl buildWithError(String error) {
        return new ConferenceShareUrl(null, error);
    }

    public String getError() {
        return error;
    }

    public String getUrl() {
        return url;
    }

    public boolean isError() {
        return error != null;
    }
}
