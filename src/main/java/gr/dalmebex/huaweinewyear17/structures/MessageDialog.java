/*
 * A full-screen translucent dialog that shows an optional HTML-formatted title, a message and up
 * to two buttons, set through chainable with... methods. Those methods only store fields. No view
 * changes until display() posts bindContent to the UI thread. bindContent fills the views, wires
 * the clicks, shows the window if it is hidden, gives both buttons the same width and plays an
 * entry animation. Calling display() again rebinds the current fields without calling show() a
 * second time.
 */
package gr.dalmebex.huaweinewyear17.structures;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import gr.dalmebex.huaweinewyear17.R;
import gr.dalmebex.huaweinewyear17.utils.AppUtils;

public class MessageDialog extends Dialog {

	/**
	 * Both buttons dismiss by default unless an overload that takes dismissOnClick passes false.
	 */
	private boolean dismissOnPositive = true;
    private boolean dismissOnNegative = true;
	/**
	 * Defaults to false, so the Back key does not close the dialog unless withCancelable(true) is
	 * called.
	 */
	private boolean cancelable;
	private String title;
	private String message;
	private String positiveText;
	private String negativeText;
	private Runnable positiveAction;
	private Runnable negativeAction;

	public MessageDialog(Context context, String title, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		init(context);
		withTitle(title).withMessage(message);
	}

	private void init(final Context context) {
		try{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dialog_base;
		setContentView(R.layout.dialog_message);
		// Side padding is 5% of the screen width up to XHIGH density (320 dpi) and 15% above it;
		// for example, a 1080 px wide screen at 480 dpi gets 162 px on each side.
		int padding = (int) ((AppUtils.densityDpi <= DisplayMetrics.DENSITY_XHIGH ? 0.05f : 0.15f) * AppUtils.screenWidth);
		dialog_base = findViewById(R.id.dialog_base);
		dialog_base.setPadding(padding, 0, padding, 0);
		}catch(Exception e){AppUtils.logError(e);}
	}

	private void onPositiveClick(Runnable closeAction, View view) {
		// The dialog is dismissed before the action runs.
		if (dismissOnPositive) closeAction.run();
		if (positiveAction != null) this.positiveAction.run();
	}

	private void bindContent() {
		try{
			View dialog_box;
			TextView dialog_title;
			TextView dialog_message;
			TextView dialog_button_negative;
			TextView dialog_button_positive;

			dialog_box = findViewById(R.id.dialog_box);
			dialog_title = findViewById(R.id.dialog_title);
			dialog_message = findViewById(R.id.dialog_message);
			dialog_button_negative = findViewById(R.id.dialog_button_negative);
			dialog_button_positive = findViewById(R.id.dialog_button_positive);

            Runnable closeAction = this::dismissDialog;

			// A null title clears the text and hides the title view; a null message clears the
			// text but leaves its view visible.
			dialog_title.setText(title == null ? null : Html.fromHtml(title));
			dialog_title.setVisibility(title == null ? View.GONE : View.VISIBLE);

			dialog_message.setText(message == null ? null : Html.fromHtml(message));
			
			// A null label hides the button.
			dialog_button_negative.setVisibility(negativeText == null ? View.GONE : View.VISIBLE);
			dialog_button_negative.setText(negativeText == null ? negativeText
					: Html.fromHtml(negativeText));
			// The listener is null only when there is no action and the click would not dismiss,
			// so a visible button with that setup does nothing.
			dialog_button_negative.setOnClickListener(negativeAction == null && !dismissOnNegative ? null :
					view -> onNegativeClick(closeAction, view)
			);

			dialog_button_positive.setVisibility(positiveText == null ? View.GONE : View.VISIBLE);
			dialog_button_positive.setText(positiveText == null ? positiveText
					: Html.fromHtml(positiveText));
			dialog_button_positive
					.setOnClickListener(positiveAction != null || dismissOnPositive ? view -> onPositiveClick(closeAction, view) : null);

			// The spacer between the buttons shows only when both buttons are visible.
			findViewById(R.id.dialog_button_space).setVisibility(
					negativeText == null || positiveText == null ? View.GONE : View.VISIBLE);

			// The window size from AppUtils is applied only on the first show; later display()
			// calls just rebind.
			if (!isShowing()) {
				show();
				getWindow().setLayout(AppUtils.dialogWidth, AppUtils.dialogHeight);
			}

			// Fix buttons widths
			if (null != this.negativeText && null != this.positiveText) {
				dialog_button_negative.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog_button_positive.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Both buttons take the wider measured width; for example, widths of 200 and 260
				// set both to 260.
				final int w = Math.max(dialog_button_negative.getMeasuredWidth(), dialog_button_positive.getMeasuredWidth());
				dialog_button_negative.getLayoutParams().width = w;
				dialog_button_positive.getLayoutParams().width = w;
				dialog_button_negative.requestLayout();
				dialog_button_positive.requestLayout();
			}

			// do Some Animation
			ObjectAnimator.ofFloat(dialog_box, "rotationX", 90, 0).setDuration(450).start();
			// The fade (600 ms) runs alongside the flip from 90 degrees (450 ms), so it finishes
			// after the rotation.
			ObjectAnimator.ofFloat(dialog_box, "alpha", 0, 1).setDuration(600).start();

			// Applied on every bind, so a withCancelable change takes effect on the next
			// display().
			setCancelable(cancelable);
		}
		catch(Exception e){AppUtils.logError(e);}
	}

    private void onNegativeClick(Runnable closeAction, View view) {
        if (dismissOnNegative) closeAction.run();
        if (negativeAction != null) this.negativeAction.run();
    }

    private void dismissDialog() {
		dismiss();
	}

	public MessageDialog withTitle(String title) {
		this.title = title;
		return this;
	}

	public MessageDialog withMessage(String message) {
		this.message = message;
		return this;
	}

	/**
	 * Only the label changes; the current action and dismiss flag stay.
	 */
	public MessageDialog withPositiveText(String text) {
		return withPositiveButton(text, positiveAction, dismissOnPositive);
	}

	public MessageDialog withNegativeText(String text) {
		return withNegativeButton(text, negativeAction, dismissOnNegative);
	}

	public MessageDialog withPositiveButton(String text, Runnable action) {
		return withPositiveButton(text, action, dismissOnPositive);
	}

    /**
     * Null text hides this button at the next display(), even if an action is set.
     */
    public MessageDialog withPositiveButton(String text, Runnable action, boolean dismissOnClick) {
        this.positiveText = text;
        this.positiveAction = action;
        this.dismissOnPositive = dismissOnClick;
        return this;
    }

    public MessageDialog withNegativeButton(String text, Runnable action) {
        return withNegativeButton(text, action, dismissOnNegative);
    }

    public MessageDialog withNegativeButton(String text, Runnable action, boolean dismissOnClick) {
        this.negativeText = text;
        this.negativeAction = action;
        this.dismissOnNegative = dismissOnClick;
        return this;
    }

	public MessageDialog withCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	/**
	 * Binding and showing are posted through AppUtils.runOnUi, so display() may be called
	 * from other threads.
	 */
	public void display() {
		AppUtils.runOnUi(() -> bindContent());
	}
}
