/*
 * ChatActivity runs the in-call screen. onResume starts a conference named by the launch intent,
 * and conference callbacks arrive through a MainThreadListenerExecuter, while the event bus
 * delivers camera, network, share, first-time-flow and emoticon events to the @Subscribe methods.
 * A private State enum tracks connection progress, and onBackPressed only leaves the screen while
 * Idle. The options menu, both emoticon menus and the share dialog are tracked through the single
 * openedOverlay field, and overlay or participant changes re-run toggleTimer, which decides
 * whether the waiting-for-friends timer fades in. Ending a call goes through disconnect, after
 * which onConferenceLeft either opens the welcoming screen or just finishes, depending on which
 * hangup flag was set.
 */
package com.elrorel.booyah.view.activities;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elrorel.booyah.LocalCameraManager;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;
import com.elrorel.booyah.UIEvents;
import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.analytics.EmoticonClickEvent;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.analytics.RingsTimeEvent;
import com.elrorel.booyah.analytics.ShortcutConferenceEvent;
import com.elrorel.booyah.analytics.TechInfoEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.analytics.invite.InviteButtonTappedEvent;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.calllogs.LogsSendingService;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.conference.ConferenceIdEvents;
import com.elrorel.booyah.conference.ConferenceListener;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.conference.ConferenceShareUrl;
import com.elrorel.booyah.conference.RemoteParticipant;
import com.elrorel.booyah.conference.messages.EmoticonMessage;
import com.elrorel.booyah.conference.messages.InAppStateMessage;
import com.elrorel.booyah.emoticons.EmoticonsManager;
import com.elrorel.booyah.emoticons.OnEmoticonClickListener;
import com.elrorel.booyah.network.NetworkEvents;
import com.elrorel.booyah.network.NetworkManager;
import com.elrorel.booyah.parse.ParsePushManager;
import com.elrorel.booyah.service.BackgroundInviteService;
import com.elrorel.booyah.service.BooyahService;
import com.elrorel.booyah.service.BooyahServiceApi;
import com.elrorel.booyah.utils.AnimationUtils;
import com.elrorel.booyah.utils.DeviceStatusDetector;
import com.elrorel.booyah.utils.Logging;
import com.elrorel.booyah.utils.Utils;
import com.elrorel.booyah.view.components.ChatOptionsMenu;
import com.elrorel.booyah.view.components.ChatWaitingForFriends;
import com.elrorel.booyah.view.components.CreateShortcutView;
import com.elrorel.booyah.view.components.DummyInviteBtn;
import com.elrorel.booyah.view.components.EmoticonsRecyclerView;
import com.elrorel.booyah.view.components.EmoticonsView;
import com.elrorel.booyah.view.components.GestureListener;
import com.elrorel.booyah.view.components.GifAnimationListener;
import com.elrorel.booyah.view.components.MenuEmoticonsView;
import com.elrorel.booyah.view.components.MuteButtonsManager;
import com.elrorel.booyah.view.components.ShareAnimatedButton;
import com.elrorel.booyah.view.components.ShareDialog;
import com.elrorel.booyah.view.windows.AppOverlay;
import com.elrorel.skeleton.application.EventBus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import org.slf4j.Logger;

import pl.droidsonroids.gif.GifImageView;

/**
 * Main activity for a call session. Video chat operations are executed here.
 */
