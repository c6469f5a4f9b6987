/*
 * Declares the Retrofit endpoints that ApiRequests calls. Each takes its path through @Url, so one
 * interface serves every endpoint, and relative paths such as "oauth/v2/token" resolve against the
 * base URL given to createService.
 */
package com.caldatro.app.network;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {
	
	@GET
	Call<ResponseBody> fetch(@Url String service);
	
	@POST
	Call<ResponseBody> postJson(@Url String service, @Body JsonObject data);
	
	/**
	 * With encoded = true, values are sent as given. For example, filter ["a","b"] adds
	 * filtering[]=a&filtering[]=b, so callers must percent-encode values themselves.
	 */
	@GET
	Call<ResponseBody> getFilteredJobs(@Url String service,
									@Query(encoded = true, value = "filtering[]") List<String> filter,
									@Query(encoded = true, value = "categories[]") List<String> category,
									@Query(encoded = true, value = "jobtypes[]") List<String> type,
									@QueryMap(encoded = true)Map<String, Object> params);
	
	@FormUrlEncoded
	@POST
	Call<ResponseBody> postForm(@Url String service, @retrofit2.http.FieldMap Map<String, Object> data);
	
	@POST
	Call<ResponseBody> postEmpty(@Url String service);
	
	@GET
	Call<ResponseBody> getWithQuery(@Url String service, @QueryMap Map<String, Object> params);
}
