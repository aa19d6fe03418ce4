/*
 * Shows a panel, after a call ends, that lets the user name a home-screen shortcut which reopens
 * the chat for that call. show() stores the conference and picks friend or group text, typing a
 * name enables the button, and the Done key or the button builds a ChatActivity intent and
 * broadcasts it to the launcher. Each inflation advances a persisted icon index, and a persisted
 * random A/B value decides between a close button and tap-outside closing. Analytics events are
 * sent at show, close and create, and conference ids that got a shortcut are kept in a stored
 * list.
 */
package com.elrorel.booyah.view.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.CreateShortcutEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.utils.Logging;
import com.elrorel.booyah.utils.Utils;
import com.elrorel.booyah.view.ViewUtils;
import com.elrorel.booyah.view.activities.ChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CreateShortcutView extends FrameLayout implements TextWatcher, View.OnClickListener {
    private static final String TAG = CreateShortcutView.class.getSimpleName();

    /**
     * Marks "not yet read" for the A/B field and "nothing stored" for the persisted icon index.
     */
    private static final int UNDEFINED = -1;
    /**
     * Icons cycled through in this order; the persisted index points into this array, so it must
     * stay in 0..length-1.
     */
    private static final int[] iconsList = new int[]{
            R.drawable.alien,
            R.drawable.astro,
            R.drawable.bear,
            R.drawable.dog,
            R.drawable.monkey,
            R.drawable.ninja,
            R.drawable.polar,
            R.drawable.robot,
            R.drawable.viking,
            R.drawable.zombie};

    //region For A/B test:
    private static final String SHOW_EVENT = "callended_createshortcut_show";
    private static final String BTNCLOSE_TAP_EVENT = "callended_createshortcut_btnclose_tap";
    private static final String SHORTCUT_CREATED_OK_EVENT = "callended_createshortcut_shortcutcreated_ok";
    private static final String BTNADDFRIEND_TAP_EVENT = "callended_createshortcut_btnaddfriend_tap";
    /**
     * DataCache key for the A/B variant, 0 or 1, drawn once and reused across launches.
     */
    private static final String SHOULD_SHOW_SHORTCUT_VIEW_PREF = "SHOULD_SHOW_SHORTCUT_VIEW_PREF";
    /**
     * Key of the stored list of conference ids that already got a shortcut; shortcutNeverCreated()
     * reads it and addShortcutToDataCache() writes it.
     */
    private static final String EXTRA_SHORTCUTS_LIST_STORE_KEY = "SHORTCUTS_LIST_STORE_KEY";
    /**
     * DataCache key for the index of the last icon used.
     */
    private static final String CREATE_SHORTCUT_CURRENT_ICON_POSITION = "CREATE_SHORTCUT_CURRENT_ICON_POSITION";
    /**
     * Intent extra key carrying the icon's resource entry name, read back by
     * getIconNameFromIntent().
     */
    private static final String CREATE_SHORTCUT_CURRENT_ICON_NAME = "CREATE_SHORTCUT_CURRENT_ICON_NAME";
    /**
     * Static, so it is shared by every instance; the private toggleKeyboard(boolean) sets it and
     * toggleKeyboard(Activity) reads it to decide between hiding and forcing the soft keyboard.
     */
    public static boolean shouldHideKeyBoard = true;
    //endregion

    private TextView createShortcutText;
    private TextView createShortcutButton;
    private ImageView createShortcutThumbnail;
    private ImageView createShortcutCloseButton;
    private FrameLayout createShortcutLayout;
    private View createShortcutWindow;
    private EditText createShortcutInputName;
    private Conference.Info lastConferenceInfo;
    private int numOfParticipantsInCall;
    /**
     * Stays empty until show() gets a valid conference, so addShortcutToDataCache() records
     * nothing before that.
     */
    private String conferenceId = "";

    private int shouldShowCloseButtonABTest = UNDEFINED;
    /**
     * Drawable resource id of the icon shown, used for the shortcut bitmap and in every event.
     */
    private int currentIcon;

    public CreateShortcutView(Context context) {
        super(context);
    }

    public CreateShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreateShortcutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True when the id is absent from the stored list, including when nothing was stored, since
     * the default is an empty list.
     */
    public static boolean shortcutNeverCreated(String conferenceID) {
        List<String> shortcutsToCreate = DataCache.getStringList(BooyahApplication.context(), "roundsUserInfo",
                EXTRA_SHORTCUTS_LIST_STORE_KEY, new ArrayList<String>());
        return !shortcutsToCreate.contains(conferenceID);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        createShortcutLayout = (FrameLayout) findViewById(R.id.create_shortcut_layout);
        createShortcutWindow = findViewById(R.id.create_shortcut_view);
        createShortcutCloseButton = (ImageView) createShortcutLayout
                .findViewById(R.id.create_shortcut_close_btn);
        createShortcutThumbnail = (ImageView) createShortcutLayout
                .findViewById(R.id.create_shortcut_thumbnail);
        createShortcutText = (TextView) createShortcutLayout
                .findViewById(R.id.create_shortcut_text);
        createShortcutButton = (TextView) createShortcutLayout
                .findViewById(R.id.create_shortcut_update_btn);
        createShortcutInputName = (EditText) createShortcutLayout
                .findViewById(R.id.create_shortcut_name);
        // Done acts only on a non-empty name and returns true to consume the key; otherwise it
        // returns false so the default editor handling goes on.
        createShortcutInputName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        createShortcutInputName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0) {
                    sendEvent(BTNADDFRIEND_TAP_EVENT);
                    toggleKeyboard(true);
                    createShortcutLayout.setVisibility(View.GONE);
                    createShortcut();
                    return true;
                }
                return false;
            }
        });
        createShortcutLayout.setVisibility(View.VISIBLE);

        // Runs on every inflation, so each new panel shows the next icon in the cycle.
        currentIcon = getIconFromDataCache();
        createShortcutThumbnail.setImageResource(currentIcon);
        createShortcutInputName.addTextChangedListener(this);
        /**
         * A/B test setup
         */
        if (shouldShowCloseButton()) {
            // Variant with a visible close button; in the other variant taps on the window and the
            // layout are routed to onClick().
            createShortcutCloseButton.setVisibility(View.VISIBLE);
            createShortcutCloseButton.setOnClickListener(this);
        } else {
            createShortcutWindow.setOnClickListener(this);
            createShortcutLayout.setOnClickListener(this);
        }
        createShortcutButton.setOnClickListener(this);
        createShortcutButton.setEnabled(false);
        // The watcher is already attached, so clearing the text runs afterTextChanged with an
        // empty name and keeps the button off until the user types.
        createShortcutInputName.setText("");

        ViewUtils.setShapeBackground(getContext(), createShortcutInputName.getBackground(), R.color.white);
        ViewUtils.setShapeBackground(getContext(), createShortcutButton.getBackground(), R.color.bright_light_blue);
    }

    /**
     * Reads DataCache only while the field is UNDEFINED, so later calls return the cached value
     * without touching storage.
     */
    private boolean shouldShowCloseButton() {
        if (UNDEFINED == shouldShowCloseButtonABTest) { // first time to check
            shouldShowCloseButtonABTest = DataCache.getInt(getContext(), SHOULD_SHOW_SHORTCUT_VIEW_PREF, UNDEFINED);
            if (UNDEFINED == shouldShowCloseButtonABTest) { // should be first app run
                // Draws 0 or 1 once and persists it, so the same user keeps the same variant; for
                // example 0 shows the close button.
                shouldShowCloseButtonABTest = new Random().nextInt(2);
                DataCache.putInt(getContext(), SHOULD_SHOW_SHORTCUT_VIEW_PREF, shouldShowCloseButtonABTest);
            }
        }
        // "0" means 'true'
        return (shouldShowCloseButtonABTest == 0);
    }

    /**
     * True only while visible in the variant without a close button, where the panel has no button
     * of its own to close it.
     */
    public boolean shouldCloseExternally() {
        return getVisibility() == View.VISIBLE && !shouldShowCloseButton();
    }

    /**
     * Does nothing without an activity; hiding also resets the window's soft-input mode to
     * unspecified so the always-visible mode set for showing is undone.
     */
    public void toggleKeyboard(Activity activity) {
        if (activity != null) {
            if (shouldHideKeyBoard) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                InputMethodManager imm = (InputMethodManager)
                        BooyahApplication.context().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(createShortcutInputName.getWindowToken(), 0);
            } else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible requests the keyboard; any other visibility hides it.
        if (visibility == View.VISIBLE) {
            toggleKeyboard(false);
        } else {
            toggleKeyboard(true);
        }
    }

    /**
     * Sets the shared flag before applying it, and focuses the name field first so the keyboard is
     * tied to it.
     */
    private void toggleKeyboard(boolean shouldHideKeyBoard) {
        CreateShortcutView.shouldHideKeyBoard = shouldHideKeyBoard;
        createShortcutInputName.requestFocus();
        toggleKeyboard(Utils.getActivityFromView(this));
    }

    @Override
    public void onClick(View v) {
        // The window view gets this listener in one variant but matches neither branch, so its
        // taps do nothing here.
        if (v.equals(createShortcutCloseButton) || v.equals(createShortcutLayout)) {
            close();
        } else if (v.equals(createShortcutButton)) {
            sendEvent(BTNADDFRIEND_TAP_EVENT);
            createShortcut();
            toggleKeyboard(true);
            createShortcutLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Logs the close event before hiding so the event is sent while the panel state still applies.
     */
    public void close() {
        sendEvent(BTNCLOSE_TAP_EVENT);
        toggleKeyboard(true);
        createShortcutLayout.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * @param inputName returned Editable from {@link EditText}
     */
    @Override
    public void afterTextChanged(Editable inputName) {
        // Acts only when the given Editable has the same hash code as the name field's text; a
        // non-empty name enables the button and an empty one disables it.
        if (createShortcutInputName.getText().hashCode() == inputName.hashCode()) {
            if (inputName.toString().length() > 0) {
                toggleShortcutEnabled(true);
            } else {
                toggleShortcutEnabled(false);
            }
        }
    }

    /**
     * Returns null when the intent lacks the extra; the intent itself must be non-null.
     */
    public static String getIconNameFromIntent(Intent data) {

        String iconName = null;
        if (data.hasExtra(CREATE_SHORTCUT_CURRENT_ICON_NAME)) {
            iconName = data.getStringExtra(CREATE_SHORTCUT_CURRENT_ICON_NAME);
        }
        return iconName;
    }


    /**
     * Needs show() to have stored a valid conference first, since its id is written into the
     * shortcut intent.
     */
    private void createShortcut() {

        String inputName = createShortcutInputName.getText().toString();
        // The chosen icon with the app logo laid over it by ViewUtils.addLogo becomes the shortcut
        // image.
        Bitmap thumbnail = BitmapFactory.decodeResource(getResources(), currentIcon);
        Bitmap booyahLogo = BitmapFactory.decodeResource(getResources(), R.drawable.booyah_icon);
        Bitmap thumbnailWithLogo = ViewUtils.addLogo(thumbnail, booyahLogo);
        Intent shortcutIntent = new Intent(getContext(), ChatActivity.class);
        lastConferenceInfo.id.addToIntent(shortcutIntent);
        shortcutIntent.putExtra("recreating_last_conference", true);
        // Stores the icon's entry name rather than its numeric id, so the name survives in the
        // shortcut intent.
        shortcutIntent.putExtra(CREATE_SHORTCUT_CURRENT_ICON_NAME, BooyahApplication.context().getResources().getResourceEntryName(currentIcon));
        Utils.addSourceToIntent(this, shortcutIntent);
        // ACTION_MAIN on the inner intent is what the launcher fires when the shortcut is tapped.
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // adding shortcut for ChatActivity on Home screen
        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, inputName);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, thumbnailWithLogo);

        // The created event and the stored id are recorded before the broadcast, whether or not
        // the launcher then adds the shortcut.
        sendEvent(SHORTCUT_CREATED_OK_EVENT);
        addShortcutToDataCache();
        // Launcher broadcast action that asks the home screen to install the shortcut described by
        // the extras.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getContext().sendBroadcast(addIntent);
    }

    private void addShortcutToDataCache() {
        // Skipped while no conference id is set; an id already in the list is not added twice.
        if (!TextUtils.isEmpty(conferenceId)) {
            List<String> shortcutsToCreate = DataCache.getStringList(getContext(), "roundsUserInfo",
                    EXTRA_SHORTCUTS_LIST_STORE_KEY, new ArrayList<String>());
            if (!shortcutsToCreate.contains(conferenceId)) {
                shortcutsToCreate.add(conferenceId);
                DataCache.putStringList(getContext(), "roundsUserInfo", EXTRA_SHORTCUTS_LIST_STORE_KEY, shortcutsToCreate);
            }
        }
    }

    /**
     * Disabling dims the button by multiplying its background with a semi-transparent color and
     * fading the text; enabling clears that filter and restores white text.
     */
    private void toggleShortcutEnabled(boolean enabled) {
        Context context = getContext();
        if (enabled) {
            createShortcutButton.setEnabled(true);
            Drawable backgroundDrawable = createShortcutButton.getBackground();
            backgroundDrawable.setColorFilter(null);
            createShortcutButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            createShortcutButton.setEnabled(false);
            int lighterButtonColor = ContextCompat.getColor(context, R.color.bright_light_blue_semi_transparent);
            createShortcutButton.getBackground().setColorFilter(lighterButtonColor, PorterDuff.Mode.MULTIPLY);
            createShortcutButton.setTextColor(ContextCompat.getColor(context, R.color.white_semi_transparent));
        }
    }

    /**
     * A null info or an invalid id is logged and ignored, leaving the previous conference and
     * texts in place.
     */
    public void show(Conference.Info lastConferenceInfo, int numOfParticipantsInCall) {
        if (lastConferenceInfo == null || !lastConferenceInfo.id.isValid()) {
            ConferenceId id = (lastConferenceInfo != null) ? lastConferenceInfo.id : null;
            Logging.error(TAG, "Request to show CreateShortcutView but " +
                    "lastconference info is null or conference id is invalid " +
                    "lastConferenceInfo=" + lastConferenceInfo +
                    ", id " + id);
            return;
        }
        this.lastConferenceInfo = lastConferenceInfo;
        conferenceId = this.lastConferenceInfo.id.getAsString();
        sendEvent(SHOW_EVENT);
        this.numOfParticipantsInCall = numOfParticipantsInCall;
        // Exactly one participant gets friend wording; any other count, including 0, gets group
        // wording.
        if (this.numOfParticipantsInCall == 1) {
            setFriend();
        } else {
            setGroup();
        }
    }

    /**
     * Advances the stored index by one and wraps: nothing stored (-1) gives 0, 3 gives 4, and 9,
     * the last index, wraps to 0. The new index is persisted before the icon id is returned.
     */
    private Integer getIconFromDataCache() {
        int currentIconIndex = DataCache.getInt(BooyahApplication.context(), CREATE_SHORTCUT_CURRENT_ICON_POSITION, UNDEFINED);
        if (currentIconIndex >= iconsList.length - 1) {
            currentIconIndex = 0;
        } else {
            currentIconIndex++;
        }
        DataCache.putInt(BooyahApplication.context(), CREATE_SHORTCUT_CURRENT_ICON_POSITION, currentIconIndex);
        return iconsList[currentIconIndex];
    }

    private void setGroup() {
        createShortcutText.setText(R.string.b_group_shortcut_body);
        createShortcutInputName.setHint(R.string.b_name_group_btn);
    }

    private void setFriend() {
        createShortcutText.setText(R.string.b_friend_shortcut_body);
        createShortcutInputName.setHint(R.string.b_name_friend_btn);
    }

    /**
     * Sends an event using the dispatcher.
     *
     * @param eventName - the name of the event to report
     */
    private void sendEvent(String eventName) {
        // Each event carries the conference, the A/B variant and the icon's entry name; calling
        // shouldShowCloseButton() here can itself draw and persist the variant.
        Dispatcher.report(new CreateShortcutEvent(eventName, lastConferenceInfo,
                shouldShowCloseButton(), BooyahApplication.context().getResources().getResourceEntryName(currentIcon)));
    }

}
