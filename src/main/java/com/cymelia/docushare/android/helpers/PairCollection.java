package com.cymelia.docushare.android.helpers;

import android.util.Pair;

import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * {@link Pair} of collections, with some extra sugar
 */
public class PairCollection<F, S> extends Pair<Collection<F>, Collection<S>> {

    /**
     * Constructor
     *
     * @param first
     * @param second
     */
    public PairCollection(Collection<F> first, Collection<S> second) {
        // Neither collection may be null; checkNotNull throws before Pair stores them.
        super(Preconditions.checkNotNull(first), Preconditions.checkNotNull(second));
    }

    /**
     * Factory
     *
     * @param collection
     * @param <T>
     * @return {@link PairCollection} instance with the same type for first and second type parameters
     */
    public static <T> PairCollection<T, T> single(Collection<T> collection) {
        // Both slots hold the same instance, so changes made through first also show in second.
        return new PairCollection<T, T>(collection, collection);
    }

}
