/*
 * A corner menu button that expands a background strip across the screen to reveal a scrolling
 * emoticon list, then collapses it again. show() fades the button and strip in, and clicks on the
 * button call toggleMenuEmoticons, which animates the strip's width with a ValueAnimator while the
 * list fades in or out. The end of the list fade-in calls onExpanded, and the end of the
 * collapsing width animation calls onCollapsed; both set emotiMenuState and notify the
 * StateListener. Button clicks are detached during a transition and reattached in those two
 * callbacks. Whether the menu counts as open is judged from the strip's measured width against the
 * screen width.
 */
package com.elrorel.booyah.view.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.EmoticonMenuClickEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.emoticons.EmoticonsManager;
import com.elrorel.booyah.emoticons.OnEmoticonClickListener;

import java.util.List;

public class MenuEmoticonsView extends FrameLayout implements View.OnClickListener, OnEmoticonClickListener {

    /**
     * Values returned by getState: toggleMenuEmoticons sets OPENING or CLOSING, and onExpanded or
     * onCollapsed later set OPEN or CLOSED.
     */
    public static final int STATE_OPEN = 1;
    public static final int STATE_OPENING = 2;
    public static final int STATE_CLOSED = 3;
    public static final int STATE_CLOSING = 4;
    private final static String TAG = MenuEmoticonsView.class.getSimpleName();

    private ImageView menuEmoticons;
    private View emoticonsBg;
    /**
     * Starts as STATE_CLOSED at the end of init.
     */
    private int emotiMenuState;
    private EmoticonsRecyclerView emoticonsList;
    private StateListener listener;
    private Drawable mMenuDrawable;
    private OnEmoticonClickListener emoticonClickListener;
    /**
     * True when the emoticonsExpandDirection attribute is 0 or absent. When false, the button and
     * strip sit at the right edge, the list margin moves to the right, and clicks are reported as
     * text emoticons.
     */
    private boolean mIsExpandRight;

    public interface StateListener {
        public void onEmoticonsMenuOpening();
        public void onEmoticonsMenuOpen();
        public void onEmoticonsMenuClosing();
        public void onEmoticonsMenuClosed();
    }

    public MenuEmoticonsView(Context context) {
        super(context);
        init(null);
    }

    public MenuEmoticonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MenuEmoticonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void show() {
        show(false);
    }

    /**
     * Does nothing unless the emoticons manager is ready and the button is hidden. With
     * immediately, the strip starts at 0 ms and the button at 50 ms; otherwise they start at 2500
     * and 2550 ms.
     */
    public void show(boolean immediately) {
        if (EmoticonsManager.isReady() &&
                !isVisible()) {
            if (emoticonsList.hasValidData()) {
                emoticonsList.getAdapter().notifyDataSetChanged();
                // The button starts transparent at 60% scale and grows to full size. The strip's
                // scale is reset because hideMenuEmoticons leaves it at 40%.
                menuEmoticons.setAlpha(0f);
                menuEmoticons.setScaleX(0.6f);
                menuEmoticons.setScaleY(0.6f);
                menuEmoticons.setVisibility(View.VISIBLE);
                emoticonsBg.setScaleX(1f);
                emoticonsBg.setScaleY(1f);
                emoticonsBg.setAlpha(0);
                emoticonsBg.setVisibility(View.VISIBLE);

                long menuDelay = immediately ? 50 : 2550;
                long bgDelay = immediately ? 0 : 2500;
                // setListener(null) drops the listener left by hideMenuEmoticons; without this,
                // the end of this fade-in would set the view back to GONE.
                menuEmoticons.animate().setStartDelay(menuDelay).alpha(1f).scaleX(1f).scaleY
                        (1f).setDuration
                        (150).setListener(null);
                emoticonsBg.animate().setStartDelay(bgDelay).alpha(1f).setDuration(150).setListener(null);
                enableClick(true);
            } else {
                // Refetches the list and retries once. The recursive call only happens when the
                // data is now valid, so it takes the first branch and cannot loop.
                updateEmoticonsList();
                // An empty list stays invalid, so the menu is not shown.
                if (emoticonsList.hasValidData()) {
                    show(immediately);
                }
            }
        }
    }

    public void close() {
        toggleMenuEmoticons(false);
    }

