/*
 * Confirmation dialog that sets only the inherited title and description fields, asking whether to
 * send a regular GSM SMS when messaging is unreachable.
 */
package org.linphone.chat;

import android.content.Context;

import com.belribex.cti.ConfirmationDialog;

public class UseRegularSMSDialog extends ConfirmationDialog {

    public UseRegularSMSDialog(Context context, ConfirmationDialogListener listener) {
        super(context, listener);
        title = "No service";
        description = "Messaging Service not reachable, check your internet connection or firewall blocks. Send a regular (GSM) sms instead ?";
    }
}
