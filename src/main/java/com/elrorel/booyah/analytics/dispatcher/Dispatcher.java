/*
 * Moves analytics reporting off the calling thread: the static report methods hand events to one
 * eagerly created instance, which queues work on a three-thread pool. Every event goes to the
 * event collector: it is wrapped in a SingleEventReport, turned into JSON and passed to
 * EventReportLoggerService. AnalyticEvent reports are also sent to Google Analytics, while
 * reportError logs straight to Crashlytics on the caller's thread.
 */
package com.elrorel.booyah.analytics.dispatcher;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.elrorel.booyah.analytics.AnalyticEvent;
import com.elrorel.booyah.analytics.Event;
import com.elrorel.booyah.analytics.TechInfoEvent;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.skeleton.dispatcher.EventReportLoggerService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Dispatcher
{
    private static final String TAG                = Dispatcher.class.getSimpleName();
	private static final int THREAD_POOL_SIZE      = 3;
	private static final Dispatcher instance       = new Dispatcher();
	/**
	 * Gson instances are thread-safe, so one instance is shared by all pool threads.
	 */
	private volatile Gson gson                     = new Gson();
    private FirebaseJobDispatcher jobDispatcher;
	/**
	 * With three threads, the two tasks queued for one event, and the tasks for successive events,
	 * may run at the same time and finish in any order.
	 */
	private ExecutorService threadPool             = Executors.newScheduledThreadPool(THREAD_POOL_SIZE);

	private Dispatcher()
	{
	}

	/**
	 * Technical events skip Google Analytics and go only to the event collector.
	 */
	public static void report(TechInfoEvent event) {
		instance.reportToEventCollector(event);
	}

	/**
	 * Reports an error to Crashlytics.
	 */
	public static void reportError(final Throwable throwable)
	{
        Crashlytics.logException(throwable);
	}

	/**
	 * Reports an event to the event collector and to Google analytics.
	 */
	public static void report(final AnalyticEvent event)
	{
		instance.reportToEventCollector(event);
		instance.reportToGoogleAnalytics(event);

        new StringBuilder("report event ").append(event.getName());
	}

	private void reportToGoogleAnalytics(final AnalyticEvent event) {
		threadPool.execute(new Runnable() {
			@Override
			public void run()
			{
				// post google event
				Tracker tracker = BooyahApplication.tracker();
				HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
				// &ec and &ea are the Measurement Protocol parameters for event category and
				// action, so every hit has category "Actions" and the event name as its action.
				eventBuilder.set("&ec", "Actions");
				eventBuilder.set("&ea", event.getName());

				tracker.send(eventBuilder.build());
			}
		});
	}

	private void reportToEventCollector(final Event event) {

		threadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The event is captured by reference and only read here on the pool thread, so
				// changes made to it after report returns can show up in the sent JSON.
				SingleEventReport report = new SingleEventReport(event);
				String jsonResult = gson.toJson(report, SingleEventReport.class);

				/**
				 * let a separate service take care of sending this report
				 * */
				EventReportLoggerService.submit(BooyahApplication.context(), event.getName(), jsonResult);
			}

		});
	}

}
