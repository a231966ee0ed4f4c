/*
 * Shows an untitled dialog with an error title and description, plus a close button and a details
 * button. The strings are stored by the constructors and bound to views in onCreate. If details is
 * null, the details button and its separator are hidden. Pressing details starts ErrorActivity
 * with the same three strings as intent extras, using the activity that created the dialog, and
 * then dismisses the dialog. If the dialog was built from a non-activity context, owner stays
 * null, so the details button only dismisses.
 */
package com.belribex.cti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belribex.cti2.R;

public class ErrorDialog extends MaximumWidthDialog implements View.OnClickListener {
    /**
     * Set only when the constructor's context is an Activity, because starting ErrorActivity for a
     * result needs an activity.
     */
    protected Activity owner;
    protected Button closeButton;
    protected Button detailsButton;

    protected String title;
    protected String description;
    protected String details;

    public ErrorDialog(Context context) {
        super(context, R.style.white_dialog);

        if (context instanceof Activity) {
            owner = (Activity)context;
        }

        // Window features must be requested before content is set, and the constructor runs before
        // onCreate calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Builds the details text from the exception's toString, a newline, then the full stack trace,
     * so the details button is always shown for this constructor.
     */
    public ErrorDialog(Context context, Exception exception) {
        this(context, "Unexpected error: ", "An error occurs during communication with Server. Please try again. If error will appears again please contact your system administrator.",
        		exception.toString() + "\n" + Log.getStackTraceString(exception));
    }

    public ErrorDialog(Context context, String title, String description, String details) {
        this(context);

        this.title = title;
        this.description = description;
        this.details = details;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.common_error_dialog);

        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(title);

        TextView descriptionTextView = (TextView) findViewById(R.id.description);
        descriptionTextView.setText(description);

        closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        detailsButton = (Button) findViewById(R.id.details_button);
        detailsButton.setOnClickListener(this);

        View separatorView = findViewById(R.id.buttons_separator_layout);

        // A null details string hides the button and the separator, leaving close as the only
        // action; an empty string still shows them.
        if (details == null) {
            detailsButton.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by id against the two buttons; clicks from any other view do
        // nothing.
        if (v.getId() == closeButton.getId()) {
            dismiss();
        } else if (v.getId() == detailsButton.getId()) {
            if (owner != null) {
                Intent intent = new Intent(owner, ErrorActivity.class);

                intent.putExtra("title", title);
                intent.putExtra("description", description);
                intent.putExtra("details", details);

                owner.startActivityForResult(intent, 0);
            }

            // The dialog is dismissed whether or not an activity could be started.
            dismiss();
        }
    }
}
