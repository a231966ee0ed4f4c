/*
 * A TextView that takes LinphoneManager's shared Font Awesome typeface when it is built.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.linphone.LinphoneManager;

/**
 * TextView drawn with the Font Awesome typeface, like CustomTextEdit.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    private void setFont() {
        Typeface font = LinphoneManager.font_awesome;

        // The font is applied only once LinphoneManager.font_awesome is loaded and the view has no
        // typeface yet; otherwise the view keeps its own.
        if (font != null && getTypeface() == null) {
            setTypeface(font, Typeface.NORMAL);
        }
    }

}
