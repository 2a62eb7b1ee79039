/*
 * Library list whose adapter filters products by an Integer id. Subclasses supply the id through
 * getFilterId, which getFilter returns, and the adapter is an IntegerIssueAdapter over a read-only
 * view of the store's product set.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import com.alvavex.svenbenny.whitelabelapplication.ProductStore;
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IntegerIssueAdapter;

import java.util.Collections;

public abstract class IntegerLibraryFragment extends
		BaseLibraryFragment<Integer> {
	/*
	 * (non-Javadoc)
	 * 
	 * @see BaseLibraryFragment#getFilter()
	 */
	@Override
	public Integer getFilter() {
		return this.getFilterId();
	}

	public abstract Integer getFilterId();

	/*
	 * (non-Javadoc)
	 * 
	 * @see BaseLibraryFragment#createAdapter(ProductStore)
	 */
	@Override
	protected final BaseIssueAdapter<Integer> createAdapter(
			final ProductStore prodStore) {
		return new IntegerIssueAdapter(
				this.getContext(),
				Collections.unmodifiableSet(prodStore.productSet));
	}
}
