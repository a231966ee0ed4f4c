/*
 * Builds a themed dialog whose window is set, at construction time, to match its parent in both
 * width and height.
 */
package org.linphone.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

public class MaximumWidthDialogFS extends Dialog {


    public MaximumWidthDialogFS(Context context, int theme) {
        super(context, theme);
        Window window = getWindow();

        // Let the dialog fill the whole screen
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }


    @Override
    public void show() {
        // Only delegates to the base class, so no extra sizing happens when the dialog is shown.
        super.show();
    }
}
