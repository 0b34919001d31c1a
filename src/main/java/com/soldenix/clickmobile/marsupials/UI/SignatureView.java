/*
 * A form field that shows a captured signature, or a "tap here to sign" prompt when there is none,
 * and notifies a listener when the user signs or deletes. Tapping the prompt, or choosing position
 * 0 in the long-press menu, opens SignatureDialog; confirming draws the signature into the
 * SignatureDrawer, and a posted updateValue then checks the length limit and reports the change.
 * The drawer added in init is only a placeholder: the first layout callback measures its width,
 * replaces it with one sized from that width, then replays the values queued in mPendingActions.
 * Until that callback runs, setValue only records and queues. getValue always reads the drawer,
 * while isEmpty reads originalValue.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.dialogs.SignatureDialog;

import java.util.Stack;

public class SignatureView extends RelativeLayout implements IPropertyView<String> {

	private static final String TAG = "SignatureView";
	PropertyTitle mTitle;
	RelativeLayout mContentContainer;
	TextView mTapHereToSign;
	private ErrorTextView mErrorTextView;
	AppCompatImageView mIcon;
	SignatureDrawer mSignatureDrawer;
	/**
	 * Measured width of the placeholder drawer, set in the layout callback; it stays 0 until then
	 * and is handed to SignatureDialog as the drawing width.
	 */
	private int signatureWidth;
	/**
	 * Last value given to setValue or handleSetValue; isEmpty and the no-queue branch of the
	 * layout callback read it, so it is valid even before layout.
	 */
	String originalValue;
	/**
	 * Upper bound on the length of the getValue string; updateValue clears a longer signature. The
	 * default leaves signatures unlimited.
	 */
	int mMaxLength=Integer.MAX_VALUE;

	/**
	 * False until the layout callback has rebuilt the drawer; while false, setValue queues instead
	 * of drawing.
	 */
	private volatile boolean isSignatureHeightCalculated = false;
	/**
	 * Holds setValue calls made before layout. The layout callback drains it oldest first, so
	 * setValue calls run in call order and the latest value is the one left shown.
	 */
	private volatile Stack<Runnable> mPendingActions =new Stack<>();
	/**
	 * Size passed to SignatureDrawer.getData in getValue, and the fallback aspect ratio when the
	 * value is empty.
	 */
	Size mSignatureSize;
	/**
	 * Width divided by height of the signature, used to derive drawer height from view width:
	 * 400x200 gives 2.0, so a 900 px wide view gets a 450 px drawer.
	 */
	float mSignatureWidthRatio;
	/**
	 * Receives value changes from updateValue; nulled in onDetachedFromWindow.
	 */
	SignatureViewListener mListener;
	/**
	 * The long-press options dialog, kept so onDetachedFromWindow can dismiss it.
	 */
	private Dialog mRetakeAlertDialog;

	private int itemEndPadding;
	private int itemStartPadding;
	private int itemMarginUpDown;
	/**
	 * Only this constructor sets mSignatureSize, the ratio and mListener.
	 */
	public SignatureView(Context context, Size signatureSize,SignatureViewListener listener) {
		super(context);
		mSignatureSize=signatureSize;
		// The cast to float matters: 300/200 in int arithmetic gives 1, while this gives 1.5.
		mSignatureWidthRatio = (float)signatureSize.getWidth() /mSignatureSize.getHeight();
		mListener=listener;
		init();
	}

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init(){
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		itemMarginUpDown = (int) getResources().getDimension(R.dimen.form_mv_item_padding_up_down);
		itemStartPadding = (int) getResources().getDimension(R.dimen.default_margin);
		itemEndPadding = (int) getResources().getDimension(R.dimen.default_margin);


		// title
		mTitle=new PropertyTitle(getContext());
		// The id must be set before the BELOW rules that follow reference it.
		mTitle.setId(R.id.signature_title);
		mTitle.setPaddingRelative(itemStartPadding, 0, itemEndPadding, 0);
		addView(mTitle);

		// content
		mContentContainer = new RelativeLayout(getContext());
		mContentContainer.setId(R.id.signature_content);

		int padding = (int)getResources().getDimension(R.dimen.form_signature_content_padding);
		mContentContainer.setPadding(0,padding,0,padding);
		mContentContainer.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Returning false leaves the long press unconsumed, so an empty field shows no
				// menu.
				if (mSignatureDrawer.isEmpty()) {
					return false;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(mTitle.getNameText());
				builder.setItems(R.array.signature_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						// Positions 0 and 1 of R.array.signature_options are handled; any other
						// position does nothing.
						switch (i) {
							case 0:
								showSignatureDialog();
								break;
							case 1:
								AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(getContext());
								confirmationDialog.setMessage(R.string.signature_delete_confirmation_msg);
								confirmationDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Whichever updateValue branch runs here clears the field
										// and reports "" to the listener, so the current value
										// passed as old value is not forwarded.
										SignatureView.this.updateValue("", SignatureView.this.getValue());
									}
								});
								confirmationDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {

									}
								});
								confirmationDialog.create().show();
								break;
						}
					}
				});
				// Kept so the dialog can be closed if the view is detached while it is open.
				mRetakeAlertDialog = builder.show();
				return true;
			}
		});
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(BELOW, mTitle.getId());
		lp.topMargin=itemMarginUpDown;
		lp.setMarginStart(itemStartPadding);
		mContentContainer.setLayoutParams(lp);
		addView(mContentContainer);


		mTapHereToSign=new TextView(getContext());
		mTapHereToSign.setId(R.id.tap_here_to_sign);
		mTapHereToSign.setText(R.string.tap_here_to_sign);
		mTapHereToSign.setTextAppearance(R.style.propertyText);
        LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The prompt takes the same place under the title as the content container; handleSetValue
        // always shows exactly one of them.
        lp2.addRule(ALIGN_PARENT_START);
        lp2.addRule(BELOW, mTitle.getId());
        lp2.setMarginStart(itemStartPadding);
		mTapHereToSign.setLayoutParams(lp2);
		mTapHereToSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSignatureDialog();
			}
		});
		addView(mTapHereToSign);

		mErrorTextView = new ErrorTextView(getContext());
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(BELOW, R.id.tap_here_to_sign);
		layoutParams.addRule(ALIGN_START, R.id.tap_here_to_sign);
		mErrorTextView.setLayoutParams(layoutParams);
		addView(mErrorTextView);



		mIcon= new AppCompatImageView(getContext());
		int iconWidth = (int) getResources().getDimension(R.dimen.form_field_icon_size);
		LayoutParams lpIcon = new LayoutParams(iconWidth, iconWidth);
		lpIcon.setMarginEnd(itemEndPadding);
		// Only the end alignment is set here; handleSetValue adds either CENTER_VERTICAL or
		// ALIGN_PARENT_TOP depending on whether a signature is shown.
		lpIcon.addRule(ALIGN_PARENT_END);
		mIcon.setLayoutParams(lpIcon);
		addView(mIcon);



		//draw
		mSignatureDrawer = new SignatureDrawer(getContext());
		mSignatureDrawer.setId(R.id.signature_drawer);
		// Fixed 50 px height; only its measured width is used, as the layout callback discards
		// this drawer.
		RelativeLayout.LayoutParams lpDrawer = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,50);
		mSignatureDrawer.setLayoutParams(lpDrawer);
		// Both this drawer and its replacement stay disabled; new signatures come only from
		// SignatureDialog.
		mSignatureDrawer.setEnabled(false);
		mSignatureDrawer.setBackgroundResource(R.drawable.shape_rounded_rect);
		mContentContainer.addView(mSignatureDrawer);
		if (mSignatureDrawer.getViewTreeObserver().isAlive())
			mSignatureDrawer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int mSignatureWidth = mSignatureDrawer.getMeasuredWidth();
					signatureWidth = mSignatureWidth;
					// Removing the listener makes the rebuild run once; left in place, each layout
					// pass would recreate the drawer and replay values.
					mSignatureDrawer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					mContentContainer.removeView(mSignatureDrawer);

					// replace the drawer with one sized to the measured width
					mSignatureDrawer = new SignatureDrawer(getContext());
					mSignatureDrawer.setId(R.id.signature_drawer);
					// Height comes from this view's width, not the drawer's: a 1000 px wide view
					// with ratio 2.5 gives 400 px.
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(mSignatureWidth,getSignatureHeight());
					mSignatureDrawer.setLayoutParams(lp2);
					mSignatureDrawer.setEnabled(false);
					mSignatureDrawer.setBackgroundResource(R.drawable.shape_rounded_rect);
					mContentContainer.addView(mSignatureDrawer);

					if(mPendingActions.isEmpty()){
						// The new drawer is blank, so the last known value is drawn again; a null
						// or empty value shows the prompt instead.
						handleSetValue(originalValue);
					}else{
						while (!mPendingActions.isEmpty()){
							mPendingActions.remove(0).run();
						}
					}
					// Set only after draining, so later setValue calls skip the queue and draw at
					// once.
					isSignatureHeightCalculated=true;
				}
			});
	}

	private void showSignatureDialog() {
		// Before the first layout, signatureWidth is still 0.
		new SignatureDialog(getContext(), mTitle.getNameText(), signatureWidth, getSignatureHeight(), new SignatureDialog.SignatureDialogListener() {
			@Override
			public Size getTargetSize() {
				return new Size(signatureWidth, getSignatureHeight());
			}

			@Override
			public void onSignatureDialogConfirm(SignatureDrawer data, String signature) {
				try {
					// Read before setValue redraws the drawer, so it holds the previous signature.
					final String oldSignature = getValue();
					setValue(signature);
					// The posted updateValue runs later on the UI thread, after this callback
					// returns; it reads the newly drawn value through getValue.
					post(new Runnable() {
						@Override
						public void run() {
							updateValue(signature, oldSignature);
						}
					});
				} catch (Exception e) {
					// A failure is printed and swallowed; setValue may already have redrawn the
					// field.
					e.printStackTrace();
				}
			}

			@Override
			public void onSignatureDialogCancel() {

			}
		}).show();
	}

	/**
	 * Chooses among three outcomes: stored value longer than mMaxLength shows a toast, clears and
	 * reports ""; a non-empty signature within limit is set again and reports oldSignature; null
	 * or empty clears and reports "". For example, with mMaxLength 1000 a 1500-character value is
	 * cleared.
	 */
	private void updateValue(@Nullable String signature, @Nullable String oldSignature) {
		String storedSignature = getValue();
  		// The check uses the value held now, which a confirmed signature has already replaced.
  		if (storedSignature != null && mMaxLength < storedSignature.length()) {
			Toast.makeText(getContext(), R.string.signature_is_larger_then_limit, Toast.LENGTH_LONG).show();
			setValue("");
			mListener.onSignatureViewValueChanged(this, "");
		} else if (signature != null && !signature.isEmpty()) {
			setValue(signature);
			mListener.onSignatureViewValueChanged(this, oldSignature);
		} else {
			setValue("");
			mListener.onSignatureViewValueChanged(this, "");
		}
	}

	public void setName(String name){
		mTitle.setName(name);
	}

	@Override
	public void loadData() {
	}


	public void setMaxLength(int mMaxLength){
		this.mMaxLength=mMaxLength;
	}

	@Override
	public String getValue() {
		String signatureAsBase64="";
		String valueWithLines="";
		try {
			valueWithLines = mSignatureDrawer.getData(mSignatureSize);
			if (valueWithLines != null) {
				signatureAsBase64 = valueWithLines.replace("\n", "");
			}
		}catch ( Exception e){
			e.printStackTrace();
			signatureAsBase64 = valueWithLines;
		}

		return signatureAsBase64;
	}

	@Override
	public void setValue(String value) {


		if(isSignatureHeightCalculated){
			handleSetValue(value);
		}else{
			// Recorded at once so isEmpty reflects the value before the queued draw runs.
			originalValue=value;
			mPendingActions.add(new Runnable() {
				@Override
				public void run() {
					handleSetValue(value);
				}
			});
		}


	}




	/**
	 * Records the value, resizes the drawer to its aspect ratio, then either shows and draws the
	 * signature with the icon at the top, or shows the prompt, centres the icon and clears the
	 * drawer.
	 */
	private void handleSetValue(String value){
		this.originalValue=value;
		updateSignatureSize(value);

		if(value!=null && !value.isEmpty()){
			mTapHereToSign.setVisibility(GONE);
			mContentContainer.setVisibility(VISIBLE);
			((RelativeLayout.LayoutParams)mIcon.getLayoutParams()).removeRule(CENTER_VERTICAL);
			((RelativeLayout.LayoutParams)mIcon.getLayoutParams()).addRule(ALIGN_PARENT_TOP);
			try {

				// Draw failures are printed and swallowed; visibility and icon rules are already
				// applied.
				mSignatureDrawer.draw(value);
			}catch (Exception e){
				e.printStackTrace();
			}

		}else{
			mTapHereToSign.setVisibility(VISIBLE);
			mContentContainer.setVisibility(GONE);
			((RelativeLayout.LayoutParams)mIcon.getLayoutParams()).removeRule(ALIGN_PARENT_TOP);
			((RelativeLayout.LayoutParams)mIcon.getLayoutParams()).addRule(CENTER_VERTICAL);
			mSignatureDrawer.clear();
		}
	}

	/**
	 * The ratio comes from the size SignatureDataProcessor extracts from the value, or from
	 * mSignatureSize when the value is empty; for 600x300 and a 900 px wide view the drawer
	 * becomes 450 px tall. Any failure is logged and the height left unchanged.
	 */
	private void updateSignatureSize(String signatureValue) {
		try {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSignatureDrawer.getLayoutParams();
			if (signatureValue != null && !signatureValue.isEmpty()) {
				Size signatureSize = new SignatureDrawer.SignatureDataProcessor().extractSize(signatureValue);
				mSignatureWidthRatio = (float) signatureSize.getWidth() / signatureSize.getHeight();
			} else {
				mSignatureWidthRatio = (float) mSignatureSize.getWidth() / mSignatureSize.getHeight();
			}
			layoutParams.height = getSignatureHeight();
			mSignatureDrawer.setLayoutParams(layoutParams);
		} catch (Exception e) {
			LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "update signature height failed: " + e);
		}
	}

	@Override
	public void setMandatory(boolean isMandatory) {
		mTitle.setMandatory(isMandatory);
	}

	@Override
	public boolean isEmpty() {
		// Based on the last value set, not on the drawer contents, so it answers correctly before
		// layout.
		return originalValue==null || originalValue.isEmpty();
	}

	@Override
	public void highlightMandatory(boolean highlight) {
		if(highlight){
			mErrorTextView.showMandatoryMessage(mTitle.getNameText());
		}else{
			mErrorTextView.hide();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mTapHereToSign.setTextColor(PropertyView.getTextColor(getContext(), enabled));
		mTapHereToSign.setEnabled(enabled);
		mIcon.setColorFilter(PropertyView.getIconColor(getContext(), enabled));
		mContentContainer.setEnabled(enabled);
		mTitle.setEnabled(enabled);
	}

	@Override
	public boolean hasValidValue() {
		// The length limit is enforced in updateValue instead, so this check always passes.
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Nulled on detach so the listener is not held after the view leaves the window.
		mListener=null;
		if (mRetakeAlertDialog != null && mRetakeAlertDialog.isShowing()) {
			mRetakeAlertDialog.dismiss();
		}
	}

	public void setIcon(@DrawableRes int icon) {
		// Zero or negative ids are ignored and the current image is kept.
		if (icon > 0) {
			mIcon.setImageResource(icon);
		}
	}

	public interface SignatureViewListener {
		/**
		 * oldValue is the signature before a confirmed change, or "" when the field was cleared.
		 */
		void onSignatureViewValueChanged(SignatureView view, @Nullable String oldValue);
	}


	private int getSignatureHeight() {
		// Truncated to int; getWidth is 0 before layout, which gives height 0.
		return (int) (getWidth() / mSignatureWidthRatio);
	}
}
