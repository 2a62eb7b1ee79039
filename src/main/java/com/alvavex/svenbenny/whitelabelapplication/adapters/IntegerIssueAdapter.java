/*
 * Library adapter whose filtering is done by an IssueFilter built around this adapter, which it
 * hands out as its data filter.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;

import com.alvavex.svenbenny.whitelabelapplication.IssueFilter;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.Set;

/**
 * Library adapter filtered by an IssueFilter id.
 */
public final class IntegerIssueAdapter extends BaseIssueAdapter<Integer> {
	/**
	 * Built once with this adapter, so every filter call reuses it.
	 */
	private final IssueFilter filter = new IssueFilter(this);

	public IntegerIssueAdapter(final Context context, final Set<ProductInfo> issues) {
		super(context, issues);
	}

	@Override
	public IssueFilter getDataFilter() {
		return this.filter;
	}
}
