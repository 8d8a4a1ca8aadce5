/*
 * RecyclerView adapter base that keeps its own copy of the item list and lets subclasses create
 * the holders for real rows. When the empty view is enabled and the last setItems left the list
 * empty, getItemCount and getItemViewType report one extra row, and onCreateViewHolder builds it
 * from the no-data layout. Before the first setItems, no placeholder row is shown.
 */
package com.solvilix.base.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.res3.LayoutIds;

public abstract class BaseListAdapter<L extends Object, D extends Object> extends RecyclerView.Adapter<BaseListAdapter.BaseViewHolder> {

  private static int TYPE_ID_NO_DATA = 291;

  // Items were set and the list is empty.
  private static int DATA_STATE_EMPTY = 292;

  // No items have been set yet.
  private static int DATA_STATE_LOADING = 293;

  private static int DATA_STATE_LOADED = 294;

  /**
   * Starts as loading, so even with the empty view enabled, no placeholder row appears until
   * setItems has run once.
   */
  private int dataState = DATA_STATE_LOADING;

  protected Context context;

  protected List<D> items = new ArrayList();

  private boolean emptyViewEnabled = false;

  public BaseListAdapter(Context context) {
    this.context = context;
  }

  private boolean hasItems() {
    return items != null && items.size() > 0;
  }

  @LayoutRes
  protected int getNoDataLayoutId() {
    return LayoutIds.base_layout_item_no_data;
  }

  protected BaseViewHolder createNoDataViewHolder(ViewGroup parent) {
    return new NoDataViewHolder(
        LayoutInflater.from(context).inflate(getNoDataLayoutId(), parent, false));
  }

  public List<D> getItems() {
    return items;
  }

  public boolean isEmptyViewEnabled() {
    return emptyViewEnabled;
  }

  @Override
  @CallSuper
  public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (isEmptyViewEnabled() && viewType == TYPE_ID_NO_DATA) {
      return createNoDataViewHolder(parent);
    }
    return onCreateItemViewHolder(parent, viewType);
  }

  protected abstract BaseViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

  @Override
  @CallSuper
  public int getItemCount() {
    int size = items == null ? 0 : items.size();
    // Example: with the empty view enabled, setItems(null) leaves 0 items and sets the state to
    // EMPTY, so the count is 1; before any setItems the state is loading and the count stays 0.
    if (isEmptyViewEnabled() && size == 0 && dataState == DATA_STATE_EMPTY) {
      size = 1;
    }
    return size;
  }

  @Override
  @CallSuper
  public int getItemViewType(int position) {
    if (isEmptyViewEnabled() && dataState == DATA_STATE_EMPTY && position == 0 && !hasItems()) {
      return TYPE_ID_NO_DATA;
    }
    return super.getItemViewType(position);
  }

  public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
      super(itemView);
    }
  }

  public class NoDataViewHolder extends BaseViewHolder {
    public NoDataViewHolder(View itemView) {
      super(itemView);
    }
  }

  public void setItems(List<D> items) {
    // The input is copied before clearing, so passing getItems() itself does not wipe the new
    // contents. A null input becomes an empty list rather than a null field.
    List<D> source = items == null ? null : new ArrayList<D>(items);
    this.items.clear();
    if (source != null) {
      this.items.addAll(source);
    }
    this.dataState = hasItems() ? DATA_STATE_LOADED : DATA_STATE_EMPTY;
    notifyDataSetChanged();
  }
}
