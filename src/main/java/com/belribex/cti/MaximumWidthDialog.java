/*
 * Stretches its window to the full screen width after it is shown, with the height following the
 * content. Subclasses get this through show.
 */
package com.belribex.cti;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Dialog whose window is stretched to the full width of the screen once it is shown.
 */
public class MaximumWidthDialog extends Dialog {

    public MaximumWidthDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        super.show();

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
