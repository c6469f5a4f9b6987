/*
 * Exchanges the session's refresh token for new tokens and reports a Result through a
 * ResultCallback. refresh stores the session and the callback in fields, then posts a tokenless
 * form to "oauth/v2/token". refreshCallback reads those fields when the reply arrives, so each
 * call to refresh replaces the target of any request still pending. On success the session gets
 * the new access token, and it gets a new refresh token only when the reply includes one.
 */
package com.caldatro.app.network;

import com.google.gson.JsonObject;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.data.Result;
import com.caldatro.app.data.Result.ErrorResult;
import com.caldatro.app.data.Result.SuccessResult;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class OAuthTokenRefresher {
	
	private WorkerApiClient userSession;
	private ResultCallback callback;
	
	private final ApiCallback refreshCallback = new ApiCallback(){
		
		@Override
		public void onFailure(Throwable t) {
			callback.onResult(new ErrorResult(new Exception(t), null));
		}
		
		@Override
		public void onSuccess(Response<ResponseBody> response, String service) {
			Result result;
			try {
				// A null body, non-JSON text or a missing access_token all throw here and become
				// an ErrorResult that carries the response.
				String data	= response.body().string();
				com.google.gson.Gson gson	= new com.google.gson.Gson();
				JsonObject json		= gson.fromJson(data, JsonObject.class);
				userSession.setAccessToken(json.get("access_token").getAsString());
				if (json.has("refresh_token")) {
					userSession.setRefreshToken(json.get("refresh_token").getAsString());
				}
				result = new SuccessResult<>(userSession);
			} catch (IOException | RuntimeException e) {
				result = new ErrorResult(new IOException("Error in search service", e), response);
			}
			callback.onResult(result);
		}
		
		@Override
		public void onError(Response<ResponseBody> response, String service) {
			callback.onResult(new ErrorResult(null, response));
		}
	};
	
	
	public void refresh(WorkerApiClient session, ResultCallback resultCallback) {
		this.callback		= resultCallback;
		this.userSession	= session;
		ApiRequests requests = new ApiRequests(refreshCallback);
		Map<String, Object> body = new HashMap<>();
		body.put("client_id", "YOUR_CLIENT_ID");
		body.put("grant_type", "refresh_token");
		body.put("refresh_token", session.getRefreshToken());
		requests.postForm(session.getServerUrl(), "oauth/v2/token", body);
	}
}
