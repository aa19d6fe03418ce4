/*
 * Runs the welcome screen, where the user can start a new chat, rejoin the last conference or open
 * an external web page from the logo. Launch intents, bus events about connectivity, link-session
 * results and version status all feed into the inner State object. State.checkStatus then decides
 * whether the buttons are enabled, whether to jump straight into ChatActivity, or whether to show
 * an upgrade popup. onCreate builds State, registers on the bus and asks for a version check, and
 * each onResume rebuilds the last-chat button and handles the current intent. A side panel slides
 * in and out from the right on swipes.
 */
package com.elrorel.booyah.view.activities;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.AnalyticEvent;
import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.balancingserver.VersionStatus;
import com.elrorel.booyah.balancingserver.MibevoServerPoolManager;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.conference.ConferenceIdEvents;
import com.elrorel.booyah.network.NetworkEvents;
import com.elrorel.booyah.network.NetworkManager;
import com.elrorel.booyah.service.BackgroundInviteService;
import com.elrorel.booyah.utils.Utils;
import com.elrorel.booyah.view.components.BooyahTwoRowButton;
import com.elrorel.booyah.view.components.CreateShortcutView;
import com.elrorel.booyah.view.components.EndOfCallRatingView;
import com.elrorel.booyah.view.components.GamificationPanel;
import com.elrorel.booyah.view.components.GestureListener;
import com.elrorel.booyah.view.components.NewVersionView;
import com.elrorel.booyah.view.components.RateUsSnoozer;
import com.elrorel.booyah.view.fragments.RateUsFragment;
import com.elrorel.skeleton.application.EventBus;
import com.squareup.otto.Subscribe;

/**
 * Taps on the start button, last-chat button and logo all arrive at onClick; the Subscribe methods
 * receive bus events after onCreate registers with the Main strategy.
 */
