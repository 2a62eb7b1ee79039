/*
 * Library list limited to one Category, which is passed to the constructor and used as the
 * adapter's filter. The framework recreates fragments through the no-argument constructor, so the
 * category is written to the saved state as Gson JSON and read back in onCreate.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.ProductStore;
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryIssueAdapter;

import java.util.Collections;

@SuppressLint("ValidFragment")
public final class CategoryLibraryFragment extends
		BaseLibraryFragment<Category> {
	/**
	 * One shared Gson instance handles both saving and restoring.
	 */
	static final Gson gson = new GsonBuilder().create();

	public Category category;

	/*
	 * (non-Javadoc)
	 * 
	 * @see BaseLibraryFragment#getFilter()
	 */
	@Override
	public final Category getFilter() {
		return this.category;
	}

	/**
	 * Also sets the query to the category name, which getSearchQuery then reports.
	 */
	public CategoryLibraryFragment(final Category category) {
		this();

		this.query = category.getName();
		this.category = category;
	}

	public CategoryLibraryFragment() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see BaseLibraryFragment#createAdapter(ProductStore)
	 */
	@Override
	protected final BaseIssueAdapter<Category> createAdapter(
			final ProductStore prodStore) {
		// The adapter gets a read-only view of the store's product set: it sees later changes to
		// the set but cannot change it.
		return new CategoryIssueAdapter(this.getContext(), Collections.unmodifiableSet(prodStore.productSet));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey("category")) {
			// Restored after super.onCreate, which only builds the adapter. getFilter is first
			// used in onResume, and by then category is set again. A null category is saved as the
			// JSON text null, which reads back as null.
			this.category = gson.fromJson(savedInstanceState.getString("category"),
							Category.class);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("category", gson.toJson(this.category));
	}
}
