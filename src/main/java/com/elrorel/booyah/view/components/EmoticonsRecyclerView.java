/*
 * A horizontal RecyclerView of emoticon thumbnails that reports taps on real emoticons to a
 * listener. setEmoticons() builds a new adapter over the given list, and the click listener is
 * handed from the view to the adapter and from the adapter to each view holder when it is created.
 * Dummy entries show a placeholder image and ignore taps, and real entries load their thumbnail
 * URL through the image loader.
 */
package com.elrorel.booyah.view.components;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.elrorel.booyah.R;
import com.elrorel.booyah.emoticons.OnEmoticonClickListener;

import java.util.List;

/**
 * Extends RecyclerView and add support to emoticons.
 */
public class EmoticonsRecyclerView extends RecyclerView {

    private LinearLayoutManager mLayoutManager;
    private EmoticonRecycleAdapter adapter;
    private OnEmoticonClickListener listener;

    public EmoticonsRecyclerView(final Context context) {
        super(context);
        init();
    }

    public EmoticonsRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmoticonsRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Declares that adapter changes do not alter the view's own size.
        setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLayoutManager);
    }

    /**
     * Also copied into the current adapter; holders take the listener when created, so ones
     * already built keep the value they got then.
     */
    public void setOnEmoticonClickListener(final OnEmoticonClickListener listener) {
        this.listener = listener;

        if(adapter != null){
            adapter.listener = listener;
        }
    }

    /**
     * Replaces the whole adapter on every call; reverse=false leaves the layout's direction as it
     * was.
     */
    public void setEmoticons(final List<Emoticon> emoticons, final boolean reverse) {
        if(reverse){
            mLayoutManager.setReverseLayout(true);
        }

        adapter = new EmoticonRecycleAdapter(emoticons);

        if(listener != null){
            adapter.listener = listener;
        }

        setAdapter(adapter);
    }

    /**
     * False with no adapter, a null list or an empty list.
     */
    public boolean hasValidData(){
        return adapter!=null &&
                adapter.emoticons != null &&
                !adapter.emoticons.isEmpty();
    }

    static final class EmoticonRecycleAdapter extends RecyclerView.Adapter<EmoticonRecycleAdapter.EmoticonViewHolder> {
        private List<Emoticon> emoticons;

        OnEmoticonClickListener listener;

        @Override
        public void onBindViewHolder(final EmoticonViewHolder holder, final int position) {
            // With a null list getItemCount() is 0, so this check only guards direct calls.
            if (emoticons != null) {

                final Emoticon emoticon = emoticons.get(position);
                if (emoticon.isDummy) {
                    holder.thumb.setImageResource(R.drawable.emoticon_dummy);
                } else {
                    final String thumbUrl = emoticon.thumbUrl;
                    // An empty or null thumbnail URL starts no load.
                    if (!TextUtils.isEmpty(thumbUrl)) {

                        ImageLoader.getInstance().displayImage(thumbUrl, new ImageViewAware(holder.thumb), null, null);
                    }
                }
            }
        }

        @Override
        public EmoticonViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.emoticon_item_layout, viewGroup, false);

            // The holder keeps this list and listener so a tap can look up the emoticon at its
            // position.
            return new EmoticonViewHolder(view, emoticons, listener);
        }

        public EmoticonRecycleAdapter(final List<Emoticon> emoticons) {
            this.emoticons = emoticons;
        }

        @Override
        public int getItemCount() {
            return emoticons != null ? emoticons.size() : 0;
        }

        static final class EmoticonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView thumb;
            private List<Emoticon> emoticons;
            private OnEmoticonClickListener listener;

            public EmoticonViewHolder(final View view, final List<Emoticon> emoticons, final OnEmoticonClickListener listener) {
                super(view);
                thumb = (ImageView) view.findViewById(R.id.thumb_image);
                this.emoticons = emoticons;

                view.setOnClickListener(this);

                this.listener = listener;
            }

            @Override
            public void onClick(final View view) {

                final int index = getAdapterPosition();
                // No position while the list is laid out or its adapter replaced: the tap is dropped.
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                final Emoticon emoticon = emoticons.get(index);

                // Taps on dummy entries and taps with no listener are ignored; the last argument
                // is always false here.
                if (listener != null && !emoticon.isDummy) {
                    listener.onEmoticonClick(index, emoticon, false);
                }
            }
        }
    }

    public static class Emoticon {

        private String name;

        private String url;

        private String thumbUrl;

        private boolean isDummy;


        public Emoticon(final String name, final String url, final String thumbUrl) {
            this.name = name;
            this.thumbUrl = thumbUrl;
            this.url = url;
        }

        /**
         * Placeholder entry: URLs stay null and isDummy is true, so it is drawn with the dummy
         * drawable and never clickable.
         */
        public Emoticon() {
            this.name = "dummy";
            this.isDummy = true;
        }


        @Override
        public String toString() {
            return name + " " + "url " + url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
