/*
 * Part of the Firebase JobDispatcher stand-in (the library is not served here): one run of a Job,
 * handed to JobService.onStartJob as its JobParameters and given back in jobFinished.
 */
package com.firebase.jobdispatcher;

final class JobInvocation implements JobParameters {

    final Job job;
    /** How many retries came before this run (0 for the first run). */
    final int retries;
    /** Set by cancel(tag) while the run is in progress: no retry follows it. */
    boolean cancelled;

    JobInvocation(Job job, int retries) {
        this.job = job;
        this.retries = retries;
    }

    @Override
    public String getTag() {
        return job.getTag();
    }
}
