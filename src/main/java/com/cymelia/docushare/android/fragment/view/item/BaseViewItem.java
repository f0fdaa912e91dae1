/*
 * Holds exactly one of two kinds of item, tagged with an enum that tells which kind it is. The
 * constructor requires a non-null type and exactly one non-null item. Equality compares the tag
 * and the id of whichever item is present, and subclasses supply how each kind's id is read.
 */
package com.cymelia.docushare.android.fragment.view.item;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public abstract class BaseViewItem<Type extends Enum<?>, ItemType1, ItemType2> {

    public final Type type;
    public final ItemType1 item1;
    public final ItemType2 item2;

    protected BaseViewItem(final Type type, final ItemType1 item1, final ItemType2 item2) {

        this.type = Preconditions.checkNotNull(type);
        // Together with the next check this means exactly one item is set; passing both or neither
        // throws IllegalArgumentException.
        Preconditions.checkArgument(item1 == null || item2 == null, "at least one item must be null");
        Preconditions.checkArgument(item1 != null || item2 != null, "at least one item must be not null");
        this.item1 = item1;
        this.item2 = item2;
    }


    protected abstract Object getItem1Id(final ItemType1 item1);

    protected abstract Object getItem2Id(final ItemType2 item2);

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || !(obj instanceof BaseViewItem)) {
            return false;
        }

        final BaseViewItem<Type, ItemType1, ItemType2> castedObj = (BaseViewItem<Type, ItemType1, ItemType2>) obj;

        // Two wrappers with the same type are equal when the same slot is filled and the ids
        // match, so two wrappers of different objects that share the id "a" are equal.
        return this.type == castedObj.type && (this.item1 == null ?
                castedObj.item1 == null && Objects.equal(getItem2Id(this.item2), getItem2Id(castedObj.item2)) :
                    this.item2 == null ? castedObj.item2 == null && Objects.equal(getItem1Id(this.item1), getItem1Id(castedObj.item1))
                            : false);
    }

    @Override
    public String toString() {
        // Shows whichever item is present; the last branch is reached only if both are null.
        return item1 != null ? item1.toString() : item2 != null ? item2.toString() : super.toString();
    }

}
