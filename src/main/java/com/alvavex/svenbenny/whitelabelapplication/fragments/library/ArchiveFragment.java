/*
 * Shows every product from ApplicationManager in a multi-choice list and puts the list straight
 * into the contextual action mode handled by ArchiveActionModeCallback, which reads the checked
 * positions to decide what to archive. The list is a copy of the product collection taken when the
 * view is created, so later store changes are not shown until the view is rebuilt. On API levels
 * below Lollipop it also clears Fragment's private child fragment manager on detach, using a field
 * resolved once by reflection.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.library;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.whitelabelapplication.ApplicationManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ArchiveProductAdapter;
import com.mogeneration.blitzpublishing.nourishmagazine.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

public class ArchiveFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String TAG = ArchiveFragment.class.getSimpleName();

	/**
	 * Package-private so ArchiveActionModeCallback can read the checked positions and items
	 * directly.
	 */
	AbsListView listView;

	private ActionMode.Callback actionModeCallback = new ArchiveActionModeCallback(this);

	private static Field childFragmentManagerField;

	static {
		// Resolved once when the class loads; it stays null on Lollipop and later, or when the
		// lookup fails, and the reset in onDetach is then skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Field tmp;
			try {
				tmp = Fragment.class.getDeclaredField("mChildFragmentManager");
				tmp.setAccessible(true);

			} catch (NoSuchFieldException e) {
				tmp = null;
				LogUtils.error(TAG, "Error getting mChildFragmentManager field", e);
			}
			childFragmentManagerField = tmp;
		} else {
			childFragmentManagerField = null;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.archive_list_view, null);
		this.listView = (AbsListView) view.findViewById(R.id.archive_list);

		final Collection<ProductInfo> products = ApplicationManager.getInstance().getProducts();
		final ArrayList<ProductInfo> list = new ArrayList<ProductInfo>(products);

		final ArchiveProductAdapter adapter = new ArchiveProductAdapter(this.getActivity(), 0, list);

		// Multiple choice mode lets getCheckedItemPositions report several rows at once for the
		// delete action.
		this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);

		// With these arguments, image loading pauses during flings but keeps running during
		// ordinary touch scrolling.
		final PauseOnScrollListener scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
		this.listView.setOnScrollListener(scrollListener);

		return view;
	}

	@Override
	public void onViewCreated(final View view , final Bundle savedInstanceState) {
		// The action mode starts as soon as the view exists, so the screen is in selection mode
		// from the start; ending the mode pops the back stack.
		this.listView.startActionMode(this.actionModeCallback);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		@SuppressWarnings("unused") final SparseBooleanArray checkedItemPosistions = this.listView.getCheckedItemPositions();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (childFragmentManagerField != null) {
			try {
				childFragmentManagerField.set(this, null);

			} catch (final Exception e) {
				// Failures are only logged, so detaching goes ahead even when the reset fails.
				LogUtils.error(TAG, "Error setting mChildFragmentManager field", e);
			}
		}
	}
}
