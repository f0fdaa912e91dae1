/*
 * Presents the available document types as a synthetic CMIS property definition for
 * cmis:objectTypeId, so a type can be chosen like any other property value. The constructor takes
 * a name-keyed sorted map of types and a default type. getChoices turns each map entry into a
 * choice whose value is an ObjectTypeWrapper, and getDefaultValue wraps the default the same way.
 * Because the wrapper compares and hashes by type id alone, the default value equals whichever
 * choice holds the type with the same id. The remaining attributes return fixed values.
 */
package com.cymelia.docushare.android.fragment.dialog.property;

import android.util.Log;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeMutability;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ChoiceImpl;

public class DocumentTypePropertyDefnition implements PropertyDefinition<ObjectType> {

    private static final long serialVersionUID = 2166574006687987275L;

    /**
     * Wrapped once here, so every getDefaultValue call returns an equal value, and comparing it
     * with a choice goes through ObjectTypeWrapper.equals, that is by id.
     */
    private final ObjectType defaultType;
    /**
     * Keys become choice display names, and this map's iteration order, sorted because the
     * constructor takes a SortedMap, fixes the order of getChoices. The map is held by reference,
     * so later changes to it show up in later getChoices calls.
     */
    private final Map<String, ObjectType> typesByName;


    public DocumentTypePropertyDefnition(SortedMap<String, ObjectType> typesByName, ObjectType defType) {
        // Calls defType.getId() before anything else, so a null default type throws
        // NullPointerException here.
        Log.v("$","Constructor defType.id="+defType.getId());
        this.defaultType = new ObjectTypeWrapper(defType);
        this.typesByName = typesByName;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getExtensions()
     */
    @Override
    public List<CmisExtensionElement> getExtensions() {
        // No extensions are supported: reads give null and setExtensions below discards its
        // argument.
        return null;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#setExtensions(java.util.List)
     */
    @Override
    public void setExtensions(List<CmisExtensionElement> extensions) {
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getId()
     */
    @Override
    public String getId() {
        // Matching the CMIS object type id lets PropertyTypeId.of classify this definition as
        // OBJECT_TYPE rather than plain ID.
        return PropertyIds.OBJECT_TYPE_ID;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getLocalName()
     */
    @Override
    public String getLocalName() {
        // Fixed English label; the localized label is available through getDisplayNameResId.
        return "Document Type";
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getLocalNamespace()
     */
    @Override
    public String getLocalNamespace() {
        return null;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return "Document Type";
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getQueryName()
     */
    @Override
    public String getQueryName() {
        return PropertyIds.OBJECT_TYPE_ID;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getDescription()
     */
    @Override
    public String getDescription() {
        // Empty rather than null, so callers can show it without a null check.
        return "";
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getPropertyType()
     */
    @Override
    public PropertyType getPropertyType() {
        // Must stay ID: PropertyTypeId.of only checks for the object type id inside its ID branch,
        // so another type would lose the OBJECT_TYPE mapping.
        return PropertyType.ID;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getCardinality()
     */
    @Override
    public Cardinality getCardinality() {
        // Single cardinality matches getDefaultValue returning a one-element list.
        return Cardinality.SINGLE;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getUpdatability()
     */
    @Override
    public Updatability getUpdatability() {
        // Under CMIS the object type can be set only when the object is created and is not changed
        // afterwards.
        return Updatability.ONCREATE;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#isInherited()
     */
    @Override
    public Boolean isInherited() {
        // Defined here rather than inherited from a parent type.
        return false;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#isRequired()
     */
    @Override
    public Boolean isRequired() {
        return true;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#isQueryable()
     */
    @Override
    public Boolean isQueryable() {
        return false;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#isOrderable()
     */
    @Override
    public Boolean isOrderable() {
        return false;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#isOpenChoice()
     */
    @Override
    public Boolean isOpenChoice() {
        // Closed choice list: together with isRequired returning true, a value has to be picked
        // from getChoices rather than typed freely.
        return false;
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getDefaultValue()
     */
    @Override
    public List<ObjectType> getDefaultValue() {
        // Builds a new one-element list on each call, so callers may modify it without affecting
        // this definition.
        return Lists.newArrayList(defaultType);
    }


    /*
     * (non-Javadoc)
     * @see org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition#getChoices()
     */
    @Override
    public List<Choice<ObjectType>> getChoices() {
        // Rebuilt on every call: each entry yields a new ChoiceImpl whose display name is the map
        // key and whose value is a new wrapper, so an empty map gives an empty list. Example:
        // entries {Invoice -> type with id a, Memo -> type with id b} give two choices in that key
        // order, and the Invoice choice equals a default whose type id is a, because wrappers
        // compare by id.
        List<Choice<ObjectType>> result = new ArrayList<Choice<ObjectType>>();
        for(Map.Entry<String, ObjectType> entry: typesByName.entrySet()) {
            ChoiceImpl<ObjectType> choice = new ChoiceImpl<ObjectType>();
            choice.setDisplayName(entry.getKey());
            ObjectType objectType = entry.getValue();
            choice.setValue(new ObjectTypeWrapper(objectType));
            result.add(choice);
        }
        return result;
    }


    public int getDisplayNameResId() {
        // Android string resource for the label, as opposed to the fixed text from getDisplayName.
        return R.string.document_type_property_name;
    }


    public int getDescriptionResId() {
        // Android string resource for the description; getDescription itself returns an empty
        // string.
        return R.string.document_type_property_description;
    }


    /**
     * Delegates every ObjectType call to the wrapped type but defines equals, hashCode and
     * toString by the type id, so wrappers compare with each other by id and display as their id.
     */
    private static class ObjectTypeWrapper implements ObjectType {
        private static final long serialVersionUID = 3365103263317779062L;
        private final ObjectType wrapped;
        /**
         * Id captured once at construction and used only for equality, hashing and toString; getId
         * still asks the wrapped type on each call.
         */
        private final String id;

        public ObjectTypeWrapper(ObjectType objectType) {
            super();
            this.wrapped = objectType;
            // A null object type throws NullPointerException here.
            this.id = objectType.getId();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getId()
         */
        @Override
        public String getId() {
            return wrapped.getId();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getLocalName()
         */
        @Override
        public String getLocalName() {
            return wrapped.getLocalName();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getLocalNamespace()
         */
        @Override
        public String getLocalNamespace() {
            return wrapped.getLocalNamespace();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getDisplayName()
         */
        @Override
        public String getDisplayName() {
            return wrapped.getDisplayName();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getQueryName()
         */
        @Override
        public String getQueryName() {
            return wrapped.getQueryName();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getDescription()
         */
        @Override
        public String getDescription() {
            return wrapped.getDescription();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getBaseTypeId()
         */
        @Override
        public BaseTypeId getBaseTypeId() {
            return wrapped.getBaseTypeId();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getParentTypeId()
         */
        @Override
        public String getParentTypeId() {
            return wrapped.getParentTypeId();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#isCreatable()
         */
        @Override
        public Boolean isCreatable() {
            return wrapped.isCreatable();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#isFileable()
         */
        @Override
        public Boolean isFileable() {
            return wrapped.isFileable();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#isQueryable()
         */
        @Override
        public Boolean isQueryable() {
            return wrapped.isQueryable();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#isFulltextIndexed()
         */
        @Override
        public Boolean isFulltextIndexed() {
            return wrapped.isFulltextIndexed();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#isIncludedInSupertypeQuery()
         */
        @Override
        public Boolean isIncludedInSupertypeQuery() {
            return wrapped.isIncludedInSupertypeQuery();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#isControllablePolicy()
         */
        @Override
        public Boolean isControllablePolicy() {
            return wrapped.isControllablePolicy();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#isControllableAcl()
         */
        @Override
        public Boolean isControllableAcl() {
            return wrapped.isControllableAcl();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getPropertyDefinitions()
         */
        @Override
        public Map<String, PropertyDefinition<?>> getPropertyDefinitions() {
            // Passes through the wrapped type's result unchanged.
            return wrapped.getPropertyDefinitions();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getTypeMutability()
         */
        @Override
        public TypeMutability getTypeMutability() {
            return wrapped.getTypeMutability();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getExtensions()
         */
        @Override
        public List<CmisExtensionElement> getExtensions() {
            return wrapped.getExtensions();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#setExtensions(java.util.List)
         */
        @Override
        public void setExtensions(List<CmisExtensionElement> extensions) {
            // Unlike the outer definition, extension changes do reach the wrapped type.
            wrapped.setExtensions(extensions);
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#isBaseType()
         */
        @Override
        public boolean isBaseType() {
            return wrapped.isBaseType();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getBaseType()
         */
        @Override
        public ObjectType getBaseType() {
            // Related types such as base, parent, children and descendants are returned as the
            // wrapped type gives them, not wrapped in this class, so they do not use its id-based
            // equality.
            return wrapped.getBaseType();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getParentType()
         */
        @Override
        public ObjectType getParentType() {
            return wrapped.getParentType();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getChildren()
         */
        @Override
        public ItemIterable<ObjectType> getChildren() {
            return wrapped.getChildren();
        }

        /*
         * (non-Javadoc)
         * @see org.apache.chemistry.opencmis.client.api.ObjectType#getDescendants(int)
         */
        @Override
        public List<Tree<ObjectType>> getDescendants(int depth) {
            return wrapped.getDescendants(depth);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash depends only on the id: 31 * 1 + id.hashCode(), or 31 when the id is null,
            // which keeps it consistent with equals below.
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class check: a plain ObjectType with the same id is never equal to a wrapper,
            // so only wrapper-to-wrapper comparisons match by id.
            if (getClass() != obj.getClass()) {
                return false;
            }
            ObjectTypeWrapper other = (ObjectTypeWrapper) obj;
            // Two null ids count as equal; otherwise the ids must be equal strings.
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // Shows the cached id, which is null if the wrapped type had none at construction.
            return id;
        }

    }
}
