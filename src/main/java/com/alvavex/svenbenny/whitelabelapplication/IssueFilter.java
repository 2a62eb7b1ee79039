/*
 * Filters the issue grid on a numeric filter id. performFiltering copies the adapter's issues and
 * keeps those that match the chosen rule in a second set, ordered by the comparator from
 * BaseIssueAdapter. publishResults then hands that set back to the adapter. Any id other than 1 to
 * 4 keeps every issue.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Filter;

import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IntegerIssueAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ObjectFilter;

import java.util.TreeSet;

/**
 * Filter for the issues grid.
 */
public final class IssueFilter extends ObjectFilter {
    private final IntegerIssueAdapter productSource;

    public IssueFilter(IntegerIssueAdapter productSource) {
        this.productSource = productSource;
    }

    /**
     * Filter the results.
     *
     * @param constraint The filter id
     * @return An Object holding the filtered results. This list contains a copy of the
     * issue adapter's product info
     */
    @Override
    protected Filter.FilterResults performFiltering(Object constraint) {
        // The constraint must be a non-null Integer; anything else fails at this cast or when the
        // switch unboxes it.
        Integer filterId = (Integer) constraint;
        Filter.FilterResults filterResults = new Filter.FilterResults();

        // Filtering works on this copy, not on the adapter's own collection.
        TreeSet<ProductInfo> issues = new TreeSet(productSource.getIssues());

        // With no issues, values stays null and publishResults passes null to setFilteredIssues.
        if (issues.isEmpty()) {
            filterResults.count = 0;
        } else {
            TreeSet<ProductInfo> filteredIssues
                    = new TreeSet(BaseIssueAdapter.getComparator());
            for (ProductInfo issue : issues) {
                // Case 2 keeps issues not downloaded, case 1 downloaded ones, and case 3 those
                // whose state is 4.
                switch (filterId) {
                case 2:
                    if (!issue.downloaded) {
                        filteredIssues.add(issue);
                    }
                    break;
                case 1:
                    if (issue.downloaded) {
                        filteredIssues.add(issue);
                    }
                    break;
                case 3:
                    if (issue.state == 4) {
                        filteredIssues.add(issue);
                    }
                    break;
                // Keeps available issues but drops downloaded ones of type 1. For example, an
                // available, downloaded issue is dropped if its type is 1 and kept if its type is
                // 2.
                case 4:
                    if (issue.available) {
                        if (issue.type == 1) {
                            if (!issue.downloaded) {
                                filteredIssues.add(issue);
                            }
                        } else {
                            filteredIssues.add(issue);
                        }
                    }
                    break;
                default:
                    filteredIssues.add(issue);
                }

            }
            filterResults.count = filteredIssues.size();
            filterResults.values = filteredIssues;
        }
        return filterResults;
    }

    @Override
    protected void publishResults(Object constraint, Filter.FilterResults results) {
        // Runs after performFiltering and replaces the adapter's filtered set with the result,
        // which may be null.
        productSource.setFilteredIssues((TreeSet<ProductInfo>) results.values);
    }
}
