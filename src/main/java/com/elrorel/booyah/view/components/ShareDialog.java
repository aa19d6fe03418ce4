/*
 * Builds a panel of sharing-app icons, plus an optional last-call row, that the user picks from to
 * start an invite. Construction inflates the layout and keeps only candidate apps that are
 * installed and have an icon, in the order of SHARING_APPS. A grid shows them through an inner
 * adapter whose touch handling routes taps back to onItemClick. toggleShareDialogAnimation
 * animates opening and closing. The host learns of invites, toggles and closes through Listener,
 * which must be set before toggling because the end callback calls it directly.
 */
package com.elrorel.booyah.view.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.analytics.invite.InviteEvent;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.share.AppManager;
import com.elrorel.booyah.view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ShareDialog extends RelativeLayout implements AdapterView.OnItemClickListener {

    /**
     * Candidate apps in display order; setupView filters out the ones not installed.
     */
    private static final AppManager.SharingApp[] SHARING_APPS = { AppManager.SharingApp.Whatsapp, AppManager.SharingApp.DefaultMessaging, AppManager.SharingApp.FacebookMessenger,
            AppManager.SharingApp.Twitter, AppManager.SharingApp.Line, AppManager.SharingApp.Hike, AppManager.SharingApp.Viber, AppManager.SharingApp.Gmail, AppManager.SharingApp.Skype,
            AppManager.SharingApp.Telegram, AppManager.SharingApp.Vkontakte  };

    /**
     * Holds only installed apps with icons; grid positions index into it.
     */
    private AppInfoAdapter adapter;
    /**
     * True when at least one candidate passed the installed-and-icon check.
     */
    private boolean hasAvailableShareApps;

    private Listener listener;

    /**
     * Guards toggleShareDialogAnimation; true from the set's start to its end.
     */
    private boolean isShareDialogAnimationStarted = false;


    public ShareDialog(Context context) {
        super(context);
        // Every constructor ends in setupView, so the icon list is fixed at creation; an app
        // installed later shows only in a new instance.
        setupView(context);
    }

    public ShareDialog(Context context, AttributeSet attr) {
        super(context, attr);
        setupView(context);
    }

    public ShareDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShareDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView(context);
    }

    public static Collection<AppManager.SharingApp> getAvailableShareApps() {
        // Returns every candidate, installed or not, as a fixed-size list backed by the static
        // array.
        return Arrays.asList(SHARING_APPS);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i matches the adapter list, so this is the tapped installed app.
        AppManager.AppInfo app = (AppManager.AppInfo) adapter.getItem(i);

        Conference conference = BooyahApplication.conferenceManager().getActiveConference();

        // The event carries the active conference's info, or null when no conference is active.
        Dispatcher.report(new InviteEvent(conference != null ? conference.getInfo() : null, app.getSharingApp().getAnalyticsName()));
        BooyahApplication.inviteManager().startInviteFlow(app);

        // Hides at once without the close animation. The listener then hears of the invite before
        // the close.
        setVisibility(View.GONE);

        if (listener != null) {
            listener.onInviteClicked();
            listener.onShareDialogClose();
        }
    }

    public boolean shouldShowDialog() {
        // Valid after construction; false means no candidate app was installed with an icon.
        return hasAvailableShareApps;
    }


    /**
     * Animates opening or closing the share dialog window
     */
    public void toggleShareDialogAnimation(final boolean shouldOpen) {
        // Slide distance in pixels, read from a dimension resource.
        int vector = BooyahApplication.context().getResources().getDimensionPixelSize(R.dimen.share_window_animation_y_destination);
        ObjectAnimator slideYAnimator;
        ObjectAnimator fadeAnimator;

        // Opening slides from 0 to vector while fading in on an accelerating curve. Closing runs
        // the reverse with a decelerating fade. Both take 600 ms.
        if (shouldOpen) {
            slideYAnimator = shareWindowSlideY(600,0, vector);
            fadeAnimator = shareWindowFadeInOut(600,0, 1, new AccelerateInterpolator(2.5f));
        } else {
            slideYAnimator = shareWindowSlideY(600,vector, 0);
            fadeAnimator = shareWindowFadeInOut(600,1, 0, new DecelerateInterpolator(2.5f));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(slideYAnimator,fadeAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility and starting alpha are set here so a GONE view becomes visible for
                // the slide without flashing at full opacity before the fade.
                isShareDialogAnimationStarted = true;
                setVisibility(View.VISIBLE);
                if (shouldOpen) {
                    setAlpha(0.0f);
                } else {
                    setAlpha(1.0f);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isShareDialogAnimationStarted = false;

                // Opening passes this view to the listener; closing hides the view and calls the
                // no-argument overload.
                if(shouldOpen) {
                    setVisibility(View.VISIBLE);
                    listener.onToggleWindow(ShareDialog.this);
                } else {
                    setVisibility(View.GONE);
                    listener.onToggleWindow();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        // A toggle requested while another is running is dropped, even if it goes the opposite
        // way.
        if(!isShareDialogAnimationStarted){
            animatorSet.start();
        }
    }


    private ObjectAnimator shareWindowFadeInOut(int duration, int startValue,int endValue,TimeInterpolator interpolator) {
        // startValue and endValue are alpha bounds, 0 or 1.
        return ViewUtils.animatorFadeInOrOut(this, startValue, endValue, 0, duration, interpolator);
    }

    private ObjectAnimator shareWindowSlideY(int duration, int startValue,int endValue) {
        return ViewUtils.animatorSlideY(this, startValue, endValue, 0, duration);
    }

    private void setupView(Context context) {
        // Inflates into this view, so the layout's views become children of the dialog.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.share_dialog, this);
        setBackground(context.getResources().getDrawable(R.drawable.share_dialog_bg));

        // add all installed apps

        int maxWidth = 0;
        int maxHeight = 0;
        List<AppManager.AppInfo> appsInfo = new ArrayList<AppManager.AppInfo>();
        // Apps that are not installed, or whose icon bitmap is null, are skipped, so the grid
        // never shows an iconless cell.
        for (AppManager.SharingApp app : SHARING_APPS) {
            AppManager.AppInfo info = app.getInfo(context);
            if (info.isInstalled()) {
                Bitmap icon = info.getIconBitmap(context);
                if (icon != null) {
                    appsInfo.add(info);
                    // The largest icon width sets the column width, and the largest height becomes
                    // every icon's minimum height, so cells line up even when icons differ in
                    // size.
                    maxWidth = Math.max(maxWidth, icon.getWidth());
                    maxHeight = Math.max(maxHeight, icon.getHeight());
                }
            }
        }

        adapter = new AppInfoAdapter(appsInfo, maxHeight);
        hasAvailableShareApps = (appsInfo.size() > 0);

        GridView gridview = (GridView) findViewById(R.id.share_dialog_icons_container);
        // Uses at most four columns; with fewer apps the column count equals the app count, so two
        // apps give two columns.
        gridview.setNumColumns(Math.min(appsInfo.size(), 4));
        gridview.setOnItemClickListener(this);
        gridview.setColumnWidth(maxWidth);
        gridview.setAdapter(adapter);
    }

    private void initLastCallSection(final Context context) {
        // Does nothing when there is no last conference, leaving the row as the layout declares
        // it.
        if (BooyahApplication.conferenceManager().getLastConferenceInfo() != null) {
            final Conference.Info conferenceInfo = BooyahApplication.conferenceManager().getLastConferenceInfo();
            // Falls back to a default string when the conference has no set name.
            String chatName = conferenceInfo.hasSetName() ? conferenceInfo.name
                    : BooyahApplication.context().getString(R.string.b_share_dialog_last_chat);
            RelativeLayout lastCallLayout = (RelativeLayout) findViewById(R.id.connect_last_conference);
            TextView groupName = (TextView) findViewById(R.id.share_dialog_chat_name);
            TextView groupDate = (TextView) findViewById(R.id.share_dialog_chat_time);
            TextView groupCount = (TextView) findViewById(R.id.share_dialog_chat_participants_count);

            groupName.setText(chatName);
            // 12-hour time with AM/PM, lowercased, for example 09:05pm.
            groupDate.setText(DateFormat.format("hh:mma", conferenceInfo.lastActive).toString().toLowerCase());
            // The size both picks the plural form and fills in the number.
            groupCount.setText(context.getResources().getQuantityString(R.plurals.b_friends, conferenceInfo.size, conferenceInfo.size));
            lastCallLayout.setVisibility(View.VISIBLE);
            lastCallLayout.setClickable(true);
            lastCallLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no listener, a tap reports nothing and does nothing.
                    if (listener != null) {
                        Dispatcher.report(new MediaUriEvent("videochat_btnlastchat_tap", conferenceInfo));
                        listener.onConnectToLastCallClicked();
                        listener.onShareDialogClose();
                    }
                }
            });

        }
    }

    /**
     * Callbacks for the host: two toggle overloads (open, which passes this view, and close), plus
     * invite, last-call and close notifications.
     */
    public interface Listener {

        public void onInviteClicked();
        public void onToggleWindow(View view);
        public void onToggleWindow();
        public void onConnectToLastCallClicked();
        public void onShareDialogClose();
    }

    /**
     * Adapts the filtered app list to the grid; iconHeight is the tallest icon's height, so rows
     * stay even.
     */
    private final class AppInfoAdapter extends BaseAdapter {

        private final List<AppManager.AppInfo> appsInfo;
        private int iconHeight;

        private AppInfoAdapter(List<AppManager.AppInfo> appsInfo,int height) {
            this.appsInfo = appsInfo;
            this.iconHeight = height;
        }

        @Override
        public final int getCount() {
            return appsInfo.size();
        }

        @Override
        public final Object getItem(final int i) {
            // Out-of-range positions give null rather than throwing.
            return i >= 0 && i < getCount() ? appsInfo.get(i) : null;
        }

        @Override
        public final long getItemId(final int i) {
            final AppManager.AppInfo app = (AppManager.AppInfo) getItem(i);
            // -1 marks a position with no item.
            return app == null ? -1 : app.getId();
        }

        @Override
        public final View getView(final int i, final View view, final ViewGroup viewGroup) {
            final Context context = getContext();
            final AppManager.AppInfo info = (AppManager.AppInfo) getItem(i);
            final Bitmap iconBitmap = info.getIconBitmap(context);
            final String label = info.getLabel();

            final GridView gridView = (GridView) viewGroup;

            final ViewGroup root;
            // Reuses a recycled cell when the grid offers one. The item layout must have an
            // ImageView as child 0 and a TextView as child 1.
            if (view != null) {
                root = (ViewGroup) view;
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                root = (ViewGroup) inflater.inflate(R.layout.share_dialog_item, null);
            }

            final ImageView iconImage = (ImageView) root.getChildAt(0);
            iconImage.setImageBitmap(iconBitmap);
            iconImage.setMinimumHeight(iconHeight);

            final TextView labelText = (TextView) root.getChildAt(1);
            labelText.setText(label);

            // need for touch feedback and performItemClick
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    // Returning true on down keeps the rest of the gesture coming to this
                    // listener. The darkening color filter is cleared on cancel or up.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        iconImage.setColorFilter(iconImage.getResources().getColor(R.color.black_transparent));
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        iconImage.setColorFilter(Color.TRANSPARENT);
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        iconImage.setColorFilter(Color.TRANSPARENT);
                        if (gridView != null) {
                            // Hands the tap to the grid with this cell's position, which ends in
                            // ShareDialog.onItemClick.
                            return gridView.performItemClick(view, gridView.getPositionForView(view), view.getId());
                        } else {
                            return false;
                        }
                    }
                    return false;
                }
            });

            return root;
        }
    }
}
