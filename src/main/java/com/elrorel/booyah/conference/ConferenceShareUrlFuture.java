/*
 * Starts a deep-link request for the conference as soon as it is built, with itself as the link
 * listener, and lets callers block until the answer arrives. onLinkCreate puts a
 * ConferenceShareUrl into a one-slot queue, built either from the link or, once the retries run
 * out, from the error message. The get methods take that value from the queue. isDone turns true
 * only after the value has been queued.
 */
package com.elrorel.booyah.conference;

import com.elrorel.booyah.branchio.BranchManager;
import com.elrorel.booyah.utils.Logging;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future that generates a conference deep-link URL and provides it when requested.
 */
public class ConferenceShareUrlFuture implements Branch.BranchLinkCreateListener, Future<ConferenceShareUrl> {

	private final BlockingQueue<ConferenceShareUrl> reply = new ArrayBlockingQueue<ConferenceShareUrl>(1);
	private ConferenceId conferenceId;
	private State state = State.Waiting;

	private static final int MAX_RETRIES = 3;
	/**
	 * Extra attempts left after a failure. Starting from MAX_RETRIES of 3, a link that keeps
	 * failing is requested four times before the error result is queued.
	 */
	private int retriesRemaining;

	public ConferenceShareUrlFuture(ConferenceId conferenceId) {

		this.conferenceId = conferenceId;
		retriesRemaining = MAX_RETRIES;
		BranchManager.generateUrl(conferenceId, this);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {

		return false;
	}

	@Override
	public boolean isCancelled() {

		return false;
	}

	@Override
	public boolean isDone() {

		return state == State.Done;
	}

	@Override
	public ConferenceShareUrl get() throws InterruptedException,
			ExecutionException {

		return getConferenceShareUrl(0, null);
	}

	@Override
	public ConferenceShareUrl get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {

		ConferenceShareUrl url = getConferenceShareUrl(timeout, unit);
		if (url == null) {
			throw new TimeoutException();
		}
		return url;
	}

	private ConferenceShareUrl getConferenceShareUrl(long timeout, TimeUnit unit) throws InterruptedException {

		// get(0, unit) also waits without limit. A timed poll that runs out returns null, which
		// the timed get turns into TimeoutException.
		return timeout == 0 ? reply.take() : reply.poll(timeout, unit);
	}

	@Override
	public void onLinkCreate(String url, BranchError error) {

		ConferenceShareUrl conferenceShareUrl;
		if (error == null) {
			conferenceShareUrl = ConferenceShareUrl.buildWithUrl(url);
			conferenceId.cacheConferenceUrl(url);
		}
		else {
			Logging.error(this.getClass(), "failed creating link (retries remaining:" + retriesRemaining +
					") for conference id (" + conferenceId.getAsString() + "): " + error.errorMessage_);
			// Returning here keeps the queue empty while a fresh request is in flight, so a
			// waiting get keeps blocking until a later callback delivers.
			if (retriesRemaining > 0) {
				--retriesRemaining;
				BranchManager.generateUrl(conferenceId, this);
				return;
			}
			conferenceShareUrl = ConferenceShareUrl.buildWithError(error.errorMessage_);
			// Restored so any later request starts with the full retry budget again.
			retriesRemaining = MAX_RETRIES;
		}
		try {
			reply.put(conferenceShareUrl);
			// Set only after the put succeeds; if the put is interrupted, the future stays
			// Waiting.
			state = State.Done;
		} catch (InterruptedException e) {
			Logging.error(this.getClass(), "Couldn't insert to the queue", e);
		}
	}

	private enum State {

		Waiting,
		Done
	}
}
