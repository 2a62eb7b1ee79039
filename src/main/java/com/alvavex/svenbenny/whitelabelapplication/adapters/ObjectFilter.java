package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A Filter whose constraint is any Object: filtering runs off the main thread, one request after
 * another, and each result is published on the main thread.
 */
public abstract class ObjectFilter extends Filter {
	private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
		final Thread thread = new Thread(r, "ObjectFilter");
		thread.setDaemon(true);
		return thread;
	});

	private final Handler handler = new Handler(Looper.getMainLooper());

	protected abstract FilterResults performFiltering(Object constraint);

	protected abstract void publishResults(Object constraint, FilterResults results);

	@Override
	protected final FilterResults performFiltering(final CharSequence constraint) {
		return this.performFiltering((Object) constraint);
	}

	@Override
	protected final void publishResults(final CharSequence constraint, final FilterResults results) {
		this.publishResults((Object) constraint, results);
	}

	public final void filter(final Object constraint) {
		WORKER.execute(() -> {
			final FilterResults results = this.performFiltering(constraint);
			this.handler.post(() -> this.publishResults(constraint, results));
		});
	}
}
