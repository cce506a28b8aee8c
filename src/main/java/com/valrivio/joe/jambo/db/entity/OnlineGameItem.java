/*
 * Wraps one GameSparks challenge as a locally stored item: the challenge's full data is kept as a
 * JSON string, next to per-player flags for replay, hiding, completion and the count of read chat
 * messages. The Challenge constructor serialises the challenge, decides completion, then patches
 * the stored string through fixGameState. The no-argument constructor plus the setters rebuild an
 * item field by field. getGameData, getChallengeObject and isValid each parse challengeString
 * afresh, so a change made through setChallengeString shows up on the next call.
 */
package com.valrivio.joe.jambo.db.entity;

import android.util.Log;

import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSTypes;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.MyGSTypes;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineGameItem {

    private String challengeId;
    private String challengeString;
    private boolean acceptReplay;
    private String playerId;
    private boolean isChallengeHidden;
    private boolean isChallengeCompleted;
    private int chatMessagesReadNb;

    public OnlineGameItem() {
    }

    public OnlineGameItem(GSTypes.Challenge gsChallenge) {
        // map challenge to OnlineGameItem
        challengeId = gsChallenge.getChallengeId();
        challengeString = new JSONObject(gsChallenge.getBaseData()).toString();
        acceptReplay = true;
        isChallengeHidden = false;
        GSData scriptData = gsChallenge.getObject("scriptData");
        // A "completed" list in the script data takes precedence: the item counts as completed for
        // this player when the list contains Me.getID(). Without the list, the challenge state
        // "COMPLETE" decides.
        if(scriptData != null && scriptData.getStringList("completed") != null) {
            isChallengeCompleted = scriptData.getStringList("completed").contains(Me.getID());
        } else {
            isChallengeCompleted = gsChallenge.getState().equals("COMPLETE");
        }
        playerId = Me.getID();
        // Must run last, since it reads both challengeString and isChallengeCompleted as set
        // above.
        fixGameState();
    }

    /**
     * Returns the script data's "RAW_DATA" string as UTF-8 bytes, or null when the stored string
     * isn't JSON or lacks either key.
     */
    public byte[] getGameData() {
        try {
            return new JSONObject(challengeString)
                    .getJSONObject("scriptData").getString("RAW_DATA").getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new MyGSTypes.Challenge from the stored string on each call, or returns null if
     * parsing fails.
     */
    public MyGSTypes.Challenge getChallengeObject() {
        try {
            return new MyGSTypes.Challenge(new JSONObject(challengeString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getChallengeString() {
        return challengeString;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public int getChatMessagesReadNb() {
        return chatMessagesReadNb;
    }

    public void setChatMessagesReadNb(int chatMessagesReadNb) {
        this.chatMessagesReadNb = chatMessagesReadNb;
    }

    public boolean isChallengeHidden() {
        return isChallengeHidden;
    }

    public void setChallengeHidden(boolean hideChallenge) {
        isChallengeHidden = hideChallenge;
    }

    public boolean isChallengeCompleted() {
        return isChallengeCompleted;
    }

    public void setChallengeCompleted(boolean challengeCompleted) {
        isChallengeCompleted = challengeCompleted;
    }

    public boolean isAcceptReplay() {
        return acceptReplay;
    }

    public void setAcceptReplay(boolean acceptReplay) {
        this.acceptReplay = acceptReplay;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setChallengeString(String challengeString) {
        this.challengeString = challengeString;
    }

    /**
     * True for any state other than "RUNNING"; a running challenge is valid only if its script
     * data holds "players_cards".
     */
    public boolean isValid() {
        return !getChallengeObject().getState().equals("RUNNING") ||
            (getChallengeObject().getState().equals("RUNNING") &&
            getChallengeObject().getObject("scriptData").getObject("players_cards") != null);
    }

    @Override
    public String toString() {
        return "challenge_id: " + challengeId + " - accept_replay: " + acceptReplay +
                " - player_id: " + playerId +
                " - challenge_string: " + challengeString +
                " - hide_challenge: " + isChallengeHidden +
                " - is_complete: " + isChallengeCompleted +
                " - read_chat_messages_nb: " + chatMessagesReadNb;
    }

    /**
     * The search text has backslash-escaped quotes, so it matches \"state\":\"RUNNING\" inside
     * JSON text stored as a string value within challengeString, not the challenge's top-level
     * state. For a completed item, each match is rewritten to \"state\":\"FINISHED\", so later
     * reads of that embedded data see a finished state.
     */
    private void fixGameState() {
        if(challengeId.equals("5e4d5a079be4bf0573e95d83")) {
            Log.d("FIX_GAME", "completed: " + isChallengeCompleted + " -  contains: " +
                    challengeString.contains("\\\"state\\\":\\\"RUNNING\\\""));
        }
        if(isChallengeCompleted && challengeString.contains("\\\"state\\\":\\\"RUNNING\\\"")) {
                    Log.d("FIX_GAME", "fixGameState: "+this.challengeId);
                challengeString = challengeString
                        .replace("\\\"state\\\":\\\"RUNNING\\\"",
                                "\\\"state\\\":\\\"FINISHED\\\"");
        }
    }
}
