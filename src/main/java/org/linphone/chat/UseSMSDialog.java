/*
 * Confirmation dialog that sets the inherited title and description to offer sending an SMS when
 * the presence connection is missing.
 */
package org.linphone.chat;

import android.content.Context;

import com.belribex.cti.ConfirmationDialog;

public class UseSMSDialog extends ConfirmationDialog {


    public UseSMSDialog(Context context, ConfirmationDialogListener listener) {
        super(context, listener);
        title = "No service";
        description = "Not connected to Presence Service. Check your connection and try again.\nSend sms instead ?";
    }
}
