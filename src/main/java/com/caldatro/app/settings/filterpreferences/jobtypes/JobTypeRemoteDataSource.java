/*
 * Fetches each agency's job types from the mobile API and posts the user's optional job type
 * choices back, reporting each outcome to a ResultCallback as a success or error Result. Both
 * fetch methods store the caller's callback in one shared field before sending, so whichever
 * request answers reports to the callback of the latest fetch. Transport failures, error responses
 * and parse failures all become ErrorResult.
 */
package com.caldatro.app.settings.filterpreferences.jobtypes;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.data.Result;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.OAuthTokenRefresher;
import com.caldatro.app.network.ResultCallback;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class JobTypeRemoteDataSource extends OAuthTokenRefresher {

  private ResultCallback callback;

  private final ApiCallback jobTypesCallback = new ApiCallback() {

    @Override
    public void onFailure(Throwable t) {
      // A transport failure passes on the wrapped throwable with no response.
      callback.onResult(new Result.ErrorResult(new Exception(t), null));
    }

    @Override
    public void onSuccess(Response<ResponseBody> response, String requestType) {
      Result result;
      try {
        String json = response.body().string();
        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
        // Expects a body shaped like {"data": {"results": [...]}}; a missing key or a wrong type
        // throws a RuntimeException, which the catch below turns into an error with the response
        // attached.
        JsonArray resultsElement = jsonObject.get("data").getAsJsonObject().get("results").getAsJsonArray();
        Type agencyType = new TypeToken<ArrayList<AgencyJobTypes>>() {
        }.getType();
        List<AgencyJobTypes> list = new Gson().fromJson(resultsElement, agencyType);
        result = new Result.SuccessResult<List<AgencyJobTypes>>(list);
      } catch (IOException | RuntimeException e) {
        result = new Result.ErrorResult(new IOException("Error getting job types", e), response);
      }
      callback.onResult(result);
    }

    @Override
    public void onError(Response<ResponseBody> response, String requestType) {
      callback.onResult(new Result.ErrorResult(null, response));
    }
  };


  private final ApiCallback optionalJobTypesCallback = new ApiCallback() {

    @Override
    public void onFailure(Throwable t) {
      callback.onResult(new Result.ErrorResult(new Exception(t), null));
    }

    @Override
    public void onSuccess(Response<ResponseBody> response, String requestType) {
      // The save needs no body data, so the raw response is passed on unread as the success
      // payload.
      Result result = new Result.SuccessResult<Response<ResponseBody>>(response);
      callback.onResult(result);
    }

    @Override
    public void onError(Response<ResponseBody> response, String requestType) {
      callback.onResult(new Result.ErrorResult(null, response));
    }
  };



  public void fetchJobTypes(WorkerApiClient apiClient, ResultCallback callback) {
    // The base URL is the server URL with "api/mobile/" joined directly, with no separator added.
    String serverUrl = apiClient.getServerUrl().concat("api/mobile/");
    this.callback = callback;
    new ApiRequests(jobTypesCallback).getWithToken(apiClient.getAccessToken(), serverUrl, "jobTypes");
  }

  public void fetchOptionalJobTypes(WorkerApiClient apiClient, JsonObject body, ResultCallback callback) {
    String serverUrl = apiClient.getServerUrl().concat("api/mobile/");
    this.callback = callback;
    new ApiRequests(optionalJobTypesCallback).postJsonWithToken(apiClient.getAccessToken(), serverUrl, "optionalJobTypes", body);
  }

}
