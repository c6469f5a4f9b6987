/*
 * Shows a list of TextStyle rows, each with a label, a typeface and two icons whose visibility
 * comes from the row's size and spacing values. The list from the constructor is changed in place
 * by updateRow, addRows and clearRows, and each of these sends the matching change notice so the
 * RecyclerView redraws. Binding reports position 0 and the last position to the first- and
 * last-item listeners. Clicks go to the item-click listener with the adapter position.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.model.TextStyle;
import com.caldatro.hws.workerapp.R;

import java.util.List;

/**
 * Adapter for rows of text, each with a tick icon and an arrow icon.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class SelectableRowAdapter extends RecyclerView.Adapter<SelectableRowAdapter.RowViewHolder> {

  // -----------------------------------------------------------------
  //
  // Members
  //
  // -----------------------------------------------------------------

  private List<TextStyle> rows;
  private final LayoutInflater inflater;
  private final int layoutResId;
  private ItemClickListener itemClickListener;
  private LastItemListener lastItemListener;
  private FirstItemListener firstItemListener;

  // -----------------------------------------------------------------
  //
  // Creation
  //
  // -----------------------------------------------------------------

  public SelectableRowAdapter(Context context, List<TextStyle> rows, int layoutResId) {
    inflater = LayoutInflater.from(context);
    // Kept by reference, so getRow and updateRow work on these same objects.
    this.rows = rows;
    this.layoutResId = layoutResId;
  }

  // -----------------------------------------------------------------
  //
  // Public Functions
  //
  // -----------------------------------------------------------------

  public void updateRow(int pos, TextStyle textStyle) {
    // Only the size, which sets the tick icon, is copied into the stored row. For example, passing
    // a style whose size is View.VISIBLE shows the tick at pos once the change notice rebinds it.
    rows.get(pos).setSize(textStyle.getSize());
    this.notifyItemChanged(pos);
  }

  public void addRows(List<TextStyle> items) {
    rows.addAll(items);
    // Redraws every row, because the added range is not reported.
    notifyDataSetChanged();
  }

  public void clearRows() {
    // Read before clearing so the removal notice names every old row; an empty list gives a
    // zero-length range.
    int size = rows.size();
    rows.clear();
    notifyItemRangeRemoved(0, size);
  }

  public TextStyle getRow(int pos) {
    // Returns the stored object itself, so changes made to it show on the next bind of that row.
    return rows.get(pos);
  }

  // -----------------------------------------------------------------
  //
  // Inherited
  //
  // -----------------------------------------------------------------

  @Override
  public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = inflater.inflate(layoutResId, parent, false);
    return new RowViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(RowViewHolder holder, int position) {
    // The row's size and spacing go straight to setVisibility, so each must hold a View visibility
    // constant: size sets the tick and spacing sets the arrow.
    TextStyle item = rows.get(position);
    holder.rowText.setText(item.getLabel());
    // set the typeface of the row text
    holder.rowText.setTypeface(item.getTypeface());
    // tick icon visibility
    holder.tickIcon.setVisibility(item.getSize());
    // arrow icon visibility
    holder.arrowIcon.setVisibility(item.getSpacing());
    // if first/last item was bound, inform listener
    if (position == 0) {
      // Both listeners must be set before binding. A single-row list reports both the first
      // and the last item.
      firstItemListener.onFirstItemBound(position);
    }
    if (position == rows.size() - 1) {
      lastItemListener.onLastItemBound(position);
    }
  }

  @Override
  public int getItemCount() {
    return rows.size();
  }

  public class RowViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {

    private final TextView rowText;
    private final ImageView tickIcon;
    private final ImageView arrowIcon;

    RowViewHolder(View itemView) {
      super(itemView);
      rowText = itemView.findViewById(R.id.row_text);
      tickIcon = itemView.findViewById(R.id.tick_icon);
      arrowIcon = itemView.findViewById(R.id.arrow_icon);
      // The holder handles clicks anywhere on its row.
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // With no listener set, clicks are ignored.
      if (itemClickListener != null) {
        itemClickListener.onItemClick(view, getAdapterPosition());
      }
    }
  }

  // -----------------------------------------------------------------
  //
  // Interfaces
  //
  // -----------------------------------------------------------------

  // allows clicks events to be caught
  public interface ItemClickListener {
    void onItemClick(View view, int position);
  }

  public void setOnItemClickListener(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public interface FirstItemListener {
    void onFirstItemBound(int position);
  }

  public void setOnFirstItemListener(FirstItemListener listener) {
    this.firstItemListener = listener;
  }

  public interface LastItemListener {
    void onLastItemBound(int position);
  }

  public void setOnLastItemListener(LastItemListener listener) {
    this.lastItemListener = listener;
  }

}
