package com.mivorio.dev638528.app990875;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class UrlUtils {
	private UrlUtils() {
	}

	/**
	 * Opens the address with ACTION_VIEW; ActivityNotFoundException reaches the caller when nothing
	 * can open it.
	 */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
