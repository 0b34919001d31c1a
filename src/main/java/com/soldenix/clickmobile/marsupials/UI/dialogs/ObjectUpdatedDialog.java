/*
 * Shows a notice that cannot be cancelled, saying an object was updated or deleted; the title and
 * message follow the deleted flag. Callers add buttons through setPositiveButton and
 * setNegativeButton using string resource ids. They may also keep a hasChanges flag on the dialog,
 * which the dialog never reads itself.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.soldenix.clickmobile.marsupials.R;

/**
 * Dialog that informs the user that an object has been updated/deleted.
 */

public class ObjectUpdatedDialog extends AlertDialog {

    private boolean isDeleted;
    private boolean hasChanges;

    public ObjectUpdatedDialog(Context context, boolean isDeleted) {
        super(context);
        setObjectDeleted(isDeleted);
        // Back presses and outside touches cannot close the dialog, so the user must answer
        // through one of the buttons the caller adds.
        setCancelable(false);
    }

    public void setPositiveButton(int txtResId, DialogInterface.OnClickListener onClickListener) {
        setButton(BUTTON_POSITIVE, getContext().getString(txtResId), onClickListener);
    }

    public void setNegativeButton(int txtResId, DialogInterface.OnClickListener onClickListener) {
        setButton(BUTTON_NEGATIVE, getContext().getString(txtResId), onClickListener);
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * It can be called again after construction to switch the title and message between the
     * deleted and updated texts.
     */
    public void setObjectDeleted(boolean deleted) {
        isDeleted = deleted;
        if (isDeleted) {
            setTitle(R.string.dialog_item_deleted_title);
            setMessage(getContext().getString(R.string.dialog_item_deleted_msg));
        } else {
            setTitle(R.string.dialog_item_updated_title);
            setMessage(getContext().getString(R.string.dialog_item_updated_msg));
        }
    }

    public boolean isHasChanges() {
        return hasChanges;
    }

    public void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }
}
