/*
 * Runs one share-invite flow: a link URL, the chosen sharing app, two first-time dialog fragments,
 * and whether the share app was launched. resetWithNewUrl must run before any show method, because
 * it creates the fragments, and setFragmentManager must be called before a dialog is shown.
 * startInviteFlow posts a start event and records the app. It then either shows the one-time link
 * dialog, whose flag is kept in DataCache, or calls openApp. openApp builds the intent through
 * createShareIntent and launches it. A successful launch sets appOpened, which
 * shouldSeeFirstTimeAfterShareView needs before it offers the after-share dialog.
 */
package com.elrorel.booyah.share;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.R;
import com.elrorel.booyah.UIEvents;
import com.elrorel.booyah.analytics.TechInfoEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.view.fragments.FirstTimeAfterShareFragment;
import com.elrorel.booyah.view.fragments.FirstTimeLinkFragment;

public class InviteManager {

    /**
     * DataCache key that showAfterShareDialog writes and shouldSeeFirstTimeAfterShareView reads,
     * so the after-share dialog is offered only until it has been shown once.
     */
    private static final String HAS_SEEN_FIRST_TIME_AFTER_SHARE_VIEW = "has_seen_first_time_after_share_view";

    /**
     * Becomes true only after startActivity in openApp returns without throwing; resetWithNewUrl
     * sets it back to false.
     */
    private boolean appOpened;
    private String url = null;
    private FragmentManager fragmentManager;
    private FirstTimeLinkFragment firstTimeLinkFragment;
    private FirstTimeAfterShareFragment firstTimeAfterShareFragment;
    private AppManager.AppInfo app = null;

    /**
     * Each new URL gets fresh fragment instances, so dialogs from an earlier flow are not shown
     * again.
     */
    public void resetWithNewUrl(String url) {
        appOpened = false;
        firstTimeLinkFragment = new FirstTimeLinkFragment();
        firstTimeAfterShareFragment = new FirstTimeAfterShareFragment();
        this.url = url;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private void setApp(AppManager.AppInfo app) {
        this.app = app;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. When app is null it is wrapped in a chooser;
     * otherwise setPackage sends it straight to that app.
     */
    public static Intent createShareIntent(String link, AppManager.AppInfo app) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String msg;
        // A null app takes this branch too, so the chooser text gets the emoji, for example
        // "prefix 🎉🎥 message link" versus "prefix message link" for default messaging.
        if (app == null || app.getSharingApp() != AppManager.SharingApp.DefaultMessaging) {
            msg = String.format(
                    "%s %s %s %s",
                    BooyahApplication.context().getString(R.string.b_chat_share_message_prefix),
                    "🎉🎥",
                    BooyahApplication.context().getString(R.string.b_chat_share_message),
                    link);
        } else {
            msg = String.format(
                    "%s %s %s",
                    BooyahApplication.context().getString(R.string.b_chat_share_message_prefix),
                    BooyahApplication.context().getString(R.string.b_chat_share_message),
                    link);
        }
        intent.putExtra(
                Intent.EXTRA_SUBJECT,
                BooyahApplication.context().getString(R.string.b_chat_share_message_prefix));
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        if (app == null) {
            return Intent.createChooser(
                    intent, BooyahApplication.context().getString(R.string.b_share_dialog_select_an_app));
        } else {
            intent.setPackage(app.getPackageName());
            return intent;
        }
    }

    private void showCreatingLinkDialog() {
        // The flag is stored before the dialog shows, so the next startInviteFlow goes straight to
        // openApp even if this dialog is dismissed.
        DataCache.putBoolean(BooyahApplication.context(), "has_seen_first_time_link_creation", true);
        firstTimeLinkFragment.setUrl(url);
        // Uses the app stored by startInviteFlow through setApp.
        firstTimeLinkFragment.setApp(app.getLabel());
        firstTimeLinkFragment.show(fragmentManager, "dialog");
    }

    public void showAfterShareDialog() {
        DataCache.putBoolean(BooyahApplication.context(), HAS_SEEN_FIRST_TIME_AFTER_SHARE_VIEW, true);
        firstTimeAfterShareFragment.show(fragmentManager, "dialog");
        // Chat entries start only after show has been called on the fragment.
        firstTimeAfterShareFragment.startShowingChatEntries();
    }

    public boolean isAfterShareDialogShowing() {
        return firstTimeAfterShareFragment!=null && firstTimeAfterShareFragment.isVisible();
    }

    public void startInviteFlow(AppManager.AppInfo app) {
        BooyahApplication.bus().post(new UIEvents.FirstTimeFlowStartedEvent());
        setApp(app);
        if (shouldSeeFirstTimeLinkCreation()) {
            showCreatingLinkDialog();
        } else {
            openApp();
        }
    }

    private boolean shouldSeeFirstTimeLinkCreation() {
        return !DataCache.getBoolean(BooyahApplication.context(), "has_seen_first_time_link_creation");
    }

    /**
     * True only when all four hold: a conference is active, it has zero remote participants, the
     * after-share flag is unset, and the share app was opened.
     */
    public boolean shouldSeeFirstTimeAfterShareView() {
        return BooyahApplication.conferenceManager().hasActiveConference()
                && BooyahApplication.conferenceManager().getActiveConference().getRemoteParticipants().size() == 0
                && !DataCache.getBoolean(BooyahApplication.context(), HAS_SEEN_FIRST_TIME_AFTER_SHARE_VIEW)
                && appOpened;
    }

    public boolean isShowingFragments() {
        return (firstTimeAfterShareFragment != null && firstTimeAfterShareFragment.isReallyVisible()) || (firstTimeLinkFragment != null && firstTimeLinkFragment.isVisible());
    }

    public void openApp() {
        Intent intent = createShareIntent(url, app);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Posted before startActivity, so the done event goes out even when the launch throws.
            BooyahApplication.bus().post(new UIEvents.FirstTimeFlowDoneEvent());
            BooyahApplication.context().startActivity(intent);
            appOpened = true;
            if (app.isOverlaySupported()) {
                app.getAppOverlay().show();
            }
        } catch (ActivityNotFoundException ex) {
            TechInfoEvent event = new TechInfoEvent("share_app_not_found");
            event.put("package_name", app.getPackageName());
            Dispatcher.report(event);
            // The toast goes through the current activity's runOnUiThread, so it runs on the main
            // thread whatever thread called openApp.
            BooyahApplication.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BooyahApplication.getCurrentActivity(), BooyahApplication.context().getString(R.string.b_error_something_wrong), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
