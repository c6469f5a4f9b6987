package com.caldatro.app.network;

import com.google.gson.l;

import g.j0;

import java.util.List;
import java.util.Map;

import retrofit2.d_2;
import retrofit2.f_2;
import retrofit2.s;

/**
 * Every method builds a new client and queues the call. It returns the call so callers can cancel
 * it. All outcomes go to the single ApiCallback passed to the constructor.
 */
public class ApiRequests {
	
	private final ApiCallback callback;
	
	public ApiRequests(ApiCallback callback) { this.callback = callback; }
	
	/**
	 * Turns the raw outcome into one of the three ApiCallback methods. It returns the same call it
	 * was given.
	 */
	private d_2<j0> enqueueWithCallback(d_2<j0> call, final String service) {
		
		call.r0(new f_2<j0>() {
			@Override
			public void a(d_2<j0> call, s<j0> response) {
				j0 responseBody = response.d();
				// A reply whose d() body is null is also routed to onSuccess, so onSuccess
				// handlers must check the body for null themselves. Only the remaining replies
				// reach onError.
				if (response.e() || (responseBody == null)) {
					callback.onSuccess(response, service);
				} else {
					callback.onError(response, service);
				}
			}
			@Override
			public void b(d_2<j0> call, Throwable t) {
				callback.onFailure(t);
			}
		});
		return call;
	}
	
	/**
	 * Uses a client with no Authorization header.
	 */
	public d_2<j0> get(final String serverURL, final String service) {
		ApiService api		= (new RetrofitClientFactory()).createService(ApiService.class, serverURL);
		d_2<j0> call	= api.fetch(service);
		enqueueWithCallback(call, service);
		return call;
	}
	
	/**
	 * Same as get, but the client adds the bearer token to every request.
	 */
	public d_2<j0> getWithToken(String token, final String serverURL, final String service) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		d_2<j0> call	= api.fetch(service);
		enqueueWithCallback(call, service);
		return call;
	}
	
	public d_2<j0> getFilteredJobs(String token, final String serverURL, final String service, List<String> filter, List<String> category, List<String> type, Map<String, Object> params) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		d_2<j0> call	= api.getFilteredJobs(service, filter, category, type, params);
		enqueueWithCallback(call, service);
		return call;
	}
	
	public d_2<j0> getWithQuery(String token, final String serverURL, final String service, Map<String, Object> params) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		d_2<j0> call	= api.getWithQuery(service, params);
		enqueueWithCallback(call, service);
		return call;
	}
	
	public d_2<j0> postEmptyWithToken(String token, final String serverURL, final String service) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		d_2<j0> call	= api.postEmpty(service);
		enqueueWithCallback(call, service);
		return call;
	}
	
	public d_2<j0> postJsonWithToken(String token, final String serverURL, final String service, l data) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		d_2<j0> call	= api.postJson(service, data);
		enqueueWithCallback(call, service);
		return call;
	}
	
	public d_2<j0> postFormWithToken(String token, final String serverURL, final String service, Map<String, Object> data) {
		ApiService api		= (new RetrofitClientFactory(token)).createService(ApiService.class, serverURL);
		d_2<j0> call	= api.postForm(service, data);
		enqueueWithCallback(call, service);
		return call;
	}
	
	/**
	 * An unauthenticated form post. The token endpoint is called this way because the refresh
	 * token travels in the body rather than in a header.
	 */
	public d_2<j0> postForm(final String serverURL, final String service, Map<String, Object> data) {
		ApiService api		= (new RetrofitClientFactory()).createService(ApiService.class, serverURL);
		d_2<j0> call	= api.postForm(service, data);
		enqueueWithCallback(call, service);
		return call;
	}
}
