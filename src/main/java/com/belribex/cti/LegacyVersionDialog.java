/*
 * Presets the inherited title and description with a notice that the PBX version is too old.
 */
package com.belribex.cti;

import android.content.Context;

public class LegacyVersionDialog extends NotificationDialog {
    public LegacyVersionDialog(Context context) {
        super(context);

        title = "Unsupported version";
        description = "Upgrade the PBX at least to version 3.16.X to use this application.";
    }
}
