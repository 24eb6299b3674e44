/*
 * Builds a support email and hands it to an app that can send it. The first attempt uses
 * ACTION_SEND behind a chooser. If that throws, a mailto ACTION_SENDTO is tried, and a toast
 * appears if both fail. sendEmail calls buildEmailIntent for each attempt, and that calls
 * buildEmailBody, so the subject timestamp and body are rebuilt each time.
 */
package com.galsario.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galsario.classroom.R;
import com.galsario.remote.policy.ProductPolicy;
import com.galsario.remote.utils.Common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and launches the support email with app, device and account details, attaching the app
 * log file when asked and one exists.
 */
public class SupportMailer
{
	private final static Logger LOG = LoggerFactory.getLogger("ST-Main");

	/**
	 * showLog controls whether the log attachment is added, and a non-empty adbStatus is appended
	 * after the body. Any exception in the first block, including one thrown by startActivity,
	 * falls through to the SENDTO attempt.
	 */
	public static void sendEmail(final Context context, final boolean showLog, final String adbStatus)
	{
		try {
			// create intent
			Intent intent = buildEmailIntent(context, Intent.ACTION_SEND, showLog, adbStatus);
			// The message/rfc822 type limits the handler query below to apps that accept email
			// messages.
			intent.setType("message/rfc822");
			// query all qualified activities
			final PackageManager pm = context.getPackageManager();
			final List<ResolveInfo> queryIntentActivities = pm.queryIntentActivities(intent, 0);
			// if more the one activity can handle this intent, show a chooser
			if (queryIntentActivities.size() > 1) {
				intent = Intent.createChooser(intent, context.getString(R.string.send_log_text));
			}
			context.startActivity(intent);
			return;
		}
		catch (Exception e) {
			LOG.warn("Failed to send email by ACTION_SEND <{}>", e.toString());
		}
		// email app is not avaliable? let's try ACTION_SENDTO
		try {
			Intent intent = buildEmailIntent(context, Intent.ACTION_SENDTO, showLog, adbStatus);
			// SENDTO needs a mailto: data URI to match mail apps. The same recipient also sits in
			// EXTRA_EMAIL from the builder.
			intent.setData(Uri.parse("mailto:" + ProductPolicy.ProductPolicyHolder.getPolicy().getSupportEmail()));
			context.startActivity(intent);
		}
		catch (Exception e) {
			LOG.warn("Failed to send email by ACTION_SENDTO <{}>", e.toString());
			Toast.makeText(context, R.string.app_not_avaliable, Toast.LENGTH_LONG).show();
		}
	}

	private static Intent buildEmailIntent(final Context context, final String action, final boolean showLog, final String adbStatus)
	{
		// A null or empty action throws here, and the exception lands in the matching catch in
		// sendEmail.
		if (TextUtils.isEmpty(action))
			throw new IllegalArgumentException("Must provide valid action");
		
		final String time_format = "yyyy-MM-dd HH-mm-ss";
		// Locale.US keeps the timestamp digits ASCII whatever the device locale. The time part
		// uses hyphens rather than colons before it is inserted into the subject format string.
		SimpleDateFormat formatter = new SimpleDateFormat(time_format, Locale.US);
		final String time_string = formatter.format(new Date());
		
		final String subject = String.format(
				context.getResources().getString(R.string.contact_mail_title), time_string);
		Intent intent = new Intent(action);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { ProductPolicy.ProductPolicyHolder.getPolicy().getSupportEmail() });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		String text = buildEmailBody(context);
		if (!TextUtils.isEmpty(adbStatus))
			text += "\n\n" + adbStatus;
		intent.putExtra(Intent.EXTRA_TEXT, text);

		// The application context must be a RemoteApp or the cast throws. The log is attached only
		// when requested, known and present on disk.
		final File portableLog = ((RemoteApp) context.getApplicationContext()).getLogFile();
		if (showLog && portableLog!=null && portableLog.exists()) {
			// FileProvider maps the file to a content URI under the authority packageName +
			// ".provider". That authority must match a provider declared by the app so the mail
			// app can read the attachment.
			final Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
					portableLog);
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
		}
		// NO_HISTORY keeps the mail screen out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		
		return intent;
	}

	/**
	 * Concatenates the body sections in a fixed order: general text, account id, problem section,
	 * client details, then host details. The sections are separated by blank lines.
	 */
	private static String buildEmailBody(final Context context)
	{
		String email_body = "";

		email_body += context.getString(R.string.contact_mail_default_body_general);
		email_body += "\n";

		SharedPreferences pref = Common.getPreferences(context);
		String pin = "";
		// The id comes from the cloud or the local preference depending on isUseSc. A null result
		// becomes empty so String.format does not print the word null.
		if (Common.isUseSc(context)) {
			pin = Common.getCloudSpid(pref);
		}
		else {
			pin = Common.getSpid(pref);
		}
		if (pin == null)
			pin = "";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_spid), pin);
		email_body += "\n";

		email_body += "\n";
		email_body += context.getString(R.string.contact_mail_default_body_problem_section);
		email_body += "\n";
		email_body += context.getString(R.string.contact_mail_default_body_description);
		email_body += "\n";

		email_body += "\n";
		email_body += "\n";
		email_body += context.getString(R.string.contact_mail_default_body_client);
		email_body += "\n";

		String client_version = String.format("%1$s v%2$s r%3$s", context.getResources().getString(
				ProductPolicy.ProductPolicyHolder.getPolicy().getAppNameResId()), "2.6.6.4", Integer.valueOf(86650));
		email_body += String.format(context.getString(R.string.contact_mail_default_body_client_version),
				client_version);
		email_body += "\n";
		
		String client_device_info = Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + " " + Build.PRODUCT + " (" + Build.DEVICE + " - " + Build.HARDWARE + ")";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_client_device),
				client_device_info);
		email_body += "\n";

		String language = Locale.getDefault().getLanguage();
		email_body += String.format(context.getString(R.string.contact_mail_default_body_language), language);
		email_body += "\n";

		// fill_in wraps a localized prompt in angle brackets. It is placed in every field the app
		// does not read itself, for the user to replace.
		String fill_in = "<" + context.getString(R.string.contact_mail_fill_in) + ">";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_cpu), fill_in);
		email_body += "\n";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_ram), fill_in);
		email_body += "\n";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_connection_type),
				fill_in);
		email_body += "\n";
		// Location uses the display name of the configuration locale's country, which is an empty
		// string when the locale has no country.
		String country = context.getResources().getConfiguration().locale.getDisplayCountry();
		email_body += String.format(context.getString(R.string.contact_mail_default_body_location), country);

		email_body += "\n";
		email_body += "\n";
		email_body += context.getString(R.string.contact_mail_default_body_host);
		email_body += "\n";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_streamer_version),
				fill_in);
		email_body += "\n";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_os_version), fill_in);
		email_body += "\n";
		// The host block reuses the language, CPU and RAM labels from the client block, all filled
		// with fill_in.
		email_body += String.format(context.getString(R.string.contact_mail_default_body_language), fill_in);
		email_body += "\n";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_hw_model), fill_in);
		email_body += "\n";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_cpu), fill_in);
		email_body += "\n";
		email_body += String.format(context.getString(R.string.contact_mail_default_body_ram), fill_in);
		email_body += "\n";

		return email_body;
	}
}
