/*
 * Shows the coin transfer requests the player has received and lets the player dismiss or accept
 * each one. The adapter fills its list from two sources: a one-time fetch of the player's stored
 * backend messages, and a listener for script messages whose extCode is "COINS_REQUEST_MESSAGE".
 * Swipe gestures reach the adapter through the touch helper callback. Dismissing sends a dismiss
 * request for the message. Accepting opens a confirmation dialog, then logs a "COINS_TRANSFER"
 * event, updates the local balance and drops the row, but only once the server has answered
 * without errors. Each row's amount field writes back into its request, so the amount sent is the
 * amount shown.
 */
package com.valrivio.joe.jambo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSMessageHandler;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.CoinsRequest;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment containing the list of received coins transfer requests.
 */
public class CoinsRequestsListFragment extends RecyclerViewFragment {

    /**
     * Fixed tab title, set once in the constructor and returned by getTitle.
     */
    private final String mTitle;

    public CoinsRequestsListFragment() {
        mTitle = "Demandes de kolos";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated layout to the caller, as onCreateView
        // requires.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.challenges_recyclerview, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.simple_layout_with_recyclerview);

        // The list's own size does not depend on its contents, so RecyclerView can skip a full
        // relayout when rows are added or removed.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Building the adapter starts the message fetch and registers the live listener, so each
        // new view gets its own adapter and its own registration.
        CoinsRequestAdapter adapter = new CoinsRequestAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // The adapter implements InviteTouchHelperCallback.ItemTouchHelperAdapter, so swipes on a
        // row are forwarded to its inviteDismissed or inviteAccepted with that row's position.
        InviteTouchHelperCallback touchHelperCallback = new InviteTouchHelperCallback(getContext(), adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return rootView;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * Left empty because this list is fed by backend messages rather than by online games.
     */
    @Override
    public void updateChallengesList(List<OnlineGameItem> challenges) {
    }

    /**
     * CoinsRequestAdapter
     *
     * Manages the data model for the fragment recycler views.
     */

    public class CoinsRequestAdapter extends RecyclerView.Adapter<CoinsRequestAdapter.CoinsRequestViewHolder> implements InviteTouchHelperCallback.ItemTouchHelperAdapter {

        /**
         * Used for resources and toasts, and cast to ViewModelStoreOwner after a transfer, so it
         * has to be an activity that owns view models.
         */
        private final Context mContext;
        /**
         * Display order is arrival order: stored messages come first in the order the server lists
         * them, then live messages are appended. Adapter positions index directly into this list.
         */
        private List<CoinsRequest> mCoinsRequests;

        CoinsRequestAdapter(Context context) {
            this.mContext = context;
            mCoinsRequests = new ArrayList<>();

            // When gs() is null, no stored messages are loaded, but the live listener below is
            // still registered.
            if (GSAndroidPlatform.gs() != null) {

                // The reply arrives asynchronously, so the list starts empty and fills in when the
                // callback runs.
                GSAndroidPlatform.gs().getRequestBuilder().createListMessageRequest()
                        .send(new GSEventConsumer<GSResponseBuilder.ListMessageResponse>() {
                            @Override
                            public void onEvent(GSResponseBuilder.ListMessageResponse response) {
                                if (!response.hasErrors()) {
                                    // No extCode check is made here, unlike in the live listener:
                                    // every listed message is parsed as a coins request.
                                    for (GSData message : response.getMessageList()) {

                                        try {
                                            // An exception while logging or parsing one message
                                            // skips only that message, and the loop continues with
                                            // the next.
                                            Log.d("MESSAGE_COINS", "onEvent: "+message.getClass()+" -- ExtCode: "+message.getString("extCode") +
                                                " -- messageId: "+message.getString("messageid") +
                                                "-- data: "+message.getObject("data").getString("requester"));

                                            mCoinsRequests.add(new CoinsRequest(message));
                                            // The view is refreshed after each message is added,
                                            // not once after the loop.
                                            notifyDataSetChanged();
                                        } catch (Exception e) {
                                            Log.d("MESSAGE_COINS", "onEvent: Failed to parse message");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
            }

            // Handles script messages pushed while this adapter exists. Other extCodes are
            // ignored.
            GSUtils.setScriptMessageListener(new GSEventConsumer<GSMessageHandler.ScriptMessage>() {
                @Override
                public void onEvent(GSMessageHandler.ScriptMessage message) {

                    // Update the data model and refresh the list to add the message if it is a coins
                    // request message and ignore any other message type.
                    if (message.getExtCode().equals("COINS_REQUEST_MESSAGE")) {
                        // New requests go to the end of the list.
                        mCoinsRequests.add(new CoinsRequest(message));
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public CoinsRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coins_request_item_layout, parent, false);
            return new CoinsRequestViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CoinsRequestViewHolder holder, int position) {
            // Also captured by the watcher below, which ties edits in this row to this request
            // object.
            CoinsRequest coinsRequest = mCoinsRequests.get(position);

            // Set the requester avatar icon
            int requesterAvatarIconId = mContext.getResources()
                    .getIdentifier(coinsRequest.getRequesterAvatarName(), "drawable", mContext.getPackageName());
            // getIdentifier returns 0 when no drawable has the requester's avatar name.
            holder.requesterAvatarView.setImageResource(requesterAvatarIconId);

            // Personalize the request title
            String title = mContext.getResources().getString(R.string.coins_request_title_message, coinsRequest.getRequesterName());
            holder.coinsRequestTitleTextView.setText(title);

            // Detach the watcher of a previously bound request before reusing the view
            if (holder.amountWatcher != null) {
                holder.amountEditText.removeTextChangedListener(holder.amountWatcher);
            }

            // Set the amount of requested coins
            holder.amountEditText.setText(String.valueOf(coinsRequest.getAmount()));
            // Writes each edit straight into the bound request. inviteAccepted reads the amount
            // from that request later, so the edited value is the one that gets transferred.
            holder.amountWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try{
                        // Text that does not parse keeps the last valid amount. For example,
                        // deleting "12" one digit at a time gives 12, then 1, then "" throws, so
                        // the amount stays 1. A value beyond int range also throws, while "-5"
                        // parses and is then rejected at acceptance.
                        coinsRequest.setAmount(Integer.parseInt(s.toString()));
                    }catch (NumberFormatException exception){
                        exception.printStackTrace();
                    }
                }
            };
            // The watcher is attached only after setText, so filling in the stored amount does not
            // trigger it.
            holder.amountEditText.addTextChangedListener(holder.amountWatcher);

            // Set the request message if applicable (otherwise hide the empty view)
            if (coinsRequest.getRequestMessage() == null || coinsRequest.getRequestMessage().isEmpty()) {
                // GONE rather than INVISIBLE, so an empty message takes no room in the row.
                holder.coinsRequestMessageTextView.setVisibility(View.GONE);
            } else {
                holder.coinsRequestMessageTextView.setVisibility(View.VISIBLE);
                holder.coinsRequestMessageTextView.setText(coinsRequest.getRequestMessage());
            }
        }

        @Override
        public int getItemCount() {
            return mCoinsRequests.size();
        }


        /**
         * The row is removed only after the server confirms the dismissal. On an error response
         * the rows are rebound, so the swiped row shows again; when gs() is null, the request stays
         * in the list. The request swiped is looked up again in the callback, since other rows may
         * have been removed meanwhile.
         */
        @Override
        public void inviteDismissed(final int position) {
            // Remove the request data from the model then refresh the UI
            if (GSAndroidPlatform.gs() != null) {
                // Holding the request object rather than the position lets the callback find the
                // row again, even if the list has shifted by the time the reply arrives.
                final CoinsRequest request = mCoinsRequests.get(position);

                GSAndroidPlatform.gs().getRequestBuilder().createDismissMessageRequest()
                        .setMessageId(request.getRequestMessageID())
                        .send(new GSEventConsumer<GSResponseBuilder.DismissMessageResponse>() {
                        @Override
                        public void onEvent(GSResponseBuilder.DismissMessageResponse response) {
                            if (!response.hasErrors()) {
                                int index = mCoinsRequests.indexOf(request);
                                mCoinsRequests.remove(index);
                                notifyItemRemoved(index);
                            } else {
                                notifyDataSetChanged();
                            }
                        }
                    });
            }
        }

        @Override
        public void inviteAccepted(final int position) {

            // Captured before the dialog opens, so the buttons act on this request even if
            // positions change in the meantime.
            final CoinsRequest request = mCoinsRequests.get(position);

            new AlertDialog.Builder(CoinsRequestsListFragment.this.getContext())
                    .setIcon(R.drawable.coins_request_accepted_icon)
                    .setTitle(CoinsRequestsListFragment.this.getString(R.string.coins_transfert_dialog_title))
                    .setMessage(CoinsRequestsListFragment.this.getContext().getResources().getString(R.string.coins_transfer_confirmation, request.getAmount(), request.getRequesterName()))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Checks run in this order. With no network, only a toast is shown. An
                            // amount below 1 is refused. When gs() is null and the amount is
                            // valid, nothing is sent.
                            if (GSAndroidPlatform.gs() != null && !GSAndroidPlatform.gs().isAvailable()) {
                                Toast.makeText(mContext, R.string.no_network_access, Toast.LENGTH_SHORT).show();
                            } else if (request.getAmount() < 1) {
                                // Amounts of 0 or less can only come from the editable field, and
                                // they are rejected before any backend call.
                                Toast.makeText(mContext, R.string.invalid_coins_request_amount, Toast.LENGTH_SHORT).show();
                            } else if (GSAndroidPlatform.gs() != null) {
                                // Invoke the backend script to perform the transfer
                                GSAndroidPlatform.gs().getRequestBuilder().createLogEventRequest()
                                        .setEventKey("COINS_TRANSFER")
                                        .setEventAttribute("TARGET_ID", request.getRequesterID())
                                        .setEventAttribute("AMOUNT", request.getAmount())
                                        .send(new GSEventConsumer<GSResponseBuilder.LogEventResponse>() {
                                            @Override
                                            public void onEvent(GSResponseBuilder.LogEventResponse response) {
                                                // The server's "BALANCE" value replaces the stored
                                                // balance, while the view model is adjusted by minus
                                                // the transferred amount.
                                                if (!response.hasErrors()) {
                                                    // Update locally the player's balance and refresh the UI
                                                    Me.setBalance(response.getScriptData().getLong("BALANCE"));
                                                    // Through the activity's view models, which
                                                    // stay reachable once the user left this list.
                                                    new ViewModelProvider((ViewModelStoreOwner) mContext).get(LocalGameHistoryViewModel.class)
                                                            .updateBalance(-request.getAmount());
                                                    // Other rows may have been removed meanwhile.
                                                    int index = mCoinsRequests.indexOf(request);
                                                    // The index is looked up again because other rows
                                                    // may have been removed before this reply arrived.
                                                    mCoinsRequests.remove(index);
                                                    notifyItemRemoved(index);
                                                } else {
                                                    // Rebinding every row brings the swiped row back, so
                                                    // the request can be tried again.
                                                    Toast.makeText(mContext, R.string.coins_transfer_error, Toast.LENGTH_SHORT).show();
                                                    notifyDataSetChanged();
                                                }

                                            }
                                        });
                            }
                        }
                    })
                    .setNegativeButton("ANNULER", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelling rebinds every row, so the swiped request is drawn again
                            // in place.
                            notifyDataSetChanged();
                        }
                    })
                    .create()
                    .show();
        }

        // The view holder pattern enables performance by caching elements that will be used repeatedly including
        // View objects. This avoids the need to search for a view by its ID every time it is used.
        class CoinsRequestViewHolder extends RecyclerView.ViewHolder {
            /**
             * The holder caches its views, and they are reused for whichever request is bound
             * next.
             */
            final EditText amountEditText;
            final TextView coinsRequestMessageTextView;
            final TextView coinsRequestTitleTextView;
            final ImageView requesterAvatarView;
            /**
             * Keeps the watcher currently attached so the next bind can remove it. Without that,
             * edits in a recycled row would also change the request it showed before.
             */
            TextWatcher amountWatcher;

            CoinsRequestViewHolder(View itemView) {
                super(itemView);
                amountEditText = itemView.findViewById(R.id.coins_request_amount_edittext);
                coinsRequestMessageTextView = itemView.findViewById(R.id.coins_request_rmessage_textview);
                coinsRequestTitleTextView = itemView.findViewById(R.id.coins_request_title_textview);
                requesterAvatarView = itemView.findViewById(R.id.coins_requester_imageview);
            }
        }
    }
}
