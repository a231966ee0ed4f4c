/*
 * A modal dialog for editing the user's presence: a status (online, away or do-not-disturb), a
 * free-text message and an optional end time. It is built from a given Presence and fills its
 * views from it in onCreate. The user picks a status from a list and a time through
 * DateTimeDialog, which reports back through onDateChanged. Apply builds a new Presence and sends
 * it through the app's observer service when XMPP is connected. The status is held as a position,
 * 0, 1 or 2, mapped to "", "away" and "dnd", and the end time lives in the static date field
 * shared by every instance.
 */
package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belribex.cti.App;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.xmpp.presence.PresenceLocation;
import com.belribex.cti2.R;

import java.text.Format;
import java.util.Date;

public class ChangePresenceDialog extends Dialog implements View.OnClickListener, DateTimeDialog.OnDateTimeDialogClickListener {

    /**
     * Position of the chosen status: 0 online, 1 away, 2 do-not-disturb.
     */
    private int selectedStatus;
    private String selectedMessage; 
    
    private LinearLayout   statusList;
    private Button         stat_but;
    private TextView       stat_but_icon;
    private View           until_text;
    private TextView       until_check;
    private View           until_contents_layout;
    private EditText       messageEditText;
    private TextView       applyButton;
    private Context        thisContext;
    private View           away;
    private View           dnd;
    private View           online;
    
    private EditText       untilDate;
    
    private Presence originalPresence;
    
    /**
     * Set to this dialog in onCreate so the anonymous touch listener can register it with the date
     * picker.
     */
    public DateTimeDialog.OnDateTimeDialogClickListener dtlistener;
    
    /**
     * Static, so a chosen time outlives the dialog; updatePresenceView overwrites it whenever a
     * presence is shown.
     */
    public static Date date;
    
    /**
     * Set in the constructor rather than on show(), and cleared in dismiss(). isShown reports
     * it.
     */
    private static boolean isShow = false;
    
    static boolean isShown() { return isShow; } 
    
    @Override 
    public void dismiss() {
        // Cleared before super.dismiss so isShown already reports false while the dialog closes.
        isShow = false;
        hideKeyboard();
        super.dismiss();
    }
    
