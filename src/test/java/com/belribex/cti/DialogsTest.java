/*
 * Robolectric tests of the app's dialogs: each test builds a dialog on a plain host activity,
 * shows it, reads its texts by view id, clicks its buttons and checks that it closes and what it
 * reports or starts. The error dialog's details button starts ErrorActivity, and the test then
 * builds that activity from the captured intent. The options dialog hands the tapped item to its
 * listener. The two SMS prompts report yes or no to one shared confirmation listener, in the order
 * they were answered.
 */
package com.belribex.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.cti2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.chat.UseRegularSMSDialog;
import org.linphone.chat.UseSMSDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Robolectric runner supplies the Android framework, so dialogs can be shown and clicked
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * A fresh host per test: dialogs attach to it, and any activity they start is recorded on its
	 * shadow.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so it can host a shown
		// dialog.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Casts without checking, so the id must name a TextView in the dialog's layout; any other id
	 * fails with a ClassCastException or NullPointerException.
	 */
	private static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void errorDialogShowsTheErrorAndOpensItsDetails() {
		// The exception's message is checked later as the first line of the stack trace shown by
		// ErrorActivity.
		ErrorDialog dialog = new ErrorDialog(activity, new IllegalStateException("broken pipe"));
		dialog.show();

		assertEquals("Unexpected error: ", text(dialog, R.id.title));
		assertTrue(text(dialog, R.id.description).startsWith("An error occurs"));

		// Clicking details must both dismiss the dialog and start the details activity.
		dialog.findViewById(R.id.details_button).performClick();
		assertFalse(dialog.isShowing());

		// Pops the one intent recorded on the activity's shadow; only the details click started
		// anything.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
		// Building ErrorActivity from the captured intent checks that the intent carries the
		// title, the description and the trace.
		Activity details = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
		assertEquals("Unexpected error: ", ((TextView) details.findViewById(R.id.title_text_view)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.description_text_view)).getText().toString().startsWith("An error occurs"));
		String trace = ((TextView) details.findViewById(R.id.details_edit_text)).getText().toString();
		assertTrue(trace.startsWith("java.lang.IllegalStateException: broken pipe"));
		// A frame from this test proves that the trace of the exception created here was passed
		// along.
		assertTrue(trace.contains("at com.belribex.cti.DialogsTest"));
	}

	@Test
	public void errorDialogWithoutDetailsOnlyCloses() {
		// With null details the dialog offers no details button, so closing is its only action.
		ErrorDialog dialog = new ErrorDialog(activity, "Title", "Description", null);
		dialog.show();

		assertEquals(View.GONE, dialog.findViewById(R.id.details_button).getVisibility());
		dialog.findViewById(R.id.close_button).performClick();
		assertFalse(dialog.isShowing());
		// null means the close button started no activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void legacyVersionNoticeShowsAndCloses() {
		LegacyVersionDialog dialog = new LegacyVersionDialog(activity);
		dialog.show();

		assertEquals("Unsupported version", text(dialog, R.id.title));
		assertTrue(text(dialog, R.id.description).contains("3.16.X"));
		dialog.findViewById(R.id.close_button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void optionsDialogListsItemsAndReportsTheTappedOne() {
		// The first item has an icon and a description; the second has icon 0 and a null
		// description, so its row must hide both views.
		OptionItem call = new OptionItem(android.R.drawable.ic_menu_call, "Call", "Mobile");
		OptionItem mail = new OptionItem(0, "Mail", null);
		OptionsDialog dialog = new OptionsDialog(activity, new OptionItem[] { call, mail });
		final List<OptionItem> picked = new ArrayList<OptionItem>();
		dialog.setOnOptionClickListener(new OptionsDialog.OnOptionClickListener() {
			@Override
			public void onOptionClick(OptionItem item) {
				picked.add(item);
			}
		});
		dialog.show();

		ListView list = (ListView) dialog.findViewById(R.id.list);
		// Makes the ListView build its rows from the adapter, so getChildAt returns real rows.
		shadowOf(list).populateItems();
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals("Call", ((TextView) first.findViewById(R.id.title_text_view)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.description_text_view).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.icon_image_view).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.description_text_view).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.icon_image_view).getVisibility());

		// Taps the second row; idling the main looper then runs any posted work before the
		// listener and the dismissal are checked.
		shadowOf(list).performItemClick(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, picked.size());
		assertSame(mail, picked.get(0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void smsPromptsAskAndReportTheAnswer() {
		final List<Boolean> answers = new ArrayList<Boolean>();
		// One listener serves both prompts, so answers holds true from the first prompt's yes,
		// then false from the second prompt's no.
		ConfirmationDialog.ConfirmationDialogListener listener = new ConfirmationDialog.ConfirmationDialogListener() {
			@Override
			public void onConfirmationDialogResult(boolean confirmed) {
				answers.add(confirmed);
			}
		};

		UseSMSDialog sms = new UseSMSDialog(activity, listener);
		sms.show();
		assertTrue(text(sms, R.id.description).contains("Send sms instead ?"));
		sms.findViewById(R.id.yes).performClick();
		assertFalse(sms.isShowing());

		UseRegularSMSDialog regular = new UseRegularSMSDialog(activity, listener);
		regular.show();
		assertEquals("No service", text(regular, R.id.title));
		assertTrue(text(regular, R.id.description).contains("regular (GSM) sms"));
		regular.findViewById(R.id.no).performClick();
		assertFalse(regular.isShowing());

		assertEquals(2, answers.size());
		assertTrue(answers.get(0));
		assertFalse(answers.get(1));
	}
}
