package com.elrorel.booyah;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Objective of this class is to provide close-hand storage for all objects and constants.
 *
 */
public class DataCache {

    private static final String TAG = DataCache.class.getSimpleName();

    /*
     * All used Storeys
     */
	private static final String DEFAULT_STORAGE = "roundsGeneralPreferences";
    /**
     * These are SharedPreferences file names. Renaming one leaves data already saved under the old
     * name unreachable, and a new name must also be added to removeAll(Context) to be cleared
     * there.
     */
    public static final String CHATGROUPS_STORAGE = "roundsChatGroups";
    public static final String TEXTCHAT_STORAGE = "roundsTextChat";
    public static final String USERINFO_STORAGE = "roundsUserInfo";
    public static final String PLATFORM_STORAGE = "roundsPlatformInfo";
    public static final String BLOCKED_USERS_STORAGE = "blockedUsersStorage";
    public static final String MESSAGE_SERVICE_STORAGE = "roundsMessageService";
    public static final String MESSAGE_SERVICE_ID_MAP_STORAGE = "roundsMessageServiceIdMap";
    public static final String REPORT_SERVICE_STORAGE = "roundsReportingService";
    public static final String REPORT_SERVICE_V1_STORAGE = "roundsReportingServiceV1";
    public static final String COMM_EVENT_SERVICE_STORAGE = "commEventService";
    public static final String NOTIFICATIONS_INFO_STORAGE = "notificationsInfo";


    /*
     * Preference keys
     */
    public static final String PREF_KEY_CAMERA = "rounds.camera";
    public static final String PREF_KEY_CAMERA_RANGE0 = "Range0";
    public static final String PREF_KEY_CAMERA_RANGE1 = "Range1";
    public static final String PREF_KEY_CAMERA_WIDTH = "Width";
    public static final String PREF_KEY_CAMERA_HEIGHT = "Height";

    /*
     *  ====================================================
     *  Functions for interface with GeneralPreferences Storey
     */
    public static int getInt(Context context, String storeKey) {
        return getInt(context, DEFAULT_STORAGE, storeKey, 0);
    }

    public static int getInt(Context context, String storeKey, int defaultVal) {
        return getInt(context, DEFAULT_STORAGE, storeKey, defaultVal);
    }

    public static void putInt(Context context, String storeKey, int val) {
        putInt(context, DEFAULT_STORAGE, storeKey, val);
    }

    ///Simply increments the value already in the shared preferences archive and adds it to the shared preferences.
    public static void putIncrementInt(Context context,
            String storeKey, int val) {
        // Adds val to the stored int and writes the sum back asynchronously.
        putIncrementInt(context, DEFAULT_STORAGE, storeKey, val);
    }

    public static void putIncrementedLong(Context context, String storeKey){
        // First call on a missing key stores 0, and each later call adds 1.
        putIncrementedLong(context, DEFAULT_STORAGE, storeKey);
    }

    /*
     * Get methods always return 0 even if value wasn't found by the specified key. As well get() for other
     * constant types, Boolean in particular always returns false.
     * In order to specify default returning value, defVal parameter is added.
     */
    public static long getLong(Context context, String storeKey, long defVal) {
        return getLong(context, DEFAULT_STORAGE, storeKey, defVal);
    }

    public static long getLong(Context context, String storeKey) {
        return getLong(context, DEFAULT_STORAGE, storeKey, 0);
    }

    public static void putLong(Context context, String storeKey, long val) {
        putLong(context, DEFAULT_STORAGE, storeKey, val);
    }

    /*
     * Get methods always return false even if value wasn't found by the specified key. As well get() for other
     * constant types, int in particular always returns 0.
     * In order to specify default returning value, defVal parameter is added.
     */
    public static boolean getBoolean(Context context, String storeKey) {
        // Resolves to the (storeName, keyValue) overload, so a missing key gives false.
        return getBoolean(context, DEFAULT_STORAGE, storeKey);
    }

    public static void putBoolean(Context context, String storeKey, boolean val) {
        putBoolean(context, DEFAULT_STORAGE, storeKey, val);
    }

    /*
     * Get methods always return null even if value wasn't found by the specified key. As well get() for other
     * constant types, it returns 0 for Int or false for Boolean.
     * In order to specify default returning value, defVal parameter is added.
     */
    public static String getString(Context context, String storeKey,
            String defaultVal) {
        return getString(context, DEFAULT_STORAGE, storeKey, defaultVal);
    }