public class WelcomingActivity extends BaseActivity implements
        View.OnClickListener, EventBus.Listener {

    private static final String TAG = WelcomingActivity.class.getName();

    private TextView startChat;
    private BooyahTwoRowButton lastChatButton;
    private ImageView roundsLogo;
    private boolean internetErrorOccurred;
    private CreateShortcutView createShortcutView;
    private EndOfCallRatingView endOfCallRatingView;
    private NewVersionView newVersionView;
    private ViewStub newVersionLayout;
    private FrameLayout activityWelcomeLayout;
    /**
     * Created in onCreate before bus registration, so a bus handler calling into it never finds it
     * null.
     */
    private State state;
    private GamificationPanel gamificationPanel;
    /**
     * True only after an open animation has fully ended; a cancelled animation leaves it
     * unchanged.
     */
    private boolean gamificationPanelOpen;
    private View swipeBg;
    /**
     * Set while a panel slide runs, so swipeGamification ignores new swipes and onBackPressed
     * skips closing the panel.
     */
    private boolean gamificationDuringAnimation;
    /**
     * Panel width measured on the first layout with a positive width; it is the distance the panel
     * travels between hidden and shown.
     */
    private float gamificationAnimDelta;
    private final TimeInterpolator INTERPOLATOR_SWIPE_CLOSE = new AccelerateInterpolator();
    private final TimeInterpolator INTERPOLATOR_SWIPE_OPEN = new AccelerateDecelerateInterpolator();
    private CheckBox mEnableBackgroundWindow;
    private View mLogo;


    /**
     * Fixed web address opened when the logo is tapped, if any installed app can handle it.
     */
    private final static Uri ROUNDS_GET_URI = Uri.parse("http://vendor.example/get");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State's field initializers read the current connectivity here, so connectivityError
        // reflects the network at creation time.
        state = new State();

        setContentView(R.layout.activity_welcoming);
        Dispatcher.report(new AnalyticEvent("welcome_show"));

        // Zero animation resources turn off the enter transition for this screen.
        overridePendingTransition(0, 0);

        BooyahApplication.bus().register(this, EventBus.Strategy.Main);

        MibevoServerPoolManager.getInstance().checkVersionStatus();

        activityWelcomeLayout = (FrameLayout) findViewById(R.id.welcome_layout);
        newVersionLayout = (ViewStub) activityWelcomeLayout.findViewById(R.id.new_version_popup_stub);

        startChat = (TextView) findViewById(R.id.start_button);
        startChat.setOnClickListener(this);

        lastChatButton = (BooyahTwoRowButton) findViewById(R.id.last_conference_button);
        lastChatButton.setOnClickListener(this);

        roundsLogo = (ImageView) findViewById(R.id.rounds_logo);
        roundsLogo.setOnClickListener(this);

        gamificationPanel = (GamificationPanel) findViewById(R.id.gamification_panel);
        swipeBg = findViewById(R.id.swipe_bg);
        // The swipe background starts fully transparent and fades to opaque only while the panel
        // opens.
        swipeBg.setAlpha(0f);

        // The panel's width is 0 until a layout pass. The listener waits for a positive width,
        // then removes itself so the shift happens once. It then moves the panel right by its own
        // width, off the right edge. Example: width 300 and x 0 give x 300, and opening later
        // translates by -300 back to x 0.
        gamificationPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (gamificationPanel.getWidth() > 0) {
                    gamificationPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    gamificationAnimDelta = gamificationPanel.getWidth();
                    gamificationPanel.setX(gamificationPanel.getX() + gamificationAnimDelta);
                }
            }
        });

        // A left swipe opens the panel, while a right swipe or a plain tap closes it;
        // swipeGamification drops requests that match the current state.
        activityWelcomeLayout.setOnTouchListener(new GestureListener(this) {

                    @Override
                    public void onSwipeRight() {
                        swipeGamification(false);
                    }

                    @Override
                    public void onSwipeLeft() {
                        swipeGamification(true);
                    }

                    @Override
                    public void onClicked() {
                        swipeGamification(false);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last-chat label is set before checkIntent, which may then disable the buttons and
        // replace the label with the loading text; the reverse order would overwrite that loading
        // text.
        generateLastChatButton();
        checkIntent();
        updateCheckboxInviteWindowEnable();

        if (createShortcutView != null) {
            createShortcutView.toggleKeyboard(this);
        }
    }

    /**
     * Acts only when the background invite service asks for the checkbox, and then the checkbox
     * replaces the logo. Views are looked up once, so repeated onResume calls do not stack
     * listeners. setChecked runs before the listener is attached, so restoring the saved state
     * neither writes it back nor reports analytics.
     */
    private void updateCheckboxInviteWindowEnable() {
        if (BackgroundInviteService.needToShowEnableCheckBox(this)) {
            if (mEnableBackgroundWindow == null) {
                mEnableBackgroundWindow = (CheckBox) findViewById(R.id.enable_background_window);
                mEnableBackgroundWindow.setChecked(BackgroundInviteService.isEnabled(this));
                mEnableBackgroundWindow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        BackgroundInviteService.setEnabled(WelcomingActivity.this, isChecked);
                        String gaAction = isChecked ? "welcome_appwidget_btnshow"
                                : "welcome_appwidget_btndontshow";
                        Dispatcher.report(new AnalyticEvent(gaAction));
                    }
                });
            }

            if (mLogo == null) {
                mLogo = findViewById(R.id.logo_layout);
            }

            mEnableBackgroundWindow.setVisibility(View.VISIBLE);
            mLogo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate so the bus stops delivering events to this
        // destroyed activity.
        BooyahApplication.bus().unregister(this);
        setIntent(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the new intent; it is acted on by checkIntent in the onResume that follows.
        setIntent(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(startChat)) {
            animateStartBtnAndStartChat();
            Dispatcher.report(new AnalyticEvent("welcome_btnstart_tap"));
        } else if (view.equals(lastChatButton)) {
            // The button is made invisible in generateLastChatButton when there is no last
            // conference, so the last conference info is expected here.
            Intent i = new Intent(this, ChatActivity.class);
            ConferenceId id = BooyahApplication.conferenceManager().getLastConferenceInfo().id;
            Dispatcher.report(new ConferenceEvent("welcome_btnlastchat_tap",
                    id));

            i.putExtra("recreating_last_conference", true);
            id.addToIntent(i);
            startActivity(i);
            finish();
        } else if (view.equals(roundsLogo)) {
            Dispatcher.report(new AnalyticEvent("welcome_btnrounds_tap"));
            Intent intent = new Intent(Intent.ACTION_VIEW, ROUNDS_GET_URI);
            // resolveActivity returns null when no installed app can view the address; a toast is
            // shown instead of starting an activity nothing can handle.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "Failed to open URL", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shrinks the start button from its measured width down to the welcome_start_chat_height
     * dimension over 250 ms, clearing its text as the animation begins. The new chat starts only
     * once the width animation ends.
     */
    private void animateStartBtnAndStartChat() {
        int endWidth = getResources().getDimensionPixelSize(R.dimen.welcome_start_chat_height);
        ValueAnimator animWidth = ValueAnimator.ofInt(startChat.getMeasuredWidth(), endWidth);
        animWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer val = (Integer) valueAnimator.getAnimatedValue();
                // Each frame writes the animated width into the layout params, and requestLayout
                // is needed for that width to take effect on screen.
                startChat.getLayoutParams().width = val;
                startChat.requestLayout();
            }
        });

        animWidth.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                startChat.setText(null);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once a chat has started, or the screen was left, a later animation end starts none.
                if (!isFinishing()) {
                    startChatAfterAnimComplete();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // do nothing
            }
        });

        animWidth.setDuration(250);
        animWidth.setInterpolator(new DecelerateInterpolator());
        animWidth.start();
    }

    /**
     * Passes the start button's on-screen top coordinate (location[1]) under
     * EXTRA_DUMMY_INVITE_TOP, plus the launch source and a fresh unused conference id. The custom
     * fade transition has to follow startActivity to apply to it, and finish drops the welcome
     * screen from the back stack.
     */
    private void startChatAfterAnimComplete() {
        Intent i = new Intent(this, ChatActivity.class);
        int[] location = new int[2];
        startChat.getLocationOnScreen(location);
        i.putExtra(ChatActivity.EXTRA_DUMMY_INVITE_TOP, location[1]);
        Utils.addSourceToIntent(this, i);
        ConferenceId.getUnusedConferenceId().addToIntent(i);
        startActivity(i);
        overridePendingTransition(R.anim.activity_dummy_fade_in_fast,
                R.anim.activity_fade_out_slowly);
        finish();
    }

    /**
     * With no last conference the recall button is hidden and the label reads "start chat";
     * otherwise the recall button is filled in and the label reads "new chat".
     */
    private void generateLastChatButton() {
        if (!hasLastChat()) {
            lastChatButton.setVisibility(View.INVISIBLE);
            startChat.setText(R.string.b_welcoming_start_chat_button);
        } else {
            setLastChatButtonText(BooyahApplication.conferenceManager().getLastConferenceInfo());
            startChat.setText(R.string.b_welcoming_new_chat_button);
        }
    }

    private void setLastChatButtonText(Conference.Info lastConferenceInfo) {
        // Uses a 12-hour clock with an AM/PM marker, then lowercases the result, giving for
        // example 09:05pm.
        String lastChatTime = DateFormat.format("hh:mma",
                lastConferenceInfo.lastActive).toString().toLowerCase();

        lastChatButton.setMainText(getString(R.string.b_welcoming_last_chat));
        // The secondary line joins the time and participant count with a bar, for example "09:05pm
        // | 3 " followed by the participants label.
        lastChatButton.setSecondaryText(String.format(
                "%s | %s", lastChatTime,
                getFriendsQuantifiedString(lastConferenceInfo.size)));
        lastChatButton.setImageSrc(R.drawable.recall_icon);
    }

    private String getFriendsQuantifiedString(int numParticipants) {
        String friendsText = String.format("%d %s",
                numParticipants, getString(R.string.b_welcoming_last_chat_participants));
        if (Utils.isRTL()) {
            // In right-to-left layouts the text is wrapped in a right-to-left mark and a
            // left-to-right mark, so the number and word stay in order inside the surrounding
            // bidirectional text.
            friendsText = String.format("\u200f%s\u200e", friendsText);
        }
        return friendsText;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel, but only when no slide is running; during a slide it
        // falls through. The shortcut popup is closed next, and only after that does the default
        // back handling run.
        if (gamificationPanelOpen && !gamificationDuringAnimation) {
            swipeGamification(false);
        } else if (createShortcutView != null && createShortcutView.shouldCloseExternally()) {
            createShortcutView.close();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onBranchSessionInitiated(ConferenceIdEvents.ConferenceIdReturnedEvent event) {
        state.branchInitiated(event.getConferenceId());
    }

    /**
     * A retrieval error still reports through branchInitiated, with no conference, so the pending
     * flag clears and the buttons can be enabled again.
     */
    @Subscribe
    public void onBranchSessionInitiated(ConferenceIdEvents.ConferenceIdRetrievalErrorEvent event) {
        state.branchInitiated(ConferenceId.noConference());
    }

    /**
     * A connection error is treated the same as losing connectivity.
     */
    @Subscribe
    public void onConnectionError(NetworkEvents.ConnectionErrorEvent event) {
        state.networkStateChange(false);
    }

    @Subscribe
    public void onNetworkChangedEvent(NetworkEvents.NetworkChangedEvent event) {
        state.networkStateChange(event.isConnected());
    }

    @Subscribe
    public void onVersionStatusChangeEvent(VersionStatus.VersionStatusChangeEvent event) {
        state.shouldUpgrade = event.shouldUpgrade;
        state.checkStatus();
    }

    private boolean hasLastChat() {
        return BooyahApplication.conferenceManager().getLastConferenceInfo() != null;
    }

    /**
     * Unknown counts as no need to upgrade, so before any version answer arrives, upgrade status
     * does not hold the screen back.
     */
    private boolean noNeedToUpgrade() {
        return state.recommendedUpdateDismissed || state.shouldUpgrade == VersionStatus.ShouldUpgrade.Skip
                || state.shouldUpgrade == VersionStatus.ShouldUpgrade.Unknown;
    }

    /**
     * Enabling restores the start label according to whether a last conference exists; disabling
     * shows the loading label.
     */
    private void setButtonsEnabled(boolean shouldEnable) {
        startChat.setEnabled(shouldEnable);
        lastChatButton.setEnabled(shouldEnable);

        if (shouldEnable) {
            if (hasLastChat()) {
                startChat.setText(R.string.b_welcoming_new_chat_button);
            } else {
                startChat.setText(R.string.b_welcoming_start_chat_button);
            }
        } else {
            startChat.setText(R.string.b_welcoming_loading_chat_button);
        }
    }

    /**
     * Changes clickability only, leaving the enabled state and labels untouched; used while the
     * panel slides or stays open.
     */
    private void setButtonClickable(boolean clickable) {
        startChat.setClickable(clickable);
        lastChatButton.setClickable(clickable);
        if (mEnableBackgroundWindow != null) {
            mEnableBackgroundWindow.setClickable(clickable);
        }
    }

    /**
     * Handles three launch cases. A shortcut launch with a valid id while online opens that chat
     * directly. A return from ChatActivity shows at most one follow-up, chosen in priority order:
     * rating, shortcut offer, then rate-us. Any other intent while online starts a link session
     * and leaves the buttons disabled until it answers.
     */
    private void checkIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            ConferenceId id = ConferenceId.fromIntent(intent);

            if (Utils.isIntentSource(CreateShortcutView.class, intent) && id.isValid()
                    && NetworkManager.isConnectedToTheInternet()) {
                Intent startChatWithId = new Intent(this, ChatActivity.class);
                id.addToIntent(startChatWithId);
                startActivity(startChatWithId);
            } else {
                if (Utils.isIntentSource(ChatActivity.class, intent)) {
                    int numOfAdditionalParticipantsInCall = ChatActivity
                            .getMaxAdditionalParticipantsKey(intent);

                    if (EndOfCallRatingView.shouldShow(numOfAdditionalParticipantsInCall)) {
                        if (endOfCallRatingView == null) {
                            ViewStub endOfCallRatingStub = (ViewStub)
                                    findViewById(R.id.end_of_call_rating_stub);
                            // A ViewStub inflates only once and is then replaced in the layout, so
                            // the inflated view is kept in the field and reused.
                            endOfCallRatingView = (EndOfCallRatingView) endOfCallRatingStub.inflate();
                        }
                        endOfCallRatingView.show();
                    } else if (CreateShortcutView.shortcutNeverCreated(id.getAsString())
                            && numOfAdditionalParticipantsInCall > 0) {
                        if (createShortcutView == null) {
                            ViewStub createShortcutStub = (ViewStub)
                                    activityWelcomeLayout.findViewById(R.id.create_shortcut_popup_stub);
                            createShortcutView = (CreateShortcutView) createShortcutStub.inflate();
                        }
                        createShortcutView.show(BooyahApplication
                                        .conferenceManager().getLastConferenceInfo(),
                                numOfAdditionalParticipantsInCall);
                    } else if (RateUsSnoozer.shouldShowDialog(numOfAdditionalParticipantsInCall)) {
                        showRateUsDialog();
                    }

                    // Clearing the intent keeps the next onResume from showing the same
                    // end-of-call follow-up again.
                    setIntent(null);
                } else if (NetworkManager.isConnectedToTheInternet()) {
                    setButtonsEnabled(false);
                    // Marks the link session as pending, so checkStatus keeps the buttons disabled
                    // until a ConferenceIdEvents answer arrives.
                    state.branchInitiated = false;
                    Uri uri = intent.getData();
                    BooyahApplication.branchManager().initBranchSession(uri, this);
                    setIntent(null);
                    if (BooyahApplication.conferenceManager().hasActiveConference()) {
                        Intent startChatWithId = new Intent(this, ChatActivity.class);
                        startActivity(startChatWithId);
                        finish();
                    }
                }

                // Checked for both the end-of-call and the link cases; when offline, the buttons
                // stay disabled and the connection error is shown.
                if (!NetworkManager.isConnectedToTheInternet()) {
                    setButtonsEnabled(false);
                    NetworkManager.showNetworkConnectionError(this);
                    internetErrorOccurred = true;
                }
            }
        }
    }

    private void showRateUsDialog() {
        FragmentManager fm = getFragmentManager();
        RateUsFragment rateUsFragment = new RateUsFragment();
        rateUsFragment.show(fm, "dialog");
    }

    /**
     * Opening moves the panel left by its width over 250 ms, and closing moves it right over 150
     * ms. Buttons lose clickability when a slide starts and regain it only after a close finishes.
     * Example: width 300 and open true give translationXBy(-300), with the background fading to
     * alpha 1.
     */
    private void swipeGamification(final boolean open) {
        if (gamificationDuringAnimation || gamificationPanelOpen == open) {
            return;
        }

        float delta = open ? -gamificationAnimDelta : gamificationAnimDelta;
        long duration = open ? 250 : 150;

        TimeInterpolator interpolator = open ? INTERPOLATOR_SWIPE_OPEN
                : INTERPOLATOR_SWIPE_CLOSE;


        gamificationPanel.animate()
                .translationXBy(delta)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        gamificationDuringAnimation = true;
                        setButtonClickable(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        gamificationDuringAnimation = false;
                        gamificationPanelOpen = open;
                        if (!gamificationPanelOpen) {
                            setButtonClickable(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Only the running flag is reset, so gamificationPanelOpen keeps its
                        // previous value after a cancel.
                        gamificationDuringAnimation = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

        float alpha = open ? 1f : 0f;
        // The background fade uses the same duration as the panel slide, but always with the close
        // interpolator.
        swipeBg.animate()
                .alpha(alpha)
                .setDuration(duration)
                .setInterpolator(INTERPOLATOR_SWIPE_CLOSE);
    }

    // Combines branch, connectivity and upgrade status to decide what the welcome screen does.
    private final class State {

        /**
         * Starts as Unknown until a version status event stores an answer.
         */
        VersionStatus.ShouldUpgrade shouldUpgrade = VersionStatus.ShouldUpgrade.Unknown;

        /**
         * False while a branch session started in checkIntent has not answered.
         */
        private boolean branchInitiated = true;
        /**
         * Initialised from the network state when State is constructed in onCreate.
         */
        private boolean connectivityError = !NetworkManager.isConnectedToTheInternet();
        /**
         * Stays noConference until a link session returns a valid conference id.
         */
        private ConferenceId conferenceToConnect = ConferenceId.noConference();
        boolean recommendedUpdateDismissed = false;

        /**
         * A valid id becomes the conference to join. An invalid id while offline marks a
         * connectivity error, and an invalid id while online leaves the earlier target in place.
         * Either way the pending flag clears and the status is rechecked.
         */
        final void branchInitiated(ConferenceId conferenceId) {
            if (conferenceId.isValid()) {
                conferenceToConnect = conferenceId;
            } else {
                if (!NetworkManager.isConnectedToTheInternet()) {
                    connectivityError = true;
                }
            }
            branchInitiated = true;
            checkStatus();
        }

        final void networkStateChange(boolean hasConnectivity) {
            // Overwrites the flag both ways, so reconnecting clears an earlier error before the
            // recheck.
            connectivityError = !hasConnectivity;
            checkStatus();
        }

        /**
         * Priority runs from a connectivity error, to joining a conference, to enabling the
         * buttons, to the upgrade popup. Example: shouldUpgrade Skip with a valid
         * conferenceToConnect opens ChatActivity with that id and finishes this screen.
         */
        final void checkStatus() {
            boolean enabledButton;

            if (connectivityError) {
                NetworkManager.showNetworkConnectionError(WelcomingActivity.this);
                enabledButton = false;
            } else if (noNeedToUpgrade() && conferenceToConnect.isValid()) {
                Intent i = new Intent(WelcomingActivity.this, ChatActivity.class);
                conferenceToConnect.addToIntent(i);
                startActivity(i);
                finish();
                enabledButton = false;
            } else if (noNeedToUpgrade() || recommendedUpdateDismissed) {
                // A link's pending session may still bring a conference to join.
                enabledButton = branchInitiated;
            } else {
                showUpgradeNotification(shouldUpgrade);
                enabledButton = false;
            }
            setButtonsEnabled(enabledButton);
        }
    }

    /**
     * The popup is inflated once, and its dismiss listener is replaced on every call. Dismissing
     * sets recommendedUpdateDismissed, so the recheck treats upgrading as unneeded and the buttons
     * follow the link-session status.
     */
    private void showUpgradeNotification(final VersionStatus.ShouldUpgrade shouldUpgrade) {
        if (newVersionView == null) {
            ViewStub newVersionLayout = (ViewStub) activityWelcomeLayout
                    .findViewById(R.id.new_version_popup_stub);
            newVersionView = (NewVersionView) newVersionLayout.inflate();
        }
        newVersionView.setListener(new NewVersionView.DismissListener() {
            @Override
            public void onDismiss() {
                state.recommendedUpdateDismissed = true;
                state.checkStatus();
            }
        });
        newVersionView.showUpgradeNotification(shouldUpgrade);
    }
}
