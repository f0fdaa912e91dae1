/*
 * Aborts the HTTP connection behind a stream and closes the stream. It reflectively finds a
 * wrapped InputStream field and treats its value as an Apache HttpClient ConnectionReleaseTrigger.
 */
package com.cymelia.docushare.android.helpers;

import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.http.conn.ConnectionReleaseTrigger;

public class CmisIOHelper {
    private static final String TAG = CmisIOHelper.class.getSimpleName();

    public static boolean closeInputStreamViaReflection(final InputStream stream) {
        Class<?> cls = stream.getClass();
        // Walks the class and then each superclass, trying every field declared as exactly
        // InputStream. A value that is null or not a trigger throws, which is logged, and the
        // search moves on. Returns false if no field succeeds.
        do {
            final Field[] fields = cls.getDeclaredFields();
            for (final Field field : fields) {
                if (field.getType() == InputStream.class) {
                    try {
                        field.setAccessible(true);
                        final ConnectionReleaseTrigger trigger = (ConnectionReleaseTrigger) field.get(stream);
                        trigger.abortConnection();
                        Log.i(TAG, "connection aborted");
                        stream.close();
                        Log.i(TAG, "stream closed");
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "failed to get ConnectionReleaseTrigger", e);
                    }
                }
            }
        } while ((cls = cls.getSuperclass()) != null);
        return false;
    }
}
