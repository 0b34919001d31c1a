/*
 * Reports a failed server sync for a DAOObject through the DialogDisplayDAOObject base, with a
 * More/Less button that toggles the error text view. The constructor adds the neutral button with
 * an empty listener only so that the button exists. show then replaces its click handling, so
 * pressing it flips the state instead of closing the dialog.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.R;

public class SyncToServerFailedDialog extends DialogDisplayDAOObject implements View.OnClickListener {
    private static final String TAG = "SyncToServerFailed";
    /**
     * True while the next press should reveal the error text and relabel the button Less. False
     * while the next press should hide the text again.
     */
    private Boolean moreState = true;

    public SyncToServerFailedDialog(Context context, FragmentManager fragmentManager, DAOObject daoObject) {
        super(context, fragmentManager, daoObject);
        setButton(BUTTON_NEUTRAL, getContext().getString(R.string.more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        getErrorTextView().setText(context.getString(R.string.generic_server_error));
    }

    private void setNeutralButtonText(int more) {
        getButton(BUTTON_NEUTRAL).setText(getContext().getString(more));
    }


    @Override
    public void show() {
        super.show();
        getButton(BUTTON_NEUTRAL).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (moreState) {
            getErrorTextView().setVisibility(View.VISIBLE);
            setNeutralButtonText(R.string.less);
            moreState = false;
        } else {
            getErrorTextView().setVisibility(View.GONE);
            setNeutralButtonText(R.string.more);
            moreState = true;
        }
    }
}
