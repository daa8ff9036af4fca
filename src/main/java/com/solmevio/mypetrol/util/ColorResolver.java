/*
 * Looks up the app's theme and text colours from resources as ints.
 */
package com.solmevio.mypetrol.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.solmevio.mypetrol.R;

public class ColorResolver {

	private Context context;

	public ColorResolver(Context context) {
		// Keeping the application context means a long-lived ColorResolver does not hold an
		// Activity.
		this.context = context.getApplicationContext();
	}

	public int getPrimaryColor() {
		return ContextCompat.getColor(context, R.color.colorPrimary);
	}

	public int getAccentColor() {
		return ContextCompat.getColor(context, R.color.colorAccent);
	}

    public int getRedDarkColor() {
        return ContextCompat.getColor(context, R.color.redDark);
    }

    public int getTextSecondaryColor() {
        return ContextCompat.getColor(context, R.color.textSecondary);
    }
}
