/*
 * Asks a yes/no question in a full-width dialog with no window title. Subclasses must fill the
 * protected title and description before the dialog is first shown, because onCreate copies them
 * into the views only once. Either button reports to the optional listener and then closes the
 * dialog.
 */
package com.belribex.cti;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belribex.cti2.R;

/**
 * Yes/no question with a title and a description. Subclasses set the texts; the answer goes to
 * the listener and closes the dialog.
 */
public class ConfirmationDialog extends MaximumWidthDialog implements View.OnClickListener {
    protected String title;
    protected String description;

    private ConfirmationDialogListener listener;

    public ConfirmationDialog(Context context, ConfirmationDialogListener listener) {
        super(context, R.style.white_dialog);

        this.listener = listener;

        // Android requires the window feature to be requested before the content view is set, so
        // this runs in the constructor and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.accept_call_update_dialog);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.description)).setText(description);
        findViewById(R.id.yes).setOnClickListener(this);
        findViewById(R.id.no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Any button other than yes counts as a no, so the no button reports false.
            listener.onConfirmationDialogResult(v.getId() == R.id.yes);
        }

        // The dialog closes even when there is no listener.
        dismiss();
    }

    public interface ConfirmationDialogListener {
        public void onConfirmationDialogResult(boolean confirmed);
    }
}
