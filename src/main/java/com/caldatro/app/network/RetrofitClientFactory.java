package com.caldatro.app.network;

import g.d0;
import g.g0;
import g.n0.a;

import java.util.concurrent.TimeUnit;

import retrofit2.t;

/**
 * Each instance owns its own HTTP client. ApiRequests creates one per request, so clients are
 * never shared between calls.
 */
public class RetrofitClientFactory {
	
	private static final TimeUnit TIMEOUT_UNIT	= TimeUnit.SECONDS;
	private d0 httpClient;
	
	RetrofitClientFactory() {
		
		a logging = new a();
		// request line and status only, so tokens in headers and bodies stay out of the log
		logging.d(a.a_2.BASIC);
		d0.b_2	builder = new d0.b_2();
		builder.a(logging);
		// All three timeouts set here are 30 seconds.
		builder.c(30, TIMEOUT_UNIT);
		builder.d(30, TIMEOUT_UNIT);
		builder.e(30, TIMEOUT_UNIT);
		// Every request gets the api-version and app-version headers. The token constructor adds
		// Authorization as well.
		builder.a(chain -> {
			g0.a	requestBuilder = chain.request().g()
					.a("api-version", "1.0.0")
					.a("app-version", "Android:2.8.11");
			return chain.a(requestBuilder.b());
		});
		httpClient = builder.b();
	}
	
	/**
	 * Creates a client that sends the given access token as bearer authorization.
	 *
	 * @param accessToken api call authorization token
	 */
	RetrofitClientFactory(String accessToken) {
		
		a logging = new a();
		// request line and status only, so tokens in headers and bodies stay out of the log
		logging.d(a.a_2.BASIC);
		d0.b_2 builder = new d0.b_2();
		builder.a(logging);
		builder.c(30, TIMEOUT_UNIT);
		builder.d(30, TIMEOUT_UNIT);
		builder.e(30, TIMEOUT_UNIT);
		builder.a(chain -> {
			g0.a requestBuilder = chain.request().g()
					.a("Authorization", "Bearer " + accessToken)
					.a("api-version", "1.0.0")
					.a("app-version", "Android:2.8.11");
			return chain.a(requestBuilder.b());
		});
		httpClient = builder.b();
	}
	
	/**
	 * Builds a new Retrofit instance on each call. Service paths resolve against serverURL.
	 */
	public <S> S createService(Class<S> serviceClass, String serverURL) {
		t.b_2 builder = new t.b_2();
		builder.b(serverURL);
		builder.a(retrofit2.y.a.a.f());
		builder.f(httpClient);
		t retrofit = builder.d();
		return retrofit.b(serviceClass);
	}
}