public class ChatActivity extends CameraActivity implements View.OnClickListener, ConferenceListener, OnEmoticonClickListener,
        GifAnimationListener, EventBus.Listener {

    /**
     * Intent extra holding the top Y position of the invite button on the previous screen. Its
     * presence on a fresh create (no saved state) triggers the animated entrance in
     * onAnimateChatFromWelcome.
     */
    public static final String EXTRA_DUMMY_INVITE_TOP = "EXTRA_DUMMY_INVITE_TOP";
    private final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Extra under which onConferenceLeft passes the conference's max additional participants to
     * WelcomingActivity. getMaxAdditionalParticipantsKey reads it back.
     */
    private static final String MAX_ADDITIONAL_PARTICIPANTS_KEY = "max_additional_participants_key";

    /**
     * Connection progress. startConference sets Connecting, onConferenceJoined sets Connected,
     * disconnect sets Disconnecting, and onConferenceLeft and onDestroy return it to Idle.
     * onBackPressed only runs the default back handling when the state is Idle.
     */
    private State state;

    private ShareAnimatedButton inviteButton;
    private Button stopChatButton;
    private View containerOptionMenu;

    private View darkOverlay;
    /**
     * The overlay currently open, or null. hideOpenedOverlay closes the previous overlay before
     * recording a new one, so at most one is tracked. While this is non-null, toggleTimer
     * suppresses the timer and a background tap only dismisses the overlay.
     */
    private View openedOverlay;
    private ChatWaitingForFriends waitingTimer;

    private MuteButtonsManager muteIcons;

    private Logger logger;

    private ChatOptionsMenu optionsMenu;
    /**
     * Records which path ended the call. Both flags are reset on every onResume and read in
     * onConferenceLeft: the bubbles flag makes the activity just finish, and the ChatActivity flag
     * routes to WelcomingActivity.
     */
    private boolean isHangupFromChatBubbles;
    private boolean isHangupFromChatActivity;

    private ProgressBar progress;

    /**
     * Listener wrapper registered for the active conference by startConference and the reconnect
     * paths. getMainThreadListenerExecuter detaches the previous one before creating a new one, so
     * a reconnect does not leave an old wrapper attached.
     */
    private ConferenceListener.MainThreadListenerExecuter mMainThreadListenerExecuter;

    /**
     * Static so other components can ask about visibility without a reference to the activity. It
     * is true between onResume and onPause.
     */
    private static boolean activityVisible = false;

    private EmoticonsView emoticonsView;
    private MenuEmoticonsView menuEmoticonsView, menuTextEmoticonsView;

    /**
     * Set when the user leaves for a share flow, either through onShareDialogClose or by launching
     * the system share intent. The next onStop then tells peers the user is out of the app instead
     * of showing chat bubbles, and the next onRestart clears the flag instead of reporting a
     * rings-time event.
     */
    private boolean mIsSharingOnPause = false;
    private boolean mIsTextEmoticonsSupported = false;

    /**
     * The pending fade-in for the waiting timer, or null when none is scheduled. The animation's
     * end listener compares itself against this field, so a fade-in that was replaced or cancelled
     * does not make the timer visible.
     */
    private AlphaAnimation showTimerAnimation;

    /**
     * Counts as visible either while this activity is in front or while MediaBroker is in rings
     * view mode.
     */
    public static boolean isConferenceVisible() {
        return activityVisible
                || MediaBroker.getCurrentParticipantViewMode() == MediaBroker.ParticipantViewMode.RINGS_VIEW_MODE;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Binder API of BooyahService. It is null until onServiceConnected and again after
     * onServiceDisconnected, so each use below checks it first.
     */
    private BooyahServiceApi serviceApi;

    private ShareDialog shareDialog;

    private ChatActivityEffectManager effectManager;

    /**
     * Delay in milliseconds (2800) before toggleTimer re-runs after an emoticon menu has closed.
     */
    private static final int COUNTDOWN_AFTER_EMOJI_ANIMATION_END = 2800;
    /**
     * Stagger in milliseconds between the header exit animations: the stop button starts at 0, the
     * invite button at 25 and the options menu at 50.
     */
    private static final long EXIT_DELAY_DELTA = 25;

    /**
     * Analytics event names; onEmoticonClick picks the verbal one when a text emoticon was tapped
     * and the default one otherwise.
     */
    private static final String EMOTICON_DEFAULT_EVENT_NAME = "videochat_emoticons_btnselectemoji_tap";
    private static final String EMOTICON_VERBAL_EVENT_NAME = "videochat_verbalemojis_btnselectemoji_tap";
    private GifImageView loadingView;
    /**
     * True while the first-time invite flow runs. It makes toggleTimer suppress the timer and
     * keeps both needToShow checks false, so the emoticon menus stay hidden.
     */
    private boolean inFirstTimeFlow;
    /**
     * Guard for toggleCamera. Requests are ignored while a toggle is in progress, until
     * onCameraToggleComplete clears the flag.
     */
    private boolean cameraToggleStarted;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = State.Idle;

        logger = BooyahApplication.logger(ChatActivity.class);
        inFirstTimeFlow = false;

        // Built from the videoView field inherited from CameraActivity. Swipes on the background
        // view are forwarded to it, and onConferenceJoined resets its effect index.
        effectManager = new ChatActivityEffectManager(this, videoView);

        // Manages the per-participant mute icons inside chatMuteIconsView. It is fed by
        // participant add and remove callbacks and by background taps.
        muteIcons = new MuteButtonsManager(this, (ViewGroup) findViewById(R.id.chatMuteIconsView));

        // Listen to tap / swipe / double tap.
        findViewById(R.id.background_view).setOnTouchListener(new GestureListener(this, GestureListener.Sensitivity.Low) {
            /**
             * Client wants to switch camera
             */
            @Override
            public void onDoubleTapped() {
                // The event name reports the direction of the switch. While the front camera is
                // active, the toggle goes to the back camera, so the "back" event is reported.
                if (MediaBroker.INSTANCE.cameraPosition() == LocalCameraManager.CameraPosition.FRONT) {
                    Dispatcher.report(new ConferenceEvent("videochat_switchcam_back_doubletap", BooyahApplication.conferenceManager().getActiveConference()));
                } else {
                    Dispatcher.report(new ConferenceEvent("videochat_switchcam_front_doubletap", BooyahApplication.conferenceManager().getActiveConference()));
                }
                toggleCamera();
            }

            @Override
            public void onClicked(MotionEvent event) {
                // A tap first dismisses any open overlay. Only when nothing is open are the tap
                // coordinates mapped to a participant, whose id is passed to muteIcons.tap; taps
                // that hit no participant are ignored.
                if (openedOverlay != null) {
                    hideOpenedOverlay();
                } else {
                    PointF clickCoords = new PointF(event.getX(), event.getY());
                    String participantId = BooyahApplication.conferenceManager().getParticipantIdForCoordinates(clickCoords);
                    if (participantId != null) {
                        muteIcons.tap(participantId);
                    }
                }
            }

            /**
             * Client wants to apply the next effect
             */
            @Override
            public void onSwipeRight() {
                effectManager.onSwipeRight();
            }

            /**
             * Client wants to apply the next effect
             */
            @Override
            public void onSwipeLeft() {
                effectManager.onSwipeLeft();
            }
        });

        stopChatButton = (Button) findViewById(R.id.chatButtonStop);
        stopChatButton.setOnClickListener(this);
        inviteButton = (ShareAnimatedButton) findViewById(R.id.chatButtonInvite);
        inviteButton.setOnClickListener(this);

        emoticonsView = (EmoticonsView) findViewById(R.id.gif_holder);

        menuEmoticonsView = (MenuEmoticonsView) findViewById(R.id.menu_emoticons_view);
        menuTextEmoticonsView = (MenuEmoticonsView) findViewById(R.id.menu_text_emoticons_view);
        // Opening this menu registers it as the open overlay, which closes any other overlay and
        // suppresses the timer. Closing clears the overlay and, after a delay, re-runs
        // toggleTimer.
        menuEmoticonsView.setStateListener(new MenuEmoticonsView.StateListener() {

            @Override
            public void onEmoticonsMenuOpen() {
            }

            @Override
            public void onEmoticonsMenuOpening() {
                // Registers this menu as openedOverlay. hideOpenedOverlay leaves the menu's
                // visibility to the menu itself.
                hideOpenedOverlay(menuEmoticonsView);
                toggleTimer();
                if (mIsTextEmoticonsSupported) {
                    menuTextEmoticonsView.hide();
                }
            }

            @Override
            public void onEmoticonsMenuClosing() {
                hideOpenedOverlay();
            }

            @Override
            public void onEmoticonsMenuClosed() {

                // Giving it a bit delay, so it will not jump to it's place quickly
                BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleTimer();
                    }
                }, COUNTDOWN_AFTER_EMOJI_ANIMATION_END);
                if (mIsTextEmoticonsSupported) {
                    menuTextEmoticonsView.show(true);
                }
            }

        });

        // The text emoticon menu mirrors the main menu's listener. Opening it hides the main menu,
        // and closing it shows the main menu again.
        if (mIsTextEmoticonsSupported) {
            menuTextEmoticonsView.setStateListener(new MenuEmoticonsView.StateListener() {

                @Override
                public void onEmoticonsMenuOpen() {
                }

                @Override
                public void onEmoticonsMenuOpening() {
                    hideOpenedOverlay(menuTextEmoticonsView);
                    toggleTimer();
                    menuEmoticonsView.hide();
                }

                @Override
                public void onEmoticonsMenuClosing() {
                    hideOpenedOverlay();
                }

                @Override
                public void onEmoticonsMenuClosed() {
                    // Giving it a bit delay, so it will not jump to it's place quickly
                    BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleTimer();
                        }
                    }, COUNTDOWN_AFTER_EMOJI_ANIMATION_END);

                    menuEmoticonsView.show(true);

                }

            });
        }

        // If emoticons are already loaded, the list is filled now. Otherwise
        // onEmoticonsInitComplete fills it when loading finishes.
        if (EmoticonsManager.isReady()) {
            menuEmoticonsView.updateEmoticonsList();
        }

        progress = (ProgressBar) findViewById(R.id.progress);

        optionsMenu = (ChatOptionsMenu) findViewById(R.id.chatOptionsMenu);
        containerOptionMenu = findViewById(R.id.menuContainer);
        optionsMenu.setOnClickListener(new ChatOptionsMenu.OnClickListener() {

            // Opening the options menu makes it the tracked overlay. Closing it clears the
            // overlay, and both paths re-evaluate the timer.
            @Override
            public void onOptionsMenuOpen() {
                hideOpenedOverlay(optionsMenu);
            }

            @Override
            public void onOptionsMenuClose() {
                hideOpenedOverlay();
            }

            @Override
            public void onMicButtonClicked(boolean newMicState) {
            }

            @Override
            public void onCameraButtonClicked(boolean front) {
                // Same reporting rule as the double tap, but with the tap event names. The toggle
                // goes through the same guarded toggleCamera.
                if (MediaBroker.INSTANCE.cameraPosition() == LocalCameraManager.CameraPosition.FRONT) {
                    Dispatcher.report(new ConferenceEvent("videochat_switchcam_back_tap", BooyahApplication.conferenceManager().getActiveConference()));
                } else {
                    Dispatcher.report(new ConferenceEvent("videochat_switchcam_front_tap", BooyahApplication.conferenceManager().getActiveConference()));
                }
                toggleCamera();
            }

            @Override
            public void onChatHeadsButtonClicked() {
                // Sends the user to the home screen. The resulting onStop sees an active
                // conference and, if the screen is on and the service is bound, asks the service
                // to show chat bubbles.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                ChatActivity.this.startActivity(i);
            }
        });

        shareDialog = (ShareDialog) findViewById(R.id.chatShareDialog);
        shareDialog.setListener(new ShareDialog.Listener() {
            @Override
            public void onShareDialogClose() {
                // Marks the coming pause as a share, so onStop and onRestart take their sharing
                // branches.
                mIsSharingOnPause = true;
                hideOpenedOverlay();
            }

            @Override
            public void onConnectToLastCallClicked() {
                ConferenceManager manager = BooyahApplication.conferenceManager();
                // Connects to the id from getLastConferenceInfo, so it needs a last conference to
                // exist. The executer here is created inline and not through
                // getMainThreadListenerExecuter.
                manager.connect(manager.getLastConferenceInfo().id, new ConferenceListener.MainThreadListenerExecuter(ChatActivity.this), true);
            }

            @Override
            public void onInviteClicked() {
                // Invite taps in the dialog reset the conference id through
                // ConferenceId.setUnusedConferenceId.
                ConferenceId.setUnusedConferenceId();
            }

            @Override
            public void onToggleWindow(View newOpened) {
                hideOpenedOverlay(newOpened);
            }

            @Override
            public void onToggleWindow() {
                hideOpenedOverlay();
            }
        });
        // The invite manager shows its dialogs and fragments through this activity's fragment
        // manager.
        BooyahApplication.inviteManager().setFragmentManager(getFragmentManager());

        // Registers with the Main strategy so the @Subscribe handlers are delivered by the bus.
        // onDestroy unregisters.
        BooyahApplication.bus().register(this, EventBus.Strategy.Main);

        // Header controls stay disabled until the camera reports it is initialized, in
        // onCameraInitialized.
        optionsMenu.setEnabled(false);

        darkOverlay = findViewById(R.id.chatDarkOverlay);

        waitingTimer = (ChatWaitingForFriends) findViewById(R.id.chatTimer);

        // Restores a conference saved by onSaveInstanceState when the activity is recreated.
        BooyahApplication.conferenceManager().checkPreviousConferenceInBundle(savedInstanceState);

        waitingTimer.setVisibility(View.GONE);

        loadingView = (GifImageView) findViewById(R.id.loading_view);

        // The entrance animation runs only on a fresh create from an intent that carries the
        // extra. Otherwise the dark overlay is removed at once. While the overlay is visible,
        // toggleTimer and both needToShow checks keep the timer and menus hidden until onChatMode
        // runs.
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra(EXTRA_DUMMY_INVITE_TOP)) onAnimateChatFromWelcome();
        else darkOverlay.setVisibility(View.GONE);
    }

    /**
     * Animate invite button from its previous position in the welcoming activity
     *
     */
    private void onAnimateChatFromWelcome() {
        // Tapping the dark overlay enters chat mode, which hides the overlay and brings up the
        // timer and menus.
        darkOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatMode();
            }
        });
        // The real invite button stays hidden while a dummy copy animates from the given top
        // position. The real button is shown once the dummy's animation ends. getExtras is
        // non-null here because the caller checked hasExtra.
        inviteButton.setVisibility(View.GONE);
        int top = getIntent().getExtras().getInt(EXTRA_DUMMY_INVITE_TOP);

        DummyInviteBtn dummyInviteBtn = (DummyInviteBtn) findViewById(R.id.dummyStartToInvite);
        dummyInviteBtn.updateY(top, new DummyInviteBtn.IAnimationListener() {
            @Override
            public void onAnimationEnd() {
                inviteButton.setVisibility(View.VISIBLE);
            }
        });

    }


    @Override
    protected int getDummyViewId() {
        return R.id.chatDummySurface;
    }

    @Override
    protected int getVideoViewId() {
        return R.id.chatVideoView;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_chat;
    }

    /*
     * APPLICATION LIFECYCLE MANAGEMENT
     */

    @Override
    public void onDestroy() {
        // Unregisters from the bus and unbinds the service before tearing down the call.
        BooyahApplication.bus().unregister(this);
        unbindService(serviceConnection);

        BooyahApplication.bus().unregister(effectManager);

        // The listener wrapper is detached before disconnect, so the conference no longer reports
        // through it to the activity being destroyed.
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            removeMainThreadListenerExecuter();
            disconnect();
        }

        state = State.Idle;

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Stores the new intent so the next onResume reads the conference id it carries.
        setIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A return from sharing only consumes the flag. Any other return to the full view is
        // reported with the duration computed by RingsTimeEvent.getRingzDuration for the current
        // time.
        if (mIsSharingOnPause) {
            mIsSharingOnPause = false;
        } else {
            Conference conference = BooyahApplication.conferenceManager().getActiveConference();
            long retentionInSeconds = RingsTimeEvent.getRingzDuration(this, System.currentTimeMillis());
            Dispatcher.report(new RingsTimeEvent("ringz_fullview_tap", conference, retentionInSeconds));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks the base class to stop the camera only when the activity is really finishing, not
        // on a plain pause.
        if (isFinishing()) {
            mShouldStopCamera = true;
        }
        activityVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Applies only when leaving without finishing during a call. While sharing, peers are told
        // through a public InAppStateMessage(false); otherwise chat bubbles are shown, but only if
        // the screen is on and the service is bound.
        if (!isFinishing()) {
            if (BooyahApplication.conferenceManager().hasActiveConference()) {
                if (mIsSharingOnPause) {
                    final Conference activeConference = BooyahApplication.conferenceManager().getActiveConference();
                    InAppStateMessage inAppStateMessage = new InAppStateMessage(false);
                    activeConference.sendPublicMessage(inAppStateMessage);
                } else {
                    if (DeviceStatusDetector.isDeviceScreenOn(this)) {
                        if (serviceApi != null) {
                            serviceApi.showChatBubbles();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When already bound, the chat bubbles are removed and the video view resumed. On the
        // first resume the service is only bound, so no bubble removal happens on that pass.
        if (serviceApi != null) {
            // remove the chat bubbles, if any
            serviceApi.removeChatBubbles(true);
            videoView.onResume();
        } else {
            bindBooyahService();
        }
        // Hides the app-level overlay window if one exists.
        AppOverlay appOverlay = AppOverlay.getInstance();
        if (appOverlay != null) {
            appOverlay.hide();
        }

        activityVisible = true;
        isHangupFromChatActivity = false;
        isHangupFromChatBubbles = false;

        // Works out the active conference id and announces being in the app with
        // InAppStateMessage(true), the counterpart of the message sent in onStop. Without a call,
        // noConference() is used.
        ConferenceId activeConferenceId;
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            final Conference activeConference = BooyahApplication.conferenceManager().getActiveConference();
            InAppStateMessage inAppStateMessage = new InAppStateMessage(true);
            activeConference.sendPublicMessage(inAppStateMessage);
            activeConferenceId = BooyahApplication.conferenceManager().getActiveConference().getId();
        } else activeConferenceId = ConferenceId.noConference();

        Intent intent = getIntent();
        ConferenceId conferenceId = ConferenceId.fromIntent(intent);
        // Reports the intent's id when it is valid and the active id otherwise.
        Dispatcher.report(new ConferenceEvent("videochat_show", conferenceId.isValid() ? conferenceId : activeConferenceId));

        // Starts a conference only for a valid intent id that differs from the active one. For
        // example, resuming with an intent naming the conference already running does not
        // reconnect.
        if (conferenceId.isValid() && !conferenceId.equals(activeConferenceId)) {
            if (Utils.isIntentSource(CreateShortcutView.class, intent)) {
                String iconName = CreateShortcutView.getIconNameFromIntent(intent);
                Dispatcher.report(new ShortcutConferenceEvent("shortcut_btncall_tap", conferenceId, iconName));
            }
            // Tells the connect call whether this recreates the last conference, taken from the
            // intent's boolean extra (false when absent).
            boolean isRecreatingLastConference = intent.getBooleanExtra("recreating_last_conference", false);
            startConference(conferenceId, isRecreatingLastConference);
        }
        // setting intent to null in order to avoid duplicate calls
        setIntent(null);

        // if there is no conversation to show, go to the Welcomming activity.
        if (!conferenceId.isValid() && !BooyahApplication.conferenceManager().hasActiveConference()) {
            // No intent id and no active conference: the current stack trace is collected as
            // strings and reported as tech info, then the activity moves to WelcomingActivity and
            // finishes. The rest of onResume still runs after finish().
            HashMap<String, Object> map = new HashMap<>();

            StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
            String[] elements = new String[stackTraceElements.length];
            for (int i = 0; i < stackTraceElements.length; i++) {
                elements[i] = stackTraceElements[i].toString();
            }
            map.put("stacktrace", elements);

            Dispatcher.report(new TechInfoEvent("ChatActivity_noConferenceId", map));

            Intent gotoWelcomingIntent = new Intent(this, WelcomingActivity.class);
            Utils.addSourceToIntent(this, gotoWelcomingIntent);
            startActivity(gotoWelcomingIntent);
            setOverridePendingTransition();
            finish();
        }

        // In the first-time after-share case, the dialog is shown, the first-time flow flag
        // suppresses the timer, and the header stays disabled until onShareDoneEvent.
        if (BooyahApplication.inviteManager().shouldSeeFirstTimeAfterShareView()) {

            BooyahApplication.inviteManager().showAfterShareDialog();
            inFirstTimeFlow = true;
            toggleTimer();
            enableHeaderButtons(false);

        } else if (!BooyahApplication.inviteManager().isAfterShareDialogShowing()) { // prevent toggleTimer() from being
            // called while the after-share dialog is showing
            boolean shouldToggleTimer = true;
            // When there is no intent, the timer is toggled. An intent whose source is
            // WelcomingActivity skips the toggle.
            if (intent != null) {
                // do not toggle timer if it comes from the Welcoming screen
                shouldToggleTimer = ! Utils.isIntentSource(WelcomingActivity.class, intent);
            }

            if (shouldToggleTimer) {
                toggleTimer();
            }
        }

        // Clears any pending camera toggle state and its spinner, then switches MediaBroker to
        // grid view mode.
        onCameraToggleComplete(); // reset any camera toggle operations in progress
        MediaBroker.changeParticipantViewMode(MediaBroker.ParticipantViewMode.GRID_VIEW_MODE);

    }

    private void bindBooyahService() {
        // Binds only when no API is held yet. BIND_AUTO_CREATE creates the service if it is not
        // running, and serviceConnection fills serviceApi asynchronously.
        if (serviceApi == null) {
            Intent serviceIntent = new Intent(ChatActivity.this, BooyahService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private ConferenceListener.MainThreadListenerExecuter getMainThreadListenerExecuter() {
        // Detaches the previous wrapper before creating the replacement that the caller registers
        // through connect or reconnect.
        removeMainThreadListenerExecuter();

        mMainThreadListenerExecuter = new ConferenceListener.MainThreadListenerExecuter(this);
        return mMainThreadListenerExecuter;
    }

    private void removeMainThreadListenerExecuter() {
        // Detaches only when there is an active conference. The field is not cleared, so a later
        // call may try to remove the same wrapper again.
        if (mMainThreadListenerExecuter != null && BooyahApplication.conferenceManager().hasActiveConference()) {
            BooyahApplication.conferenceManager().getActiveConference().removeListener(mMainThreadListenerExecuter);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saves the active conference into the bundle; onCreate reads it back through
        // checkPreviousConferenceInBundle.
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            BooyahApplication.conferenceManager().getActiveConference().addToBundle(outState);
        }
    }

    /*
     * Service connection
     */

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Casts the binder straight to BooyahServiceApi, which relies on BooyahService
            // returning a binder of that type.
            serviceApi = (BooyahServiceApi) service;
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceApi = null;
        }

    };

    @Override
    public void onBackPressed() {
        // A visible share dialog is closed first, and shareIntentOpened then either re-evaluates
        // the timer or starts the sharing conference. During a call, which is any state except
        // Idle, back only switches to chat mode.
        if (shareDialog.getVisibility() == View.VISIBLE) {
            shareDialog.setVisibility(View.GONE);
            shareIntentOpened();
        }
        onChatMode();
        if (state == State.Idle) {
            super.onBackPressed();
        }
    }

    private void enableHeaderButtons(boolean enabled) {
        // Enables or disables the options menu, stop button and invite button together.
        optionsMenu.setEnabled(enabled);
        stopChatButton.setEnabled(enabled);
        inviteButton.setEnabled(enabled);
    }

    /**
     * Enables the header buttons once the camera is initialized.
     */
    @Subscribe
    public void onCameraInitialized(LocalCameraManager.CameraInitializedEvent cameraInitializedEvent) {
        enableHeaderButtons(true);
    }

    @Subscribe
    public void onShareDoneEvent(UIEvents.ShareIntentClosedEvent event) {
        // Ends the first-time flow, re-enables the header that onResume disabled, and shows the
        // menus now that inFirstTimeFlow no longer blocks them.
        inFirstTimeFlow = false;
        enableHeaderButtons(true);
        toggleTimer();
        showEmoticonsMenus();
    }
    
    @Subscribe
    public void onCameraToggleComplete(MediaBroker.CameraToggleCompleteEvent event) {
    	// Moves to the UI thread before clearing the toggle guard and hiding the progress bar.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCameraToggleComplete();
			}
		});
    }

    @Subscribe
    public void onFirstTimeFlowStarted(UIEvents.FirstTimeFlowStartedEvent event) {
        // While the first-time flow runs, a loading animation replaces the invite button and the
        // emoticon menus are hidden.
        loadingView.setVisibility(View.VISIBLE);
        inviteButton.setVisibility(View.GONE);
        hideEmoticonsMenus();
        inFirstTimeFlow = true;
    }

    @Subscribe
    public void onFirstTimeFlowDone(UIEvents.FirstTimeFlowDoneEvent event) {
        inFirstTimeFlow = false;
        loadingView.setVisibility(View.GONE);
        inviteButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(final View v) {
        // The active info may be null, in which case the events below are reported with null info.
        Conference activeConference = BooyahApplication.conferenceManager().getActiveConference();
        Conference.Info activeConferenceInfo = null;
        if (activeConference != null) {
            activeConferenceInfo = activeConference.getInfo();
        }
        // Stop acts only during a call. The flag is set before onHangup so that onConferenceLeft
        // routes to WelcomingActivity.
        if (v.equals(stopChatButton) && BooyahApplication.conferenceManager().hasActiveConference()) {
            exitAnim();
            hideOpenedOverlay();
            isHangupFromChatActivity = true;
            onHangup(new MediaUriEvent("videochat_btnendcall_tap", activeConferenceInfo));
        } else if (v.equals(inviteButton)) {
            // recreatingLastConference is true whenever any last conference info exists. The tap
            // is reported even when there is no active call, but the invite itself only proceeds
            // during one.
            Conference.Info lastConferenceInfo = BooyahApplication.conferenceManager().getLastConferenceInfo();
            boolean recreatingLastConference = (lastConferenceInfo != null);
            Dispatcher.report(new InviteButtonTappedEvent(activeConferenceInfo, recreatingLastConference));

            if (BooyahApplication.conferenceManager().hasActiveConference()) {
                inviteButton.animateButton();
                sendInvite();
            }
        } else {
            // Any other clicked view just closes the open overlay.
            hideOpenedOverlay();
        }
    }

    private void onHangup(MediaUriEvent event) {
        // Reports the hangup, then disconnects. Navigation happens later in onConferenceLeft.
        Dispatcher.report(event);
        disconnect();
    }

    /*
     * Whenever the gif animation finishes once, fade it out and set it to gone
     */
    @Override
    public void onGifAnimationLoopEnd() {
        // Fades out over 250 ms. On end the view is set to GONE and alpha restored to 1, so the
        // next showEmoticon is visible. A cancelled fade leaves alpha as it was.
        emoticonsView.animate().alpha(0).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        emoticonsView.setVisibility(View.GONE);
                        emoticonsView.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
    }

    /*
     * When the client clicks on some emotion
     */
    @Override
    public void onEmoticonClick(final int position, final EmoticonsRecyclerView.Emoticon item, boolean isTextEmoticon) {
        // Shows the emoticon locally. Peers receive only the list position in an EmoticonMessage,
        // which onEmoticonsMessageEvent turns back into a URL with
        // EmoticonsManager.getEmoticonUrl.
        emoticonsView.showEmoticon(this, item.getUrl());

        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            EmoticonMessage emoticonMessage = new EmoticonMessage(position);
            BooyahApplication.conferenceManager().getActiveConference().sendPublicMessage(emoticonMessage);
        }
        String eventName = isTextEmoticon ? EMOTICON_VERBAL_EVENT_NAME : EMOTICON_DEFAULT_EVENT_NAME;
        Conference.Info activeConferenceInfo = BooyahApplication.conferenceManager().getActiveConferenceInfo();
        EmoticonClickEvent e = new EmoticonClickEvent(eventName, activeConferenceInfo, item.getName());
        Dispatcher.report(e);

    }

    /*
     * CONFERENCE-LISTENER
     */

    @Override
    public void onConferenceJoined(final Conference conference) {
        // Notifies the background invite service that a chat started; onConferenceLeft sends the
        // matching stop.
        BackgroundInviteService.chatStarted(this);

        ConferenceId conferenceId = conference.getId();
        // Starts fetching the share URL unless this is the unused conference id. sendInvite
        // fetches the URL on demand if it is still missing.
        if (!conferenceId.equals(ConferenceId.getUnusedConferenceId())) {
            conferenceId.fetchUrl();
        }

        // Subscribes the conference id to the push channels through ParsePushManager.
        ParsePushManager.subscribeToIosRecents(conferenceId);
        ParsePushManager.subscribeToChannel(conferenceId);

        runOnUiThread(new Runnable() {
            public void run() {
                // Keeps the screen on for the call. onConferenceLeft clears the flag unless it is
                // retrying a busy call.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        logger.debug("onConferenceJoined, conferenceId: " + conferenceId.getAsString());

        state = State.Connected;

        // Switches to chat mode only if the conference already has participants. Otherwise the
        // waiting layout stays until onParticipantAdded.
        if (getParticipantCount() > 0) {
            onChatMode(); // ChatActivity UI adjustments only
        }
        if (serviceApi != null) {
            serviceApi.startForeground();
        }

        // Marks the effect manager as joined and resets it to the first effect.
        effectManager.conferenceJoined = true;
        effectManager.currentEffectIndex = 0;

        showEmoticonsMenus();
    }

    private void showEmoticonsMenu() {
        // Shows the menu only if it is hidden and emoticons are loaded, with no dark overlay and
        // no first-time flow.
        if (!menuEmoticonsView.isVisible() && needToShowEmoticonsMenu()) {
            menuEmoticonsView.show();
        }
    }

    private void showTextEmoticonsMenu() {
        if (!menuTextEmoticonsView.isVisible() && needToShowTextEmoticonsMenu()) {
            menuTextEmoticonsView.show();
        }
    }

    private void showEmoticonsMenus() {
        showEmoticonsMenu();
        showTextEmoticonsMenu();
    }

    private void hideEmoticonsMenus() {
        hideEmoticonsMenu();
        hideTextEmoticonsMenu();
    }

    private void hideEmoticonsMenu() {
        if (menuEmoticonsView.isVisible()) {
            menuEmoticonsView.hide();
        }
    }

    private void hideTextEmoticonsMenu() {
        if (menuTextEmoticonsView.isVisible()) {
            menuTextEmoticonsView.hide();
        }
    }

    @Override
    public void onConferenceLeft(final Conference conference, boolean callFailed, String errorMessage) {
        logger.debug("onConferenceLeft, id: " + conference.getId().getAsString() + ", callFailed: " + callFailed
                + ", reason: " + errorMessage);

        // Log sending is requested for every leave, including failed calls.
        LogsSendingService.askToSendLogs(this, conference.getId().getAsString(), null, conference.getAddress());

        state = State.Idle;

        BackgroundInviteService.chatStopped(this);

        // A failed call whose reason contains "busy" in any case, for example "User Busy", is
        // retried on the same id, and all the cleanup below is skipped. errorMessage must be
        // non-null whenever callFailed is true.
        if (callFailed && errorMessage.toLowerCase().contains("busy")) {
            startConference(conference.getId(), false);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            // Cleanup for a real leave: the options menu is disabled, foreground status dropped,
            // mute icons cleared and the local participant unmuted.
            optionsMenu.setEnabled(false);
            if(serviceApi != null) {
                serviceApi.stopForeground();
            }
            muteIcons.clear();
            BooyahApplication.conferenceManager().getLocalParticipant().setMuted(false, true);

            // If neither hangup flag is set, for example when the remote side ended the call, the
            // activity stays on screen in the Idle state.
            if (isHangupFromChatActivity) {
                // end call from the ChatActivity, go to Welcoming
                Intent intent = new Intent(this, WelcomingActivity.class);
                Utils.addSourceToIntent(this, intent);
                conference.getId().addToIntent(intent);
                // Passes the conference id and its participant limit to WelcomingActivity, which
                // reads the limit through getMaxAdditionalParticipantsKey.
                intent.putExtra(MAX_ADDITIONAL_PARTICIPANTS_KEY, conference.getMaxAdditionalParticipants());
                startActivity(intent);
                setOverridePendingTransition();
                finish();
            } else if (isHangupFromChatBubbles) {
                // end call from chat bubbles, let the user go back to the utilized activity
                setOverridePendingTransition();
                finish();
            }
        }
    }

    private void setOverridePendingTransition() {
        // Shared transition for both exits: a fast fade-in of the next screen and a slow fade-out
        // of this one.
        overridePendingTransition(R.anim.activity_dummy_fade_in_fast, R.anim.activity_fade_out_slowly);
    }

    public static int getMaxAdditionalParticipantsKey(Intent intent) {
        // Returns the participant limit stored under the extra, or 0 when the extra is missing.
        return intent.getIntExtra(MAX_ADDITIONAL_PARTICIPANTS_KEY, 0);
    }

    @Override
    public void onParticipantAdded(Conference conference, RemoteParticipant participant) {
        logger.debug("onParticipantAdded: " + participant.getId());
        // The mute icon is added before any other work, even in the unexpected case of no active
        // conference.
        muteIcons.participantAdded(this, participant);

        // With an active conference, the effect manager is notified and the remote participant ids
        // are stored through ParsePushManager. Without one, the inconsistency is logged and
        // reported as tech info instead.
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            ChatActivityEffectManager.participantAdded();
            ParsePushManager.setLastCompatibilityConference(BooyahApplication.conferenceManager().getActiveConference().getRemoteParticipantIds());
        } else {
            Logging.warning(TAG, "ChatActivity.onParticipantAdded called and there's no active conference");
            TechInfoEvent event = new TechInfoEvent("ChatActivity.onParticipantAdded called and there's no active conference");
            Dispatcher.report(event);
        }

        // Chat mode hides the dark overlay. With at least one participant now present, toggleTimer
        // removes the waiting timer.
        onChatMode();
        toggleTimer();

    }

    @Override
    public void onParticipantRemoved(Conference conference, RemoteParticipant participant) {
        // A null participant is ignored.
        if (participant == null) {
            return;
        }
        logger.debug("ChatActivity  onParticipantRemoved: " + participant.getId());
        muteIcons.participantRemoved(participant);
        // Removing the last participant brings the count back to 0, so toggleTimer schedules the
        // waiting timer's fade-in again.
        toggleTimer();
    }

    @Override
    public void onConferenceError(Conference conference, String reason) {
        // A conference error only drops foreground status; the call state is left to
        // onConferenceLeft.
        if (serviceApi != null) {
            serviceApi.stopForeground();
        }
    }

    /**
     * Network changed -- reconnect the active conference and show an error if the connection is lost
     */
    @Subscribe
    public void onNetworkChangedEvent(NetworkEvents.NetworkChangedEvent event) {
        ConferenceManager conferenceManager = BooyahApplication.conferenceManager();
        // Any network change reconnects the active conference to its own id with a fresh listener
        // wrapper. The error message is shown only when the event reports no connection.
        if (conferenceManager.hasActiveConference()) {
            ConferenceId conferenceId = conferenceManager.getActiveConference().getId();
            conferenceManager.reconnectToNextConference(conferenceId, getMainThreadListenerExecuter());
            if (!event.isConnected()) {
                NetworkManager.showNetworkConnectionError(this);
            }
        }
    }

    @Subscribe
    public void onChatBubblesModeHangup(UIEvents.ChatBubblesModeHangupEvent chatBubblesModeHangupEvent) {
        // Sets the bubbles flag so that onConferenceLeft just finishes instead of opening
        // WelcomingActivity.
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            Conference conference = BooyahApplication.conferenceManager().getActiveConference();
            isHangupFromChatBubbles = true;
            onHangup(new MediaUriEvent("videochat_btnendcall_tap", conference.getInfo()));
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // Once the surface exists, placeholders are drawn for every background participant of the
        // active conference.
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            for (String participantId : BooyahApplication.conferenceManager().getActiveConference().getBgParticipants()) {
                videoView.showPlaceholderFor(participantId);
            }
        }
    }

    @Subscribe
    public void onEmoticonsMessageEvent(final EmoticonMessage message) {
        // Incoming emoticons are dropped, not queued, while the activity is not visible.
        if (ChatActivity.isActivityVisible()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = EmoticonsManager.getEmoticonUrl(message);
                    emoticonsView.showEmoticon(ChatActivity.this, url);
                }
            });
        }

    }

    @Subscribe
    public void onEmoticonsInitComplete(EmoticonsManager.EmoticonsInitCompleteEvent event) {
        // Refreshes the list on the UI thread and shows the main menu if the showing conditions
        // allow it.
        if (menuEmoticonsView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuEmoticonsView.updateEmoticonsList();
                    showEmoticonsMenu();
                }
            });
        }
    }

    /**
     * Reconnects to the conference id returned by the Branch session when it differs from the active conference.
     */
    @Subscribe
    public void onBranchSessionInitiated(ConferenceIdEvents.ConferenceIdReturnedEvent event) {
        ConferenceId conferenceId = event.getConferenceId();
        // Ignored when no conference is active, so this event never starts a new call.
        if (conferenceId.isValid() && BooyahApplication.conferenceManager().hasActiveConference()) {
            if (!conferenceId.equals(BooyahApplication.conferenceManager().getActiveConference().getId())) {
                BooyahApplication.conferenceManager().reconnectToNextConference(conferenceId, getMainThreadListenerExecuter());
            }
        }
    }

    private void toggleCamera() {
    	// A second request while a toggle is in progress is ignored. For example, two quick double
    	// taps switch the camera once, and the guard is cleared on CameraToggleCompleteEvent.
    	if (!cameraToggleStarted) {
    		cameraToggleStarted = true;
	        showProgress(true);
	        MediaBroker.INSTANCE.toggleCameras();
    	}
    }

    private void onCameraToggleComplete() {
    	cameraToggleStarted = false;
        showProgress(false);
    }

    private void showProgress(boolean show) {
    	// Tolerates a missing progress view.
    	if (progress != null) {
	        int visibility = show ? View.VISIBLE : View.GONE;
	        progress.setVisibility(visibility);
    	}
    }

    /*
     * CONFERENCE OPERATORS
     */

    /**
     * Start connection action
     */
    private void startConference(ConferenceId conferenceId, boolean recreatingLastConference) {
        // The state is set to Connecting before connect is called. An exception from connect is
        // logged and swallowed, leaving the state at Connecting.
        try {
            state = State.Connecting;
            BooyahApplication.conferenceManager().connect(conferenceId, getMainThreadListenerExecuter(), recreatingLastConference);
        } catch (Exception exception) {
            Logging.error(TAG, "Could not start conference: " + exception.getMessage(), exception);
        }
    }

    /**
     * Disconnect action
     */
    private void disconnect() {
        // Does nothing without an active conference. Otherwise it disconnects and stops both the
        // local and remote camera streams; the leave callback arrives later.
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            state = State.Disconnecting;
            BooyahApplication.conferenceManager().getActiveConference().disconnect();
            MediaBroker.INSTANCE.stopCameraLocal();
            MediaBroker.INSTANCE.stopCameraRemote();
        }
    }

    /*
     * SHARE INTENT
     */

    private void sendInvite() {
        // With no URL yet or an errored one, the invite button is disabled while the URL is
        // fetched and awaited off the main thread. Back on the main thread the button is
        // re-enabled and either an error toast is shown or sharing proceeds.
        final ConferenceId conferenceId = BooyahApplication.conferenceManager().getConferenceIdForSharing();
        ConferenceShareUrl url = conferenceId.getUrl();

        if ((url == null) || url.isError()) {
            inviteButton.setEnabled(false);
            BooyahApplication.concurrency().execute(new Runnable() {
                @Override
                public void run() {
                    conferenceId.fetchUrl();
                    conferenceId.blockOnUrl();

                    final ConferenceShareUrl newConferenceShareUrl = conferenceId.getUrl();

                    BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            inviteButton.setEnabled(true);
                            if ((newConferenceShareUrl == null) || newConferenceShareUrl.isError()) {
                                Toast.makeText(ChatActivity.this, getString(R.string.b_error_something_wrong), Toast.LENGTH_LONG).show();
                            } else {
                                toggleShareIntent(conferenceId);
                            }
                        }
                    }, 0);
                }
            });
        } else {
            // The URL is already usable, so sharing proceeds directly.
            toggleShareIntent(conferenceId);
        }
    }

    private void toggleShareIntent(ConferenceId conferenceId) {
        // If the share dialog is already the open overlay, this call closes it. Otherwise the id
        // is saved with its URL, the invite manager is reset with that URL, and either the dialog
        // is shown or the system share intent is launched. The caller guarantees the URL is
        // non-null and not an error.
        if (openedOverlay != shareDialog) {
            ConferenceShareUrl url = conferenceId.getUrl();
            BooyahApplication.branchManager().saveConferenceIdForBranchLink(conferenceId, url.getUrl());
            onChatMode();
            BooyahApplication.inviteManager().resetWithNewUrl(url.getUrl());
            if (shareDialog.shouldShowDialog()) {
                shareDialog.toggleShareDialogAnimation(true);
            } else {
                Intent shareIntent = BooyahApplication.inviteManager().createShareIntent(url.getUrl(), null);
                // Set before launching so the resulting onStop takes the sharing branch.
                mIsSharingOnPause = true;
                startActivity(shareIntent);
            }
        } else {
            shareDialog.toggleShareDialogAnimation(false);
        }

        // The dialog's visibility has changed, so the timer is re-evaluated.
        toggleTimer();
    }

    private void shareIntentOpened() {
        // Closing the share dialog during a call only re-evaluates the timer. Without a call, it
        // starts the conference whose id was used for sharing.
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            toggleTimer();
        } else {
            startConference(BooyahApplication.conferenceManager().getConferenceIdForSharing(), false);
        }
    }

    /*
     * UI METHODS
     */

    private enum State {
        Idle, Connecting, Connected, Disconnecting
    }

    /**
     * Sets the layout to allow a chat to take place: top bar, timer, back button, buttons
     */
    private void onChatMode() {
        // Removes the dark overlay and enables the header controls used during a call, then
        // re-evaluates the timer and the emoticon menus.
        darkOverlay.setVisibility(View.GONE);
        optionsMenu.setEnabled(true);
        stopChatButton.setEnabled(true);
        toggleTimer();
        showEmoticonsMenus();
    }

    private void toggleTimer() {
        // An open overlay or the first-time flow always suppresses the timer. Only the pending
        // fade-in is cancelled and taken off the view here; the timer's visibility is left as it is.
        if (openedOverlay != null || inFirstTimeFlow) {
            if (showTimerAnimation != null) {
                showTimerAnimation.cancel();
                showTimerAnimation = null;
                waitingTimer.clearAnimation();
            }
        } else {
            // With no overlay and no first-time flow, the timer may be shown, but only when no
            // blocking view is up and nobody else is present.
            final int participantsCount = getParticipantCount();

            // Captures the previous fade-in so the UI runnable can cancel it if no new one
            // replaces it.
            final AlphaAnimation previousAnimation = showTimerAnimation;

            boolean isShareDialogOpen = shareDialog.getVisibility() == View.VISIBLE;
            boolean isEmotiMenuOn = menuEmoticonsView.isOpen() || menuTextEmoticonsView.isOpen();
            boolean isShowingFirstTimeFragments = BooyahApplication.inviteManager().isShowingFragments();

            // Any blocking view hides the timer. For example, a visible share dialog leaves
            // showTimerAnimation null, so the runnable hides and stops the timer.
            boolean shouldHide = isOnDarkOverlayMode() || isShareDialogOpen || isShowingFirstTimeFragments || isEmotiMenuOn;
            showTimerAnimation = null;

            // With zero participants the fade-in waits 2000 ms, then runs for 750 ms. setFillAfter
            // keeps the timer at full opacity afterwards.
            if (!shouldHide && participantsCount == 0) { // waiting for the other party
                showTimerAnimation = new AlphaAnimation(0.0f, 1.0f);
                showTimerAnimation.setDuration(750);
                showTimerAnimation.setFillAfter(true);
                showTimerAnimation.setStartOffset(2000); // delay in showing the timer
                showTimerAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The countdown is started when the fade-in starts.
                        waitingTimer.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A fade-in that was cancelled or replaced leaves the timer as it is.
                        if (animation == showTimerAnimation) {
                            waitingTimer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // Runs on the UI thread and re-checks openedOverlay when it executes, so an overlay
            // opened in the meantime keeps the timer untouched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (openedOverlay == null) {
                        if (showTimerAnimation == null) {
                            if (previousAnimation != null) {
                                previousAnimation.cancel();
                            }
                            // Android still draws a GONE view that holds an animation.
                            waitingTimer.clearAnimation();
                            waitingTimer.setVisibility(View.GONE);
                            waitingTimer.stop();
                        } else {
                            // The timer is kept INVISIBLE while the fade-in is pending. It becomes
                            // VISIBLE in onAnimationEnd if this animation is still the current
                            // one.
                            waitingTimer.setVisibility(View.INVISIBLE);
                            waitingTimer.startAnimation(showTimerAnimation);
                        }
                    }
                }
            });
        }
    }

    private boolean isOnDarkOverlayMode() {
        // The dark overlay is the entrance state shown before chat mode.
        return darkOverlay.getVisibility() == View.VISIBLE;
    }

    private int getParticipantCount() {
        // Size of the active conference, or 0 without one. A count of 0 is what lets the waiting
        // timer appear.
        return BooyahApplication.conferenceManager().hasActiveConference() ? BooyahApplication.conferenceManager().getActiveConference().size() : 0;
    }

    private int getActivityHeight() {
        return findViewById(R.id.background_view).getHeight();
    }

    private boolean needToShowEmoticonsMenu() {
        // The main menu needs loaded emoticons, no dark overlay and no first-time flow.
        return EmoticonsManager.isReady() && !isOnDarkOverlayMode() && !inFirstTimeFlow;
    }

    private boolean needToShowTextEmoticonsMenu() {
        // Same conditions as the main menu, plus mIsTextEmoticonsSupported.
        return mIsTextEmoticonsSupported && EmoticonsManager.isReady() && !isOnDarkOverlayMode() && !inFirstTimeFlow;
    }

    /*
     * Animate the steps to leave the chat
     */
    private void exitAnim() {
        // Staggers the header buttons' exit animations by EXIT_DELAY_DELTA each.
        AnimationUtils.exitBtnAnim(stopChatButton, 0);
        AnimationUtils.exitBtnAnim(inviteButton, EXIT_DELAY_DELTA);
        AnimationUtils.exitBtnAnim(optionsMenu, 2 * EXIT_DELAY_DELTA);
    }

    private void hideOpenedOverlay() {
        hideOpenedOverlay(null);
    }

    private void hideOpenedOverlay(View newOpened) {
        // The three menus are closed through their own close(), with openedOverlay cleared first.
        // If close() leads back here through a menu's closing callback, the nested call finds
        // nothing open. Any other overlay is simply set to GONE.
        if (openedOverlay != null) {
            if (openedOverlay == optionsMenu) {
                openedOverlay = null;
                optionsMenu.close();
            } else if (openedOverlay == menuEmoticonsView) {
                openedOverlay = null;
                menuEmoticonsView.close();
            } else if (openedOverlay == menuTextEmoticonsView) {
                openedOverlay = null;
                menuTextEmoticonsView.close();
            } else {
                openedOverlay.setVisibility(View.GONE);
            }
        }

        // A new overlay becomes the tracked one. The menus manage their own visibility, and any
        // other view is made VISIBLE. For example, opening the options menu while the share dialog
        // is open hides the dialog and tracks the menu.
        if (newOpened != null) {
            openedOverlay = newOpened;
            if (openedOverlay != optionsMenu && openedOverlay != menuEmoticonsView && openedOverlay != menuTextEmoticonsView) {
                openedOverlay.setVisibility(View.VISIBLE);
            }
        } else {
            openedOverlay = null;
        }
        // Re-evaluates the timer, which stays suppressed while any overlay is tracked.
        toggleTimer();
    }
}
