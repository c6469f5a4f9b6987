/*
 * Models one agency and the job-type options offered under it, written to and read from Android
 * Parcels in a fixed field order. Each JobTypeOption carries an id, a value and a linkedAs label,
 * which is the only field that can change after creation. clone copies the outer object and then
 * every option, so calling setLinkedAs on an option of the copy leaves the original list
 * untouched. equals compares agency, agencyName and the option lists element by element in order.
 */
package com.caldatro.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled by Gson through the SerializedName keys. agency, agencyName and jobTypes cross a Parcel.
 */
public class AgencyJobTypes implements Parcelable, Cloneable {
    @SerializedName("agency")
    private final String agency;
    @SerializedName("agencyName")
    private final String agencyName;
    @SerializedName("jobTypes")
    private List<JobTypeOption> jobTypes;

    /**
     * The read order must match writeToParcel: agency, agencyName, then jobTypes.
     */
    protected AgencyJobTypes(Parcel in) {
        agency = in.readString();
        agencyName = in.readString();
        jobTypes = in.createTypedArrayList(JobTypeOption.CREATOR);
    }



    @Override
    public AgencyJobTypes clone() throws CloneNotSupportedException {
        // for deep copy, we need to clone mutable objects
        AgencyJobTypes cloned = (AgencyJobTypes) super.clone();
        // After super.clone the copy still points at the original's list, so the list is rebuilt
        // from cloned options; without this, setLinkedAs on the copy's options would also change
        // the original.
        cloned.setJobTypes(copyJobTypes(cloned.jobTypes));
        return cloned;
    }

    /**
     * Requires a non-null list: a null jobTypes makes list.size() throw NullPointerException,
     * which clone passes on to its caller.
     */
    private List<JobTypeOption> copyJobTypes(List<JobTypeOption> list) throws CloneNotSupportedException {
        List<JobTypeOption> copy = new ArrayList<>(list.size());
        for (JobTypeOption jt : list) {
            copy.add(jt.clone());
        }
        return copy;
    }

    public String getAgency() {
        return agency;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public List<JobTypeOption> getJobTypes() {
        return jobTypes;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AgencyJobTypes)) return false;

        AgencyJobTypes agencyJobTypes = (AgencyJobTypes) obj;

        // List.equals needs the same size and pairwise-equal options in the same order, so the
        // same options in another order compare unequal. This side's agency and agencyName must be
        // non-null or the call throws.
        return agency.equals(agencyJobTypes.getAgency()) && agencyName.equals(agencyJobTypes.getAgencyName()) && jobTypes.equals(agencyJobTypes.jobTypes);
    }

    public void setJobTypes(List<JobTypeOption> jobTypes) {
        this.jobTypes = jobTypes;
    }

    @NonNull
    @Override
    public String toString() {
        return "JobType{" +
                "agency='" + agency + '\'' +
                ", agencyName='" + agencyName + '\'' +
                ", jobTypes=" + jobTypes +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(agency);
        dest.writeString(agencyName);
        // writeTypedList writes the count followed by each option through
        // JobTypeOption.writeToParcel, and createTypedArrayList in the Parcel constructor reads
        // back that same layout.
        dest.writeTypedList(jobTypes);
    }

    public static final Creator<AgencyJobTypes> CREATOR = new Creator<AgencyJobTypes>() {
        @Override
        public AgencyJobTypes createFromParcel(Parcel in) {
            return new AgencyJobTypes(in);
        }

        @Override
        public AgencyJobTypes[] newArray(int size) {
            return new AgencyJobTypes[size];
        }
    };



    /**
     * One selectable job type; id and value are fixed, while linkedAs can be set later and takes
     * part in both the Parcel data and equality.
     */
    public static class JobTypeOption implements Parcelable, Cloneable{
        @SerializedName("id")
        private final int id;
        @SerializedName("value")
        private final String value;
        @SerializedName("linkedAs")
        private String linkedAs;

        /**
         * Reads in the same order writeToParcel writes: id, value, linkedAs.
         */
        protected JobTypeOption(Parcel in) {
            id = in.readInt();
            value = in.readString();
            linkedAs = in.readString();
        }

        @Override
        public JobTypeOption clone() throws CloneNotSupportedException {
            // A field-by-field copy is enough here because the fields are an int and immutable
            // Strings.
            return (JobTypeOption) super.clone();
        }

        public int getId() {
            return id;
        }

        public String getLinkedAs() {
            return linkedAs;
        }

        public String getValue() {
            return value;
        }

        public void setLinkedAs(String linkedAs) {
            this.linkedAs = linkedAs;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(value);
            dest.writeString(linkedAs);
        }

        public static final Creator<JobTypeOption> CREATOR = new Creator<JobTypeOption>() {
            @Override
            public JobTypeOption createFromParcel(Parcel in) {
                return new JobTypeOption(in);
            }

            @Override
            public JobTypeOption[] newArray(int size) {
                return new JobTypeOption[size];
            }
        };

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof JobTypeOption)) return false;

            JobTypeOption compare = (JobTypeOption) obj;

            // value must be non-null on this side; linkedAs goes through TextUtils.equals, so two
            // null labels count as equal.
            return id == compare.getId() && value.equals(compare.getValue()) && TextUtils.equals(linkedAs, compare.getLinkedAs());
        }

        @NonNull
        @Override
        public String toString() {
            return "JobTypes{" +
                    "id=" + id +
                    ", value='" + value + '\'' +
                    ", linkedAs='" + linkedAs + '\'' +
                    '}';
        }
    }
}
