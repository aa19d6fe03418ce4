/*
 * Defines the video effects as fixed constants, each with a numeric code, a string name and a
 * display order. The name lookup falls back to None when no constant matches. The ordered list
 * holds only effects with a non-negative order, sorted by that order.
 */
package com.elrorel.booyah.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum VideoEffect {
    None(0, "None", 0),
    Sepia(1, "sepiaTone", 3),
    Grayscale(2, "grayScale", 4),
    Stretch(3, "stretch", 2),
    Swirl(4, "swirl", 5),
    Bulge(5, "bulge", 6),
    Invert(6, "colorInvert", 1),
    /**
     * A negative order keeps an effect out of getOrderedList, although fromName can still return
     * it.
     */
    Pixelate(7, "erosion", -1),
    Emboss(8, "emboss", -1);

    private final int code;
    private final String name;
    private final int order;

    VideoEffect(final int code, final String name, final int order) {
        this.code = code;
        this.name = name;
        this.order = order;
    }

    public final int getCode() {
        return code;
    }

    public final String getName() {
        return name;
    }

    /**
     * The match is exact and case-sensitive; an unknown name or null gives None.
     */
    public static VideoEffect fromName(final String name) {
        for (final VideoEffect effect : VideoEffect.values()) {
            if (effect.getName().equals(name)) {
                return effect;
            }
        }

        return None;
    }

    /**
     * The result holds seven effects: None, Invert, Stretch, Sepia, Grayscale, Swirl, Bulge.
     * Pixelate and Emboss are left out.
     */
    public static List<VideoEffect> getOrderedList() {
        final List<VideoEffect> list = new ArrayList<>();

        for (final VideoEffect effect : VideoEffect.values()) {
            if (effect.order >= 0) {
                list.add(effect);
            }
        }

        Collections.sort(list, new OrderComparator());

        return list;
    }

    private static final class OrderComparator implements Comparator<VideoEffect> {
        @Override
        public int compare(final VideoEffect lhs, final VideoEffect rhs) {
            // The sort is ascending by order.
            return lhs.order - rhs.order;
        }
    }
}
