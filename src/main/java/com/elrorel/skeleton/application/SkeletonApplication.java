/*
 * Base Application that, in onCreate, builds the process-wide services and publishes them through
 * static accessors backed by sInstance. Subclasses supply the name and may override the
 * environment class and the push delegate. The accessors throw NullPointerException before
 * onCreate has set sInstance. The environment is read from the env_release raw resource and is
 * null when reading fails.
 */
package com.elrorel.skeleton.application;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.elrorel.skeleton.R;
import com.elrorel.skeleton.push.BasePushMessageArrivalDelegate;
import com.elrorel.skeleton.push.IPushMessageDelegate;

import java.io.IOException;

public abstract class SkeletonApplication extends Application {
    public static SkeletonApplication sInstance;

    private Gson mGson;
    private Environment mEnvironment;
    private Concurrency mConcurrency;
    private FileSystem mFileSystem;
    private EventBus mEventBus;
    private IPushMessageDelegate mPushMessageDelegate;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before createEnvironment, which calls context(); mGson must likewise be set
        // first, because Environment.load parses with gson().
        sInstance = this;
        mGson = new Gson();
        mEnvironment = createEnvironment();
        // EventBus looks up concurrency() only when posting, so the order of these two lines does
        // not matter at construction time.
        mConcurrency = new Concurrency(getMainLooper());
        mFileSystem = new FileSystem(context());
        mEventBus = new EventBus();

        // Wraps whatever the subclass returns, which is null unless createPushMessageDelegate is
        // overridden.
        mPushMessageDelegate = new BasePushMessageArrivalDelegate(createPushMessageDelegate());
    }

    /**
     * Get the application context.
     */
    public static Context context() {
        return sInstance.getApplicationContext();
    }

    public static Environment environment() {
        return sInstance.mEnvironment;
    }

    public static String name() {
        return sInstance.getApplicationName();
    }

    public static Gson gson() {
        return sInstance.mGson;
    }

    public static Concurrency concurrency() {
        return sInstance.mConcurrency;
    }

    public static FileSystem files() {
        return sInstance.mFileSystem;
    }

    public static EventBus bus() {
        return sInstance.mEventBus;
    }

    public static IPushMessageDelegate pushMessageDelegate() {
        return sInstance.mPushMessageDelegate;
    }

    protected IPushMessageDelegate createPushMessageDelegate() {
        return null;
    }

    public abstract String getApplicationName();

    public Class<? extends Environment> getEnvironmentClass() {
        return  Environment.class;
    }
    protected Environment createEnvironment() {
        Environment environment = null;
        int resId = R.raw.env_release;
        try {
            // Only IOException is caught; an unchecked exception here, such as
            // Resources.NotFoundException for a missing resource, propagates out of onCreate.
            environment = Environment.load(context(), resId, getEnvironmentClass());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return environment;
    }
}
