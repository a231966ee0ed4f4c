/*
 * Builds the About view from its layout. The title gets the app name followed by the package's
 * versionName, and the back button is wired to the activity's back handling. A static instance
 * points at the fragment from the end of view creation until onDestroyView, so getInstance returns
 * null whenever no About view exists.
 */
package org.linphone;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belribex.cti2.R;

/**
 * The About screen: application name and version. It is shown from the login screen and from the
 * settings, always on the back stack, so back closes it.
 */
public class AboutFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set while the fragment has a view, so hosts can tell whether back belongs to it.
	 */
	private static AboutFragment instance;

	public static AboutFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about, container, false);
		// Starts empty, so a failed package lookup or a null versionName leaves only the name and
		// a trailing space in the title.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) view.findViewById(R.id.textView1)).setText(getString(R.string.app_name) + " " + (version == null ? "" : version));
		((TextView) view.findViewById(R.id.AboutText)).setText(getString(R.string.about_text));
		view.findViewById(R.id.backButton).setOnClickListener(this);
		LinphoneActivity.recalcSizes(view);
		// Set last, once the view is complete, and cleared again in onDestroyView before the view
		// is torn down.
		instance = this;
		return view;
	}

	@Override
	public void onDestroyView() {
		instance = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backButton) {
			// Goes through the activity's back handling, the same path as the system back key.
			getActivity().onBackPressed();
		}
	}
}
