package com.caldatro.app.network;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

/**
 * Each instance owns its own HTTP client. ApiRequests creates one per request, so clients are
 * never shared between calls.
 */
public class RetrofitClientFactory {
	
	private static final TimeUnit TIMEOUT_UNIT	= TimeUnit.SECONDS;
	private OkHttpClient httpClient;
	
	RetrofitClientFactory() {
		
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// request line and status only, so tokens in headers and bodies stay out of the log
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
		OkHttpClient.Builder	builder = new OkHttpClient.Builder();
		builder.addInterceptor(logging);
		// All three timeouts set here are 30 seconds.
		builder.connectTimeout(30, TIMEOUT_UNIT);
		builder.readTimeout(30, TIMEOUT_UNIT);
		builder.writeTimeout(30, TIMEOUT_UNIT);
		// Every request gets the api-version and app-version headers. The token constructor adds
		// Authorization as well.
		builder.addInterceptor(chain -> {
			Request.Builder	requestBuilder = chain.request().newBuilder()
					.addHeader("api-version", "1.0.0")
					.addHeader("app-version", "Android:2.8.11");
			return chain.proceed(requestBuilder.build());
		});
		httpClient = builder.build();
	}
	
	/**
	 * Creates a client that sends the given access token as bearer authorization.
	 *
	 * @param accessToken api call authorization token
	 */
	RetrofitClientFactory(String accessToken) {
		
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// request line and status only, so tokens in headers and bodies stay out of the log
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(logging);
		builder.connectTimeout(30, TIMEOUT_UNIT);
		builder.readTimeout(30, TIMEOUT_UNIT);
		builder.writeTimeout(30, TIMEOUT_UNIT);
		builder.addInterceptor(chain -> {
			Request.Builder requestBuilder = chain.request().newBuilder()
					.addHeader("Authorization", "Bearer " + accessToken)
					.addHeader("api-version", "1.0.0")
					.addHeader("app-version", "Android:2.8.11");
			return chain.proceed(requestBuilder.build());
		});
		httpClient = builder.build();
	}
	
	/**
	 * Builds a new Retrofit instance on each call. Service paths resolve against serverURL.
	 */
	public <S> S createService(Class<S> serviceClass, String serverURL) {
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl(serverURL);
		builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
		builder.client(httpClient);
		Retrofit retrofit = builder.build();
		return retrofit.create(serviceClass);
	}
}
