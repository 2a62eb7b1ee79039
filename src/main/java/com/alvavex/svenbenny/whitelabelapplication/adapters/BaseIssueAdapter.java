package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.DownloadPromptDialog;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.StoreManager;
import com.mogeneration.blitzpublishing.nourishmagazine.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Library list adapter: each row holds up to columnCount products, each shown with its title and
 * cover. The items are narrowed by getDataFilter; only the filter's results are shown.
 */
public abstract class BaseIssueAdapter<FilterType> extends BaseAdapter {
	// Newest release first; products released together are ordered by id.
	private static final Comparator<ProductInfo> COMPARATOR = (a, b) -> {
		final long x = a.releaseDate == null ? 0 : a.releaseDate.getTime();
		final long y = b.releaseDate == null ? 0 : b.releaseDate.getTime();
		return x != y ? Long.compare(y, x) : Long.compare(a.id, b.id);
	};

	protected final Context context;
	private Set<ProductInfo> issues;
	private List<ProductInfo> filteredIssues = new ArrayList<ProductInfo>();
	private int columnCount = 1;

	protected BaseIssueAdapter(final Context context, final Set<ProductInfo> issues) {
		this.context = context;
		this.issues = issues;
	}

	public static Comparator<ProductInfo> getComparator() {
		return COMPARATOR;
	}

	public abstract ObjectFilter getDataFilter();

	public Set<ProductInfo> getIssues() {
		return this.issues;
	}

	/**
	 * Shows the filter's results; null (an empty source) shows nothing.
	 */
	public void setFilteredIssues(final TreeSet<ProductInfo> filtered) {
		this.filteredIssues = filtered == null ? new ArrayList<ProductInfo>() : new ArrayList<ProductInfo>(filtered);
		this.notifyDataSetChanged();
	}

	/**
	 * Empties the items; the shown list changes with the next filter result.
	 */
	public void clear() {
		this.issues = Collections.emptySet();
	}

	public void replaceItems(final Set<ProductInfo> items) {
		this.issues = items;
	}

	public void setColumnCount(final int columnCount) {
		this.columnCount = columnCount;
	}

	@Override
	public int getCount() {
		return (this.filteredIssues.size() + this.columnCount - 1) / this.columnCount;
	}

	@Override
	public List<ProductInfo> getItem(final int position) {
		final int start = position * this.columnCount;
		return this.filteredIssues.subList(start, Math.min(start + this.columnCount, this.filteredIssues.size()));
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(this.context);
			for (int i = 0; i < this.columnCount; i++) {
				row.addView(LayoutInflater.from(this.context).inflate(R.layout.issue_item, row, false),
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			}
		}
		final List<ProductInfo> products = this.getItem(position);
		for (int i = 0; i < this.columnCount; i++) {
			final View cell = row.getChildAt(i);
			cell.setVisibility(i < products.size() ? View.VISIBLE : View.INVISIBLE);
			if (i < products.size()) {
				final ProductInfo product = products.get(i);
				bind(cell, product);
				cell.setOnClickListener(v -> {
					// An entitled issue not yet on the device is offered for download.
					if (product.entitled && !product.downloaded) {
						DownloadPromptDialog.newInstance(R.string.inclusive_issue_download_dialog_title,
								R.string.inclusive_issue_download_dialog_text, (int) product.id)
								.show(((FragmentActivity) this.context).getSupportFragmentManager(), null);
					} else if (!product.entitled && product.state != 2 && product.state != 4) {
						// One the store does not report as owned or as a subscription issue is bought through it.
						StoreManager.getInstance().purchase((FragmentActivity) this.context, product);
					}
				});
			}
		}
		return row;
	}

	/**
	 * Shows the product's title and loads its cover.
	 */
	static void bind(final View cell, final ProductInfo product) {
		((TextView) cell.findViewById(R.id.issue_title)).setText(product.title);
		final ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(cell.getContext().getApplicationContext()));
		}
		imageLoader.displayImage(product.imageUrl, (ImageView) cell.findViewById(R.id.issue_cover));
	}
}
