package app.update;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.function.Consumer;

import org.zenvovel.util.PackageInfoUtil;

import settings.ContentConfigStore;

/**
 * Feedback from the about screen: what the form reports about the app and the device, the signed
 * submission through FeedbackClient (off the main thread, the result back on it), and the link
 * of the web feedback form that the QR code shows. Submission needs the feedback key, the option
 * "Feedback"/"secret" (64 hex digits); without it the result is NOT_CONFIGURED.
 */
final class FeedbackHelper {
	private static final String FORM_URL = "https://reader-feedback.example/feedback";

	/**
	 * The app version ("" when unknown), the device (maker and model) and the system ("Android"
	 * and its release).
	 */
	static final class DeviceInfo {
		final String appVersion;
		final String deviceModel;
		final String osName;

		DeviceInfo(String appVersion, String deviceModel, String osName) {
			this.appVersion = appVersion;
			this.deviceModel = deviceModel;
			this.osName = osName;
		}
	}

	private FeedbackHelper() {
	}

	static DeviceInfo collectInfo(Context context) {
		String version = "";
		try {
			final String name = PackageInfoUtil.packageInfo(context, 0).versionName;
			version = name != null ? name : "";
		} catch (Throwable ignored) {
		}
		return new DeviceInfo(version, PackageInfoUtil.deviceName(context), "Android " + Build.VERSION.RELEASE);
	}

	/**
	 * Sends the message; the callback gets the result on the activity's main thread.
	 */
	static void sendFeedback(Activity activity, String email, String message, DeviceInfo info,
			Consumer<FeedbackClient.SubmitResult> callback) {
		final byte[] body = FeedbackRequestCodec.buildFeedbackJson(
			message, email, info.appVersion, info.deviceModel, info.osName
		);
		final String secret = ContentConfigStore.getInstance(activity)
			.newStringSetting("Feedback", "secret", "").getString();
		new Thread(() -> {
			FeedbackClient.SubmitResult result;
			try {
				result = FeedbackClient.submit(body, secret);
			} catch (RuntimeException e) {
				result = FeedbackClient.SubmitResult.FAILED;
			}
			final FeedbackClient.SubmitResult finalResult = result;
			activity.runOnUiThread(() -> callback.accept(finalResult));
		}, "FeedbackSubmit").start();
	}

	/**
	 * The web form, with the app version, device and system filled in.
	 */
	static String buildFeedbackUrl(Context context) {
		final DeviceInfo info = collectInfo(context);
		return Uri.parse(FORM_URL).buildUpon()
			.appendQueryParameter("app_version", info.appVersion)
			.appendQueryParameter("device", info.deviceModel)
			.appendQueryParameter("os_version", info.osName)
			.build().toString();
	}
}
