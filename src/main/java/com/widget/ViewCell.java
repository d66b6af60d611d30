/*
 * Wraps a view and stores itself as the view's tag, so code holding only the View can reach this
 * ViewCell through getTag.
 */
package com.widget;

import android.content.Context;
import android.view.View;

public class ViewCell
{
	protected Context mContext;
	protected View	mView;

	public ViewCell( Context context, View v )
	{
		mContext = context;
		mView = v;
		mView.setTag(this);
	}

	public ViewCell( Context context, int resId )
	{
		mContext = context;
		mView = View.inflate(mContext, resId, null);
		mView.setTag(this);
	}

	public View getView()
	{
		return mView;
	}
}
