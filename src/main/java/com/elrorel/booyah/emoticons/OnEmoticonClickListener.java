package com.elrorel.booyah.emoticons;

import com.elrorel.booyah.view.components.EmoticonsRecyclerView;

public interface OnEmoticonClickListener {
    /**
     * Receives the clicked emoticon, its position and whether it is playing.
     */
    void onEmoticonClick(int position, EmoticonsRecyclerView.Emoticon emoticon, boolean isPlaying);
}