    public static List<String> getStringList(Context context, String storeKey,
            List<String> defaultVal) {
        return getStringList(context, DEFAULT_STORAGE, storeKey, defaultVal);
    }

    /*
     * Get methods always return null even if value wasn't found by the specified key. As well get() for other
     * constant types, it returns 0 for Int or false for Boolean.
     */
    public static String getString(Context context, String storeKey) {
        // A null default means a missing key yields null, which callers must check.
        return getString(context, DEFAULT_STORAGE, storeKey, null);
    }

    public static List<String> getStringList(Context context, String storeKey) {
        // A null default means a missing key yields null rather than an empty list.
        return getStringList(context, DEFAULT_STORAGE, storeKey, null);
    }

    public static void putString(Context context, String storeKey, String val) {
        putString(context, DEFAULT_STORAGE, storeKey, val);
    }

    public static void putStringList(Context context, String storeKey, List<String> val) {
        putStringList(context, DEFAULT_STORAGE, storeKey, val);
    }

    /*
     * Object operations
     */
    public static <T> T getObject(Context context, String storeKey,
            Class<T> resultClass) {
        // A null default means a missing or unparseable value yields null.
        return getObject(context, DEFAULT_STORAGE, storeKey, null, resultClass);
    }

    public static <T> T getObject(Context context, String storeName,
            String storeKey, Class<T> resultClass) {
        return getObject(context, storeName, storeKey, null, resultClass);
    }

    public static <T> T getObject(Context context, String storeKey,
            T defaultValue, Class<T> resultClass) {
        return getObject(context, DEFAULT_STORAGE, storeKey, defaultValue,
                resultClass);
    }

    public static void putObject(Context context, String storeKey, Object value) {
        putObject(context, DEFAULT_STORAGE, storeKey, value);
    }

    public static void putObject(Context context, String storeName,
            String storeKey, Object value) {
        // Writes asynchronously, and the returned success is dropped.
        putObject(context, storeName, storeKey, value, false);
    }

