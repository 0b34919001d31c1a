/*
 * Shows a signing area with a hint over it and Cancel, Retake and Save buttons, and hands the
 * drawn signature to a listener. SignatureDrawer reports the start and end of each stroke back
 * here, and the dialog toggles the hint and the Retake and Save buttons to match. show re-wires
 * Retake so that it clears the drawing without closing the dialog. Save asks the listener for a
 * target size before it requests the drawer's data.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.Automation;
import com.soldenix.clickmobile.marsupials.Device.Units;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.SignatureDrawer;

/**
 * Displays a view used to capture a user signature.
 */

public class SignatureDialog extends AlertDialog implements DialogInterface.OnClickListener,
        View.OnClickListener, SignatureDrawer.SignatureDrawerListener {

    private SignatureDialogListener mSignatureDialogListener;

    private SignatureDrawer mSignatureDrawer;
    private TextView mHint;


    public SignatureDialog(Context context, String dialogTitle, int width, int height, SignatureDialogListener listener) {
        super(context);
        mSignatureDialogListener = listener;

        // The drawer and the hint are both centred in the same RelativeLayout, and the hint is
        // added last. The hint text therefore lies over the signing area until a stroke starts.
        RelativeLayout parentLayout = new RelativeLayout(getContext());
        parentLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

        mSignatureDrawer = new SignatureDrawer(getContext());
        // The signing area takes the caller's width and height exactly.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.topMargin = Units.pxToDp(8);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSignatureDrawer.setLayoutParams(params);
        mSignatureDrawer.setSignatureDrawerListener(this);
        mSignatureDrawer.setBackgroundResource(R.color.gray_lite);
        parentLayout.addView(mSignatureDrawer);

        mHint = new TextView(getContext());
        mHint.setText(R.string.sign_here);
        mHint.setTextColor(Color.WHITE);
        mHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mHint.setLayoutParams(layoutParams);
        parentLayout.addView(mHint);

        setTitle(dialogTitle);
        setView(parentLayout);
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), this);
        setButton(BUTTON_NEUTRAL, getContext().getString(R.string.retake), this);
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.save), this);
    }

    @Override
    public void show() {
        super.show();

        // The buttons exist only once the dialog is shown. Replacing Retake's click listener here
        // bypasses the standard handler, so pressing Retake calls onClick(View) and keeps the
        // dialog open.
        getButton(BUTTON_NEUTRAL).setOnClickListener(this);
        Automation.setDescription(getButton(BUTTON_NEUTRAL), "signature_retake");
        Automation.setDescription(getButton(BUTTON_NEGATIVE), "signature_cancel");
        Automation.setDescription(getButton(BUTTON_POSITIVE), "signature_save");
        // Any exception from draw is only printed, so the dialog still finishes showing.
        try {
            mSignatureDrawer.draw("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The window attributes are set after show, so the dialog spans the full width and its
        // height fits its content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        // Only Save and Cancel arrive here, because Retake's listener was replaced in show. A
        // failure while fetching the data or in the callback is printed, and the dialog still
        // closes.
        switch (whichButton) {
            case BUTTON_POSITIVE:
                try {
                    mSignatureDialogListener.onSignatureDialogConfirm(mSignatureDrawer, mSignatureDrawer.getData(mSignatureDialogListener.getTargetSize()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BUTTON_NEGATIVE:
                mSignatureDialogListener.onSignatureDialogCancel();
        }
    }

    @Override
    public void onClick(View view) {
        mSignatureDrawer.clear();
        mHint.setVisibility(View.VISIBLE);

        getButton(BUTTON_NEUTRAL).setEnabled(false);
        getButton(BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void onStartDrawing(SignatureDrawer signatureDrawer) {
        mHint.setVisibility(View.GONE);
    }

    @Override
    public void onStopDrawing(SignatureDrawer signatureDrawer) {
        // A drawer that is still empty after a stroke is handled like a blank one: the hint is
        // shown and Retake and Save are disabled. Otherwise both buttons are enabled.
        if (signatureDrawer.isEmpty()) {
            mHint.setVisibility(View.VISIBLE);

            getButton(BUTTON_NEUTRAL).setEnabled(false);
            getButton(BUTTON_POSITIVE).setEnabled(false);
        } else {
            mHint.setVisibility(View.GONE);
            getButton(BUTTON_NEUTRAL).setEnabled(true);
            getButton(BUTTON_POSITIVE).setEnabled(true);
        }
    }

    public interface SignatureDialogListener {

        Size getTargetSize();

        void onSignatureDialogCancel();

        void onSignatureDialogConfirm(SignatureDrawer signatureDrawer, String data);
    }
}
