package com.caldatro.app.network;

import com.google.gson.l;

import g.j0;

import java.util.List;
import java.util.Map;

import retrofit2.d_2;
import retrofit2.z.a;
import retrofit2.z.e_2;
import retrofit2.z.f_2;
import retrofit2.z.o;
import retrofit2.z.t;
import retrofit2.z.u;
import retrofit2.z.y;

/**
 * Each method takes the endpoint path as its service argument, so one interface serves every
 * endpoint.
 */
public interface ApiService {
	
	@f_2
	d_2<j0> fetch(@y String service);
	
	@o
	d_2<j0> postJson(@y String service, @a l data);
	
	/**
	 * Filter values marked encoded = true must already be URL-encoded by the caller.
	 */
	@f_2
	d_2<j0> getFilteredJobs(@y String service,
									@t(encoded = true, value = "filtering[]") List<String> filter,
									@t(encoded = true, value = "categories[]") List<String> category,
									@t(encoded = true, value = "jobtypes[]") List<String> type,
									@u(encoded = true)Map<String, Object> params);
	
	@e_2
	@o
	d_2<j0> postForm(@y String service, @retrofit2.z.d_2 Map<String, Object> data);
	
	@o
	d_2<j0> postEmpty(@y String service);
	
	@f_2
	d_2<j0> getWithQuery(@y String service, @u Map<String, Object> params);
}