    /**
     * Stores the object as a JSON string
     *
     * @param context
     * @param storeName
     *            name of the preference file
     * @param storeKey
     *            key of the stored value
     * @param value
     *            object to store
     * @param waitForCommit
     *            whether to save synchronously
     * @return whether operation was successful
     */
    public static boolean putObject(Context context, String storeName,
            String storeKey, Object value, boolean waitForCommit) {
        Gson gson = new Gson();
        boolean success;

        try {
            // Gson turns a null value into the text "null", which later reads back as null rather
            // than the caller's default.
            String objectJson = gson.toJson(value);
            // With waitForCommit false, success stays true even if the later disk write fails,
            // since apply() reports nothing.
            success = putString(context, storeName, storeKey, objectJson, waitForCommit);
        } catch (Exception e) {
            // Any serialization error is printed and reported as false, and nothing is written.
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Remove data from cache
     *
     * @param context
     * @param storeKey
     */
    public static void remove(Context context, String storeKey) {
        remove(context, DEFAULT_STORAGE, storeKey);
    }

    /*
     *  =========================================
     *  Low level interface with SharedPreference
     *
     */
    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param storeKey
     *            key of the stored value
     * @param defValue
     *            default value to return
     * @param resultClass
     *            type of the stored object
     * @return the stored object, or defValue if missing or unreadable
     */
    public static <T> T getObject(Context context, String storeName,
            String storeKey, T defValue, Type resultClass) {
        Gson gson;

        // Only a present key is parsed, so a missing key returns defValue untouched.
        String objectJson = getString(context, storeName, storeKey, null);
        if (objectJson != null) {
            gson = new Gson();
            try {
                // A parse failure leaves defValue as the result. Use this Type overload for
                // generic results such as List<T>, whose element type a plain Class cannot carry.
                defValue = gson.fromJson(objectJson, resultClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    public static <T> ArrayList<T> getList(Context context, String storeName,
            String storeKey,
            ArrayList<T> defValue, Type listResultClass) {
        Gson gson;

        String objectJson = getString(context, storeName, storeKey, null);
        if (objectJson != null) {
            gson = new Gson();
            try {
                // listResultClass must name the element type, for example through a Gson TypeToken
                // for ArrayList<Foo>. With a raw list type the elements would not be T.
                defValue = gson.fromJson(objectJson, listResultClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    public static <T> void putList(Context context, String storeName,
            String storeKey,
            ArrayList<T> list, Type listResultClass) {
        Gson gson = new Gson();

        try {
            // Writing with the same Type used by getList keeps both sides in step. On failure
            // nothing is written and no error reaches the caller.
            String jsonOfListObjects = gson.toJson(list, listResultClass);
            putString(context, storeName, storeKey, jsonOfListObjects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param context
     * @param storeName
     *            name of the preference file
     * @param storeKey
     *            key of the stored value
     * @param defValue
     *            default value to return
     * @param resultClass has to define class name explicitly (not just say
     * List<T>)
     * @return the stored object, or defValue if missing or unreadable
     */
    public static <T> T getObject(Context context, String storeName,
            String storeKey, T defValue, Class<T> resultClass) {
        Gson gson;

        String objectJson = getString(context, storeName, storeKey, null);
        if (objectJson != null) {
            gson = new Gson();
            try {
                // Class<T> cannot carry type arguments, so generic results need the Type overload.
                defValue = gson.fromJson(objectJson, resultClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     * @return the stored value, or false if missing
     */
    public static boolean getBoolean(Context context, String storeName,
            String keyValue) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        // This overload always defaults to false when the key is missing.
        return sp.getBoolean(keyValue, false);
    }

    /**
     * 
     * @param context
     * @param keyValue
     *            key of the stored value
     * @param defaultVal
     *            default value to return
     * @return the stored value, or defaultVal if missing
     */
    public static boolean getBoolean(Context context, String keyValue,
            boolean defaultVal) {
        return getBoolean(context, DEFAULT_STORAGE, keyValue, defaultVal);
    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     * @param defaultVal
     *            default value to return
     * @return the stored value, or defaultVal if missing
     */
    public static boolean getBoolean(Context context, String storeName,
            String keyValue, boolean defaultVal) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        return sp.getBoolean(keyValue, defaultVal);
    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     */
    public static void putBoolean(Context context, String storeName,
            String keyValue, boolean val) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(keyValue, val);
        // apply() updates memory at once and writes to disk later. Use commitBoolean when the
        // value must be on disk before continuing.
        editor.apply();
    }

    /**
     *
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     */
    public static void commitBoolean(Context context, String storeName,
                                  String keyValue, boolean val) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(keyValue, val);
        // commit() blocks the calling thread on disk I/O until the write finishes.
        editor.commit();
    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     * @param defaultVal
     *            default value to return
     * @return the stored value, or defaultVal if missing
     */
    public static int getInt(Context context, String storeName,
            String keyValue, int defaultVal) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        return sp.getInt(keyValue, defaultVal);
    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     */
    public static void putInt(Context context, String storeName,
            String keyValue, int val) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(keyValue, val);
        editor.apply();
    }

    private static void putIncrementInt(Context context, String storeName,
            String keyValue, int val) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // For example, stored 5 plus val 3 writes 8, and a missing key counts as 0.
        int intVal = getInt(context, keyValue) + val;
        editor.putInt(keyValue, intVal);

        editor.apply();
    }

    private static void putIncrementedLong(Context context, String storeName,
                                      String keyValue) {

        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();


        // A missing key starts the counter at 0 rather than 1.
        if (!sp.contains(keyValue)){
            editor.putLong(keyValue, 0);
        }else{

            long longVal = getLong(context,  keyValue, 0);

            // Wraps before reaching Long.MAX_VALUE: a stored MAX_VALUE - 1 makes longVal + 1 equal
            // MAX_VALUE, so the next stored value is 1.
            if(longVal+1 == Long.MAX_VALUE){
                longVal = 0;
            }

            editor.putLong(keyValue, longVal+1);
        }

        editor.apply();
    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     * @param defaultVal
     *            default value to return
     * @return the stored value, or defaultVal if missing
     */
    public static long getLong(Context context, String storeName,
            String keyValue, long defaultVal) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        return sp.getLong(keyValue, defaultVal);
    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     */
    public static void putLong(Context context, String storeName,
            String keyValue, long val) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putLong(keyValue, val);
        editor.apply();
    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     * @param defaultVal
     *            default value to return
     * @return the stored value, or defaultVal if missing
     */
    public static String getString(Context context, String storeName,
            String keyValue, String defaultVal) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        return sp.getString(keyValue, defaultVal);
    }

    public static List<String> getStringList(Context context, String storeName,
                                             String listKey, List<String> defaultVal){
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Set<String> set = sp.getStringSet(listKey, null);
        // The stored set is copied into a new list, so order is not preserved and edits to the
        // list do not touch preferences. A missing key returns defaultVal.
        return set != null ? new ArrayList<>(set) : defaultVal;

    }

    /**
     * 
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     */
    public static void putString(Context context, String storeName,
            String keyValue, String val) {
        putString(context, storeName, keyValue, val, false);
    }

    public static void putStringList(Context context, String storeName,
                                     String keyValue, List<String> val) {
        putStringList(context, storeName, keyValue, val, false);
    }

    /**
     * Saves string synchronously
     * @param context
     * @param storeName
     * @param keyValue
     * @param val
     */
    public static void commitString(Context context, String storeName, String keyValue, String val){
        putString(context, storeName, keyValue, val, true);
    }
    /**
     *
     * @param context
     * @param storeName
     *            name of the preference file
     * @param keyValue
     *            key of the stored value
     * @return whether operation was successful
     */
    private static boolean putString(Context context, String storeName, String keyValue, String val, boolean commit){
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(keyValue, val);

        boolean success = true;
        if (commit) {
            // commit() returns whether the write reached disk, while the apply() path always
            // reports true.
            success = editor.commit();
        } else {
            editor.apply();
        }

        return success;
    }

    private static boolean putStringList(Context context, String storeName, String keyValue, List<String> stringList, boolean commit){
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        boolean success = true;

        // A null list writes nothing and reports false, leaving any earlier value in place.
        if (stringList == null) {
           return false;
        }

        Editor editor = sp.edit();
        // The list is stored as a set, so duplicates are dropped and order is lost; for example,
        // [b, a, b] comes back as a and b in any order. The copy also keeps later changes to the
        // caller's list out of the editor.
        Set<String> temp = new HashSet<String>(stringList);
        editor.putStringSet(keyValue, temp);


        if (commit) {
            success = editor.commit();
        } else {
            editor.apply();
        }

        return success;
    }

    public static String getAllAsJsonString(Context context, String storeName) {

        Map<String, ?> allEntries = getAll(context, storeName);

        // One JSON object holds every key in the file, and an empty file gives {}.
        JSONObject jsonObject = new JSONObject(allEntries);

        return jsonObject.toString();
    }

    public static Map<String, ?> getAll(Context context, String storeName) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);

        // The returned map must not be modified, per the SharedPreferences contract.
        return sp.getAll();
    }

    /**
     * Remove data from cache
     *
     * @param context
     * @param storeName
     * @param storeKey
     */
    public static void remove(Context context, String storeName, String storeKey) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove(storeKey);
        // Removing a key that is not present changes nothing.
        editor.apply();
    }

    /**
     * Clear all information from cache
     * @param context
     */
    public static void removeAll(Context context) {
        // Only the files listed here are cleared, each asynchronously, and any other preference
        // file keeps its data.
        removeAll(context, DEFAULT_STORAGE);
        removeAll(context, TEXTCHAT_STORAGE);
        removeAll(context, CHATGROUPS_STORAGE);
        removeAll(context, USERINFO_STORAGE);
        removeAll(context, PLATFORM_STORAGE);
        removeAll(context, BLOCKED_USERS_STORAGE);
        removeAll(context, MESSAGE_SERVICE_STORAGE);
        removeAll(context, MESSAGE_SERVICE_ID_MAP_STORAGE);
        removeAll(context, REPORT_SERVICE_STORAGE);
        removeAll(context, REPORT_SERVICE_V1_STORAGE);
        removeAll(context, COMM_EVENT_SERVICE_STORAGE);
        removeAll(context, NOTIFICATIONS_INFO_STORAGE);
    }

    public static void removeAll(Context context, String storeName) {
        SharedPreferences sp = context.getSharedPreferences(storeName,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // clear() empties the whole named file but leaves every other file untouched.
        editor.clear();
        editor.apply();
    }

}
