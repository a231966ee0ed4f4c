/*
 * Shows a full-screen error view from the title, description and details strings passed as extras
 * in the launching intent. It is opened by the error dialog's details button, and the details text
 * scrolls inside its view.
 */
package com.belribex.cti;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.belribex.cti2.R;

public class ErrorActivity extends Activity {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView detailsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.error_activity);

        // The extras bundle is used directly, so this activity must be started with extras
        // present.
        Bundle data = getIntent().getExtras();
        String title = data.getString("title");
        String description = data.getString("description");
        String details = data.getString("details");

        titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(title);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
        descriptionTextView.setText(description);
        detailsTextView = (TextView) findViewById(R.id.details_edit_text);
        // A scrolling movement method lets long details, such as a stack trace, scroll inside the
        // text view without an enclosing scroll view.
        detailsTextView.setMovementMethod(new ScrollingMovementMethod());
        detailsTextView.setText(details);
    }
}
