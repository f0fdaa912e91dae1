/*
 * Converts a Bundle to a byte array and back. Each call takes a Parcel from the pool, uses it once
 * and returns it in finally, even when writing or reading throws.
 */
package com.cymelia.docushare.android.helpers;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Turns a Bundle into bytes and back through a Parcel. Unlike Serializables this works for
 * Bundles, which are not Serializable, including nested Bundles and Serializable values.
 *
 * The bytes are only meant to travel inside one process, e.g. in fragment arguments or task
 * parameters; they are not a storage format.
 */
public class Bundles {

	public static byte[] serialize(Bundle bundle) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(bundle);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Values are unparcelled with the app's class loader, so the app's and libraries' Serializable
	 * classes can be read back.
	 */
	public static Bundle deserialize(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the read position at the end of the data, so it is rewound to 0
			// before readBundle.
			parcel.setDataPosition(0);
			return parcel.readBundle(Bundles.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}

}
