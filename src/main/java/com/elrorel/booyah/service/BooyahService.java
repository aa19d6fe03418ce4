/*
 * Keeps floating chat windows over other apps during an active conference: one surface window, one
 * bubble window per participant id, and a close (hang-up) window. A bound client drives it through
 * BooyahServiceApi by showing or removing the bubbles and by turning the foreground notification
 * on or off. Conference callbacks add and remove bubbles, and bubble drags or resizes are
 * forwarded to the surface. Screen on/off broadcasts pause or resume the surface and report screen
 * state to the conference. A hang-up event from the bus, a conference error, task removal or
 * destruction tears the windows down. All of these share mBubbles and mChatSurfaceWindow, and most
 * callbacks do nothing while the surface is null.
 */
package com.elrorel.booyah.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;
import android.view.WindowManager;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.LocalCameraManager;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;
import com.elrorel.booyah.UIEvents;
import com.elrorel.booyah.analytics.RingsTimeEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceListener;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.conference.Participant;
import com.elrorel.booyah.conference.RemoteParticipant;
import com.elrorel.booyah.conference.messages.InAppStateMessage;
import com.elrorel.booyah.utils.Logging;
import com.elrorel.booyah.utils.Utils;
import com.elrorel.booyah.view.activities.ChatActivity;
import com.elrorel.booyah.view.windows.BubbleWindow;
import com.elrorel.booyah.view.windows.ChatSurfaceWindow;
import com.elrorel.booyah.view.windows.ClickWindow;
import com.elrorel.booyah.view.windows.CloseChatWindow;
import com.elrorel.booyah.view.windows.ICloseInteractions;
import com.elrorel.booyah.view.windows.MyBubbleWindow;
import com.elrorel.skeleton.application.EventBus;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BooyahService extends Service implements ConferenceListener, ClickWindow.IClickable, EventBus.Listener {
	private static final String TAG = BooyahService.class.getSimpleName();
    public static final String UPDATE_LOCATION = "action:updateLocation";
    public static final String PARAM_SURFACE_WIDTH = "PARAM_SURFACE_WIDTH";
    public static final String PARAM_SURFACE_HEIGHT = "PARAM_SURFACE_HEIGHT";
    /**
     * Guards startForeground and stopForeground, so repeated calls neither post the notification
     * twice nor stop foreground when it was never started.
     */
    private boolean mIsOnGoingNotificationVisible = false;
    private CloseChatWindow mCloseChatWindow;
    private ChatSurfaceWindow mChatSurfaceWindow;
    /**
     * Kept so unregisterConferenceListener can later remove the same executor from the active
     * conference.
     */
    private ConferenceListener.MainThreadListenerExecuter mMainThreadListenerExecuter;
    /**
     * Registered only while bubbles are shown; it pauses or resumes the surface window.
     */
    private ScreenBroadcastReceiver mScreenBroadcastReceiver;
    /**
     * Registered from onCreate until onDestroy; it reports screen state to the active conference
     * whether or not bubbles are shown.
     */
    private ScreenReceiver mScreenReceiver;
    /**
     * Id given to the CloseChatWindow that is wired to the local user's bubble.
     */
    private final String HANGUP_CHAT_ID = "HANGUP_CHAT_ID";
    /**
     * Bubble windows keyed by participant id, with the local user under getMyId(); addBubble skips
     * ids already present, so there is at most one window per id.
     */
    private Map<String, BubbleWindow> mBubbles = new HashMap<String, BubbleWindow>();


    @Override
    public void onCreate() {
        super.onCreate();
        // Registers with the Main strategy so that onChatBubblesModeHangup receives hang-up
        // events; onDestroy unregisters it.
        BooyahApplication.bus().register(this, EventBus.Strategy.Main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new BooyahService.ScreenReceiver();
        registerReceiver(mScreenReceiver, filter);
    }

    /**
     * Shared hang-up path for a conference error and for a drag-to-hang-up event. The end
     * animation plays only while a conference is still active. Afterwards both cameras stop and
     * the camera orientation returns to portrait.
     */
    private void onHangup() {
        hideCloseChatButton();
        if (mChatSurfaceWindow != null) {
            if (BooyahApplication.conferenceManager().hasActiveConference()) {
                mChatSurfaceWindow.startEndConferenceAnimation();
            }
        }
        removeChatBubbles(false);
        MediaBroker.INSTANCE.stopCameraLocal();
        MediaBroker.INSTANCE.stopCameraRemote();
        LocalCameraManager.setOrientationMode(LocalCameraManager.CameraOrientation.PORTRAIT_MODE);
    }

    /**
     * Kills the surface and nulls it, which turns later callbacks that check for null into no-ops.
     * It then hides every bubble and empties the map, so a later showCurrentBubbles creates fresh
     * windows.
     */
    private void removeWindows (boolean isImmediate) {

        if (mChatSurfaceWindow != null) {
            mChatSurfaceWindow.kill();
            mChatSurfaceWindow = null;
        }
        for (BubbleWindow window : mBubbles.values()) {
            window.hide();
        }

        mBubbles.clear();

    }

    /**
     * Nulling the field lets showCurrentBubbles build a new close window, and makes repeated calls
     * do nothing.
     */
    private void hideCloseChatButton() {
        if (mCloseChatWindow != null) {
            mCloseChatWindow.hide();
            mCloseChatWindow = null;
        }
    }

    /**
     * A {@link android.content.BroadcastReceiver} for listening when the display turns
     * on or off
     */
    private final class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                onScreenOn();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that forwards to this instance's package-private methods.
        return new BooyahServiceApi(this);
    }

    /**
     * If the foreground is on, the notification will be removed
     */
    void stopForeground() {
        if (mIsOnGoingNotificationVisible) {
            mIsOnGoingNotificationVisible = false;
            // Passing true also removes the ongoing notification.
            stopForeground(true);
        }
    }

    /**
     * If the foreground is off, a notification will be added
     */
    void startForeground() {
        if (!mIsOnGoingNotificationVisible) {
            mIsOnGoingNotificationVisible = true;

            // Tapping the notification opens ChatActivity, with the active conference's id added
            // to the intent when there is one.
            Intent notificationIntent = new Intent(this, ChatActivity.class);
            Utils.addSourceToIntent(this, notificationIntent);
            if (BooyahApplication.conferenceManager().hasActiveConference()) {
                BooyahApplication.conferenceManager().getActiveConference().getId().addToIntent(notificationIntent);
            }

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extras reflect the
            // conference at the time of this call.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.b_service_chat_in_progress_title))
                    .setContentText(getString(R.string.b_service_chat_in_progress_text))
                    .setSmallIcon(R.drawable.status_bar_icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).build();

            // The notification uses a fixed id, so the same notification is updated each time and
            // stopForeground(true) removes it.
            startForeground(444555666, notification);
        }
    }

    public void updateIcons() {

        // Icon flags are pushed to the native renderer only in rings view mode, as 1 for visible
        // and 0 for hidden. For example, a muted remote participant gets
        // R3DSetMuteIconVisibility(id, 1). Remote participants get both the camera and mute flags;
        // the local participant gets only the mute flag.
        if (MediaBroker.getCurrentParticipantViewMode() == MediaBroker.ParticipantViewMode.RINGS_VIEW_MODE) {
            Conference currentConference = BooyahApplication.conferenceManager().getActiveConference();
            if (currentConference != null) {
                for (Participant participant : currentConference.getRemoteParticipants()) {
                    NativeRoundsMibevoClient.R3DSetNoCameraIconVisibility(participant.getId(), participant.isVideoStreamIgnored() ? 1 : 0);
                    NativeRoundsMibevoClient.R3DSetMuteIconVisibility(participant.getId(), participant.isAudioMuted() ? 1 : 0);
                }
            }

            Participant localParticipant = BooyahApplication.conferenceManager().getLocalParticipant();
            NativeRoundsMibevoClient.R3DSetMuteIconVisibility(localParticipant.getId(), localParticipant.isAudioMuted() ? 1 : 0);
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        MediaBroker.INSTANCE.stopCameraLocal();
        MediaBroker.INSTANCE.stopCameraRemote();
        Conference conference = BooyahApplication.conferenceManager().getActiveConference();
        long ringzTime = RingsTimeEvent.getRingzDuration(this, System.currentTimeMillis());
        Dispatcher.report(new RingsTimeEvent("ringz_hangup_background", conference, ringzTime));
        hideCloseChatButton();
        removeChatBubbles(true);
        stopForeground();
    }

    void showChatBubbles() {
        // The view mode is switched first so that updateIcons at the end takes its rings-mode
        // branch.
        MediaBroker.changeParticipantViewMode(MediaBroker.ParticipantViewMode.RINGS_VIEW_MODE);

        ConferenceManager conferenceManager = BooyahApplication.conferenceManager();
        if (conferenceManager.hasActiveConference()) {
            // The surface must exist before showCurrentBubbles, which reads each participant's
            // rect from it. Without an active conference only the mode and icons change.
            showSurfaceView();
            registerConferenceListener(conferenceManager);
            registerScreenOnBroadcastReceiver();
            showCurrentBubbles();
        }

        updateIcons();
    }

    /**
     * Precondition: mChatSurfaceWindow is non-null. The local bubble is a MyBubbleWindow linked to
     * a freshly created close window; remote participants get plain bubbles. Ids already in
     * mBubbles keep their existing window, but they are still shown again.
     */
    private void showCurrentBubbles() {

        hideCloseChatButton();
        mCloseChatWindow = new CloseChatWindow(this, HANGUP_CHAT_ID);
        showCloseButton();
        addBubble(getMyId(), mChatSurfaceWindow.getParticipantRect(getMyId()), true, mCloseChatWindow);
        showBubble(getMyId());

        Conference conference = BooyahApplication.conferenceManager().getActiveConference();
        Collection<RemoteParticipant> remoteParticipants = conference != null ? conference.getRemoteParticipants() : null;
        if (remoteParticipants != null) {
            for (RemoteParticipant participant : remoteParticipants) {
                String id = participant.getId();
                addBubble(id, mChatSurfaceWindow.getParticipantRect(id));
                showBubble(id);
            }
        }
    }

    private void showSurfaceView() {
        // An existing surface is reused and just shown again.
        if (mChatSurfaceWindow == null) {
            mChatSurfaceWindow = new ChatSurfaceWindow(this);
        }
        mChatSurfaceWindow.show();

    }

    private void showCloseButton() {
        if (mCloseChatWindow != null) {
            mCloseChatWindow.show();
        }
    }

    void removeChatBubbles(boolean isImmediate) {
        // Removing the conference listener and the screen receiver stops callbacks from reaching
        // windows that have just been removed.
        removeWindows(isImmediate);
        unregisterConferenceListener();
        unregisterScreenOnBroadcastReceiver();
    }

    private void registerConferenceListener(ConferenceManager conferenceManager) {

        // hasActiveConference can be true while getActiveConference returns null if another thread
        // resets the conference, so the NPE is logged rather than propagated.
        try {
            if (conferenceManager.hasActiveConference()) {
                conferenceManager.getActiveConference().addListener(getMainThreadListenerExecuter());
            }
        } catch (NullPointerException npe) {
            Logging.warning(TAG, "can't register ConferenceListener, probably due to conference reset in another thread ",npe);
        }

    }

    /**
     * Unregisters the previous main thread listener executor and returns a new one.
     */
    private ConferenceListener.MainThreadListenerExecuter getMainThreadListenerExecuter() {
        // The old executor is removed before the new one is created, so repeated showChatBubbles
        // calls leave a single executor from this service on the active conference.
        unregisterConferenceListener();
        mMainThreadListenerExecuter = new ConferenceListener.MainThreadListenerExecuter(this);
        return mMainThreadListenerExecuter;
    }

    private void unregisterConferenceListener() {
        // The field is not cleared, and nothing is removed when no conference is active.
        if (mMainThreadListenerExecuter != null && BooyahApplication.conferenceManager().hasActiveConference()) {
            BooyahApplication.conferenceManager().getActiveConference().removeListener(mMainThreadListenerExecuter);
        }
    }

    private void registerScreenOnBroadcastReceiver() {
        // Unregistering first lets this method be called repeatedly without a second registration.
        unregisterScreenOnBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
        registerReceiver(mScreenBroadcastReceiver, filter);
    }

    private void unregisterScreenOnBroadcastReceiver() {
        if (mScreenBroadcastReceiver != null) {
            unregisterReceiver(mScreenBroadcastReceiver);
            mScreenBroadcastReceiver = null;
        }
    }

    void onScreenOff() {
        if (mChatSurfaceWindow != null) {
            mChatSurfaceWindow.pause();
        }
    }

    void onScreenOn() {
        if (mChatSurfaceWindow != null) {
            mChatSurfaceWindow.resume();
        }
    }

    @Override
    public void onConferenceJoined(Conference conference) {
    }

    @Override
    public void onConferenceLeft(Conference conference, boolean callFailed, String statusString) {
    }

    @Override
    public void onParticipantAdded(Conference conference, RemoteParticipant participant) {
        // onParticipantJoined supplies the new participant's rect; a join with no surface window
        // creates no bubble.
        if (mChatSurfaceWindow != null) {
            String id = participant.getId();
            addBubble(id, mChatSurfaceWindow.onParticipantJoined(id));
            showBubble(id);
        }
    }

    private void showBubble(String id) {
        BubbleWindow window = mBubbles.get(id);
        if (window != null) {
            window.show();
        }
    }

    private void addBubble(String id, Rect rect) {
        addBubble(id, rect, false, null);
    }

    private void addBubble(String id, Rect rect, boolean isMe, ICloseInteractions closeInteractionsListener) {
        // A duplicate id is ignored, so the first rect and window kind stay in place.
        if (!mBubbles.containsKey(id)) {
            BubbleWindow bubbleWindow = null;
            if (isMe){
                bubbleWindow = new MyBubbleWindow(this, id, rect, this);
                if (closeInteractionsListener != null) {
                    ((MyBubbleWindow) bubbleWindow).setICloseInteractionsListener(closeInteractionsListener);
                }
            }  else {
                bubbleWindow = new BubbleWindow(this, id, rect, this);
            }

            mBubbles.put(id, bubbleWindow);
        }
    }

    @Override
    public void onParticipantRemoved(Conference conference, RemoteParticipant participant) {
        // The bubble is removed even when there is no surface window.
        String id = participant.getId();
        removeBubble(id);
        if (mChatSurfaceWindow != null) {
            mChatSurfaceWindow.onParticipantLeft(id);
        }
    }

    @Override
    public void onConferenceError(Conference conference, String statusString) {
        onHangup();
    }

    private void removeBubble(String id) {
        BubbleWindow bubbleWindow = mBubbles.get(id);
        if (bubbleWindow != null) {
            bubbleWindow.hide();
            mBubbles.remove(id);
        }
    }

    @Override
    public void onClick(String id) {

    }

    @Override
    public void onLongPress(String id) {

    }

    @Override
    public void onLocationChange(String id, int x, int y) {
        if (mChatSurfaceWindow != null) {
            mChatSurfaceWindow.updateParticipantLocation(id, x, y, true);
        }
    }

    @Override
    public void onScaleChange(String id, int width, int height) {
        // A resized bubble resizes the matching participant on the surface window.
        if (mChatSurfaceWindow != null) {
            mChatSurfaceWindow.updateParticipantSize(id, width, height);
        }
    }

    private String getMyId() {
        return BooyahApplication.userId();
    }

    @Subscribe
    public void onChatBubblesModeHangup(UIEvents.ChatBubblesModeHangupEvent chatBubblesModeHangupEvent) {
        Conference conference = BooyahApplication.conferenceManager().getActiveConference();
        long ringzTime = RingsTimeEvent.getRingzDuration(this, System.currentTimeMillis());
        Dispatcher.report(new RingsTimeEvent("ringz_hangup_drag", conference, ringzTime));
        onHangup();
    }

    @Override
    public void onDestroy() {
        BooyahApplication.bus().unregister(this);
        unregisterReceiver(mScreenReceiver);
        hideCloseChatButton();
        removeChatBubbles(true);
        super.onDestroy();
    }

    /**
     * Tells the active conference whether the screen is on or off.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        /**
         * Starts as false and holds the last screen state seen.
         */
        private boolean isScreenOn;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
            }

            // Every screen on/off broadcast is sent as a public InAppStateMessage; it is dropped
            // when no conference is active.
            InAppStateMessage msg = new InAppStateMessage(isScreenOn);
            Conference conference = BooyahApplication.conferenceManager().getActiveConference();
            if (conference != null) {
                conference.sendPublicMessage(msg);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mChatSurfaceWindow != null) {
            // Maps the configuration to a camera orientation. Landscape with the display at
            // ROTATION_270 gives reverse landscape, landscape at any other rotation (such as
            // ROTATION_90) gives landscape, and every other orientation gives portrait. Nothing
            // changes while there is no surface window.
            int orientation = getResources().getConfiguration().orientation;
            mChatSurfaceWindow.updateOrientation(orientation);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            LocalCameraManager.CameraOrientation cameraOrientation = LocalCameraManager.CameraOrientation.PORTRAIT_MODE;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                if (wm.getDefaultDisplay().getRotation() == Surface.ROTATION_270){
                    cameraOrientation = LocalCameraManager.CameraOrientation.REVERSE_LANDSCAPE_MODE;
                }
                else {
                    cameraOrientation = LocalCameraManager.CameraOrientation.LANDSCAPE_MODE;
                }
            }

            LocalCameraManager.setOrientationMode(cameraOrientation);
        }
    }

    private void updateSurface(int surfaceWidth,int surfaceHeight) {
        if (mChatSurfaceWindow != null) {
            // Each bubble gets its participant's current rect from the surface along with the new
            // surface size.
            for (String id : mBubbles.keySet()) {
                BubbleWindow bubble = mBubbles.get(id);
                Rect participantRect = mChatSurfaceWindow.getParticipantRect(id);
                bubble.onSurfaceChange(participantRect, surfaceWidth, surfaceHeight);

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent yields "", which falls through to START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : "";
        
        if (UPDATE_LOCATION.equals(action)) {
            // Missing extras default to 0. For example, an UPDATE_LOCATION intent carrying only a
            // width of 1080 updates the bubbles with 1080 by 0.
            int surfaceWidth = intent.getIntExtra(PARAM_SURFACE_WIDTH,0);
            int surfaceHeight = intent.getIntExtra(PARAM_SURFACE_HEIGHT,0);
            updateSurface(surfaceWidth,surfaceHeight);

            return START_STICKY;
        } 
        else 
        {
           return START_NOT_STICKY;
        }
        
    }

}
