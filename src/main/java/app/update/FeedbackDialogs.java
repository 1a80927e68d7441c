/*
 * Builds the feedback UI. An options dialog leads either to a form that sends feedback through
 * FeedbackHelper, or to a dialog that shows a feedback URL as a QR code. The form validates input,
 * locks itself while a send is in flight, and then swaps to a done view or shows an error mapped
 * from the SubmitResult. Window sizing depends on the smallest screen width: below 600dp the form
 * fills the window, otherwise the width is clamped between 280dp and 760dp.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.theme.ThemeButtons;

import qrcode.QrEncoder;

abstract class FeedbackDialogs {
	/**
	 * Empty parts are skipped and the separator goes only between kept parts: "", "A", "B" gives
	 * "A · B".
	 */
	private static void appendPart(StringBuilder output, String part) {
		if (part.isEmpty()) return;
		if (output.length() > 0) output.append(" · ");
		output.append(part);
	}

	// On small screens the dialog is stretched over the whole window.
	private static void fitDialogWindow(
		Activity activity,
		AlertDialog dialog,
		View content
	) {
		// Larger screens keep a floating dialog sized by width alone.
		if (!isSmallScreen(activity)) {
			sizeDialogWindow(activity, dialog);
			return;
		}

		Window window = dialog.getWindow();
		if (window == null) return;
		// Filling the whole window, the dialog gets the theme's colorBackground as its window
		// background and 16dp of bottom padding.
		window.setBackgroundDrawable(new ColorDrawable(MdThemeUtils.resolveColorAttr(
			activity,
			android.R.attr.colorBackground
		)));
		window.getDecorView().setPadding(0, 0, 0, dpToPx(activity, 16));
		// -1 is MATCH_PARENT for both dimensions; 16 is SOFT_INPUT_ADJUST_RESIZE, so the keyboard
		// shrinks the window instead of covering the fields.
		window.setLayout(-1, -1);
		window.setSoftInputMode(16);
		// The AppCompat panels wrapping the custom view must also match their parent, or the
		// content's match_parent stays bounded by wrap-content ancestors.
		matchParent(window.findViewById(androidx.appcompat.R.id.parentPanel));
		matchParent(window.findViewById(androidx.appcompat.R.id.contentPanel));
		matchParent(window.findViewById(androidx.appcompat.R.id.customPanel));
		matchParent(content);
		// Height 0 with weight 1 lets these views take the remaining vertical space inside their
		// LinearLayout.
		fillWeight(content.findViewById(Ids.formGroup));
		fillWeight(content.findViewById(Ids.messageLabel));
		// Applies the changed layout params, since the dialog is already showing when this runs.
		window.getDecorView().requestLayout();
	}

	/**
	 * Width is max(min(760dp, screen - 32dp), 280dp). At density 1, a 1000px screen gives 760,
	 * while a 300px screen gives min 268 raised to 280, so the floor can exceed the screen minus
	 * its margins. -2 is WRAP_CONTENT.
	 */
	private static void sizeDialogWindow(Activity activity, AlertDialog dialog) {
		Window window = dialog.getWindow();
		if (window == null) return;
		int margin = dpToPx(activity, 16);
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int contentWidth = Math.min(dpToPx(activity, 760), screenWidth - 2 * margin);
		int width = Math.max(contentWidth, dpToPx(activity, 280));
		window.setLayout(width, -2);
		window.setSoftInputMode(16);
	}

	// Hides the spacer and centers the buttons at the bottom of the button bar.
	private static void adjustButtonBar(Activity activity, AlertDialog dialog) {
		ThemeButtons.styleDialogButton(activity, dialog, 0);

		// -1 is BUTTON_POSITIVE and 8 is View.GONE.
		View positive = dialog.getButton(-1);
		View divider = dialog.findViewById(androidx.appcompat.R.id.spacer);
		if (divider != null) divider.setVisibility(8);
		// If the button's parent is not a LinearLayout, only the spacer is hidden.
		if (!(positive.getParent() instanceof LinearLayout)) return;
		LinearLayout buttons = (LinearLayout) positive.getParent();
		// 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL.
		buttons.setGravity(81);
		buttons.setPadding(
			buttons.getPaddingLeft(),
			buttons.getPaddingTop(),
			buttons.getPaddingRight(),
			buttons.getPaddingBottom() + dpToPx(activity, 8)
		);
	}

	/**
	 * The cast truncates: 8dp at density 2.625 is 21.0 and gives 21, while 3dp gives 7.875 and
	 * becomes 7.
	 */
	private static int dpToPx(Activity activity, int dp) {
		return (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			dp,
			activity.getResources().getDisplayMetrics()
		);
	}

	/**
	 * ACCEPTED has no case and would fall to failedMessage, but the form calls this only for other
	 * results.
	 */
	private static int errorMessageFor(FeedbackClient.SubmitResult result) {
		switch (result) {
			case INVALID:
				return StatusCodes.invalidMessage;
			case AUTHENTICATION_FAILED:
				return StatusCodes.authFailedMessage;
			case RATE_LIMITED:
				return StatusCodes.rateLimitedMessage;
			case TEMPORARILY_UNAVAILABLE:
				return StatusCodes.unavailableMessage;
			case UNCERTAIN:
				return StatusCodes.uncertainMessage;
			case NOT_CONFIGURED:
				return StatusCodes.notConfiguredMessage;
			case FAILED:
			default:
				return StatusCodes.failedMessage;
		}
	}

	/**
	 * Null is skipped, as the AppCompat panel lookups may find nothing.
	 */
	private static void matchParent(View view) {
		if (view == null) return;

		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = -1;
		lp.height = -1;
		view.setLayoutParams(lp);
	}

	/**
	 * Weight only has meaning under a LinearLayout parent, so other layout params are left alone.
	 */
	private static void fillWeight(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (!(lp instanceof LinearLayout.LayoutParams)) return;

		LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) lp;
		linear.height = 0;
		linear.weight = 1.0f;
		view.setLayoutParams(linear);
	}

	private static void hideKeyboard(Activity activity, View view) {
		InputMethodManager input =
			(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (input != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * smallestScreenWidthDp is 0 when undefined, so the shorter of the current width and height
	 * stands in. For example, 411 is small, while 800 by 1280 gives 800 and is not.
	 */
	private static boolean isSmallScreen(Activity activity) {
		Configuration configuration =
			activity.getResources().getConfiguration();
		int smallestWidth = configuration.smallestScreenWidthDp > 0
			? configuration.smallestScreenWidthDp
			: Math.min(configuration.screenWidthDp, configuration.screenHeightDp);
		return smallestWidth < 600;
	}

	/**
	 * Both option rows share the same child ids, so each lookup is scoped to its own row view.
	 * Each choice dismisses this dialog before opening the next one.
	 */
	static void showFeedbackOptions(final Activity activity) {
		View content = activity.getLayoutInflater().inflate(Layouts.optionsLayout, null, false);
		View comment = content.findViewById(Ids.commentOption);
		View qr = content.findViewById(Ids.qrOption);

		((ImageView) comment.findViewById(Ids.optionIcon)).setImageResource(org.zenvovel.about.R$drawable.md_ic_comment);
		((TextView) comment.findViewById(Ids.optionTitle)).setText(StatusCodes.commentOptionTitle);
		((ImageView) qr.findViewById(Ids.optionIcon)).setImageResource(org.zenvovel.about.R$drawable.md_ic_qr_code);
		((TextView) qr.findViewById(Ids.optionTitle)).setText(StatusCodes.qrOptionTitle);

		final AlertDialog dialog =
			new MonochromeDialogBuilder(activity).setView(content).create();
		comment.setOnClickListener(view -> {
			dialog.dismiss();
			showFeedbackForm(activity);
		});
		qr.setOnClickListener(view -> {
			dialog.dismiss();
			showQrCode(activity);
		});
		content.findViewById(Ids.cancelButton).setOnClickListener(view -> dialog.dismiss());
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private static void showMessage(TextView label, int message) {
		label.setText(message);
		label.setVisibility(View.VISIBLE);
	}

	private static void showFeedbackForm(final Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final View content = inflater.inflate(Layouts.feedbackFormLayout, null, false);
		final EditText email = (EditText) content.findViewById(Ids.emailInput);
		final EditText message = (EditText) content.findViewById(Ids.messageInput);
		final View emailLabel = content.findViewById(Ids.emailLabel);
		final View messageLabel = content.findViewById(Ids.messageLabel);
		final TextView error = (TextView) content.findViewById(Ids.errorText);
		final View initialContent = content.findViewById(Ids.formGroup);
		final View completionMessage = content.findViewById(Ids.doneGroup);
		// Device details are collected once when the form opens and are reused for the label and
		// for every submit attempt.
		final FeedbackHelper.DeviceInfo deviceInfo =
			FeedbackHelper.collectInfo(activity);

		TextView account = (TextView) content.findViewById(Ids.accountLabel);
		account.setText(activity.getString(StatusCodes.accountFormat, buildAccountLabel(deviceInfo)));
		email.setOnFocusChangeListener((field, focused) -> emailLabel.setSelected(focused));
		message.setOnFocusChangeListener((field, focused) -> messageLabel.setSelected(focused));

		final AlertDialog dialog =
			new MonochromeDialogBuilder(activity)
				.setView(content)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(StatusCodes.submitLabel, null)
				.create();
		// Buttons are built with null listeners and the submit listener is installed once shown.
		// That keeps AlertDialog from dismissing on click, so validation errors can stay on
		// screen.
		dialog.setOnShowListener(shown -> {
			ThemeButtons.styleDefaultButtons(activity, dialog);
			final Button cancel = dialog.getButton(-2);
			final Button submit = dialog.getButton(-1);
			submit.setOnClickListener(button -> {
				String userEmail = email.getText().toString().trim();
				String feedbackMessage = message.getText().toString().trim();
				// Email is optional, but a non-empty one must match the pattern. It is checked
				// before the message, so when both are bad the email error shows.
				if (!userEmail.isEmpty() &&
					!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
					showMessage(error, StatusCodes.invalidEmailMessage);
					email.requestFocus();
					return;
				}
				if (feedbackMessage.isEmpty()) {
					showMessage(error, StatusCodes.emptyMessageError);
					message.requestFocus();
					return;
				}

				// Inputs and submit are locked against a second send while one is in flight;
				// cancel stays usable.
				error.setVisibility(View.GONE);
				email.setEnabled(false);
				message.setEnabled(false);
				submit.setEnabled(false);
				submit.setText(StatusCodes.sendingLabel);
				FeedbackHelper.sendFeedback(
					activity,
					userEmail,
					feedbackMessage,
					deviceInfo,
					result -> {
						// The result may arrive after the dialog was closed or the activity is
						// going away, in which case it is dropped.
						if (!dialog.isShowing() ||
							activity.isFinishing() ||
							activity.isDestroyed()) return;
						// On success the form is replaced by the done group, cancel is hidden, and
						// submit becomes a button that only dismisses.
						if (result == FeedbackClient.SubmitResult.ACCEPTED) {
							hideKeyboard(activity, content);
							initialContent.setVisibility(View.GONE);
							completionMessage.setVisibility(View.VISIBLE);
							cancel.setVisibility(View.GONE);
							submit.setEnabled(true);
							submit.setText(StatusCodes.doneLabel);
							submit.setOnClickListener(done -> dialog.dismiss());
							ThemeButtons.styleDialogButton(activity, dialog, 16);
						} else {
							email.setEnabled(true);
							message.setEnabled(true);
							submit.setEnabled(true);
							submit.setText(StatusCodes.submitLabel);
							showMessage(error, errorMessageFor(result));
						}
					}
				);
			});
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// Runs after show because the dialog's panels and window layout exist only once it is
		// shown.
		fitDialogWindow(activity, dialog, content);
	}

	private static void showQrCode(Activity activity) {
		String url = FeedbackHelper.buildFeedbackUrl(activity);
		int orientationWidth =
			activity.getResources().getConfiguration().screenWidthDp;
		// Side is the screen width minus 112dp, clamped to 140..260dp: 360 gives 248, 411 gives
		// 260 and 200 gives 140. At density 2.75, 248dp rounds to 682px.
		int qrDp = Math.max(140, Math.min(260, orientationWidth - 112));
		int qrPx = Math.round(
			qrDp * activity.getResources().getDisplayMetrics().density
		);
		Bitmap bitmap = QrEncoder.encode(url, qrPx);
		// A null bitmap means encoding failed, and an error dialog is shown instead.
		if (bitmap == null) {
			new MonochromeDialogBuilder(activity)
				.setTitle(StatusCodes.errorTitle)
				.setMessage(StatusCodes.errorBody)
				.setPositiveButton(StatusCodes.doneLabel, null)
				.show();
			return;
		}

		View content = activity.getLayoutInflater().inflate(Layouts.qrLayout, null, false);
		ImageView image = (ImageView) content.findViewById(Ids.qrImage);
		// The view is sized to the bitmap's pixel size so the code is drawn without scaling.
		image.getLayoutParams().width = qrPx;
		image.getLayoutParams().height = qrPx;
		image.setImageBitmap(bitmap);
		((TextView) content.findViewById(Ids.qrText)).setText(url);

		final AlertDialog dialog = new MonochromeDialogBuilder(activity)
			.setView(content)
			.setPositiveButton(StatusCodes.doneLabel, null)
			.create();
		// Buttons exist only once the dialog is shown, so the bar is adjusted in the show
		// listener.
		dialog.setOnShowListener(shown -> adjustButtonBar(activity, dialog));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		sizeDialogWindow(activity, dialog);
	}

	/**
	 * The version gets the app-name prefix only when it is non-empty. Model and OS name follow as
	 * further parts, joined by appendPart.
	 */
	private static String buildAccountLabel(FeedbackHelper.DeviceInfo deviceInfo) {
		StringBuilder builder = new StringBuilder();
		if (!deviceInfo.appVersion.isEmpty()) {
			appendPart(
				builder,
				"ZalneMex " + deviceInfo.appVersion
			);
		}
		appendPart(builder, deviceInfo.deviceModel);
		appendPart(builder, deviceInfo.osName);
		return builder.toString();
	}

}
