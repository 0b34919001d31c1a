/*
 * Tells the user that the entity schema has changed. It inserts a caller-supplied text into a
 * formatted message and shows a single OK button whose handler does nothing, so the button just
 * closes the dialog.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.soldenix.clickmobile.marsupials.R;

/**
 * A dialog to inform the user that the entity schema has changed.
 */
public class DialogSchemaChanged extends AlertDialog {

    public DialogSchemaChanged(Context context, String msg) {
        super(context);
        setTitle(R.string.dialog_schema_changed_title);
        setMessage(String.format(getContext().getString(R.string.dialog_schema_changed_msg), msg));
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
    }

    public DialogSchemaChanged(Context context) {
        // Formats the message with an empty string in place of the detail text.
        this(context, "");
    }
}
