/*
 * Builds the shared payload of an analytics event by taking one snapshot of device, carrier, OS,
 * locale, app version and network type in the constructor, so every subclass inherits these fields
 * and Gson writes them under their @SerializedName keys. The constructor gets a TelephonyManager
 * from the application context and hands it to the nested DeviceRecord and Carrier records and to
 * the network lookup, while OsRecord reads Build directly. The static date formatter is the only
 * state shared between instances, and it is locked while formatting. The event name is kept for
 * getName() but left out of the JSON.
 */
package com.elrorel.booyah.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.application.BooyahApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Event {

    /**
     * One formatter serves all events, and SimpleDateFormat is not thread-safe, which is why the
     * constructor formats inside a synchronized block. Locale.US keeps the digits ASCII whatever
     * the device locale is.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    @SerializedName("event_name") private final transient String eventName;
    @SerializedName("timestamp") private final String timestamp;
    @SerializedName("device") private final DeviceRecord device;  /* always called "device" even though it's a phone */
    @SerializedName("carrier") public final Carrier carrier;
    @SerializedName("os") private final OsRecord os;
    @SerializedName("locale") private final String locale;
    @SerializedName("app_version") public final String appVersion;
    @SerializedName("network_type") public final String networkType;

    public Event(final String name) {
        // Use transient field so that Gson does not attempt to serialize.
        eventName = name;

        // The one service instance is shared by the device record, the carrier record and the
        // network lookup. BooyahApplication.context() must already be available whenever any event
        // is created.
        TelephonyManager phone = (TelephonyManager) BooyahApplication.context().
                getSystemService(Context.TELEPHONY_SERVICE);
        synchronized (DATE_FORMATTER) {
            // The timestamp records when the event object was built, not when it is sent.
            this.timestamp = DATE_FORMATTER.format(new Date());
        }
        this.device = new DeviceRecord(phone);
        this.carrier = new Carrier(phone);
        this.os = new OsRecord();
        // Uses Locale.toString form, such as "en_US".
        this.locale = Locale.getDefault().toString();
        // A fixed literal that does not follow the build's version unless it is edited here.
        this.appVersion = "2.2.2";
        this.networkType = getNetworkTypeName(phone.getNetworkType());
    }

    /**
     * Maps a TelephonyManager network type constant to a readable label. Any code not listed falls
     * to the default with its raw number, so NETWORK_TYPE_UNKNOWN (0) gives "UNKNOWN TYPE: 0".
     */
    private static String getNetworkTypeName(final int networkType) {
        String name;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                name = "CDMA - 1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                name = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                name = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                name = "CDMA - eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                name = "CDMA - EvDo rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                name = "CDMA - EvDo rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                name = "CDMA - EvDo rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                name = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                name = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                name = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                name = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                name = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                name = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                name = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                name = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                name = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                name = "TD_SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                name = "IWLAN";
                break;
            default:
                name = "UNKNOWN TYPE: " + Integer.toString(networkType);
        }
        return name;
    }

    /**
     * Avoids repeating the manufacturer: manufacturer "Foo" with model "Foo 7" gives "Foo 7", and
     * model "X7" gives "Foo X7". The prefix check is case-sensitive, so model "foo 7" gives "Foo
     * foo 7".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public String getName() {
        return eventName;
    }

    /**
     * Nested under "device": the app's own device id, the telephony device id under "imei", and
     * the display model name from getDeviceName().
     */
    private final static class DeviceRecord {
        @SerializedName("model") public final String model;
        @SerializedName("imei") public final String imei;
        @SerializedName("id") private final String id;

        DeviceRecord(final TelephonyManager phone) {
            this.id = BooyahApplication.deviceId();
            this.imei = phone.getDeviceId();
            this.model = getDeviceName();
        }
    }

    /**
     * Copies the four operator strings from TelephonyManager unchanged, once, when the event is
     * built.
     */
    private final static class Carrier {
        @SerializedName("network_operator") public final String networkOperator;
        @SerializedName("network_operator_name") public final String networkOperatorName;
        @SerializedName("sim_operator") public final String simOperator;
        @SerializedName("sim_operator_name") public final String simOperatorName;

        Carrier(final TelephonyManager phone) {
            this.networkOperator = phone.getNetworkOperator();
            this.networkOperatorName = phone.getNetworkOperatorName();
            this.simOperator = phone.getSimOperator();
            this.simOperatorName = phone.getSimOperatorName();
        }
    }

    private final static class OsRecord {
        private final String type;
        private final String version;

        OsRecord() {
            this.type = "android";
            this.version = Build.VERSION.RELEASE;
        }

    }
}
