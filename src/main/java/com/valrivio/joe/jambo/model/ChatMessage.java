/*
 * Holds one chat message, built either from explicit values or from a parser over a challenge's
 * scriptData. The timestamp is formatted to a string once, in the constructor, and the getters
 * return the stored values. getChatMessagesFromChallenge turns each entry of the chatMessages list
 * into a message.
 */
package com.valrivio.joe.jambo.model;

import com.valrivio.joe.jambo.utils.MyGSParser;
import com.valrivio.joe.jambo.utils.MyGSTypes;
import com.valrivio.joe.jambo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChatMessage {

    private final String mMessageSenderId;
    private final String mMessageSenderName;
    private final String mMessageContent;
    private final String mMessageTimestamp;

    public ChatMessage(long timeStamp, String senderID, String senderName, String messagePayload){
        mMessageSenderId = senderID;
        mMessageSenderName = senderName;
        mMessageContent = messagePayload;
        // The formatted string is stored, not the raw time value.
        mMessageTimestamp = Utils.formatDateTime(timeStamp);
    }

    private ChatMessage(MyGSParser myGsParser){
        mMessageSenderId = myGsParser.getString("senderId");
        mMessageSenderName = myGsParser.getString("senderName");
        mMessageContent = myGsParser.getString("message");
        // A missing timestamp is stored as the text "N/A" rather than a formatted date.
        if(myGsParser.getLong("timestamp") != null) {
            mMessageTimestamp = Utils.formatDateTime(myGsParser.getLong("timestamp"));
        } else {
            mMessageTimestamp = "N/A";
        }
    }

    public String getMessageSenderId(){
        return mMessageSenderId;
    }

    public String getMessageSenderName(){
        return mMessageSenderName;
    }

    public String getMessageContent(){
        return mMessageContent;
    }

    public String getMessageTimestamp() { return mMessageTimestamp; }

    public static List<ChatMessage> getChatMessagesFromChallenge(MyGSTypes.Challenge challenge){
        List<ChatMessage> messages = new ArrayList<>();
        // If there is no chatMessages list, the method returns an empty list rather than null.
        List<MyGSParser> parsers = challenge.getObject("scriptData").getObjectList("chatMessages");
        if(parsers != null) {
            for (MyGSParser p : parsers) {
                messages.add(new ChatMessage(p));
            }
        }
        return messages;
    }
}
