/*
 * Builds the library screen as a row of buttons over a content area. The fixed buttons swap a
 * library list into that area through the child fragment manager, and the archive button replaces
 * this whole fragment. The search button flips a flag that the child lists read through
 * isSearchActive and that is also posted as a SearchEvent. Category buttons are appended once the
 * fulfillment service delivers its categories, and that subscription ends with the view.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.SearchActiveHost;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import de.greenrobot.event.EventBus;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The library screen: buttons open the downloaded issues, the subscription issues, one list per
 * category and the archive, and toggle the search. The lists are child fragments, so this is their
 * SearchActiveHost. The archive replaces this screen on the back stack; its action mode pops it.
 */
public final class LibraryFragment extends Fragment implements SearchActiveHost {
	public static final String TAG = LibraryFragment.class.getSimpleName();

	private boolean searchActive;
	/**
	 * The category load for the current view, unsubscribed when the view is destroyed.
	 */
	private Subscription categories;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.library_view, container, false);
		final ViewGroup tabs = (ViewGroup) view.findViewById(R.id.library_tabs);

		this.addTab(tabs, this.getString(R.string.library_downloaded), v -> this.show(new IssueLibraryFragment()));
		this.addTab(tabs, this.getString(R.string.library_subscriptions), v -> this.show(new SubIssueLibraryFragment()));
		// Uses the parent's fragment manager and this fragment's container id, so the archive
		// takes this screen's place and back returns to it.
		this.addTab(tabs, this.getString(R.string.library_archive), v -> this.getFragmentManager().beginTransaction()
				.replace(this.getId(), new ArchiveFragment(), ArchiveFragment.TAG).addToBackStack(null).commit());
		this.addTab(tabs, this.getString(R.string.library_search), v -> {
			// Flips the state before posting it, so a list reacting to the event reads the new
			// value through isSearchActive.
			this.searchActive = !this.searchActive;
			EventBus.getDefault().post(new SearchEvent(this.searchActive));
		});

		// After recreation the child manager restores the shown list, so the downloaded issues are
		// placed only when the area is empty.
		if (this.getChildFragmentManager().findFragmentById(R.id.library_content) == null) {
			this.show(new IssueLibraryFragment());
		}

		// Null until the fulfillment service has started; there are no category lists then.
		final FulfillmentService service = FulfillmentService.getInstance();
		if (service != null) {
			// Loads on the IO scheduler and adds the buttons on the main thread, since views may
			// only change there. Each category gets a button after the fixed ones.
			this.categories = service.getCategories().subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
						for (final Category category : result) {
							this.addTab(tabs, category.getName(), v -> this.show(new CategoryLibraryFragment(category)));
						}
					}, WhiteLabelActivity::logError);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		if (this.categories != null) {
			// Stops a pending load from adding buttons to a view that is gone.
			this.categories.unsubscribe();
		}
		super.onDestroyView();
	}

	@Override
	public boolean isSearchActive() {
		return this.searchActive;
	}

	private void addTab(final ViewGroup tabs, final String text, final View.OnClickListener listener) {
		final Button button = new Button(this.getContext());
		button.setText(text);
		button.setOnClickListener(listener);
		tabs.addView(button);
	}

	private void show(final Fragment fragment) {
		this.getChildFragmentManager().beginTransaction().replace(R.id.library_content, fragment).commit();
	}
}
