/*
 * Converts Serializable objects to and from Java serialization bytes and chains the two into a
 * deep copy; I/O failures come out as unchecked RuntimeExceptions.
 */
package com.cymelia.docushare.android.helpers;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ConcurrentModificationException;

public class Serializables {
	private static final String TAG = Serializables.class.getSimpleName();

	public static byte[] serialize(Serializable object) {
		ObjectOutputStream objectOut = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			objectOut = new ObjectOutputStream(stream);
			objectOut.writeObject(object);
			return stream.toByteArray();
		} catch (ConcurrentModificationException e) {
			// object was modified while being written; wait briefly and try again
			Log.e(TAG, e.getMessage(), e);
			SystemClock.sleep(100);
			// Retries without a limit, pausing 100 ms before each attempt, for as long as
			// concurrent changes keep breaking the write; each retry is a new recursive call.
			return serialize(object);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOHelper.safelyClose(objectOut);
		}
	}
	
	public static Serializable deserialize(byte[] bytes) {
		ObjectInputStream stream = null;
		try {
			stream = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// Any failure here, including a class that cannot be found or a stored object that is
			// not Serializable, is wrapped in a RuntimeException.
			return (Serializable) stream.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOHelper.safelyClose(stream);
		}
	}
	
	public static Serializable deepCopyOf(Serializable original) {
		// Round-trips through bytes, so every object reachable from the original must be
		// serializable, or a RuntimeException follows.
		return deserialize(serialize(original));
	}
	
}
