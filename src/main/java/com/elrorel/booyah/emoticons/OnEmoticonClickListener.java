package com.elrorel.booyah.emoticons;

import com.elrorel.booyah.view.components.EmoticonsRecyclerView;

public interface OnEmoticonClickListener {
    /**
     * Receives the clicked emoticon, its position and whether the text emoticon menu sent it.
     */
    void onEmoticonClick(int position, EmoticonsRecyclerView.Emoticon emoticon, boolean isTextEmoticon);
}
