/*
 * Loads the messages from "api/myMessages" each time the screen resumes and shows them as a list,
 * a no-results view or an error snackbar. loadMessages sends a token-authorized empty POST, and
 * its outcome comes back through the callback field. That callback parses the JSON array into
 * Message objects and fills the list; tapping a row passes that Message to the notifications
 * screen. A 401 reply starts a TokenRefreshHandler with this fragment as listener, and a
 * successful refresh loads the list again. The latest request is kept in currentCall so onStop can
 * cancel it and onFailure can ignore the cancellation.
 */
package com.caldatro.app.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.navigation.Navigation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.model.Message;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.MessageListAdapter;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class MessagesFragment extends BaseFragment {
	
	private MainActivity mainActivity;
	private View rootView;
	private ListView listView;
	private LinearLayout noResultsLayout;
	private ProgressBar progressBar;
	/**
	 * The most recent request from loadMessages. Each load replaces it, onStop cancels it, and
	 * onFailure checks it to tell a cancellation from a real connection error.
	 */
	private Call<ResponseBody> currentCall;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host is cast to MainActivity once here; it is the Context for the token refresh and
		// for the list adapter.
		mainActivity = (MainActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_messages, container, false);
		// Views are bound before onResume starts the first load, so every view field the callbacks
		// touch is already set.
		bindViews();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the list is fetched again after returning from an opened
		// message.
		loadMessages();
	}
	
	@Override
	public void onStop() {
		if (currentCall != null) {
			// Retrofit reports a cancelled call through onFailure, where the isCanceled check
			// keeps the connection-error snackbar from showing.
			currentCall.cancel();
		}
		super.onStop();
	}
	
	@Override
	protected void dismissProgress() {
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onRefreshSucceeded() {
		// Called once the refresh has stored new tokens; the retry reads the access token from
		// getApiClient() again.
		loadMessages();
	}
	
	/**
	 * Handles every outcome of the list request. It is created once per fragment and handed to
	 * each new ApiRequests.
	 */
	private final ApiCallback callback = new ApiCallback() {
		@Override
		public void onSuccess(Response<ResponseBody> response, String service) {
			dismissProgress();
			ResponseBody responseBody = response.body();
			if (responseBody != null) {
				try {
					showMessages(AppHelpers.parseJsonArray(responseBody.string()));
				} catch (IOException ioe) {
					Log.e(ErrorLogger.getStepInfo(), "Exception", ioe);
					ErrorLogger.logError(ErrorLogger.getStepInfo(), ioe);
					showSnackBar(getString(R.string.error), ioe.getMessage(), -1, R.color.red, null);
				}
			} else {
				showSnackBar(getString(R.string.error), getString(R.string.bad_response), -1, R.color.red, null);
			}
		}
		@Override
		public void onError(Response<ResponseBody> response, String service) {
			int statusCode = response.code();
			// On 401 the progress bar stays visible while the refresh runs, and no error is shown.
			if (statusCode == 401) {
				new TokenRefreshHandler(mainActivity, getApiClient(), MessagesFragment.this);
				return;
			}
			String message = AppHelpers.getErrorMessage(response);
			Log.d(ErrorLogger.getStepInfo(), statusCode+"::"+message);
			dismissProgress();
			// getString needs an attached fragment, so the snackbar is skipped once the fragment
			// has no context.
			if (getContext() != null) {
				showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
			}
		}
		@Override
		public void onFailure(Throwable t) {
			dismissProgress();
			if (getContext() != null) {
				// A null or cancelled call means the fragment has stopped, so no error is shown
				// for it.
				if (currentCall == null || currentCall.isCanceled()) {
					return;
				}
				showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
			}
		}
		private void showMessages(com.google.gson.JsonArray json) {
			// The list is shown first so that an earlier empty result doesn't keep it hidden when
			// rows arrive.
			if (listView.getVisibility() == View.GONE) {
				listView.setVisibility(View.VISIBLE);
			}
			if (json == null || json.size() <= 0) {
				listView.setAdapter(null);
				listView.setVisibility(View.GONE);
				noResultsLayout.setVisibility(View.VISIBLE);
				return;
			}
			ArrayList<Message> messageList = new ArrayList<>();
			for (JsonElement element : json) {
				// Keys that are absent keep these defaults. For example, {"id":"7","read":true}
				// gives a Message with id "7", read true and every other text field empty.
				String id="", type="", content="", senderName="", senderId="", agency="", time="";
				boolean read = false;
				JsonObject obj = element.getAsJsonObject();
				if (obj.has("id")) { id = obj.get("id").getAsString(); }
				if (obj.has("type")) { type = obj.get("type").getAsString(); }
				if (obj.has("message")) { content = obj.get("message").getAsString(); }
				if (obj.has("senderName")) { senderName = obj.get("senderName").getAsString(); }
				if (obj.has("senderID")) { senderId = obj.get("senderID").getAsString(); }
				if (obj.has("agency")) { agency = obj.get("agency").getAsString(); }
				if (obj.has("time")) { time = obj.get("time").getAsString(); }
				if (obj.has("read")) { read = obj.get("read").getAsBoolean(); }
				messageList.add(new Message(id, type, content, senderName, senderId, agency, read, time, null));
			}

			MessageListAdapter adapter = new MessageListAdapter(mainActivity, messageList, R.layout.message_card_item);
			listView.setAdapter(adapter);
			// messageList is the list the adapter holds, so a click's position picks the same
			// Message shown in that row.
			listView.setOnItemClickListener((l, v, pos, i) -> openMessage(messageList, l, v, pos, i));
		}
		private void openMessage(ArrayList<Message> msgList, AdapterView<?> l, View v, int position, long id) {
			Bundle bundle = new Bundle();
			// The key carries the whole Message, and NotificationsMessage reads it back under the
			// same key. The cast requires Message to implement Serializable.
			bundle.putSerializable("E_MESSAGE_POSITION", (Serializable) msgList.get(position));
			Navigation.findNavController(rootView).navigate(R.id.action_navigation_messages_to_notifications, bundle);
		}
	};
	
	private void showLoading() {
		if (listView.getVisibility() == View.VISIBLE) {
			listView.setVisibility(View.GONE);
		}
		if (noResultsLayout.getVisibility() == View.VISIBLE) {
			noResultsLayout.setVisibility(View.GONE);
		}
		progressBar.setVisibility(View.VISIBLE);
	}
	
	private void loadMessages() {
		final String accessToken = getApiClient().getAccessToken();
		final String serverURL = getApiClient().getServerUrl();
		final String service = "api/myMessages";
		final ApiRequests con = new ApiRequests(callback);
		// showLoading runs after enqueue but still before any callback, because Retrofit on
		// Android delivers callbacks on the main thread, which this method occupies.
		currentCall = con.postEmptyWithToken(accessToken, serverURL, service);
		showLoading();
	}
	
	private void bindViews() {
		listView = rootView.findViewById(R.id.listView);
		noResultsLayout = rootView.findViewById(R.id.no_results);
		progressBar = rootView.findViewById(R.id.progress_bar);
		rootView.findViewById(R.id.profile).setOnClickListener(this::openProfile);
		rootView.findViewById(R.id.settings).setOnClickListener(this::openSettings);
	}
	
	@Override
	protected void navigateToMain() {
		handleBackPress();
	}
	
	private void openProfile(View v) {
		Navigation.findNavController(rootView).navigate(R.id.action_navigation_messages_to_navigation_profile);
	}
	
	private void openSettings(View v) {
		Navigation.findNavController(rootView).navigate(R.id.action_navigation_messages_to_navigation_profile_settings);
	}
}
