/*
 * Inflates the audio layout and, when an InCallFragment exists, hands itself to it for binding;
 * with none, the pane is shown without being bound.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.cti2.R;

/**
 * The calls screen's pane for an audio-only call; the call controls belong to InCallFragment.
 */
public class AudioCallFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.audio, container, false);
		if (InCallFragment.instance() != null) {
			InCallFragment.instance().bindAudioFragment(this);
		}
		return view;
	}
}
