/*
 * Adapts BaseDao to entities with int ids by storing each under its decimal string. get, del and
 * delAll take ints and convert them the same way as getId, so stored keys and lookups always
 * match.
 */
package com.cymelia.docushare.android.model.dao.base;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.Collection;

public abstract class BaseIntegerIdDao<Entity> extends BaseDao<Entity> {

	public BaseIntegerIdDao(Context context, Class<? extends BaseDao<Entity>> daoClass, Class<Entity> entityClass) {
		super(context, daoClass, entityClass);
	}
	
	public BaseIntegerIdDao(Context context, Class<? extends BaseDao<Entity>> daoClass, String suffix, Class<Entity> entityClass) {
		super(context, daoClass, suffix, entityClass);
	}
	
	protected abstract int getIntId(Entity entity);

	@Override
	protected String getId(Entity entity) {
		// e.g. id 100003 is stored under the key "100003".
		return idAsString(getIntId(entity));
	}
	
	protected String idAsString(int id) {
		return String.valueOf(id);
	}
	
	public Entity get(int id) {
		return get(idAsString(id));
	}

	public void delAll(Collection<Integer> ids) {
		// Collections2.transform gives a lazy view, so ids are converted while del iterates them.
		// An empty collection writes nothing.
		del(Collections2.transform(ids, new Function<Integer, String>() {
			@Override public String apply(Integer input) {
				return idAsString(input);
			}
		}));
	}
	
	public void del(int id) {
		del(idAsString(id));
	}
}
