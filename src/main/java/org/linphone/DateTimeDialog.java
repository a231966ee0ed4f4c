/*
 * A two-picker dialog. onCreate fills the pickers once, from the preset date or the current time,
 * and OK reads them back into a Date for the listener. setDate must therefore be called before the
 * dialog is first shown.
 */
package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.belribex.cti2.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and time (the "until" of a presence); OK hands it to the listener.
 */
public class DateTimeDialog extends Dialog implements View.OnClickListener {

	public interface OnDateTimeDialogClickListener {
		void onDateChanged(Date date);
	}

	private OnDateTimeDialogClickListener listener;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Date date;

	public DateTimeDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datetime_dialog);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		// Follows the device's 12/24-hour setting.
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getContext()));
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	public void setOnDialogClickListener(OnDateTimeDialogClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The date shown when the dialog opens; now by default.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok && listener != null) {
			Calendar calendar = Calendar.getInstance();
			// clear zeroes the seconds and milliseconds, so the result is always a whole minute;
			// the DatePicker month is zero-based, like Calendar's.
			calendar.clear();
			// Example: month 0, day 5 and 14:30 give 14:30:00.000 on day 5 of January in the
			// default time zone.
			calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
					timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			listener.onDateChanged(calendar.getTime());
		}
		// Both buttons dismiss the dialog; cancel, or OK with no listener, reports nothing.
		dismiss();
	}
}
