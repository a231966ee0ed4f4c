/*
 * Shows a browser that starts at the external storage root. It lists the parent as ".." and the
 * visible children in sorted order, with "/" after directory names. Two lists are kept in step:
 * files holds each row's File and the adapter holds its label, so a tapped position indexes both.
 * Tapping a directory redraws the same list in place.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.cti2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user walk the storage and pick a file. Ends with RESULT_OK and the file's absolute
 * path in the extra SELECTED_FILE, or RESULT_CANCELED.
 */
public class SelectFileDialog extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Request code offered to callers; not read in this class.
	 */
	public static final int FILE_REQUEST_EXTERNAL = 1001;
	public static final String SELECTED_FILE = "selected_file";

	private static final String PARENT = "..";

	private List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView title;
	private TextView empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_list_select);
		title = (TextView) findViewById(R.id.title);
		empty = (TextView) findViewById(R.id.empty);
		ListView list = (ListView) findViewById(R.id.fileList);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		showDirectory(Environment.getExternalStorageDirectory());
	}

	private void showDirectory(File dir) {
		title.setText(dir.getAbsolutePath());
		// Both lists are cleared together so their positions stay aligned.
		files.clear();
		adapter.clear();
		// The storage root's parent may also be listed, but the filesystem root has no parent and
		// gets no ".." row.
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			adapter.add(PARENT);
		}
		// listFiles gives null for an unreadable directory, which then shows only "..".
		File[] children = dir.listFiles();
		if (children != null) {
			// File ordering compares path names.
			Arrays.sort(children);
			for (File child : children) {
				if (!child.isHidden()) {
					files.add(child);
					adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
		// Tested on the unfiltered children, so a directory holding only hidden files shows no
		// empty text and no rows except "..".
		empty.setVisibility(children == null || children.length == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = files.get(position);
		// The ".." row holds a directory, so tapping it goes up a level.
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			Intent data = new Intent();
			data.putExtra(SELECTED_FILE, file.getAbsolutePath());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
