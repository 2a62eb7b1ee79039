/*
 * Integer-filtered library list that uses filter id 1 for both getFilter and getFilterId; the
 * one-argument constructor also sets the search query.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class IssueLibraryFragment extends IntegerLibraryFragment {
	/*
	 * (non-Javadoc)
	 * 
	 * @see BaseLibraryFragment#getFilter()
	 */
	@Override
	public final Integer getFilter() {
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IntegerLibraryFragment#getFilterId()
	 */
	@Override
	public final Integer getFilterId() {
		return 1;
	}

	public IssueLibraryFragment(final String query) {
		this();

		this.query = query;
	}

	public IssueLibraryFragment() {
		super();
	}

	@Override
	public void onDestroyView() {
		// The adapter is created in onCreate and outlives the view, so it is detached from the
		// list before the view is destroyed.
		this.listView.setAdapter(null);

		super.onDestroyView();
	}
}
