/*
 * Adapts a product list to one product per row for the archive's multiple choice list, drawing
 * each row with the same title and cover binding the library grid uses.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import java.util.List;

/**
 * One row per product, for the archive's multiple choice list. Checked rows show activated.
 */
public final class ArchiveProductAdapter extends ArrayAdapter<ProductInfo> {
	public ArchiveProductAdapter(final Context context, final int resource, final List<ProductInfo> products) {
		super(context, resource, products);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Reuses the recycled row when there is one and inflates issue_item otherwise, then
		// rebinds it to this position's product.
		final View view = convertView != null ? convertView
				: LayoutInflater.from(this.getContext()).inflate(R.layout.issue_item, parent, false);
		BaseIssueAdapter.bind(view, this.getItem(position));
		return view;
	}
}
