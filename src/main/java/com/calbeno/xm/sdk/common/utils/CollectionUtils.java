/*
 * Searches a collection with a caller-supplied predicate and tolerates a null collection.
 */
package com.calbeno.xm.sdk.common.utils;

import java.util.Collection;

public class CollectionUtils
{
	public static boolean containsMatch(Collection items, Filter filter)
	{
		Object item = findFirstMatch(items, filter);
		return item != null;
	}

	public static <T> T findFirstMatch(Collection<T> items, Filter<T> filter)
	{
		if (items == null)
		{
			return null;
		}

		for (T item : items)
		{
			// evaluate must return a Boolean. The first accepted item is returned; no match gives
			// null.
			if ((Boolean) filter.evaluate(item))
			{
				return item;
			}
		}

		return null;
	}

	public interface Filter<T>
	{
		<R> R evaluate(T entry);
	}
}
