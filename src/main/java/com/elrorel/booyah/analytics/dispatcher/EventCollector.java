/*
 * Holds one shared Retrofit client for the analytics report endpoint, built once in the static
 * initializer when the class first loads. If the environment defines no endpoint, the field stays
 * null and get() returns null, so every caller must be ready for a null client.
 */
package com.elrorel.booyah.analytics.dispatcher;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.utils.Logging;

import java.net.URL;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public class EventCollector {

    private static IEventCollectorApi sEventCollector;

    static {

        URL url = BooyahApplication.environment().analyticsReportingEndpoint();

        if (url == null) {
            Logging.error(EventReportSenderService.class, "analytics report dispatcher can't be initiated as the endpoint url isn't defined");
            sEventCollector = null;
        } else {

            String urlString = url.toString();
            // Retrofit needs a base URL that ends in a slash, so one is added when missing; for
            // example, a path ending in api becomes api/.
            if (!urlString.endsWith("/")) {
                urlString = urlString + "/";
            }

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(urlString)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            sEventCollector = retrofit.create(IEventCollectorApi.class);
        }
    }

    public static IEventCollectorApi get() {
        return sEventCollector;
    }

}
