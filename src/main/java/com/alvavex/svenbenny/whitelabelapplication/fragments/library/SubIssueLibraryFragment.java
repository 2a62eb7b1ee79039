/*
 * Integer-filtered library list that uses filter id 3 for both getFilter and getFilterId; the
 * one-argument constructor also sets the search query.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public final class SubIssueLibraryFragment extends IntegerLibraryFragment {
	/*
	 * (non-Javadoc)
	 * 
	 * @see BaseLibraryFragment#getFilter()
	 */
	@Override
	public final Integer getFilter() {
		return 3;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IntegerLibraryFragment#getFilterId()
	 */
	@Override
	public final Integer getFilterId() {
		return 3;
	}

	public SubIssueLibraryFragment(final String query) {
		this();

		this.query = query;
	}

	public SubIssueLibraryFragment() {
		super();
	}
}
