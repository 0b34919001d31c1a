/*
 * Asks for confirmation before a delete and forwards the answer to a listener. The positive Delete
 * button calls onDeleteClicked and the negative Cancel button calls onCancelClicked, both routed
 * through this dialog's onClick.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.soldenix.clickmobile.marsupials.R;

/**
 * Customized Dialog for asking the user if he surely wants to delete the current DAO.
 */

public class DialogSureDelete extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * It may be null; then both buttons only close the dialog without any callback.
     */
    private DialogSureDeleteChangesListener mListener;

    public DialogSureDelete(Context context, DialogSureDeleteChangesListener listener) {
        super(context);

        mListener = listener;

        setMessage(getContext().getString(R.string.sure_delete_changes_warning));
        setButton(Dialog.BUTTON_POSITIVE, getContext().getString(R.string.delete), this);
        setButton(Dialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        if (mListener == null)
            return;

        // Button constants other than these two produce no callback.
        switch (whichButton) {
            case Dialog.BUTTON_POSITIVE:
                mListener.onDeleteClicked();
                break;
            case Dialog.BUTTON_NEGATIVE:
                mListener.onCancelClicked();
        }
    }

    /**
     * Receives the clicks on the delete dialog's buttons.
     */
    public interface DialogSureDeleteChangesListener {
        void onCancelClicked();

        void onDeleteClicked();
    }
}
