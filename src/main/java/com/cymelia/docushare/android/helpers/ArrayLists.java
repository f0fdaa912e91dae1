/*
 * Stack-style helpers for the tail of a List. getLast peeks and removeLast pops, and each handles
 * the empty list itself instead of throwing.
 */
package com.cymelia.docushare.android.helpers;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Access to the end of a list used as a stack.
 */
public class ArrayLists {

    /**
     * Absent for an empty list. A null last element is also absent.
     */
    public static <T> Optional<T> getLast(List<T> list) {
        if (list.isEmpty()) {
            return Optional.absent();
        }
        // fromNullable turns a stored null into absent, so a caller cannot tell it apart from an
        // empty list.
        return Optional.fromNullable(list.get(list.size() - 1));
    }

    /**
     * Removes the last element in place and returns it. An empty list is left alone and null is
     * returned.
     */
    public static <T> T removeLast(List<T> list) {
        if (list.isEmpty()) {
            return null;
        }
        return list.remove(list.size() - 1);
    }

}
