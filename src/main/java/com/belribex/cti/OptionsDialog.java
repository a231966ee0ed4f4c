/*
 * Shows an untitled dialog listing OptionItem rows, each with a title, an optional description and
 * an optional icon. onCreate wraps the options array in a private adapter that builds each row. A
 * tap passes the tapped item to the listener, if one is set, and always dismisses the dialog.
 */
package com.belribex.cti;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.cti2.R;

public class OptionsDialog extends MaximumWidthDialog implements AdapterView.OnItemClickListener {
    private OptionItem[] options;
    private ListView listView;
    private OptionsListViewAdapter<OptionItem> listViewAdapter;
    private OnOptionClickListener listener;

    /**
     * Leaves options unset; the public constructor fills them before onCreate builds the adapter
     * from them.
     */
    protected OptionsDialog(Context context) {
        super(context, R.style.white_absolute_dialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public OptionsDialog(Context context, OptionItem[] options) {
        this(context);

        this.options = options;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.common_options_dialog);

        listView = (ListView)findViewById(R.id.list);
        // The adapter is built from the options array held at creation time, so options must be
        // set before the dialog is shown.
        listViewAdapter = new OptionsListViewAdapter<OptionItem>(getContext(), options);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (listener != null) {
            // The listener receives the item at the tapped position, taken from the adapter.
            listener.onOptionClick(listViewAdapter.getItem(position));
        }

        // The dialog closes even when no listener is registered.
        dismiss();
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    public interface OnOptionClickListener {
        public void onOptionClick(OptionItem item);
    }

    /**
     * Array adapter that inflates its own row layout and fills it from the items array it keeps.
     */
    private class OptionsListViewAdapter <T extends OptionItem> extends ArrayAdapter<T> {
        private OptionItem[] items;
        private LayoutInflater inflater;

        public OptionsListViewAdapter(Context context, T[] items) {
            // The layout resource 0 is passed because getView inflates the row layout itself and
            // never uses the superclass's view creation.
            super(context, 0, items);

            this.items = items;

            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            // The item is read from the kept array by position, which matches getItem for the same
            // array.
            OptionItem item = items[position];

            // A recycled row is reused as it is; a new row is inflated without a parent.
            if (view == null) {
                view = inflater.inflate(R.layout.common_options_list_item, null);
            }

            // A null item leaves the row as inflated or as recycled.
            if (item != null) {
                ImageView iconImageView = (ImageView) view.findViewById(R.id.icon_image_view);

                TextView labelTextView = (TextView) view.findViewById(R.id.title_text_view);
                labelTextView.setText(item.getTitle());

                TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text_view);

                // A null or empty description hides its text view, so the row shows only the
                // title.
                if (item.getDescription() != null && item.getDescription().length() > 0) {
                    descriptionTextView.setText(item.getDescription());
                    descriptionTextView.setVisibility(View.VISIBLE);
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }

                // Resource ids are positive, so an icon of 0 or less means no icon and hides the
                // image view.
                if (item.getIcon() > 0) {
                    iconImageView.setImageResource(item.getIcon());
                    iconImageView.setVisibility(View.VISIBLE);
                } else {
                    iconImageView.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }
}
