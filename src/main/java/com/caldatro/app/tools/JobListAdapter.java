/*
 * Binds a list of JobModel items to job cards in a RecyclerView. For each job it picks the icon,
 * status text, colours and left-hand timestamp from the job's card status and job kind. The list
 * handed to the constructor is the adapter's backing store: addJobs and clearJobs change it in
 * place and then notify the view. onBindViewHolder does the per-row work through the private
 * helpers and reports two positions to the first- and last-item listeners. Row clicks reach the
 * item-click listener with the adapter position.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.MainActivity;
import com.caldatro.app.screens.Screens;
import com.caldatro.app.model.JobModel;
import com.caldatro.app.jobs.JobRequester;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.hws.workerapp.R;

import java.util.List;
import java.util.Locale;

/**
 * List adapter that renders jobs using location, date range, and pay-rate specific logic.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.JobViewHolder> {

  // -----------------------------------------------------------------
  //
  // Members
  //
  // -----------------------------------------------------------------

  private final List<JobModel> jobs;
  // Built once from the context and reused by onCreateViewHolder to inflate every row.
  private final LayoutInflater inflater;
  // Layout inflated for every row; it must contain each view id that JobViewHolder and the colour
  // helpers look up.
  private int layoutResId;
  // Used for strings, drawables and colours, and tested in onBindViewHolder for MainActivity or
  // PublicActivity to get the last known location.
  private final Context context;
  // May stay null; row clicks are then ignored.
  private ItemClickListener itemClickListener;
  // Called without a null check while binding, so it must be set before the list is shown.
  private FirstItemListener firstItemListener;
  // Same as firstItemListener: it is called without a null check, so it must be set before any row
  // is bound.
  private LastItemListener lastItemListener;

  // -----------------------------------------------------------------
  //
  // Creation
  //
  // -----------------------------------------------------------------

  public JobListAdapter(final Context context, final List<JobModel> jobs, final int layoutResId) {
    this.inflater = LayoutInflater.from(context);
    // Kept by reference, not copied, so later changes by the caller or by addJobs and clearJobs
    // show on the next bind.
    this.jobs = jobs;
    this.layoutResId = layoutResId;
    this.context = context;
  }

  /** Map a job to the icon resource shown on the card, based on its instance kind and status. */
  private @DrawableRes int getIconRes(final JobModel job) {
    // The switch expression must give a value for every kind; kinds not named here, such as
    // JOB_OPENING, fall to the default placeholder icon.
    return switch (job.getJobInstance()) {
      case JOB_ADVERT -> R.drawable.job_advert;
      case JOB_OFFER -> R.drawable.job_offer;
      // Only an assignment whose status is exactly CANCELLED gets the cancelled icon; any other
      // status string shows the assignment icon.
      case JOB_ASSIGNMENT -> !job.getStatus().equals("CANCELLED")
          ? R.drawable.job_assignment
          : R.drawable.job_canceled;
      // A rejected application shares the cancelled icon; any other application status shows the
      // placeholder logo.
      case JOB_APPLICATION -> {
        if (job.getStatus().equals("REJECTED")) {
          yield R.drawable.job_canceled;
        } else {
          yield R.drawable.ic20_agency_logo_unavailable;
        }
      }
      default -> R.drawable.ic20_agency_logo_unavailable;
    };
  }

  /** Map a job to the localised status message shown on the card, based on its instance kind and status. */
  private String getStatusText(final JobModel job) {
    // Each listed kind returns from inside the switch, so only kinds not listed reach the log line
    // below.
    switch (job.getJobInstance()) {
      case JOB_ADVERT:
        return context.getString(R.string.are_you_interested_in_this_job);
      case JOB_OFFER:
        return context.getString(R.string.you_have_job_offer);
      case JOB_ASSIGNMENT:
        if (job.getStatus().equals("CANCELLED")) {
          return context.getString(R.string.this_job_has_been_canceled);
        } else return context.getString(R.string.you_have_been_assigned_this_job);
      case JOB_APPLICATION:
        // A rejected application reuses the cancelled-job text, which matches the shared icon
        // chosen in getIconRes.
        if (job.getStatus().equals("REJECTED")) {
          return context.getString(R.string.this_job_has_been_canceled);
        } else return context.getString(R.string.you_have_been_accepted_this_job);
    }
    Log.e(ErrorLogger.getStepInfo(), "Unexpected job instance: " + job.getJobInstance());
    // The empty string leaves the status line blank for such kinds instead of failing the bind.
    return "";
  }

  /** Build the pay-rate line (currency + rate, plus the bill type's initial when the debug flag is set) shown under the job name. */
  private String getSubtitle(JobModel job) {
    // No pay line is shown when the job hides its rate or has no bill type.
    if (!job.isShowingPayRate() || job.getBillType().isEmpty()) return "";
    String result = job.getCurrency() + job.getPayRate();
    // The suffix is added only with the debug flag and a bill type of two or more characters. For
    // example, currency £, rate 12.50 and bill type HOURLY give £12.50/h, while a one-letter bill
    // type adds nothing.
    if (Screens.debugEnabled && job.getBillType() != null && job.getBillType().length() > 1) {
      result+="/" + job.getBillType().substring(0, 1).toLowerCase(Locale.ROOT);
    }
    return result;
  }

  /** Tint the "days left" pill red, yellow, or green depending on how many days remain. */
  private void setDaysLeftBackground(final TextView daysLeftTextView, final String duration) {
    if (duration == null || duration.isEmpty()) {
      daysLeftTextView.setBackground(null);
      return;
    }
    // 0–3 days gives red, 4–7 yellow, and 8 or more green. For example, a parsed 5 picks yellow.
    // Null or empty text clears the background a reused row still holds.
    final int dur = AppHelpers.parseDigits(duration);
    Drawable drawable;
    if (dur < 4) {
      drawable = ContextCompat.getDrawable(context, R.drawable.shape_rounded_days_left_red);
    } else if (dur < 8) {
      drawable = ContextCompat.getDrawable(context, R.drawable.shape_rounded_days_left_yellow);
    } else {
      drawable = ContextCompat.getDrawable(context, R.drawable.shape_rounded_days_left_green);
    }
    daysLeftTextView.setBackground(drawable);
  }

  // -----------------------------------------------------------------
  //
  // Business Functions
  //
  // -----------------------------------------------------------------

  /** Colour the card's main lines deep grey and its instance and time lines passive grey, as used for awaiting-response jobs. */
  private void applyAwaitingColors(View v) {
    int deepGrey = ContextCompat.getColor(context, R.color.deepGrey);
    int passiveGrey = ContextCompat.getColor(context, R.color.passiveGrey);
    // Each id must be a TextView in the row layout, or the cast in the loop fails.
    int[] deep = { R.id.date, R.id.location, R.id.jobName, R.id.companyName, R.id.payRate };
    for (int id : deep) {
      ((TextView) v.findViewById(id)).setTextColor(deepGrey);
    }
    int[] passive = { R.id.job_instance, R.id.timeRemaining };
    for (int id : passive) {
      ((TextView) v.findViewById(id)).setTextColor(passiveGrey);
    }
  }

  /** Dim the card's lines to the passive grey palette used for history jobs. */
  private void applyHistoryColors(View v) {
    int passiveGrey = ContextCompat.getColor(context, R.color.passiveGrey);
    // Unlike applyAwaitingColors, this leaves the job instance line at its current colour.
    int[] colored = {
      R.id.date,
      R.id.location,
      R.id.jobName,
      R.id.companyName,
      R.id.payRate,
      R.id.timeRemaining
    };
    for (int id : colored) {
      ((TextView) v.findViewById(id)).setTextColor(passiveGrey);
    }
  }

  // -----------------------------------------------------------------
  //
  // Public Functions
  //
  // -----------------------------------------------------------------

  public void addJobs(final List<JobModel> items) {
    // Appends to the shared backing list and redraws every row, because the inserted range is not
    // reported.
    jobs.addAll(items);
    notifyDataSetChanged();
  }

  public void clearJobs() {
    // The size is read before clearing so the removal notice covers every row that was shown; an
    // empty list gives a zero-length range.
    int size = jobs.size();
    jobs.clear();
    notifyItemRangeRemoved(0, size);
  }

  // -----------------------------------------------------------------
  //
  // Interfaces
  //
  // -----------------------------------------------------------------

  public interface ItemClickListener {
    void onItemClick(View itemView, int position);
  }

  // Passing null stops click reporting, since JobViewHolder checks for null.
  public void setOnItemClickListener(final ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public interface FirstItemListener {
    /**
     * onBindViewHolder calls this with the final position of the list.
     */
    void onFirstItemBound(int position);
  }

  public void setOnFirstItemListener(final FirstItemListener listener) {
    this.firstItemListener = listener;
  }

  public interface LastItemListener {
    /**
     * onBindViewHolder calls this with position 0.
     */
    void onLastItemBound(int position);
  }

  public void setOnLastItemListener(final LastItemListener listener) {
    this.lastItemListener = listener;
  }

  // -----------------------------------------------------------------
  //
  // Inherited
  //
  // -----------------------------------------------------------------

  @Override
  public JobViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    // Every row uses the same layout; viewType is not consulted.
    final View itemView = inflater.inflate(this.layoutResId, parent, false);
    return new JobViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(final JobViewHolder holder, final int position) {
    // Binding runs in three parts: a branch on card status for the icon, read indicator, location,
    // dates and status pill; then the fields every card shares; then a timestamp chosen by card
    // status.
    final JobModel job = jobs.get(position);

    // The card status drives both the first branch and the timestamp switch below.
    JobModel.CardStatus cardStatus = job.getCardJob();

    // Stays empty, and so blanks the time line, when the card status matches none of the switch
    // cases.
    String leftSideTimeStamp = "";

    /** take different approaches whether the card is action required or not */
    if (cardStatus == JobModel.CardStatus.ACTION_REQUIRED) {
      // display appropriate image
      holder.logoView.setImageResource(getIconRes(job));
      // Boolean.FALSE.equals shows the unread dot only for an explicit false; true or null hides
      // it.
      if (Boolean.FALSE.equals(job.getRead())) {
        holder.indicatorView.setVisibility(View.VISIBLE);
      } else {
        holder.indicatorView.setVisibility(View.GONE);
      }
      holder.jobInstanceView.setText(getStatusText(job));
    } else {
      // Cards that are not action-required never show the unread dot.
      holder.indicatorView.setVisibility(View.GONE);
      // display company logo
      String logoUrl = job.getLogo();
      // The logo text is decoded as Base64 image data; a null logo skips the decode.
      if (logoUrl != null) {
        holder.logoView.setImageBitmap(AppHelpers.decodeBase64Image(logoUrl));
      }
      // display location
      if (context instanceof MainActivity) {
        // The distance is measured from the host activity's last location; for any other kind of
        // context the location line is not set.
        holder.locationView.setText(AppHelpers.formatDistanceToJob(
            ((MainActivity) context).getLastLocation(),
            job,
            context));
      } else if (context instanceof PublicActivity) {
        holder.locationView.setText(AppHelpers.formatDistanceToJob(
            ((PublicActivity) context).getLastLocation(),
            job,
            context));
      }
      // show job dates
      holder.dateView.setText(AppHelpers.formatJobDateRange(job));
      // show job type
      String sourceLabel =
          job.getJobInstance() == JobModel.JobKind.JOB_OPENING ? "" : job.getJobInstance().getLabel();
      // Job openings show no kind label; every other kind shows its label.
      holder.jobInstanceView.setText(sourceLabel);
      // show job status text and background
      final String statusText = AppHelpers.getJobStatusText(context, job);
      holder.statusView.setText(statusText);
      // The status background is applied only when there is status text, and cleared otherwise.
      if (!statusText.isEmpty()) {
        AppHelpers.setStatusBackground(context, holder.statusView, statusText);
      } else {
        holder.statusView.setBackground(null);
      }
    }

    holder.jobNameView.setText(job.getJobName());
    // A blank title hides the company line so it takes no space on the card.
    final String title = JobRequester.titleOf(job);
    holder.companyNameView.setText(title);
    holder.companyNameView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
    holder.payRateView.setText(getSubtitle(job));

    /** Show job type if openings */
    holder.jobTypeView.setVisibility(View.GONE);
    // The job type line is hidden first and shown again only for an opening with a non-empty type,
    // so a reused row does not carry another job's type.
    if (JobModel.JobKind.JOB_OPENING.equals(job.getJobInstance())) {
      final String type = job.getJobType();
      if (!type.isEmpty()) {
        holder.jobTypeView.setText(job.getJobType());
        holder.jobTypeView.setVisibility(View.VISIBLE);
      }
    }

    /** Calculate timestamp for different scenarios */
    switch (job.getCardJob()) {
      // Standard cards show time until expiry and tint the pill by the day count parsed from that
      // text.
      case STANDARD:
        leftSideTimeStamp = AppHelpers.formatExpiresIn(job);
        setDaysLeftBackground(holder.timeRemainingView, leftSideTimeStamp);
        break;
      // Action-required and awaiting cards both count from the last update; awaiting cards also
      // get the deep and passive grey palette.
      case ACTION_REQUIRED:
        leftSideTimeStamp = AppHelpers.formatTimeAgo(job.getLastUpdate());
        break;
      case AWAITING_RESPONSE:
        leftSideTimeStamp = AppHelpers.formatTimeAgo(job.getLastUpdate());
        applyAwaitingColors(holder.itemView);
        break;
      // History cards count from creation and are dimmed to passive grey.
      case HISTORY:
        leftSideTimeStamp = AppHelpers.formatTimeAgo(job.getCreated());
        applyHistoryColors(holder.itemView);
        break;
    }

    holder.timeRemainingView.setText(leftSideTimeStamp);

    // Position 0 goes to lastItemListener and the final position to firstItemListener. Because of
    // the else-if, a one-row list reports only position 0.
    if (position == 0) {
      lastItemListener.onLastItemBound(position);
    } else if (position == jobs.size() - 1) {
      firstItemListener.onFirstItemBound(position);
    }
  }

  @Override
  public int getItemCount() {
    return jobs.size();
  }

  // Finds the row's views once, when the row is created, so binding needs no further lookups; it
  // also acts as the row's click listener.
  public class JobViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {

    private final ImageView logoView;
    private final ImageView indicatorView;
    private final TextView jobNameView;
    private final TextView companyNameView;
    private final TextView payRateView;
    private final TextView jobTypeView;
    private final TextView dateView;
    private final TextView locationView;
    private final TextView timeRemainingView;
    private final TextView statusView;
    private final TextView jobInstanceView;

    JobViewHolder(final View itemView) {
      super(itemView);
      logoView = itemView.findViewById(R.id.logo);
      indicatorView = itemView.findViewById(R.id.indicator);
      jobNameView = itemView.findViewById(R.id.jobName);
      companyNameView = itemView.findViewById(R.id.companyName);
      payRateView = itemView.findViewById(R.id.payRate);
      jobTypeView = itemView.findViewById(R.id.job_type);
      dateView = itemView.findViewById(R.id.date);
      locationView = itemView.findViewById(R.id.location);
      timeRemainingView = itemView.findViewById(R.id.timeRemaining);
      statusView = itemView.findViewById(R.id.status);
      jobInstanceView = itemView.findViewById(R.id.job_instance);
      // The holder itself handles clicks anywhere on the row.
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
      // getAdapterPosition gives the row's current place in the adapter at the moment of the
      // click.
      if (itemClickListener != null) itemClickListener.onItemClick(view, getAdapterPosition());
    }
  }
}
