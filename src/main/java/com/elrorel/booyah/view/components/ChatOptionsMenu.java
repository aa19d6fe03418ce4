package com.elrorel.booyah.view.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elrorel.booyah.LocalCameraManager;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.LocalParticipant;

/**
 * The in-call options: a menu button that opens and closes a column of three buttons, the
 * microphone, the camera switch and chat heads. The microphone button mutes and unmutes the local
 * participant itself; the listener is told of every open, close and button tap.
 */
public class ChatOptionsMenu extends LinearLayout {

    public interface OnClickListener {

        void onOptionsMenuOpen();

        void onOptionsMenuClose();

        /**
         * @param newMicState true when the microphone is now on (unmuted)
         */
        void onMicButtonClicked(boolean newMicState);

        /**
         * @param front true when the switch goes to the front camera
         */
        void onCameraButtonClicked(boolean front);

        void onChatHeadsButtonClicked();
    }

    private OnClickListener listener;
    private ImageButton menuButton;
    private LinearLayout itemsLayout;
    private ImageButton micButton;
    private ImageButton cameraButton;
    private ImageButton chatHeadsButton;
    private boolean open;

    public ChatOptionsMenu(Context context) {
        super(context);
        init(context);
    }

    public ChatOptionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatOptionsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        menuButton = createButton(context, android.R.drawable.ic_menu_more, "Options");
        addView(menuButton);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        itemsLayout.setVisibility(GONE);
        addView(itemsLayout);

        micButton = createButton(context, R.drawable.chat_options_mic_unmute, "Microphone");
        cameraButton = createButton(context, android.R.drawable.ic_menu_camera, "Switch camera");
        chatHeadsButton = createButton(context, android.R.drawable.sym_action_chat, "Chat heads");
        itemsLayout.addView(micButton);
        itemsLayout.addView(cameraButton);
        itemsLayout.addView(chatHeadsButton);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open) {
                    close();
                } else {
                    open();
                }
            }
        });

        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalParticipant localParticipant = BooyahApplication.conferenceManager().getLocalParticipant();
                // Goes through LocalParticipant, which stops or starts the recorder and tells the
                // bus, so the local mute icon follows.
                localParticipant.toggleMute();
                updateMicButton();
                if (listener != null) {
                    listener.onMicButtonClicked(!localParticipant.isAudioMuted());
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean front = MediaBroker.INSTANCE.cameraPosition() != LocalCameraManager.CameraPosition.FRONT;
                if (listener != null) {
                    listener.onCameraButtonClicked(front);
                }
            }
        });

        chatHeadsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (listener != null) {
                    listener.onChatHeadsButtonClicked();
                }
            }
        });
    }

    private ImageButton createButton(Context context, int imageRes, String description) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(imageRes);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the menu (the microphone button showing the current mute state) and tells the
     * listener.
     */
    private void open() {
        if (!open) {
            open = true;
            updateMicButton();
            itemsLayout.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onOptionsMenuOpen();
            }
        }
    }

    /**
     * Closes the menu if it is open and then tells the listener through onOptionsMenuClose. The
     * menu counts as closed before the listener runs, so a close() made from the listener does
     * nothing.
     */
    public void close() {
        if (open) {
            open = false;
            itemsLayout.setVisibility(GONE);
            if (listener != null) {
                listener.onOptionsMenuClose();
            }
        }
    }

    /**
     * Enables or disables the menu button and the three options with it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        menuButton.setEnabled(enabled);
        micButton.setEnabled(enabled);
        cameraButton.setEnabled(enabled);
        chatHeadsButton.setEnabled(enabled);
    }

    private void updateMicButton() {
        boolean muted = BooyahApplication.conferenceManager().getLocalParticipant().isAudioMuted();
        micButton.setImageResource(muted ? R.drawable.chat_options_mic_mute : R.drawable.chat_options_mic_unmute);
    }
}
