package com.mivorio.dev638528.app990875;

import android.content.Context;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * Resolves a colour attribute of the context's theme.
	 */
	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
