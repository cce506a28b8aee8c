/*
 * Binds a list of ChatMessage objects to chat rows and styles the user's own messages apart from
 * everyone else's. The fragment either replaces the whole list with setMessages or appends one
 * message with addMessage, and each fires the matching notify call that the fragment's observer
 * uses to scroll down. Each bind compares the sender id with Me.getID() to choose the bubble,
 * whether the sender name shows and which side the row aligns to.
 */
package com.valrivio.joe.jambo.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.model.ChatMessage;
import com.valrivio.joe.jambo.model.Me;

import java.util.ArrayList;
import java.util.List;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ChatMessagesViewHolder> {

    /**
     * Starts empty so the count is 0 before the first setMessages.
     */
    private List<ChatMessage> mMessages = new ArrayList<>();

    /**
     * Keeps the given list rather than a copy, so addMessage later appends into the caller's list;
     * the full notify redraws every row.
     */
    void setMessages(List<ChatMessage> chatMessages) {
        mMessages = chatMessages;
        notifyDataSetChanged();
    }

    void addMessage(ChatMessage chatMessage) {
        // A null list that came in through setMessages is replaced with a fresh one here before
        // appending.
        if (mMessages == null) mMessages = new ArrayList<>();
        mMessages.add(chatMessage);
        // The new row is always the last one: adding a fourth message notifies position 3.
        notifyItemInserted(mMessages.size()-1);
    }

    @Override
    public ChatMessagesAdapter.ChatMessagesViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View holderView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_message_view, viewGroup, false);
        return new ChatMessagesAdapter.ChatMessagesViewHolder(holderView);
    }

    @Override
    public void onBindViewHolder(ChatMessagesAdapter.ChatMessagesViewHolder chatMessagesViewHolder, int i) {
        final String messageTimestamp = mMessages.get(i).getMessageTimestamp();
        final String messageSenderId = mMessages.get(i).getMessageSenderId();
        final String messageSenderName = mMessages.get(i).getMessageSenderName();
        final String messageContent = mMessages.get(i).getMessageContent();

        // Fresh params are created on each bind, pinning the bubble to the parent's top, then to
        // its right for my messages or its left, as in the layout, for the others.
        final ConstraintLayout.LayoutParams lParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        if (messageSenderId.equals(Me.getID())) {
            chatMessagesViewHolder.rootView.setBackgroundResource(R.drawable.outgoing_message_bubble);
            chatMessagesViewHolder.senderTextView.setVisibility(View.GONE);
            lParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        } else {
            // A recycled row may have shown my message: the layout's bubble and name come back.
            chatMessagesViewHolder.rootView.setBackgroundColor(0xFFEEEEEE);
            chatMessagesViewHolder.senderTextView.setVisibility(View.VISIBLE);
            lParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        // These are ConstraintLayout params, so they only take effect while completeView sits
        // inside a ConstraintLayout.
        chatMessagesViewHolder.completeView.setLayoutParams(lParams);

        // The timestamp is shown as the string the message already holds; no formatting happens
        // here.
        chatMessagesViewHolder.timestampTextView.setText(messageTimestamp);
        chatMessagesViewHolder.senderTextView.setText(messageSenderName);
        chatMessagesViewHolder.contentTextView.setText(messageContent);
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Looks up the five views once per inflated row, so binding only sets values and visibility.
     */
    static class ChatMessagesViewHolder extends RecyclerView.ViewHolder {
        final TextView timestampTextView;
        final LinearLayout rootView;
        final LinearLayout completeView;
        final TextView senderTextView;
        final TextView contentTextView;

        ChatMessagesViewHolder(View holderView) {
            super(holderView);
            timestampTextView = holderView.findViewById(R.id.chat_message_timestamp_view);
            rootView = holderView.findViewById(R.id.chat_message_item);
            completeView = holderView.findViewById(R.id.complete_view);
            senderTextView = holderView.findViewById(R.id.chat_message_sender);
            contentTextView = holderView.findViewById(R.id.chat_message_content);
        }
    }
}
