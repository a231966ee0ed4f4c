/*
 * Shows a full-width information dialog with no window title. Subclasses must fill the protected
 * title and description before the first show, since onCreate reads them only once. The close
 * button is the only control, and it dismisses the dialog.
 */
package com.belribex.cti;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belribex.cti2.R;

/**
 * Information popup with a title, a description and a close button. Subclasses set the texts.
 */
public class NotificationDialog extends MaximumWidthDialog implements View.OnClickListener {
    protected String title;
    protected String description;

    public NotificationDialog(Context context) {
        super(context, R.style.white_dialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.common_notification_dialog);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.description)).setText(description);
        findViewById(R.id.close_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered, so every click here dismisses the dialog.
        dismiss();
    }
}
