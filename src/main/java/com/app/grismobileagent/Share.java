package com.app.grismobileagent;

import android.content.Context;
import android.content.Intent;

public class Share {

	/** Offers the text to the apps that accept plain text, through the system chooser. */
	static void share(Context context, String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, title));
	}
}
