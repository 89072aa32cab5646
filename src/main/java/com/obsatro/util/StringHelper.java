package com.obsatro.util;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * String utilities.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * Joins the parts in order; a null part is written as "null", as string concatenation does.
     */
    public static String join(final String... parts) {
        final StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Makes the text from linkStart to its end a link that starts the given activity intent.
     */
    public static CharSequence setActivityForLinkedText(final Context context, final Intent intent, final String text,
                                                        final int linkStart) {
        final SpannableString spannable = new SpannableString(text);
        final int start = Math.max(0, Math.min(linkStart, text.length()));
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                context.startActivity(intent);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