    /**
     * The expanded width is screen width plus half the button size, and the collapsed width is
     * twice that half size. Example: on a 1080 px screen with a 48 px half size, expanded is 1128
     * px (open) and collapsed is 96 px (not open).
     */
    public boolean isOpen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (emoticonsBg.getMeasuredWidth() >= metrics.widthPixels);
    }

    public int getState() {
        return emotiMenuState;
    }

    public boolean isVisible() {
        return (menuEmoticons.getVisibility() == View.VISIBLE);
    }

    /**
     * An empty result leaves the list's previous data in place. The second argument is true for
     * right-anchored, text-emoticon menus.
     */
    public void updateEmoticonsList() {
        if (EmoticonsManager.isReady()) {
            List<EmoticonsRecyclerView.Emoticon> emotis = EmoticonsManager.getEmoticons(getContext());
            if (!emotis.isEmpty()) {
                emoticonsList.setEmoticons(emotis, !mIsExpandRight);
                emoticonsList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_emoticons:
                // Clicks stay detached until onExpanded or onCollapsed reattaches them, so a
                // second tap cannot start a competing animation. The reported flag is the target
                // state, not the current one.
                enableClick(false);
                boolean isOpen = !isOpen();
                toggleMenuEmoticons(isOpen);
                Dispatcher.report(new EmoticonMenuClickEvent(isTextEmoticon(), isOpen, BooyahApplication.conferenceManager().getActiveConferenceInfo()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onEmoticonClick(int position, EmoticonsRecyclerView.Emoticon emoticon, boolean isTextEmoticon) {
        if(emoticonClickListener != null) {
            emoticonClickListener.onEmoticonClick(position, emoticon, isTextEmoticon());
        }
    }

    private boolean isTextEmoticon() {
        return !mIsExpandRight;
    }

    /**
     * When open, the collapse starts first and the fade-out of the button and strip is held back
     * 250 ms behind it.
     */
    public void hide(){
        enableClick(false);

        if(isOpen()) {
            toggleMenuEmoticons(false);
            hideMenuEmoticons(250);
        } else {
            hideMenuEmoticons();
        }
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * -------------------
     * Private methods
     * -------------------
     */

    private void init(AttributeSet attrs) {
        // Reads the icon and the expand direction from the theme; the TypedArray is recycled in
        // finally even if a read throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MenuEmoticonsView, 0, 0);
        try {
            mMenuDrawable = a.getDrawable(R.styleable.MenuEmoticonsView_emoticonsMenuIcon);
            mIsExpandRight = a.getInteger(R.styleable.MenuEmoticonsView_emoticonsExpandDirection, 0) == 0;

        } finally {
            a.recycle();
        }

        // Inflates into this layout; every findViewById below depends on it.
        inflate(getContext(), R.layout.emoticons_menu_view, this);
        menuEmoticons = (ImageView) findViewById(R.id.menu_emoticons);
        emoticonsBg = findViewById(R.id.emoticons_bg);
        if(mMenuDrawable != null) {
            menuEmoticons.setImageDrawable(mMenuDrawable);
        }

        // For a right-anchored menu, both the button and the strip are pinned to the right edge,
        // so the strip grows leftward.
        if(!mIsExpandRight) {
            setFrameLayoutGravity(menuEmoticons, Gravity.RIGHT);
            setFrameLayoutGravity(emoticonsBg, Gravity.RIGHT);
        }
        emoticonsBg = findViewById(R.id.emoticons_bg);
        emoticonsList = (EmoticonsRecyclerView) findViewById(R.id.emoticons_recycle_view);
        // The list is inset by half the button size on the button's side, so it starts at the
        // button's centre rather than under its outer half.
        FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) emoticonsList.getLayoutParams();
        int menuMargin = getContext().getResources().getDimensionPixelSize(R.dimen.emoticon_menu_half_size);
        if(mIsExpandRight) {
            listParams.setMargins(menuMargin,0,0,0);
        } else {
            listParams.setMargins(0,0,menuMargin,0);
        }
        emoticonsList.setOnEmoticonClickListener(this);
        // Emoticon clicks go to the hosting context only if it implements OnEmoticonClickListener.
        if(getContext() instanceof OnEmoticonClickListener) {
            emoticonClickListener = (OnEmoticonClickListener) getContext();
        }
        emotiMenuState = STATE_CLOSED;
    }

    /**
     * Leaves the view unchanged when its layout params are not FrameLayout params.
     */
    private void setFrameLayoutGravity(View view, int layoutGravity) {
        if(view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.gravity = layoutGravity;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Fades both views over 150 ms after the delay, shrinking the strip to 40% and the button to
     * 20%, and sets each to GONE when its animation ends.
     */
    private void hideMenuEmoticons(long delay) {
        emoticonsBg.clearAnimation();
        emoticonsBg.animate().alpha(0f).setDuration(150).scaleX(0.4f).scaleY(0.4f).setStartDelay(delay)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        emoticonsBg.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        menuEmoticons.animate().alpha(0f).setDuration(150).scaleX(0.2f).scaleY(0.2f).setStartDelay(delay)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        menuEmoticons.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }
                );
    }

    private void hideMenuEmoticons() {
        hideMenuEmoticons(0);
    }

    /**
     * State and listener are updated before any animation starts. Expanding runs the width change
     * at once over 200 ms and fades the list in after 200 ms. Collapsing fades the list out at
     * once and shrinks the width after 150 ms, over 150 ms. Example: 1080 px screen, 48 px half
     * size, grows to 1128 px or shrinks to 96 px.
     */
    private void toggleMenuEmoticons(final boolean expand) {
        emotiMenuState = expand ? STATE_OPENING : STATE_CLOSING;
        if (listener != null) {
            if (expand) {
                listener.onEmoticonsMenuOpening();
            } else {
                listener.onEmoticonsMenuClosing();
            }
        }

        final int menuHalfSize = (int) getResources().getDimension(R.dimen.emoticon_menu_half_size);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int fullWidth = menuHalfSize * 2;
        final int expandedSize = metrics.widthPixels + menuHalfSize;
        final int newSize = expand ? expandedSize : fullWidth;
        long animationDuration = 150;
        int delay = 150;
        if (expand) {
            delay = 0;
            animationDuration = 200;
            toggleEmoticonsItems(true, 200);
        } else {
            toggleEmoticonsItems(false, 0);
        }
        // Starts from the current measured width, so a toggle during a running animation continues
        // from the strip's present size.
        ValueAnimator animator = ValueAnimator.ofInt(emoticonsBg.getMeasuredWidth(), newSize);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the width into the layout params; for a right-anchored menu,
                // right gravity is reapplied so the strip keeps its right edge fixed.
                int val = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emoticonsBg.getLayoutParams();
                layoutParams.width = val;
                if(!mIsExpandRight) {
                    layoutParams.gravity = Gravity.RIGHT;
                }
                emoticonsBg.setLayoutParams(layoutParams);
                if(!mIsExpandRight) {
                    setFrameLayoutGravity(menuEmoticons, Gravity.RIGHT);
                }
            }
        });
        animator.setDuration(animationDuration);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the collapse ends here; expansion completes when the list fade-in ends.
                if (!expand) {
                    onCollapsed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setStartDelay(delay);
        animator.start();
    }



    /**
     * Showing sets alpha to 0 before making the list visible, so it does not flash at full
     * opacity, and calls onExpanded when the fade ends. Hiding sets it to GONE and scrolls back to
     * the first item, so the next open starts at the top.
     */
    private void toggleEmoticonsItems(boolean show, long delay) {
        emoticonsList.clearAnimation();
        if (show) {
            emoticonsList.setAlpha(0f);
            emoticonsList.setVisibility(View.VISIBLE);
            emoticonsList.animate().alpha(1).setDuration(200).setStartDelay(delay)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            onExpanded();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } else {
            emoticonsList.animate().alpha(0f).setDuration(200).setStartDelay(delay)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            emoticonsList.setVisibility(View.GONE);
                            emoticonsList.scrollToPosition(0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        }
    }


    /**
     * Final step of an expansion: reattaches clicks, marks the menu OPEN and notifies the
     * listener.
     */
    private void onExpanded() {
        enableClick(true);
        emotiMenuState = MenuEmoticonsView.STATE_OPEN;
        if (listener != null) {
            listener.onEmoticonsMenuOpen();
        }
    }

    /**
     * Final step of a collapse, mirroring onExpanded with CLOSED.
     */
    private void onCollapsed() {
        enableClick(true);
        emotiMenuState = MenuEmoticonsView.STATE_CLOSED;
        if (listener != null) {
            listener.onEmoticonsMenuClosed();
        }
    }

    /**
     * Clicks are blocked by detaching the listener rather than by disabling the view.
     */
    private void enableClick(boolean shouldEnable) {
        OnClickListener listener = shouldEnable ? this : null;
        menuEmoticons.setOnClickListener(listener);
    }

}
