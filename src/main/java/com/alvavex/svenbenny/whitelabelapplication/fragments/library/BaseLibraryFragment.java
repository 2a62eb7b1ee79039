/*
 * Base for library lists that show products from the shared ProductStore through a
 * BaseIssueAdapter, filtered by a FilterType value that each subclass supplies. onCreate builds
 * the adapter once and registers a LibraryDataObserver on the store and this fragment on the
 * EventBus. onCreateView attaches the adapter to the list, onResume reapplies getFilter, and
 * onDestroy undoes both registrations. Store changes reach the adapter through the observer, and
 * SearchEvent posts switch the empty-list text between the search message and the default one.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.ApplicationManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductStore;
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.SearchQueryProvider;
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent;
import com.alvavex.svenbenny.whitelabelapplication.SearchActiveHost;
import com.mogeneration.blitzpublishing.nourishmagazine.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

public abstract class BaseLibraryFragment<FilterType> extends Fragment implements
		SearchQueryProvider {
	protected BaseIssueAdapter<FilterType> adapter;
	protected ListView listView;
	protected String query;
	protected Handler handler;

	/**
	 * A single observer instance, so the object registered in onCreate is the same one
	 * unregistered in onDestroy.
	 */
	private DataSetObserver dataSetObserver = new LibraryDataObserver(this);

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.handler = new Handler(Looper.getMainLooper());

		final ProductStore productStore = ApplicationManager.getInstance().productStore;
		// createAdapter runs before any view exists, so subclasses must not depend on the view
		// there; the adapter then lives until the fragment is destroyed.
		this.adapter = this.createAdapter(productStore);

		// The column count comes from an integer resource, so it can differ between screen
		// configurations.
		this.adapter.setColumnCount(this.getResources().getInteger(R.integer.library_grid_items));

		productStore.registerObserver(this.dataSetObserver);

		EventBus.getDefault().register(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Filtering again on every resume picks up the current getFilter value, including one
		// restored after the fragment was recreated.
		this.adapter.getDataFilter().filter(this.getFilter());
	}

	/**
	 * Override this to display a header view within the {@link ListView}
	 * 
	 * @param inflater
	 * @return null by default
	 */
	protected View createHeaderView(final LayoutInflater inflater) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.issue_list_view, container, false);

		final View emptyView = contentView.findViewById(R.id.empty_view);

		this.listView = (ListView) contentView.findViewById(R.id.store_library_issues);

		final PauseOnScrollListener scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);

		this.listView.setOnScrollListener(scrollListener);
		this.listView.setEmptyView(emptyView);

		// The header is added before setAdapter, the order ListView requires on older platform
		// versions.
		final View headerView = this.createHeaderView(inflater);

		if (headerView != null) {
			this.listView.addHeaderView(headerView);
		}

		this.listView.setAdapter(this.adapter);

		if (emptyView != null) {
			// the empty view text depends on whether the parent has an
			// active search

			final TextView emptyMessageTextView = (TextView) emptyView.findViewById(R.id.empty_view_text);

			if (emptyMessageTextView != null) {
				final Fragment parentFragment = this.getParentFragment();

				// The search text is used only when the parent reports an active search; any other
				// parent, or no parent at all, gets the default text.
				if ((parentFragment != null) && (parentFragment instanceof SearchActiveHost)
						&& ((SearchActiveHost) parentFragment).isSearchActive()) {
					emptyMessageTextView.setText(R.string.issues_search_empty);
				} else {
					emptyMessageTextView.setText(R.string.issues_search_default);
				}
			}
		}

		return contentView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Unregistering first stops SearchEvent delivery before the rest of the teardown.
		EventBus.getDefault().unregister(this);
		super.onDestroy();

		ApplicationManager.getInstance().productStore.unregisterObserver(
				this.dataSetObserver);
	}

	@Override
	public String getSearchQuery() {
		return this.query;
	}

	/**
	 * The value passed to the adapter's filter on resume and after each store change.
	 */
	public abstract FilterType getFilter();

	protected abstract BaseIssueAdapter<FilterType> createAdapter(
			final ProductStore prodStore);

	/**
	 * EventBus calls this on the main thread because of the onEventMainThread name. Before
	 * onCreateView, or after the view is gone, getView returns null and the event is ignored.
	 */
	public void onEventMainThread(final SearchEvent event) {
		final View contentView = this.getView();

		if (contentView != null) {
			final TextView emptyMessageTextView = (TextView) contentView.findViewById(R.id.empty_view_text);

			if (event.searchIsOpen) {
				emptyMessageTextView.setText(R.string.issues_search_empty);
			} else {
				emptyMessageTextView.setText(R.string.issues_search_default);
			}
		}
	}
}
