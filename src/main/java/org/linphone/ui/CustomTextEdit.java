/*
 * Text field that applies the shared LinphoneManager.font_awesome typeface from each constructor,
 * so layouts and code get the same font.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import org.linphone.LinphoneManager;

public class CustomTextEdit extends EditText {

    public CustomTextEdit(Context context) {
        super(context);
        setFont();
    }

    public CustomTextEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public CustomTextEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    private void setFont() {
        Typeface font = LinphoneManager.font_awesome;

        // The font is applied only when the manager has already loaded it and the view still has
        // no typeface, so a typeface already set is kept.
        if (font != null && getTypeface() == null) {
            setTypeface(font, Typeface.NORMAL);
        }
    }

}
