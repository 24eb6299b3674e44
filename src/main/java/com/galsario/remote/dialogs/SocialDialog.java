/*
 * Shows one of two prompts chosen by the id given at construction. Id 10 asks the user to rate the
 * app in Google Play, and id 23 asks them to share it. In each prompt, yes and no store a false
 * flag ("ASK_RATING" or "ASK_SHARE") so the prompt is not asked again, while remind-me-later only
 * dismisses. A dismiss listener adds one to a counter preference. Any other id sets no title,
 * message or buttons.
 */
package com.galsario.remote.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.galsario.classroom.R;
import com.galsario.remote.MainActivity;
import com.galsario.remote.utils.Common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocialDialog extends AlertDialog {

	private static final Logger LOG = LoggerFactory.getLogger("ST-View");
	private int dialogId;

	public SocialDialog(Context context, Activity activity, int id) {
		super(context);
		// The button and dismiss listeners reach preferences and start activities through
		// getOwnerActivity, so the activity must be set here.
		setOwnerActivity(activity);
		this.dialogId = id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.trace("SocialDialog::onCreate+ id:" + dialogId);

		switch (dialogId) {
		case 10: {
			final String appTitle = "Google Play";
			String text_rating = String.format(getContext().getString(R.string.rating_message), appTitle);

			setTitle(R.string.rating_title);
			setMessage(text_rating);

			setButton(BUTTON_POSITIVE, getContext().getString(R.string.rating_yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = Common.getPreferences(getOwnerActivity());
					SharedPreferences.Editor editor = settings.edit();
					// The flag is committed before the store is opened, so it stays cleared even
					// if no activity can handle the link.
					editor.putBoolean("ASK_RATING", false);
					editor.commit();

					Intent intent;
					// Rate using Google Play
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsario.classroom"));
					// FLAG_ACTIVITY_NO_HISTORY keeps the store page out of the back stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					// If startActivity throws, dismiss() is skipped here, but AlertDialog still
					// closes the dialog after a button click.
					try {
						getOwnerActivity().startActivity(intent);
						dismiss();
					} catch (Exception e) {
						// No Google Play found
					}
				}
			});

			setButton(BUTTON_NEGATIVE, getContext().getString(R.string.rating_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = Common.getPreferences(getOwnerActivity());
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("ASK_RATING", false);
					editor.commit();
					dismiss();
				}
			});

			setButton(BUTTON_NEUTRAL, getContext().getString(R.string.rating_remind_me_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			});

			// Count how often the rating prompt was postponed.
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SharedPreferences settings = Common.getPreferences(getOwnerActivity());
					int asked = settings.getInt("ASK_RATING_LATER", 0);
					settings.edit().putInt("ASK_RATING_LATER", asked + 1).commit();
				}
			});
			break;
		}
		case 23: {
			setTitle(R.string.app_galsario);
			setMessage(getContext().getString(R.string.share_message));

			// Count how often the share prompt was postponed.
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SharedPreferences settings = Common.getPreferences(getOwnerActivity());
					int asked = settings.getInt("ASK_SHARE_LATER", 0);
					settings.edit().putInt("ASK_SHARE_LATER", asked + 1).commit();
				}
			});

			setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.share_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = Common.getPreferences(getOwnerActivity());
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("ASK_SHARE", false);
					editor.commit();
					// Both the cast to MainActivity and shareApp run inside the try, so a failure
					// from either is caught.
					try {
						((MainActivity) getOwnerActivity()).shareApp();
						dismiss();
					} catch (Exception e) {
					}
				}
			});

			setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.rating_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = Common.getPreferences(getOwnerActivity());
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("ASK_SHARE", false);
					editor.commit();
					dismiss();
				}
			});

			setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.rating_remind_me_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			});
			break;
		}
		}

		// super.onCreate runs after the switch because AlertDialog installs the title, message and
		// buttons during its own onCreate.
		super.onCreate(savedInstanceState);
		LOG.trace("SocialDialog::onCreate-");
	}
}
