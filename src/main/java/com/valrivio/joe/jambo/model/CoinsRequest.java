/*
 * Holds a request for coins from another player, built either from a script message event or from
 * a scriptData object. The scriptData form reads its fields from a nested "data" object and
 * replaces missing strings with fixed defaults. The event form stores whatever the event holds.
 * The amount is the only field that can change after construction.
 */
package com.valrivio.joe.jambo.model;

import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSMessageHandler;

public class CoinsRequest {

    private final String mRequesterName;
    private final String mRequesterID;
    private final String mRequesterAvatarName;
    private final String mRequestMessage;
    private final String mRequestMessageID;
    private int mAmount;

    public CoinsRequest(GSMessageHandler.ScriptMessage event){
        mRequesterName = event.getData().getString("requester");
        mRequesterID = event.getData().getString("requesterID");
        mRequesterAvatarName = event.getData().getString("requesterAvatar");
        mRequestMessage = event.getData().getString("requestMessage");
        // The message id comes from the event itself, not from its data payload.
        mRequestMessageID = event.getMessageId();
        // getInteger returns an Integer that is unboxed into the int field, so a null amount
        // throws NullPointerException.
        mAmount = event.getData().getInteger("amount");
    }

    public CoinsRequest(GSData scriptData) {
        String reqName = scriptData.getObject("data").getString("requester");
        String reqId = scriptData.getObject("data").getString("requesterID");
        String reqMessage = scriptData.getObject("data").getString("requestMessage");
        String reqAvatarName = scriptData.getObject("data").getString("requesterAvatar");

        // Here the message id is read from the outer object, while the other fields come from its
        // "data" object.
        mRequestMessageID = scriptData.getString("messageId");
        // Missing strings become placeholders, such as "NO_MESSAGE" or "unknown" for the avatar.
        mRequestMessage = reqMessage == null ? "NO_MESSAGE" : reqMessage;
        mRequesterName = reqName == null ? "NO_NAME" : reqName;
        mRequesterID = reqId == null ? "NO_ID" : reqId;
        mRequesterAvatarName = reqAvatarName == null ? "unknown" : reqAvatarName;
        // Unlike the strings, the amount has no default; a null value fails when it is unboxed.
        mAmount = scriptData.getObject("data").getInteger("amount");
    }

    public String getRequesterName(){ return mRequesterName; }

    public String getRequesterID(){ return mRequesterID; }

    public String getRequestMessage(){ return mRequestMessage; }

    public String getRequesterAvatarName() { return mRequesterAvatarName; }

    public String getRequestMessageID(){ return mRequestMessageID; }

    public int getAmount(){ return mAmount; }

    /**
     * Lets the caller change the requested amount after construction.
     */
    public void setAmount(int a){ mAmount = a; }
}
