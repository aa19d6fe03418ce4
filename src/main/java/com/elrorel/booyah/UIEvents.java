/*
 * Groups the event types posted on the EventBus for UI state changes. Most carry no data and
 * signal by their type alone, while two carry a conference id or a mute flag.
 */
package com.elrorel.booyah;

import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.skeleton.application.EventBus;

public class UIEvents {
	
	public static class ShareIntentOpenedEvent implements EventBus.Event {
		private ConferenceId conferenceId; 
		public ShareIntentOpenedEvent(ConferenceId conferenceId) {
			this.conferenceId= conferenceId;  
		}
		
		public ConferenceId getConferenceId() {
			return conferenceId;
		}
	}
	
	public static class ShareIntentClosedEvent implements EventBus.Event {	
	}
	
	public static class FirstTimeFlowStartedEvent implements EventBus.Event {
		
	}
	
	public static class FirstTimeFlowDoneEvent implements EventBus.Event {
		
	}
	
	public static class LocalParticipantMuteStateChangeEvent implements EventBus.Event {
		/**
		 * True when the local participant is muted. The field is final, so each state change needs
		 * a new event.
		 */
		public final boolean muted;
		public LocalParticipantMuteStateChangeEvent(boolean muted){
			this.muted = muted;
		}
	}
	
	public static class ChatBubblesModeHangupEvent implements EventBus.Event {
		
	}
	
	
		
	
}
