/*
 * Static helpers for job models plus a request builder. fetch picks a URL segment from the model's
 * job instance type and sends a GET with the model's agency id and id through ApiRequests. titleOf
 * builds a display title from client name and location according to the same type. The model is
 * fixed at construction and read again on each fetch call.
 */
package com.caldatro.app.jobs;

import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.model.JobModel;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.tools.ErrorLogger;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class JobRequester {
    private JobModel instance;

    public JobRequester(JobModel clazz) {
        instance = clazz;
    }

    public static List<AgencyJobTypes> cloneList(List<AgencyJobTypes> list) throws CloneNotSupportedException {
        // Copies each element through its own clone, so the new list holds separate objects in the
        // same order; one failing clone aborts the whole copy with the exception.
        List<AgencyJobTypes> clone = new ArrayList<>(list.size());

        for (AgencyJobTypes item: list) clone.add(item.clone());
        return clone;
    }

    /**
     * This generates the address or title for a job.
     *
     * @param instance The job model instance.
     *
     * @return The job title.
     */
    public static String titleOf(JobModel instance) {
        String title = "";

        // Instance types without a case here get the empty title.
        switch (instance.getJobInstance()) {
            case JOB_ADVERT:
            case JOB_OFFER:
            case JOB_ASSIGNMENT:
                if (instance.isShowingClientName()) {
                    title = instance.getClientName();
                }
                break;
            case JOB_APPLICATION:
                if (instance.isShowingLocation()) {
                    title = instance.getLimitedAddress();
                }
                break;
            case JOB_OPENING:
                String clientName = "";
                String location = "";

                if (instance.isShowingClientName()) {
                    clientName = instance.getClientName();
                }
                if (instance.isShowingLocation()) {
                    location = instance.getLimitedAddress();
                }
                // If either part is empty the other is used alone, and both empty gives an empty
                // title. With client name "C" and location "L", the result is C, the separator,
                // then L, with one space on each side of the separator.
                if (clientName.isEmpty()||location.isEmpty()) {
                    title = (clientName.isEmpty()?location:clientName);
                } else {
                    title = clientName.concat(" \u0387 ").concat(location);
                }
                break;
        }
        return title;
    }

    public static boolean isDefaultDate(Calendar cal) {
        // A null calendar also returns true.
        return  cal==null||cal.get(Calendar.YEAR)==1980;
    }

    public static boolean isZeroOrMaxSecond(Calendar cal) {
        // True for null, or when the seconds field is exactly 0 or 59; any other second returns
        // false.
        return  cal==null||cal.get(Calendar.SECOND)==0||cal.get(Calendar.SECOND)==59;
    }

    /**
     * This asks the server various job information.
     * @param global The API client.
     * @param callback The callback listener in charge of processing the server response.
     *
     * @return The server connection instance.
     */
    public Call<ResponseBody> fetch(WorkerApiClient global, ApiCallback callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("agencyid", instance.getAgencyId());
        // The read flag is sent only when the model holds Boolean false; a null or true value
        // sends nothing.
        if (instance.getRead()!=null&&!instance.getRead())
            params.put("read", true);
        String urlPart = "openings";
        // Openings and unknown instances keep the openings segment. For example, an offer with id
        // 42 requests "api/mobile/offers/42".
        switch (instance.getJobInstance()) {
            case JOB_OPENING:
                // Do nothing. This value has already been set.
                break;
            default:
                // An unmatched type is only logged, and the request still goes out with the
                // openings segment.
                android.util.Log.e(ErrorLogger.getStepInfo(), "Invalid job instance: "
                        .concat(String.valueOf((instance.getJobInstance()))));
                break;
            case JOB_ADVERT:
                urlPart = "adverts";
                break;
            case JOB_OFFER:
                urlPart = "offers";
                break;
            case JOB_ASSIGNMENT:
                urlPart = "assignments";
                break;
            case JOB_APPLICATION:
                urlPart = "applications";
                break;
        }
        String baseUrl = global.getServerUrl() + "api/mobile/";
        ApiRequests request = new ApiRequests(callback);
        // Returns the call built by ApiRequests; the response is delivered to the given callback.
        return request.getWithQuery(global.getAccessToken(), baseUrl, urlPart + "/" + instance.getId(),
                params);
    }
}
