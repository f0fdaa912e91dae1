/*
 * Checks whether a Uri points to something readable, and parses path strings into Uri objects for
 * Guava transforms.
 */
package com.cymelia.docushare.android.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.common.base.Function;

import java.io.File;
import java.io.FileNotFoundException;

public class Uris {
	
	public static boolean checkUriIsValid(Context context, Uri uri) {
		// A file Uri counts only if the file exists and is non-empty; any other Uri counts if the
		// content resolver can open it for reading.
		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			if (file.exists() && file.length() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			ParcelFileDescriptor parcelFileDescriptor = null;
			try {
				parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
				return true;
			} catch (FileNotFoundException e) {
				return false;
			} finally {
				IOHelper.safelyClose(parcelFileDescriptor);
			}
		}
	}
	
	public static final Function<String, Uri> FROM_PATH_FUNCTION = new Function<String, Uri>() {
		@Override
		public Uri apply(String input) {
			return Uri.parse(input);
		}
	};
	
}
