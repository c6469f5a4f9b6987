/*
 * Shows one message passed in from the messages list, with a reply form only when its type is
 * "REPLY". The Message arrives as the "E_MESSAGE_POSITION" argument. A reply is sent through the
 * API client's sendMessage with the message's id, sender id and agency, and handleReplyResponse
 * turns the numeric result code into feedback. Going back, by the button or after a successful
 * reply, navigates to the messages list with the fromNotificationMessage flag set.
 */
package com.caldatro.app.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.model.Message;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

public class NotificationsMessage extends BaseFragment {
	
	private View rootView;
	private Message message;
	/**
	 * The pending reply request, kept so onPause can cancel it.
	 */
	private ServerRequestTask replyTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_notifications_message, container, false);
		
		ImageButton backButton = rootView.findViewById(R.id.backButton);
		TextView title = rootView.findViewById(R.id.title);
		TextView content = rootView.findViewById(R.id.notificationsMessageText);
		LinearLayout replyLayout = rootView.findViewById(R.id.notificationsMessageReplyLayout);
		EditText replyExt = rootView.findViewById(R.id.notificationsMessageReplyText);
		Button replyButton = rootView.findViewById(R.id.notificationsMessageReplyButton);
		
		// gets the message list item selected information from Messages fragment
		try {
			// A missing arguments bundle or a value that isn't a Message throws here and is
			// handled by the catch below.
			message = (Message) getArguments().getSerializable("E_MESSAGE_POSITION");
		} catch (Exception e) {
			ErrorLogger.logException(e);
			showSnackBar("", getString(R.string.this_job_offer_seems_unavailable), -1, R.color.yellow, null);
			navigateToMain();
		}
		
		//Displays the Sender name and the message content to the layout
		title.setText(message.getSenderName());
		content.setText(message.getMessage());
		
		backButton.setOnClickListener(this::onBackClicked);
		replyButton.setOnClickListener(v -> sendReply(replyExt, v));
		
		// The match is exact and case-sensitive. "REPLY" shows the form, while any other value,
		// such as "reply" or "", hides it.
		replyLayout.setVisibility(!message.getType().contentEquals("REPLY") ? View.GONE : View.VISIBLE);
		return rootView;
	}
	
	@Override
	public void onPause() {
		if (replyTask != null) {
			// Cancels an unfinished reply when the screen pauses.
			replyTask.cancel(true);
		}
		super.onPause();
	}
	
	@Override
	protected void navigateToMain() {
		Bundle bundle = new Bundle();
		// Tells the messages destination that it was reached from this screen.
		bundle.putBoolean("fromNotificationMessage", true);
		Navigation.findNavController(rootView).navigate(R.id.action_notifications_to_navigation_messages, bundle);
	}
	
	private void onBackClicked(View v) {
		navigateToMain();
	}
	
	private void sendReply(EditText replyExt, View v) {
		String replyMessage = replyExt.getText().toString();
		// An empty reply text or an empty message id sends nothing and shows no progress.
		if (replyMessage.isEmpty() || message.getId().isEmpty()) {
			return;
		}
		showProgress();
		replyTask = getApiClient().sendMessage(
				message.getId(), // message id
				message.getSenderId(), // message sender id
				message.getAgency(), // message agency
				"REPLY", // message type to send as reply
				replyMessage, //message content
				null,
				(responseCode, responseMessage) -> handleReplyResponse(responseCode, responseMessage));
	}
	
	private void handleReplyResponse(int responseCode, String responseMessage) {
		// getString and navigation need an attached fragment, so a result that arrives after
		// detach is dropped.
		if (isAdded()) {
			// Code 2 shows a connection error. Code 1 means a rejected grant and logs the user
			// out. Code 3 confirms the send and returns to the list. Code -1 shows the server's
			// text. Any other code is only logged.
			switch (responseCode) {
				case 2:
					showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
					break;
				case 1:
					showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
					logout();
					break;
				case 3:
					showSnackBar(getString(R.string.success),
							getString(R.string.your_message_was_sent_successfully), -1, R.color.green, null);
					navigateToMain();
					break;
				case -1:
					Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
					showSnackBar(getString(R.string.snack_bar_server_response_error_title), responseMessage, -1, R.color.red, null);
					break;
				default:
					Log.d(ErrorLogger.getStepInfo(), responseCode+"::"+responseMessage);
					break;
			}
			// Runs after every handled code, including after navigating away on success.
			hideLoading();
		}
	}
}
