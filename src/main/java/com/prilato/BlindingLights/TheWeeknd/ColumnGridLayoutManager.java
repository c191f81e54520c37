/*
 * A GridLayoutManager that, on large screens, widens a base span count to the number of columns
 * whose width best matches a reference width. setSpanCount records the base count, and each
 * recalculation starts from it. Recalculation runs when the RecyclerView attaches or, if the view
 * has no width yet, on its next global layout.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;
	/**
	 * Weak so the manager does not keep a detached RecyclerView alive; an empty reference means
	 * not attached.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}
	
	protected final int calculateSpanCount(int columns)
	{
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null)
		{
			return(columns);
		}
		// Before layout the width is 0, so the base count is used for now and recomputed later by
		// a one-shot layout listener.
		if (recyclerView.getWidth() == 0)
		{
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
			return(columns);
		}
		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
			int width = recyclerView.getWidth();
			int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / columns;
			int bestColumns = columns;
			int bestDifference = Integer.MAX_VALUE;
			int previousDifference = Integer.MAX_VALUE;
			// try up to 9 column counts and keep the one whose column width is closest to the target,
			// stopping as soon as the difference starts to grow
			for (int extra = 0; extra < 9; extra += 1)
			{
				int candidate = columns + extra;
				int difference = Math.abs(width / candidate - targetColumnWidth);
				if (difference < bestDifference)
				{
					bestColumns = candidate;
					bestDifference = difference;
				}
				else if (difference > previousDifference)
				{
					return(bestColumns);
				}
				previousDifference = difference;
			}
			return(bestColumns);
		}
		return(columns);
	}
	
	protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		public GlobalLayoutSpanUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		@Override
		public final void onGlobalLayout()
		{
			// Removing itself first makes the listener run only once; before Jelly Bean only the
			// older method name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// The base count stays in spanCount; only the grid takes the computed count.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		// Set before calculating, because calculateSpanCount reads it.
		this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(calculateSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int count)
	{
		super.setSpanCount(count);
		spanCount = count;
	}
}
