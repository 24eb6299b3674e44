/*
 * Shows short toast messages, either an image or a single line of white 32sp text, by pointing one
 * shared Toast at one of two prebuilt RelativeLayouts and calling show. The plain show methods
 * pass a background id of 0, which clears the layout background. setImageRes and setText change
 * content without showing anything.
 */
package com.galsario.remote.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds one Toast and one image and one text view for reuse. Each show call swaps the toast's view
 * and shows it, and text and image stay set for later calls.
 */
public class StToastBuilder {
	final private RelativeLayout imageLayout;
	final private RelativeLayout textLayout;
	private ImageView imageView;
	private TextView textView;
	final private Toast toast;
	
	public StToastBuilder(final Context context) {
		// One centred LayoutParams object is used for both child views, so each sits in the middle
		// of its own layout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageLayout = new RelativeLayout(context);
		textLayout = new RelativeLayout(context);
		
		toast = new Toast(context);
		// Only horizontal centring is set on the toast, with zero offsets.
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		
		
		imageView = new ImageView(context);
		imageLayout.addView(imageView, params);
		
		
		textView = new TextView(context);
		textLayout.addView(textView, params);
		
		textView.setTextColor(Color.WHITE);
		textView.setSingleLine(true);
		textView.setTextSize(32);
	}
	
	
	public void showImage(final int resourceId) {
		showImageWithBackground(resourceId, 0);
	}
	
	public void showImageWithBackground(final int imageResId, final int bgResId) {
		imageView.setImageResource(imageResId);
		// A bgResId of zero or less means no background, so the layout is shown with its background
		// cleared.
		if (bgResId > 0) {
			imageLayout.setBackgroundResource(bgResId);
			toast.setView(imageLayout);
		} else {
			imageLayout.setBackgroundResource(0);
			toast.setView(imageLayout);
		}
		
		toast.show();
	}
	
	public void showText(final String text) {
		showTextWithBackground(text, 0);
	}
	
	public void showTextRes(final int textStrId) {
		showTextResWithBackground(textStrId, 0);
	}
	
	public void showTextWithBackground(final String text, final int bgResId) {
		textView.setText(text);
		if (bgResId > 0) {
			textLayout.setBackgroundResource(bgResId);
			toast.setView(textLayout);
		} else {
			textLayout.setBackgroundResource(0);
			toast.setView(textLayout);
		}
		
		toast.show();
	}
	
	public void showTextResWithBackground(final int textStrId, final int bgResId) {
		// Takes a string resource id, which the TextView resolves, instead of a literal string.
		textView.setText(textStrId);
		if (bgResId > 0) {
			textLayout.setBackgroundResource(bgResId);
			toast.setView(textLayout);
		} else {
			textLayout.setBackgroundResource(0);
			toast.setView(textLayout);
		}
		
		toast.show();
	}
	
	/**
	 * A non-positive iconResId leaves the text view's left drawable unchanged, so an icon set here
	 * also shows in later text toasts.
	 */
	public void showTextWithIconAndBackground(final int textStrId, final int iconResId, final int bgResId) {
		textView.setText(textStrId);
		if (iconResId > 0) {
			textView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
			// Adds 20 pixels between the icon and the text.
			textView.setCompoundDrawablePadding(20);
		}
		if (bgResId > 0) {
			textLayout.setBackgroundResource(bgResId);
			toast.setView(textLayout);
		} else {
			textLayout.setBackgroundResource(0);
			toast.setView(textLayout);
		}
		
		toast.show();
	}
	
	/**
	 * Updates the image without showing a toast; any later show-image call replaces it.
	 */
	public void setImageRes(final int imageResId) {
		imageView.setImageResource(imageResId);
	}
	
	public void setText(final String text) {
		textView.setText(text);
	}
}
