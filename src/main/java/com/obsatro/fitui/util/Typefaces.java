package com.obsatro.fitui.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumMap;

/**
 * Loads the kit fonts from assets/fonts once and keeps them, since Typeface.createFromAsset is
 * slow and each call makes a new object. Several fonts share one file.
 */
public final class Typefaces {

    public enum Font {
        GOTHAM("gotham_book.ttf"),
        GOTHAM_BOLD("gotham_bold.ttf"),
        GOTHAM_MONO("gotham_mono.ttf"),
        GOTHAM_BOLD_MONO("gotham_bold_mono.ttf"),
        GOTHAM_SS_BOOK("gotham_book.ttf"),
        GOTHAM_SS_MEDIUM("gotham_bold.ttf"),
        GOTHAM_SS_BOLD("gotham_bold.ttf");

        private final String mFileName;

        Font(String fileName) {
            mFileName = fileName;
        }

        public String getAssetPath() {
            return "fonts/" + mFileName;
        }
    }

    private static final EnumMap<Font, Typeface> CACHE = new EnumMap<Font, Typeface>(Font.class);

    private Typefaces() {
    }

    public static Typeface get(Context context, Font font) {
        synchronized (CACHE) {
            Typeface typeface = CACHE.get(font);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), font.getAssetPath());
                CACHE.put(font, typeface);
            }
            return typeface;
        }
    }
}
