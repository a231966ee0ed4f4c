/*
 * A dial button configured by setters. setAddressWidget supplies the number field and
 * setNormalizeMod turns on number normalisation. setCallTypeWidget wires a label that flips the
 * static LinphoneActivity.callTypeVOIP flag, which onClick reads. Clicks before a field is set do
 * nothing.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.PbxHelper;
import com.belribex.cti2.R;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;

/**
 * Calls the number of its number field, over VoIP or GSM as LinphoneActivity.callTypeVOIP says.
 * The call is placed before onClick returns, and the field is cleared.
 */
public class CallButton extends ImageView implements View.OnClickListener {

	private AddressText address;
	private TextView callTypeWidget;
	private ListViewFastSearch listFastSearch;
	private boolean normalizeMod;

	public CallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setNormalizeMod(boolean normalizeMod) {
		this.normalizeMod = normalizeMod;
	}

	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	/**
	 * A click on the label switches between VoIP and GSM calls.
	 */
	public void setCallTypeWidget(TextView callTypeWidget) {
		this.callTypeWidget = callTypeWidget;
		// The flag is static, so toggling it here changes the call type for every CallButton and
		// for any other reader of LinphoneActivity.callTypeVOIP.
		callTypeWidget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.callTypeVOIP = !LinphoneActivity.callTypeVOIP;
				CallButton.this.callTypeWidget.setText(LinphoneActivity.callTypeVOIP
						? R.string.content_description_call_type_voip : R.string.content_description_call_type_gsm);
			}
		});
	}

	public void setListFastSearch(ListViewFastSearch listFastSearch) {
		this.listFastSearch = listFastSearch;
	}

	@Override
	public void onClick(View v) {
		if (address == null) {
			return;
		}
		// Whitespace is trimmed first, so a blank or spaces-only field places no call and its text
		// is left as typed.
		String number = address.getText().toString().trim();
		if (number.length() == 0) {
			return;
		}
		if (normalizeMod) {
			// Normalisation comes before the VoIP/GSM branch, so both call types dial the
			// normalised number.
			number = PbxHelper.normalizeNumber(number);
		}
		if (LinphoneActivity.callTypeVOIP) {
			LinphoneManager.getInstance().newOutgoingCall(number, LinphoneManager.getInstance().getRosterName(number));
		} else {
			LinphoneActivity.instance().gsmCall(number, null, null);
		}
		address.getText().clear();
	}
}
