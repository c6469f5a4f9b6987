/*
 * Turns one job object from a server JSON response into a Serializable model. The constructor
 * reads every key with a default when it is absent, parses five date strings with DateValue in the
 * pattern "yyyy-MM-dd HH:mm:ss", builds a Shift for each entry of the "shifts" array, maps
 * "job_instance" to a JobKind, and then sets all fields in one assign call. If any step throws,
 * the error goes to Log and ErrorLogger together with the raw JSON text, and assign is called with
 * placeholder values instead. After a successful parse cardJob is null until setCardJob is called.
 */
package com.caldatro.app.model;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.DateValue;
import com.caldatro.app.tools.ErrorLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class JobModel implements Serializable {
    private String logo;
    private String jobName;
    private String clientName;
    private long agencyId;
    private String agencyName;
    private String limitedAddress;
    private String fullAddress;
    private String jobDescription;
    private Calendar created;
    private Calendar start;
    private Calendar end;
    private Calendar expirationDate;
    private Calendar lastUpdate;
    private float latitude;
    private float longitude;
    private float payRate;
    private String jobType;
    private String currency;
    private String billType;
    private long id;
    private String status;
    private Boolean read;
    private Boolean aware;
    private Boolean showPayRate;
    private Boolean showClientName;
    private Boolean showLocation;
    private List<Shift> shifts;
    private JobKind jobInstance;
    private CardStatus cardJob;

    public JobModel(JsonObject object) { // We are always creating a valid object, also on error
        try {
            // extract values
            long id = object.has("id")?object.get("id").getAsLong():-1,agencyId = object.has("agency_id")?object.get("agency_id").getAsLong():-1;
            // logo is always null on the success path. Absent keys give empty strings, but a key
            // present with a JSON null makes getAsString throw, which sends the whole object to
            // the fallback in the catch block; only modified_date and job_type_value below check
            // isJsonNull. limited_address is passed through AppHelpers.shortenAddress before it is
            // stored.
            String logo = null,jobName = object.has("title")?object.get("title").getAsString():"",clientName =object.has("client_name")?object.get("client_name").getAsString():"",agencyName = object.has("agency_name")?object.get("agency_name").getAsString():"",limitedAddress = AppHelpers.shortenAddress(object.has("limited_address")?object.get("limited_address").getAsString():""),fullAddress = object.has("full_address")?object.get("full_address").getAsString():"", jobDescription = object.has("job_description")?object.get("job_description").getAsString():"";
            Calendar created,start,end,expirationDate,lastUpdate;

            // Parsing dates - Assume that are in MySQL format on server response
            String dateString = object.has("created_date")?object.get("created_date").getAsString():"";
            // An absent date key yields a null Calendar rather than a placeholder time, so callers
            // of getCreated, getStart, getEnd, getExpirationDate and getLastUpdate must handle
            // null.
            created = dateString.isEmpty()? null: new DateValue(dateString, "yyyy-MM-dd HH:mm:ss").getCalendar();

            dateString = object.has("start_date")?object.get("start_date").getAsString():"";
            start = dateString.isEmpty()? null: new DateValue(dateString, "yyyy-MM-dd HH:mm:ss").getCalendar();

            dateString = object.has("finish_date")?object.get("finish_date").getAsString():"";
            end = dateString.isEmpty()? null: new DateValue(dateString, "yyyy-MM-dd HH:mm:ss").getCalendar();

            dateString = object.has("expire_date")?object.get("expire_date").getAsString():"";
            expirationDate = dateString.isEmpty()? null: new DateValue(dateString, "yyyy-MM-dd HH:mm:ss").getCalendar();

            // Unlike the four dates above, a JSON null here is treated the same as an absent key.
            dateString = object.has("modified_date")&&!object.get("modified_date").isJsonNull()?object.get("modified_date").getAsString():"";
            lastUpdate = dateString.isEmpty()? null: new DateValue(dateString, "yyyy-MM-dd HH:mm:ss").getCalendar();

            // Location & Payment
            float latitude = object.has("lat")?object.get("lat").getAsFloat():0.0f,
                longitude =object.has("lng")?object.get("lng").getAsFloat():0.0f,
                payRate =object.has("payrate")?object.get("payrate").getAsFloat():0.0f;
            String jobType =object.has("job_type_value")&&!object.get("job_type_value").isJsonNull()?object.get("job_type_value").getAsString():"",
                currency = object.has("currency")?object.get("currency").getAsString():"",
                billType =object.has("billingType")?object.get("billingType").getAsString():"",
                status = object.has("status")?object.get("status").getAsString():"";

            // is_read and is_aware stay null when absent, leaving three states: true, false or
            // unknown. The show_* flags default to true, so a response without them shows pay
            // rate, client name and location. A JSON null in any of these keys makes getAsBoolean
            // throw and sends the object to the fallback.
            Boolean isRead = object.has("is_read")?object.get("is_read").getAsBoolean():null,
                    isAware =object.has("is_aware")?object.get("is_aware").getAsBoolean():null,
                    showPayRate =object.has("show_pay_rate")?object.get("show_pay_rate").getAsBoolean():true,
                    showClientName =object.has("show_client_name")?object.get("show_client_name").getAsBoolean():true,
                    showLocation =object.has("show_location")?object.get("show_location").getAsBoolean():true;


            // Parse Shifts
            List<Shift> shifts = new ArrayList<>();
            // A missing or non-array "shifts" value gives an empty list. Every element must be an
            // object, since getAsJsonObject throws on anything else, and a throw from Shift's
            // constructor likewise discards the whole job in favour of the fallback.
            JsonArray jsonShiftArray = object.has("shifts")&&object.get("shifts").isJsonArray()?object.get("shifts").getAsJsonArray() : new JsonArray();
            for (JsonElement jsonObj: jsonShiftArray) {
                JsonObject jobJson = jsonObj.getAsJsonObject();
                Shift shift = new Shift(jobJson);
                shifts.add(shift);
            }


            // Set job instance
            String instanceGiven = object.has("job_instance")?object.get("job_instance").getAsString():"";
            // Matching checks whether the lowercased label contains the given text,
            // case-sensitively and in the order shown, and the first hit wins. For example "offer"
            // is found in "job offer" and gives JOB_OFFER, while "job" is already found in "job
            // advert" and gives JOB_ADVERT. Text that matches none of the four, such as "Offer"
            // with a capital or "undefined", falls through to JOB_OPENING; only an absent or empty
            // value gives UNDEFINED.
            if(instanceGiven.isEmpty()) jobInstance = JobKind.UNDEFINED;
            else{
                if(JobKind.JOB_ADVERT.getLabel().toLowerCase(Locale.ROOT).contains(instanceGiven))  jobInstance = JobKind.JOB_ADVERT;
                else if(JobKind.JOB_OFFER.getLabel().toLowerCase(Locale.ROOT).contains(instanceGiven))  jobInstance = JobKind.JOB_OFFER;
                else if(JobKind.JOB_ASSIGNMENT.getLabel().toLowerCase(Locale.ROOT).contains(instanceGiven)) jobInstance =JobKind.JOB_ASSIGNMENT;
                else if(JobKind.JOB_APPLICATION.getLabel().toLowerCase(Locale.ROOT).contains(instanceGiven)) jobInstance = JobKind.JOB_APPLICATION;
                else jobInstance = JobKind.JOB_OPENING;
            }

            //finalize creation
            assign(id, logo, jobName, clientName, agencyId, agencyName, limitedAddress,
                    fullAddress, jobDescription, created, start,
                    end, expirationDate, lastUpdate, latitude, longitude, payRate, jobType, currency, billType, status,
                    isRead, isAware, showPayRate, showClientName, showLocation, shifts, jobInstance, null );
        }catch (Exception error){
            Log.e(ErrorLogger.getStepInfo(), "Error creating job model",error);
            ErrorLogger.logErrorWithKey("JobModel", error, object.toString());
            Calendar now = Calendar.getInstance();
            // The fallback shares one Calendar instance across created, start, end, expirationDate
            // and lastUpdate, so changing one of them through a getter changes all five. Unlike
            // the success path it sets read, aware and the three show flags to false, and sets
            // cardJob to STANDARD instead of leaving it null.
            assign(-1,"","","",-1,"","","","",now,now,now,now,now,0,0,0,"","","","",false,false,false,false,false,new ArrayList<>(),JobKind.UNDEFINED, CardStatus.STANDARD);
        }
    }


    /**
     * Every field is written here. Many adjacent parameters share a type (several Strings,
     * Calendars and floats), so a swapped argument at either call site compiles and stores a value
     * in the wrong field; keep both calls in parameter order.
     */
    private void assign(long id, String logo, String jobName, String clientName, long agencyId, String agencyName, String limitedAddress, String fullAddress, String jobDescription, Calendar created, Calendar start, Calendar end, Calendar expirationDate, Calendar lastUpdate, float latitude, float longitude, float payRate, String jobType, String currency, String billType, String status, Boolean isRead, Boolean isAware, boolean showPayRate, boolean showClientName, boolean showLocation, List<Shift> shifts, JobKind jobInstance, CardStatus cardJob){
        this.id = id;
        this.logo = logo;
        this.jobName = jobName;
        this.clientName = clientName;
        this.agencyId = agencyId;
        this.agencyName = agencyName;
        this.limitedAddress = limitedAddress;
        this.fullAddress = fullAddress;
        this.jobDescription = jobDescription;
        this.created = created;
        this.start = start;
        this.end = end;
        this.expirationDate = expirationDate;
        this.lastUpdate = lastUpdate;
        this.latitude = latitude;
        this.longitude = longitude;
        this.payRate = payRate;
        this.jobType = jobType;
        this.currency = currency;
        this.billType = billType;
        this.status = status;
        this.read = isRead;
        this.aware = isAware;
        this.showPayRate = showPayRate;
        this.showClientName = showClientName;
        this.showLocation = showLocation;
        this.shifts = shifts;
        this.jobInstance = jobInstance;
        this.cardJob = cardJob;
    }

    public boolean isShowingClientName() {
        return Boolean.TRUE.equals(showClientName);
    }
    public boolean isShowingLocation() {
        return Boolean.TRUE.equals(showLocation);
    }
    public boolean isShowingPayRate() {
        return Boolean.TRUE.equals(showPayRate);
    }



    /**
     * cardJob and jobInstance are the only fields with setters; every other field is set once by
     * assign during construction.
     */
    public void setCardJob(CardStatus cardJob) {
        this.cardJob = cardJob;
    }
    public void setJobInstance(JobKind jobInstance) {
        this.jobInstance = jobInstance;
    }

    public long getAgencyId() {return agencyId;}
    public String getBillType() {return billType;}
    public CardStatus getCardJob() {return cardJob;}
    public String getClientName() {return clientName;}
    public Calendar getCreated() {return created;}
    public String getCurrency() {return currency;}
    public String getDescription() {return jobDescription;}
    public Calendar getEnd() {return end;}
    public Calendar getExpirationDate() {return expirationDate;}
    public String getFullAddress() {return fullAddress;}
    public long getId() {return id;}
    public JobKind getJobInstance() {return jobInstance;}
    public String getJobName() {return jobName;}
    public String getJobType() {return jobType;}
    public Calendar getLastUpdate() {return lastUpdate;}
    public float getLatitude() {return latitude;}
    public String getLimitedAddress() {return limitedAddress;}
    public String getLogo() {return logo;}
    public float getLongitude() {return longitude;}
    public float getPayRate() {return payRate;}
    public List<Shift> getShifts() {return shifts;}
    public Calendar getStart() {        return start;    }
    public String getStatus() {        return status;    }
    public Boolean getAware() {        return aware;    }
    public Boolean getRead() {        return read;    }

    @NonNull
    @Override
    public String toString() {
        return "Job{" +
                "id=" + id +
                ", logo='" + logo + '\'' +
                ", jobName='" + jobName + '\'' +
                ", clientName='" + clientName + '\'' +
                ", agencyId=" + agencyId +
                ", agencyName='" + agencyName + '\'' +
                ", limitedAddress='" + limitedAddress + '\'' +
                ", fullAddress='" + fullAddress + '\'' +
                ", description='" + jobDescription + '\'' +
                ", created=" + created +
                ", start=" + start +
                ", end=" + end +
                ", expirationDate=" + expirationDate +
                ", lastUpdate=" + lastUpdate +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", payRate=" + payRate +
                ", jobType='" + jobType + '\'' +
                ", currency='" + currency + '\'' +
                ", billType='" + billType + '\'' +
                ", status='" + status + '\'' +
                ", read=" + read +
                ", aware=" + aware +
                ", isShowingPayRate=" + showPayRate +
                ", isShowingClientName=" + showClientName +
                ", isShowingLocation=" + showLocation +
                ", shifts=" + shifts +
                ", jobInstance=" + jobInstance +
                ", cardJob=" + cardJob +
                '}';
    }

    /**
     * The label, not the constant name, drives both the substring match in the JobModel
     * constructor and toString.
     */
    public enum JobKind {
        JOB_ADVERT(0, "Job Advert"),
        JOB_OFFER(1, "Job Offer"),
        JOB_ASSIGNMENT(2, "Job Assignment"),
        JOB_APPLICATION(3, "Job Application"),
        JOB_OPENING(4, "Job Opening"),
        UNDEFINED(5, "Undefined");

        private final String label;

        JobKind(int id, String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @NonNull
        @Override
        public String toString() {
            // Keeps the first character and lowercases the rest, so "Job Advert" becomes "Job
            // advert".
            return label.charAt(0)+label.substring(1).toLowerCase(Locale.ROOT).replace('_',' ');
        }
    }


    public enum CardStatus implements Serializable {

        STANDARD (0, "Standard"),
        ACTION_REQUIRED (1, "Action-required"),
        AWAITING_RESPONSE (2, "Awaiting-response"),
        HISTORY (3, "History");

        private final String label;

        CardStatus(int id, String label) {
            this.label = label;
        }

        @NonNull
        @Override
        public String toString() {
            // Turns the hyphenated label into words, so "Action-required" becomes "Action
            // required"; unlike JobKind.toString, letter case is kept.
            return label.replace("-"," ");
        }

    }
}