    public ChangePresenceDialog(Context context, Presence pres) {
        super(context);
        isShow = true;
        thisContext = context;
        // Back and outside touches do not close it; within this class only the apply path calls
        // dismiss.
        setCancelable(false);
        // Requested in the constructor so it comes before setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        originalPresence = pres;
    }
    
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Guarded because dismiss can run before onCreate has bound the field.
        if (messageEditText != null)
            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actionbar_change_presence_dialog);
        getWindow().setGravity (Gravity.CENTER);
        
        dtlistener = this;
        
        statusList = (LinearLayout) findViewById(R.id.status_list);

        online = findViewById(R.id.online);
        dnd    = findViewById(R.id.dnd);
        away   = findViewById(R.id.away);
        
        online.setOnClickListener(this);
        dnd.setOnClickListener(this);
        away.setOnClickListener(this);
        
        stat_but = (Button)   findViewById(R.id.stat_but);
        stat_but.setOnClickListener(this);
        stat_but_icon = (TextView) findViewById(R.id.stat_but_icon);
        
        messageEditText = (EditText) findViewById(R.id.message_edit_text);
        
        until_check = (TextView)  findViewById(R.id.until_check);
        until_check.setOnClickListener(this);
        until_contents_layout = findViewById(R.id.until_contents_layout);
        until_text = findViewById(R.id.until_text);
        until_text.setOnClickListener(this);
        untilDate = (EditText) findViewById(R.id.until_date);

        until_contents_layout.setEnabled(true);

        // Returns true for every event, so the field never takes focus or opens the keyboard. On
        // ACTION_DOWN it switches the until option on and opens the picker seeded with the current
        // date.
        untilDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    until_check.setText("\uf046");
                    DateTimeDialog dlg = new DateTimeDialog(thisContext);
                    dlg.setOnDialogClickListener(dtlistener);
                    if (date != null) {
                        dlg.setDate(date);
                    }
                    dlg.show();
                }
                return true;
            }
        });
        
        applyButton  = (TextView) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(this);

        // The status is set first, then updatePresenceView applies the presence again, including
        // its end time and message.
        setSelectedStatus(originalPresence.getShow());
        setSelectedMessage(originalPresence.getStatus());
        updatePresenceView(originalPresence);
        
        untilDate.clearFocus();
        messageEditText.setSelection(messageEditText.getText().length());
        
        LinphoneActivity.recalcSizes(findViewById(R.id.mainTop));
    }
    
    /**
     * 1 shows away and 2 shows do-not-disturb. Any other value shows online, resets the until
     * glyph and disables the until controls, since an end time only applies to a non-online
     * status.
     */
    private void updatePresenceView(int pos) {
        if (pos == 1) {
            stat_but.setText(R.string.presence_away);
            LinphoneActivity.presenceAway(stat_but_icon, true);
            until_contents_layout.setEnabled(true);
        } else if (pos == 2) {
            stat_but.setText(R.string.presence_dnd);
            LinphoneActivity.presenceDnd(stat_but_icon, true);
            until_contents_layout.setEnabled(true);
        } else {
            until_check.setText("\uf096");
            stat_but.setText(R.string.presence_online);
            LinphoneActivity.presenceOnline(stat_but_icon);
            until_contents_layout.setEnabled(false);
        }
        // The three until controls follow the container's enabled state set just above.
        until_check.setEnabled (until_contents_layout.isEnabled());
        untilDate.setEnabled   (until_contents_layout.isEnabled());
        until_text.setEnabled  (until_contents_layout.isEnabled());
    } 
    
    private boolean isCheckUntil() {
        // The until option has no separate flag; the glyph text in until_check is its only state.
        return "\uf046".equals(until_check.getText());
    }
    
    private void updatePresenceView(Presence presence) {
        if (presence.isAway()) {
            updatePresenceView(1);
        } else if (presence.isDND()) {
            updatePresenceView(2);
        } else {
            updatePresenceView(0);
        }
        Date udate = null;
        try {
            // Any exception, including a presence without an end time, leaves udate null.
            udate = new Date(presence.getUntil().getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The until option starts on only when the presence carried an end time.
        until_check.setText(udate != null ? "\uf046" : "\uf096");
        // Defaults to one hour ahead (60 * 60 * 1000 = 3,600,000 ms), so the field is never empty;
        // the check below therefore always passes.
        if (udate == null) udate = new Date(System.currentTimeMillis() + 60 * 60 * 1000);
        if (udate != null) {
            date = udate;
            Format dateFormat = DateFormat.getDateFormat(App.getInstance().getApplicationContext());
            Format timeFormat = DateFormat.getTimeFormat(App.getInstance().getApplicationContext());
            untilDate.setText(dateFormat.format(udate) + " " + timeFormat.format(udate));
        }
        String mes = presence.getStatus();
        if (mes != null) messageEditText.setText(mes);
    }
    
    /**
     * Anything other than "dnd" or "away", including null, maps to position 0, online.
     */
    private int getStatusPosition(String show) {
        int position = 0;
        if (show != null && show.equals("dnd")) {
            position = 2;
        } else if (show != null && show.equals("away")) {
             position = 1;
        }
        return position;
    }
            
    @Override
    public void onClick(View v) {
        // The message is read on every click, before branching, so apply always sends the latest
        // text.
        hideKeyboard();
        
        selectedMessage = messageEditText.getText().toString();
        if (selectedMessage == null) selectedMessage = "";
        // Tapping the glyph or its label flips the until option; the other ids select a status,
        // which also hides the list.
        if (v.getId() == until_check.getId() || v.getId() == until_text.getId()) {
            until_check.setText(!isCheckUntil() ? "\uf046" : "\uf096");
        } else {
            if (v.getId() == online.getId()) {
                setSelectedStatus(0);
            }
            else if (v.getId() == dnd.getId()) {
                setSelectedStatus(2);
            }
            else if (v.getId() == away.getId()) {
                setSelectedStatus(1);
            }
        }
        if (v.getId() == stat_but.getId()) {
            statusList.setVisibility(View.VISIBLE);
        }
        else if (v.getId() == applyButton.getId()) {
            messageEditText.clearFocus();
            untilDate.clearFocus();
            
            hideKeyboard();
            
            // A fresh Presence is built and sent instead of editing the original.
            Presence modifiedPresence = new Presence();
            modifiedPresence.setShow(getStatusByPosition(selectedStatus));
            try {
                // The message is HTML-encoded before sending; for example, "a<b" becomes "a&lt;b".
                modifiedPresence.setStatus(TextUtils.htmlEncode(selectedMessage));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Date udate = date;
            // An end time is sent only for away or do-not-disturb with the until option on;
            // otherwise it is cleared with an empty string.
            if (selectedStatus != 0 && isCheckUntil()) {
                modifiedPresence.setUntil(udate);
            } else {
                try {
                    modifiedPresence.setUntil("");
                } catch (Exception e) {
                }
            }

            // Any location is carried over in a new PresenceLocation built from the original.
            PresenceLocation originalLocation = originalPresence.getLocation();
            if (originalLocation != null) {
                modifiedPresence.setLocation(new PresenceLocation(originalLocation));
            }
            // Without an XMPP connection nothing is sent, but the dialog still closes below.
            if (App.getInstance() != null && App.getInstance().getObserverService() != null && App.getInstance().getObserverService().isXmppConnected()) {
                try {
                    App.getInstance().getObserverService().setPresence(modifiedPresence);
                } catch (Exception e) {
                }
            }
            
            dismiss();
        }
    }
    
    /**
     * Position 0 and any unknown value give "", the online status.
     */
    private String getStatusByPosition(int pos) {
        String s = "";
        switch (pos) {
            case 2:
                s = "dnd";
                break;

            case 1:
                s = "away";
                break;
        }
        return s;
    }

    /**
     * Choosing a status also closes the list that stat_but opened.
     */
    private void setSelectedStatus(int position) {
        statusList.setVisibility(View.INVISIBLE);
        selectedStatus = position;
        updatePresenceView(position);
    }

    /**
     * Null and empty messages both leave the field blank.
     */
    private void setSelectedMessage(String msg) {
        selectedMessage = msg;
        if (msg != null && !msg.equals(""))
            messageEditText.setText(msg);
        else
            messageEditText.setText("");
    }
    
    private void setSelectedStatus(String show) {
        setSelectedStatus(getStatusPosition(show));
    }
 
    @Override
    public void onDateChanged(Date d) {
        // Formats the time with the device's date and time formats, as updatePresenceView does;
        // the until option was already switched on when the picker opened.
        date = d;
        Format dateFormat = DateFormat.getDateFormat(App.getInstance().getApplicationContext());
        Format timeFormat = DateFormat.getTimeFormat(App.getInstance().getApplicationContext());
        untilDate.setText(dateFormat.format(d) + " " + timeFormat.format(d));
    }
}
