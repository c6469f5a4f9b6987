/*
 * Refreshes the access token as soon as it is constructed, posting the refresh-token grant as a
 * tokenless form to "oauth/v2/token" with itself as the ApiCallback. A reply holding both tokens
 * is written to SessionManager's current user, to the WorkerApiClient session and to its saved
 * storage. After that the listener gets onRefreshSucceeded and nothing else. Every other path
 * calls onRefreshError followed by onRefreshFinished. The context may be null; it only supplies
 * localized error text, with "error" as the fallback.
 */
package com.caldatro.app.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class TokenRefreshHandler implements ApiCallback {
	
	private WorkerApiClient session;
	private TokenRefreshListener listener;
	private Context context;
	
	public TokenRefreshHandler(Context context, WorkerApiClient session, TokenRefreshListener listener) {
		this.context		= context;
		this.session		= session;
		this.listener		= listener;
		// The request starts in the constructor, so each refresh needs a new handler.
		final ApiRequests con = new ApiRequests(this);
		final String serverURL = session.getServerUrl();
		final String service = "oauth/v2/token";
		Map<String, Object> body = new HashMap<>();
		body.put("client_id", "YOUR_CLIENT_ID");
		body.put("grant_type", "refresh_token");
		body.put("refresh_token", this.session.getRefreshToken());
		con.postForm(serverURL, service, body);
	}
	
	private void handleTokens(JsonObject json) {
		try {
			String accessToken	= json.get("access_token").getAsString();
			String refreshToken	= json.get("refresh_token").getAsString();
			// SessionManager is updated first. If getCurrentUser() returns null, the session keeps
			// its old tokens and the catch reports an error.
			SessionManager.getInstance().getCurrentUser().setToken(accessToken);
			SessionManager.getInstance().getCurrentUser().setRefreshToken(refreshToken);
			session.setAccessToken(accessToken);
			session.setRefreshToken(refreshToken);
			session.saveTokens(accessToken, refreshToken);
			listener.onRefreshSucceeded();
		} catch (NullPointerException npe) {
			ErrorLogger.logErrorWithKey("RefreshTokenError", npe, json.toString());
			listener.onRefreshError(context != null ? context.getString(R.string.connection_error) : "error");
			listener.onRefreshFinished();
		}
	}
	
	@Override
	public void onFailure(Throwable t) {
		// The message is the throwable's own text if it has one, otherwise the localized
		// connection error, or "error" when there is no context.
		String message = t.getMessage() != null ? t.getMessage() : (context != null ? context.getString(R.string.connection_error) : "error");
		listener.onRefreshError(message);
		listener.onRefreshFinished();
	}
	
	@Override
	public void onSuccess(Response<ResponseBody> response, String service) {
		ResponseBody responseBody = response.body();
		if (responseBody != null) {
			try {
				JsonObject json	= AppHelpers.parseJsonObject(responseBody.string());
				Log.d(ErrorLogger.getStepInfo(),	"onSuccess::Service: " + service);
				// A reply missing either token is reported to the listener as an error, followed
				// by finished.
				if (json.has("access_token") && json.has("refresh_token")) {
					handleTokens(json);
				} else {
					listener.onRefreshError(context != null ? context.getString(R.string.connection_error) : "error");
					listener.onRefreshFinished();
				}
			} catch (IOException e) {
				Log.e(ErrorLogger.getStepInfo(),	"IOException when refresh token", e);
				// When the body can't be read, the handler falls back to onError, which builds its
				// message from the response.
				onError(response, service);
			}
		} else {
			// ApiRequests sends bodyless replies to onSuccess, so they are passed on to the error
			// path here.
			onError(response, service);
		}
	}
	
	@Override
	public void onError(Response<ResponseBody> response, String service) {
		String message = AppHelpers.getErrorMessage(response);
		Log.d(ErrorLogger.getStepInfo(), "onError::Service: "+service+"::Response: "+message);
		listener.onRefreshError(message);
		listener.onRefreshFinished();
	}
}
