/*
 * Warns about unsaved changes and passes the user's choice to a listener given at construction.
 * The constructor makes this dialog the click handler of its three buttons. onClick turns the
 * button constant into one listener call: positive saves, negative discards and neutral keeps
 * editing.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.soldenix.clickmobile.marsupials.R;

/**
 * Customized Dialog for discarding the user's new changes with the option of keeping them or saving them.
 */

public class DialogDiscardChanges extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Receives the button choice. It may be null, in which case every button only closes the
     * dialog, as any AlertDialog button does.
     */
    private DialogDiscardChangesListener mListener;

    public DialogDiscardChanges(Context context, DialogDiscardChangesListener listener) {
        super(context);

        mListener = listener;

        setMessage(getContext().getString(R.string.discard_changes_warning));
        setButton(Dialog.BUTTON_POSITIVE, getContext().getString(R.string.save), this);
        setButton(Dialog.BUTTON_NEUTRAL, getContext().getString(R.string.keep_editing), this);
        setButton(Dialog.BUTTON_NEGATIVE, getContext().getString(R.string.discard), this);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        if (mListener == null)
            return;

        // Each branch makes exactly one callback. Any other button constant is ignored.
        switch (whichButton) {
            case Dialog.BUTTON_POSITIVE:
                mListener.onSaveClicked();
                break;
            case Dialog.BUTTON_NEGATIVE:
                mListener.onDiscardClicked();
                break;
            case Dialog.BUTTON_NEUTRAL:
                mListener.onKeepEditingClicked();
        }
    }

    /**
     * Receives the clicks on the discard dialog's buttons.
     */
    public interface DialogDiscardChangesListener {
        void onSaveClicked();

        void onKeepEditingClicked();

        void onDiscardClicked();
    }
}
