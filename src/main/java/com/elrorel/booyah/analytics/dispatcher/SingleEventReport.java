/*
 * Holds the envelope that Gson serializes for one event: the event sits under "payload", and a
 * "type" object carries group name "booyah", group version "1" and the event's name. The nested
 * response classes model a reply whose errors array may be absent.
 */
package com.elrorel.booyah.analytics.dispatcher;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.analytics.Event;

/**
 * An event report to be sent to the event collector.
 *
 */
class SingleEventReport {

	Event payload;
	Type type;

	public SingleEventReport(Event payload){
		this.payload = payload;
		type = new Type(payload.getName());
	}

	private static final class Type {

			@SerializedName("group_name")
			String groupName = "booyah";
			@SerializedName("group_version")
			String groupVersion = "1";
			@SerializedName("event_name")
			String eventName;

			Type(String eventName){
				this.eventName = eventName;
			}
	}

	public static class ReportResponse {
		private ResponseError[] errors;

		ReportResponse() {
		}

		public int getNumOfErrors(){
			// A missing errors array counts as zero errors.
			return errors!=null?errors.length:0;
		}
	}

	public static class ResponseError {
		private int index;
		private String detail;

		ResponseError() {
		}

		@Override
		public String toString(){
			return detail;
		}
	}
}
