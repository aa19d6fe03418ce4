/*
 * Shows three usage figures (days of use, chat count and total chat time) and fills them once from
 * the shared StatisticsManager at construction. Every constructor runs setupView, which inflates
 * the layout into this panel, finds the three text views and calls updateStatistics;
 * toChatDurationFormat turns the chat time into text.
 */
package com.elrorel.booyah.view.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.statistics.StatisticsManager;

/**
 * Panel showing the user's usage statistics.
 */
public class GamificationPanel extends LinearLayout {

    /**
     * Seconds in one hour; durations below it are shown as mm:ss.
     */
    private final int HOUR = 3600;
    private TextView daysUsageText;
    private TextView chatsCountText;
    private TextView chatsDurationText;

    public GamificationPanel(Context context) {
        super(context);
        setupView(context);
    }

    public GamificationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public GamificationPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GamificationPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView(context);
    }

    private void setupView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this panel as the root attaches the layout's children to it, which is why
        // the findViewById calls that follow can find them.
        inflater.inflate(R.layout.gamification_panel, this);
        daysUsageText = (TextView) findViewById(R.id.days_usage);
        chatsCountText = (TextView) findViewById(R.id.chats_count);
        chatsDurationText = (TextView) findViewById(R.id.chats_duration);
        // The statistics are read only here, since updateStatistics is private and called nowhere
        // else, so the figures stay as they were at construction.
        updateStatistics();
    }

    /**
     * Fills the statistics fields from the StatisticsManager
     */
    private void updateStatistics() {
        if (getContext() != null) {
            StatisticsManager statisticsManager = StatisticsManager.getInstance();
            int daysCount = statisticsManager.getDaysConstantUse();
            daysUsageText.setText(String.valueOf(daysCount));
            int chatsCount = statisticsManager.getChatsCount();
            chatsCountText.setText(String.valueOf(chatsCount));
            int chatsDurationSeconds = (int) statisticsManager.getChatsDurationSeconds();
            chatsDurationText.setText(toChatDurationFormat(chatsDurationSeconds));
        }
    }

    /**
     * Convert the duration time(seconds) to mm:ss below one hour, otherwise to
     * whole minutes (with a thousands separator from 1000 minutes on)
     */
    private String toChatDurationFormat(int chatsDurationSeconds) {
        // Examples: 125 s gives "02:05", 3599 s gives "59:59", 3600 s gives "60", and 75000 s
        // gives 1250 minutes, split into 1 and 250, so "1,250".
        int minutes = chatsDurationSeconds / 60;
        String retVal;
        if (chatsDurationSeconds < HOUR) {
            int secondsRem = chatsDurationSeconds % 60;
            retVal = String.format("%02d:%02d", minutes, secondsRem);
        } else if (minutes >= 1000) {
            int thousands = minutes / 1000;
            minutes %= 1000;
            retVal = String.format("%d,%03d", thousands, minutes);
        } else {
            retVal = String.valueOf(minutes);
        }
        return retVal;
    }

}
