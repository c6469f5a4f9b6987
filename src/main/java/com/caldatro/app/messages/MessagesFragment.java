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

import androidx.navigation.q;

import com.google.gson.j;
import com.google.gson.l;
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

import g.j0;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import retrofit2.d_2;
import retrofit2.s;

/**
 * Lists the user's messages. It refetches on every resume and cancels the pending request on stop.
 */
public class MessagesFragment extends BaseFragment {
	
	private MainActivity mainActivity;
	private View rootView;
	private ListView listView;
	private LinearLayout noResultsLayout;
	private ProgressBar progressBar;
	private d_2<j0> currentCall;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_messages, container, false);
		bindViews();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the list is fetched again each time the fragment comes back to
		// the foreground.
		loadMessages();
	}
	
	@Override
	public void onStop() {
		// Cancelling keeps a late reply from touching views after the fragment leaves the screen.
		// The resulting onFailure shows nothing.
		if (currentCall != null) {
			currentCall.cancel();
		}
		super.onStop();
	}
	
	@Override
	protected void dismissProgress() {
		progressBar.setVisibility(View.GONE);
	}
	
	private final ApiCallback callback = new ApiCallback() {
		@Override
		public void onSuccess(s<j0> response, String service) {
			dismissProgress();
			j0 responseBody = response.a();
			if (responseBody != null) {
				try {
					showMessages(AppHelpers.parseJsonArray(responseBody.N()));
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
		public void onError(s<j0> response, String service) {
			int statusCode = response.b();
			// On 401 a TokenRefreshHandler refreshes the tokens with this fragment as listener.
			// The return comes before dismissProgress, so the spinner stays up during the refresh.
			if (statusCode == 401) {
				new TokenRefreshHandler(mainActivity, getApiClient(), MessagesFragment.this);
				return;
			}
			String message = AppHelpers.getErrorMessage(response);
			Log.d(ErrorLogger.getStepInfo(), statusCode+"::"+message);
			dismissProgress();
			if (getContext() != null) {
				showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
			}
		}
		@Override
		public void onFailure(Throwable t) {
			dismissProgress();
			if (getContext() != null) {
				// A cancelled call also ends here, and it is not reported as a connection error.
				if (currentCall == null || currentCall.isCanceled()) {
					return;
				}
				showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
			}
		}
		private void showMessages(com.google.gson.g_2 json) {
			if (listView.getVisibility() == View.GONE) {
				listView.setVisibility(View.VISIBLE);
			}
			// A null or empty array clears the adapter so no old rows remain, then swaps the list
			// for the no-results layout.
			if (json == null || json.size() <= 0) {
				listView.setAdapter(null);
				listView.setVisibility(View.GONE);
				noResultsLayout.setVisibility(View.VISIBLE);
				return;
			}
			ArrayList<Message> messageList = new ArrayList<>();
			for (j element : json) {
				// Missing fields default to empty strings and read defaults to false, so an
				// incomplete entry is still listed.
				String id="", type="", content="", senderName="", senderId="", agency="", time="";
				boolean read = false;
				l obj = element.j();
				if (obj.D("id")) { id = obj.B("id").r(); }
				if (obj.D("type")) { type = obj.B("type").r(); }
				if (obj.D("message")) { content = obj.B("message").r(); }
				if (obj.D("senderName")) { senderName = obj.B("senderName").r(); }
				if (obj.D("senderID")) { senderId = obj.B("senderID").r(); }
				if (obj.D("agency")) { agency = obj.B("agency").r(); }
				if (obj.D("time")) { time = obj.B("time").r(); }
				if (obj.D("read")) { read = obj.B("read").d(); }
				messageList.add(new Message(id, type, content, senderName, senderId, agency, read, time, null));
			}

			MessageListAdapter adapter = new MessageListAdapter(mainActivity, messageList, R.layout.message_card_item);
			listView.setAdapter(adapter);
			// The handler closes over this response's list, so click positions match the adapter
			// set just above.
			listView.setOnItemClickListener((l, v, pos, i) -> openMessage(messageList, l, v, pos, i));
		}
		private void openMessage(ArrayList<Message> msgList, AdapterView<?> l, View v, int position, long id) {
			Bundle bundle = new Bundle();
			// The whole Message goes in the bundle, not a position; NotificationsMessage reads it
			// back under the same key.
			bundle.putSerializable("E_MESSAGE_POSITION", (Serializable) msgList.get(position));
			q.b(rootView).n(R.id.action_navigation_messages_to_notifications, bundle);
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
		// The call is kept so onStop can cancel it and onFailure can tell a cancellation apart.
		// The spinner shows only after the request is queued.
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
		q.b(rootView).m(R.id.action_navigation_messages_to_navigation_profile);
	}
	
	private void openSettings(View v) {
		q.b(rootView).m(R.id.action_navigation_messages_to_navigation_profile_settings);
	}
}
