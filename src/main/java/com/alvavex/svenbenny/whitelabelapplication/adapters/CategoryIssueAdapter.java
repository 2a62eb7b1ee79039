/*
 * Library adapter whose filter keeps the products a category lists. Given a Category as
 * constraint, the filter's worker thread picks the issues whose ids the category names, and the
 * main thread then shows them newest first.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.widget.Filter;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Library adapter filtered to the issues of a Category.
 */
public final class CategoryIssueAdapter extends BaseIssueAdapter<Category> {
	private final ObjectFilter filter = new ObjectFilter() {
		@Override
		protected Filter.FilterResults performFiltering(final Object constraint) {
			// The constraint must be a Category. The ids are boxed Longs, and issue.id is boxed to
			// match them in contains.
			final List<Long> ids = ((Category) constraint).getIssueIds();
			// Sorted by the shared comparator, so products with the same release date and the same
			// id count once.
			final TreeSet<ProductInfo> filteredIssues = new TreeSet<ProductInfo>(getComparator());
			// Works on a copy so the source is not read while it changes.
			for (final ProductInfo issue : new TreeSet<ProductInfo>(getIssues())) {
				if (ids.contains(issue.id)) {
					filteredIssues.add(issue);
				}
			}
			final Filter.FilterResults results = new Filter.FilterResults();
			results.count = filteredIssues.size();
			results.values = filteredIssues;
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(final Object constraint, final Filter.FilterResults results) {
			// Runs on the main thread and replaces the shown list with this result.
			setFilteredIssues((TreeSet<ProductInfo>) results.values);
		}
	};

	public CategoryIssueAdapter(final Context context, final Set<ProductInfo> issues) {
		super(context, issues);
	}

	@Override
	public ObjectFilter getDataFilter() {
		return this.filter;
	}
}
