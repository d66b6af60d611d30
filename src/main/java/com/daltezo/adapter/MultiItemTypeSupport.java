/*
 * Declares view-type count, per-item view type and layout id for multi-type adapters.
 */
package com.daltezo.adapter;

public interface MultiItemTypeSupport<T> {

    public int getViewTypeCount();

    public int getItemViewType(int position, T t);

    public int getLayoutId(int itemType, T t);
}
