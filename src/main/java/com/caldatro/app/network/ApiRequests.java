/*
 * Sends HTTP requests through Retrofit and reports each outcome to the one ApiCallback given at
 * construction. Each public method builds a new RetrofitClientFactory, with or without a bearer
 * token, and creates the service for the given base URL. It then enqueues the call and returns it
 * so the caller can cancel it. Every outcome carries the service path, so one callback can tell
 * its requests apart.
 */
package com.caldatro.app.network;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiRequests {
	
	/**
	 * Shared by every request this instance sends.
	 */
	private final ApiCallback callback;
	
	public ApiRequests(ApiCallback callback) { this.callback = callback; }
	
	/**
	 * Enqueueing is asynchronous, so the callback runs later. The returned call is the same object
	 * that was passed in.
	 */
	private Call<ResponseBody> enqueueWithCallback(Call<ResponseBody> call, final String service) {
		
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// Retrofit gives a non-null errorBody only for non-2xx replies.
				ResponseBody responseBody = response.errorBody();
				// A reply whose errorBody() is null is also routed to onSuccess, so onSuccess
				// handlers must check the body for null themselves. Only the remaining replies
				// reach onError.
				if (response.isSuccessful() || (responseBody == null)) {
					callback.onSuccess(response, service);
				} else {
					callback.onError(response, service);
				}
			}
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// Covers network errors and cancelled calls, where no reply exists.
				callback.onFailure(t);
			}
		});
		return call;
	}
	
	/**
	 * No Authorization header is added to this GET.
	 */
	public Call<ResponseBody> get(final String serverURL, final String service) {
		ApiService api		= (new RetrofitClientFactory()).createService(ApiService.class, serverURL);
		Call<ResponseBody> call	= api.fetch(service);
		enqueueWithCallback(call, service);
		return call;
	}
	
	public Call<ResponseBody> getWithToken(String token, final String serverURL, final String service) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		Call<ResponseBody> call	= api.fetch(service);
		enqueueWithCallback(call, service);
		return call;
	}
	
	/**
	 * Each list becomes a repeated query parameter; see ApiService for how values are encoded.
	 */
	public Call<ResponseBody> getFilteredJobs(String token, final String serverURL, final String service, List<String> filter, List<String> category, List<String> type, Map<String, Object> params) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		Call<ResponseBody> call	= api.getFilteredJobs(service, filter, category, type, params);
		enqueueWithCallback(call, service);
		return call;
	}
	
	public Call<ResponseBody> getWithQuery(String token, final String serverURL, final String service, Map<String, Object> params) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		Call<ResponseBody> call	= api.getWithQuery(service, params);
		enqueueWithCallback(call, service);
		return call;
	}
	
	/**
	 * A POST with no body, with the token sent in the Authorization header.
	 */
	public Call<ResponseBody> postEmptyWithToken(String token, final String serverURL, final String service) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		Call<ResponseBody> call	= api.postEmpty(service);
		enqueueWithCallback(call, service);
		return call;
	}
	
	public Call<ResponseBody> postJsonWithToken(String token, final String serverURL, final String service, JsonObject data) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		Call<ResponseBody> call	= api.postJson(service, data);
		enqueueWithCallback(call, service);
		return call;
	}
	
	/**
	 * A form POST with the bearer token.
	 */
	public Call<ResponseBody> postFormWithToken(String token, final String serverURL, final String service, Map<String, Object> data) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		Call<ResponseBody> call	= api.postForm(service, data);
		enqueueWithCallback(call, service);
		return call;
	}
	
	/**
	 * A form POST without a token. The refresh flows use it because they send the refresh token in
	 * the form body.
	 */
	public Call<ResponseBody> postForm(final String serverURL, final String service, Map<String, Object> data) {
		ApiService api		= (new RetrofitClientFactory()).createService(ApiService.class, serverURL);
		Call<ResponseBody> call	= api.postForm(service, data);
		enqueueWithCallback(call, service);
		return call;
	}
}
