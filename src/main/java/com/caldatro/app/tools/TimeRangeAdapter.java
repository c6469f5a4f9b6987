/*
 * Lists Shift objects as rows that show the shift's day and its start-to-finish time span in the
 * device's default time zone. The constructor's list is the backing store; addRanges and
 * clearRanges change it in place and send a change notice after each. onBindViewHolder formats
 * each shift through DateValue and then reports the first and last positions to their listeners.
 * Row clicks go to the item-click listener with the adapter position.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.model.Shift;
import com.caldatro.hws.workerapp.R;

import java.util.List;
import java.util.TimeZone;

/**
 * Adapter for shifts, showing each one's day and its start and finish times.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class TimeRangeAdapter extends RecyclerView.Adapter<TimeRangeAdapter.RangeViewHolder> {

  // -----------------------------------------------------------------
  //
  // Members
  //
  // -----------------------------------------------------------------

  private List<Shift> ranges;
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

  public TimeRangeAdapter(Context context, List<Shift> ranges, int layoutResId) {
    inflater = LayoutInflater.from(context);
    // Held by reference, not copied, so changes made by addRanges, clearRanges or the caller show
    // on the next bind.
    this.ranges = ranges;
    this.layoutResId = layoutResId;
  }

  // -----------------------------------------------------------------
  //
  // Public Functions
  //
  // -----------------------------------------------------------------

  public void addRanges(List<Shift> items) {
    ranges.addAll(items);
    // Redraws every row, because the appended range is not reported.
    notifyDataSetChanged();
  }

  public void clearRanges() {
    // Captured before clearing so the removal covers every previous row; it is zero on an empty
    // list.
    int size = ranges.size();
    ranges.clear();
    notifyItemRangeRemoved(0, size);
  }

  // -----------------------------------------------------------------
  //
  // Inherited
  //
  // -----------------------------------------------------------------

  @Override
  public RangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = inflater.inflate(layoutResId, parent, false);
    return new RangeViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(RangeViewHolder holder, int position) {
    // get local TimeZone using this property from Android
    TimeZone localTimeInstance = TimeZone.getDefault();
    Shift range = ranges.get(position);
    // Both ends use the default zone, which is read again on each bind, so the times shown follow
    // the device's current zone.
    DateValue start  = new DateValue(range.getStart(), localTimeInstance);
    DateValue finish = new DateValue(range.getFinish(), localTimeInstance);
    // Each end is formatted as yyyy-MM-dd HH:mm:ss and only characters 11 to 15, the HH:mm part,
    // are kept. A start at 09:30 and a finish at 17:00 therefore give 09:30 - 17:00.
    String slice = DateValue.formatCalendar(start.getCalendar(), "yyyy-MM-dd HH:mm:ss").substring(11, 16)
        + " - "
        + DateValue.formatCalendar(finish.getCalendar(), "yyyy-MM-dd HH:mm:ss").substring(11, 16);
    // The day line comes from the start alone, so a shift running past midnight shows the day it
    // starts.
    holder.dateView.setText(DateValue.formatCalendar(start.getCalendar(), "EEE dd MMM"));
    holder.timeView.setText(slice);
    // if first/last item was bound, inform listener
    if (position == 0) {
      // Called without a null check, so both listeners must be set before binding; with a single
      // row, position 0 reports to both.
      firstItemListener.onFirstItemBound(position);
    }
    if (position == ranges.size() - 1) {
      lastItemListener.onLastItemBound(position);
    }
  }

  @Override
  public int getItemCount() {
    return ranges.size();
  }

  public class RangeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView dateView;
    private final TextView timeView;

    RangeViewHolder(View itemView) {
      super(itemView);
      dateView = itemView.findViewById(R.id.date);
      timeView = itemView.findViewById(R.id.time);
      // The holder handles clicks anywhere on its row; with no listener set, clicks are ignored.
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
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

  public interface LastItemListener {
    void onLastItemBound(int position);
  }

  public void setOnLastItemListener(LastItemListener listener) {
    this.lastItemListener = listener;
  }

  public interface FirstItemListener {
    void onFirstItemBound(int position);
  }

  public void setOnFirstItemListener(FirstItemListener listener) {
    this.firstItemListener = listener;
  }

}
