/*
 * Generic entity store on top of SharedPreferences. Each entity is serialized with Gson and saved
 * as a string under the key its subclass returns from getId. Reads take all entries, keep only
 * non-null String values, and decode them through toEntity. keySet, asList and asMap return
 * immutable snapshots, while filtered and filteredValues return live views that parse JSON again
 * each time they are read. Null entities and missing keys pass through as null rather than
 * failing.
 */
package com.cymelia.docushare.android.model.dao.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.cymelia.docushare.android.model.preferences.BaseSharedPreferences;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseDao<Entity> extends BaseSharedPreferences {

    private final Class<Entity> entityClass;
    /**
     * Used lazily by Maps.transformValues, so a value is parsed only when the view is read.
     */
    private final Function<Object, Entity> toEntity = new Function<Object, Entity>() {
        @Override
        public Entity apply(Object input) {
            return data((String) input);
        }
    };

    private final Gson gson = new Gson();

    public BaseDao(Context context, Class<? extends BaseDao<Entity>> daoClass, Class<Entity> entityClass) {
        super(context, daoClass);
        this.entityClass = Preconditions.checkNotNull(entityClass);
    }

    public BaseDao(Context context, Class<? extends BaseDao<Entity>> daoClass, String suffix,
            Class<Entity> entityClass) {
        super(context, daoClass, suffix);
        this.entityClass = Preconditions.checkNotNull(entityClass);
    }

    public void put(Entity entity) {
        // A null entity yields a null key and a null json, both handed on to putValue.
        put(id(entity), json(entity));
    }

    public void put(Collection<Entity> entities) {
        // All writes share one editor and a single asynchronous apply, so the batch lands
        // together.
        SharedPreferences.Editor edit = edit();
        for (Entity entity : entities) {
            edit.putString(id(entity), json(entity));
        }
        edit.apply();
    }

    public Entity get(String id) {
        // A missing key gives null json, which data turns into a null entity.
        return data(preferences.getString(id, null));
    }

    public void del(Collection<String> ids) {
        // An empty collection returns early without opening an editor.
        if (!ids.isEmpty()) {
            SharedPreferences.Editor edit = edit();
            for (String id : ids)
                edit.remove(id);
            edit.apply();
        }
    }

    public void del(String id) {
        edit().remove(id).apply();
    }

    public void del(Entity entity) {
        del(id(entity));
    }

    public Set<String> keySet() {
        // Keys are sorted as strings, so "100010" sorts before "99".
        return ImmutableSortedSet.copyOf(filtered().keySet());
    }

    public List<Entity> asList() {
        return ImmutableList.copyOf(filteredValues());
    }

    public Map<String, Entity> asMap() {
        return ImmutableMap.copyOf(filtered());
    }

    public int size() {
        // Counts the String entries without parsing any JSON.
        return filterValues().size();
    }

    public Map<String, Entity> filtered() {
        return Maps.transformValues(filterValues(), toEntity);
    }

    public Collection<Entity> filteredValues() {
        return filtered().values();
    }

    private Map<String, ?> filterValues() {
        // Non-string entries are left out, so they are never parsed as entities.
        return Maps.filterValues(preferences.getAll(),
                Predicates.and(Predicates.notNull(), Predicates.instanceOf(String.class)));
    }

    protected abstract String getId(Entity entity);

    private void put(String id, String json) {
        putValue(id, json);
    }

    private String json(Entity entity) {
        return (entity != null) ? gson.toJson(entity) : null;
    }

    private Entity data(String json) {
        return (json != null) ? gson.<Entity> fromJson(json, entityClass) : null;
    }

    private String id(Entity entity) {
        return (entity != null) ? getId(entity) : null;
    }
}
