/*
 * Pairs a CMIS property definition with the PropertyTypeId that PropertyTypeId.of derives from its
 * type and id. It also offers Guava helpers for collections of such pairs: BUILDER turns
 * definitions into pairs, and NotOneOfIds and DistinctId are predicates that keep only pairs whose
 * derived id is outside a given set or differs from one given id.
 */
package com.cymelia.docushare.android.fragment.dialog.property;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Set;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;

public class DefinedProperty {
    /**
     * Holds no state, so one shared instance serves every caller; it delegates to of, so each
     * result carries a freshly derived id.
     */
    public static final Function<PropertyDefinition<?>, DefinedProperty> BUILDER =
        new Function<PropertyDefinition<?>, DefinedProperty>() {
            @Override
            public DefinedProperty apply(PropertyDefinition<?> input) {
                return DefinedProperty.of(input);
            }
        };
    public final PropertyTypeId propertyTypeId;
    public final PropertyDefinition<?> propertyDefinition;

    public DefinedProperty(PropertyTypeId propertyTypeId, PropertyDefinition<?> propertyDefinition) {
        super();
        this.propertyTypeId = propertyTypeId;
        this.propertyDefinition = propertyDefinition;
    }

    public static DefinedProperty of(PropertyDefinition<?> propertyDefinition) {
        return new DefinedProperty(PropertyTypeId.of(propertyDefinition), propertyDefinition);
    }

    /**
     * Keeps an entry only when its derived id is absent from the set; an empty set keeps every
     * entry.
     */
    public static class NotOneOfIds implements Predicate<DefinedProperty> {
        private final Set<PropertyTypeId> ids;

        public NotOneOfIds(Set<PropertyTypeId> ids) {
            this.ids = ids;
        }

        @Override
        public boolean apply(DefinedProperty input) {
            return(!ids.contains(input.propertyTypeId));
        }
    }

    public static class DistinctId implements Predicate<DefinedProperty> {
        private final PropertyTypeId propertyTypeId;

        public DistinctId(PropertyTypeId propertyTypeId) {
            this.propertyTypeId= propertyTypeId;
        }

        @Override
        public boolean apply(DefinedProperty propertyWithId) {
            // Rejects only entries whose id equals the given one; a null given id makes this throw
            // NullPointerException.
            return !propertyTypeId.equals(propertyWithId.propertyTypeId);
        }

        public static DistinctId of(PropertyTypeId propertyTypeId) {
            return new DistinctId(propertyTypeId);
        }
    }
}
