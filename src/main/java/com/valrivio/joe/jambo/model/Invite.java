/*
 * Wraps one challenge record from the game-server layer and derives what an invite row shows: the
 * other players' names as a French sentence, the host and its avatar, the wager, status icons, a
 * status index and a styled status message. Every method reads the same final challenge plus one
 * unread-messages flag, and branches on the state string: RUNNING, COMPLETE, or anything else,
 * which is treated as waiting for invitees. The winner is not a field of the challenge; it is
 * rebuilt each time from the RAW_DATA string in scriptData through a GameContext. Identity checks
 * compare against the static Me state, so Me's id and display name must be set before these
 * methods run.
 */
package com.valrivio.joe.jambo.model;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.utils.MyGSParser;
import com.valrivio.joe.jambo.utils.MyGSTypes;
import com.valrivio.joe.jambo.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Invite {

    private final MyGSTypes.Challenge mChallenge;
    /**
     * Only affects getChatMessageIconId; the one-argument constructor leaves it false.
     */
    private boolean mHasUnreadMessages = false;

    public Invite(MyGSTypes.Challenge challenge) {
        mChallenge = challenge;
    }

    public Invite(MyGSTypes.Challenge challenge, boolean hasUnreadMessages) {
        mChallenge = challenge;
        mHasUnreadMessages = hasUnreadMessages;
    }

    /**
     * Players are excluded by comparing display names with Me, not ids, so another player sharing
     * the local name would also be dropped.
     */
    private List<String> getOtherPlayersNames() {

        List<String> names = new ArrayList<>();

        // A running game lists only accepted players; otherwise the challenged list is used and
        // the challenger is added separately at the end.
        if (mChallenge.getState().equals("RUNNING")) {
            for (MyGSTypes.PlayerDetail player : mChallenge.getAccepted()) {
                if (!player.getName().equals(Me.getDisplayName())) {
                    names.add(player.getName());
                }
            }
        } else {
            for (MyGSTypes.PlayerDetail player : mChallenge.getChallenged()) {
                if (!player.getName().equals(Me.getDisplayName())) {
                    names.add(player.getName());
                }
            }
            if (!mChallenge.getChallenger().getName().equals(Me.getDisplayName())) {
                names.add(mChallenge.getChallenger().getName());
            }
        }

        return names;
    }

    public String getOtherPlayersNamesFormattedString() {
        return formatInviteesString(getOtherPlayersNames());
    }

    public String getHost() {
        return mChallenge.getChallenger().getName();
    }

    /**
     * Decodes RAW_DATA as UTF-8 bytes into a GameContext built with null for its other two
     * arguments, and returns null when RAW_DATA is absent or the context reports no winner.
     */
    public String getWinnerId() {
        String winnerId = null;
        String rawData = mChallenge.getObject("scriptData").getString("RAW_DATA");
        if (rawData != null) {
            GameContext winningGameContext = new GameContext(rawData.getBytes(StandardCharsets.UTF_8), null, null);
            if (winningGameContext.getGameWinner() != null)
                winnerId = winningGameContext.getGameWinner().getID();
        }
        return winnerId;
    }

    /**
     * Starts from the plain-victory label, so an absent RAW_DATA or a context with no winner both
     * yield "VICTOIRE SIMPLE".
     */
    private String getWinnerVictoryType() {
        String winnerVictoryType = "VICTOIRE SIMPLE";

        String rawData = mChallenge.getObject("scriptData").getString("RAW_DATA");
        if (rawData != null) {
            GameContext gameContext = new GameContext(rawData.getBytes(StandardCharsets.UTF_8), null, null);

            if (gameContext.getGameWinner() != null) {
                GameContext.VictoryType type = gameContext.getGameWinner().getVictoryType();
                // Maps each victory type to its French display label; any type without a case
                // falls back to the plain-victory label.
                switch (type) {
                    case KORA:
                        winnerVictoryType = "KORA";
                        break;
                    case TROIS_7:
                        winnerVictoryType = "TROIS 7";
                        break;
                    case FLUSH:
                        winnerVictoryType = "COULEUR";
                        break;
                    case CARRE:
                        winnerVictoryType = "4 CARTES DE MEME COULEUR";
                        break;
                    case VINGT_UN:
                        winnerVictoryType = "MOINS DE 21";
                        break;
                    case SANYA:
                        winnerVictoryType = "SANYA'A";
                        break;
                    case FOUL:
                        winnerVictoryType = "EXCLUSION";
                        break;
                    case DOUBLE_KORA:
                        winnerVictoryType = "DOUBLE KORA";
                        break;
                    case QUIT:
                        winnerVictoryType = "ABANDON";
                        break;
                    default:
                        winnerVictoryType = "VICTOIRE SIMPLE";
                }
            }
        }

        return winnerVictoryType;
    }

    /**
     * Only accepted players are searched, so an id outside that list returns the literal
     * "WINNER_UNKNOWN", which then appears in the status message.
     */
    private String getPlayerNamefromId(String id) {
        for (MyGSTypes.PlayerDetail player : mChallenge.getAccepted()) {
            if (player.getId().equals(id)) {
                return player.getName();
            }
        }
        return "WINNER_UNKNOWN";
    }

    /**
     * A missing wager reads as 0 rather than null.
     */
    public long getWager() {
        return mChallenge.getCurrency1Wager() == null ? 0L : mChallenge.getCurrency1Wager().longValue();
    }

    /**
     * Scans every entry of the scriptData avatars list; if several entries match the challenger
     * id, the last one wins, and no match leaves "unknown".
     */
    public String getHostAvatarResName() {
        String challengerId = mChallenge.getChallenger().getId();
        String hostAvatarResName = "unknown";

        MyGSParser scriptData;
        List<MyGSParser> listAvatarLookupObj;

        scriptData = mChallenge.getObject("scriptData");

        if (scriptData != null && mChallenge.getObject("scriptData").getObjectList("avatars") != null) {
            listAvatarLookupObj = mChallenge.getObject("scriptData").getObjectList("avatars");


            for (MyGSParser avatarLookup : listAvatarLookupObj) {
                if (avatarLookup.getString("id").equals(challengerId)) {
                    hostAvatarResName = avatarLookup.getString("avatarResName");
                }
            }
        }
        return hostAvatarResName;
    }

    /**
     * Appends ", " after each name except the last two and " et " between those, e.g.
     * ["A","B","C"] gives "A, B et C", ["A","B"] gives "A et B", one name gives it unchanged, and
     * an empty array gives "".
     */
    private String formatInviteesString(String[] names) {
        if (names != null) {
            StringBuilder inviteesString = new StringBuilder();
            int count = 0;
            while (count < names.length) {
                inviteesString.append(names[count]);

                //building string with comma separators and " et " before the last name
                count++;
                if (count < (names.length - 1)) {
                    inviteesString.append(", ");
                } else if (count == (names.length - 1)) {
                    inviteesString.append(" et ");
                }
            }
            return inviteesString.toString();
        }
        return "";
    }

    /**
     * Converts the list so the array overload does the joining.
     */
    private String formatInviteesString(List<String> namesList) {
        String[] namesArray = namesList.toArray(new String[0]);
        return formatInviteesString(namesArray);
    }

    public String getChallengeId() {
        return mChallenge.getChallengeId();
    }

    /**
     * Returns -1 when there are no unread messages, so callers must treat -1 as no icon.
     */
    public int getChatMessageIconId() {
        return mHasUnreadMessages ? R.drawable.chat_messages_status_icon : -1;
    }

    /**
     * Running games show whose turn it is by comparing Me's id with the next player id; completed
     * games show win or loss; every other state shows the waiting icon.
     */
    public int getStatusIconId() {
        if (mChallenge.getState().equals("RUNNING")) {
            if (Me.getID().equals(mChallenge.getNextPlayer())) {
                return R.drawable.your_turn_icon;
            } else {
                return R.drawable.not_your_turn_icon;
            }
        } else if (mChallenge.getState().equals("COMPLETE")) {
            boolean isGameWon;
            // A null winner id or any failure while rebuilding the game context lands here: the
            // challenge data and exception are sent to Crashlytics and the waiting icon is shown
            // instead.
            try {
                isGameWon = getWinnerId().equals(Me.getID());
            } catch (Exception e) {
                //noinspection ConstantConditions
                Crashlytics.setString("CHALLENGE_DATA", mChallenge.toString());
                Crashlytics.logException(e);
                return R.drawable.waiting_accept_icon;
            }

            if (isGameWon) {
                return R.drawable.wins_icon;
            } else {
                return R.drawable.losses_icon;
            }
        } else {
            return R.drawable.waiting_accept_icon;
        }
    }

    /**
     * Orders rows as completed, your turn, someone else's turn, then waiting; completed games get
     * 0 whether won or lost.
     */
    public int getStatusIndex() {
        int statusIndex;
        int WINNER = 0;
        int YOU_TO_PLAY = 1;
        int NOT_YOUR_TURN = 2;
        int WAITING = 3;

        if (mChallenge.getState().equals("COMPLETE")) {
            statusIndex = WINNER;
        } else if (mChallenge.getState().equals("RUNNING")) {
            if (Me.getID().equals(mChallenge.getNextPlayer())) {
                statusIndex = YOU_TO_PLAY;
            } else {
                statusIndex = NOT_YOUR_TURN;
            }
        } else {
            statusIndex = WAITING;
        }

        return statusIndex;
    }

    /**
     * Builds the French status line and bolds the part that varies: the next player's name while
     * running, or the victory type once complete.
     */
    public Spannable getStatusMessageSpannable() {

        Spannable statusMessageSpannable;

        if (mChallenge.getState().equals("RUNNING")) {
            if (Me.getID().equals(mChallenge.getNextPlayer())) {
                statusMessageSpannable = new SpannableString("À vous de jouer!");
            } else {
                statusMessageSpannable = new SpannableString("À " + getNextPlayerName() + " de jouer");
                // The bold span starts at 2 to skip "À " and covers exactly the name, e.g. name
                // "Ali" gives "À Ali de jouer" with bold over indices 2 to 5; a next player
                // missing from the accepted list makes the name null and requireNonNull throws.
                statusMessageSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 2, Objects.requireNonNull(getNextPlayerName()).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (mChallenge.getState().equals("COMPLETE")) {

            String statusMessageString = "";
            boolean isGameWon = false;
            int victoryTypeStartIndex;
            int victoryTypeEndIndex = -1;

            // With no winner id the message stays empty and no span is added.
            if (getWinnerId() != null) {
                isGameWon = getWinnerId().equals(Me.getID());
                if (isGameWon) {
                    statusMessageString = statusMessageString.concat("Vous avez gagné");
                } else {
                    statusMessageString = statusMessageString.concat(getPlayerNamefromId(getWinnerId()) + " vous a battu");
                }

                if (getWinnerVictoryType() != null) {
                    statusMessageString = statusMessageString.concat(" par " + getWinnerVictoryType() + " !");
                    // e.g. "Vous avez gagné par KORA !" puts "KORA" at index 20, so the end index
                    // is 24; the end index is kept because the span below recomputes its start
                    // from it.
                    victoryTypeStartIndex = statusMessageString.indexOf(getWinnerVictoryType());
                    victoryTypeEndIndex = victoryTypeStartIndex + getWinnerVictoryType().length();
                }
            }

            statusMessageSpannable = new SpannableString(statusMessageString);

            // victoryTypeEndIndex stays -1 unless a victory type was appended, so this guard skips
            // styling for empty messages.
            if (0 <= victoryTypeEndIndex) {
                statusMessageSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), victoryTypeEndIndex - getWinnerVictoryType().length(), victoryTypeEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {
            statusMessageSpannable = new SpannableString("En attente des invités");
        }

        return statusMessageSpannable;
    }

    /**
     * Returns null when the next player id matches no accepted player.
     */
    private String getNextPlayerName() {
        for (MyGSTypes.PlayerDetail player : mChallenge.getAccepted()) {
            if (player.getId().equals(mChallenge.getNextPlayer())) {
                return player.getName();
            }
        }
        return null;
    }

    public Date getStartDate() {
        return mChallenge.getStartDate();
    }

    /**
     * Logs the raw challenge, then formats the start date's epoch milliseconds; returns null when
     * the challenge has no start date.
     */
    public String getCreationDate() {
        Log.d("CreationDateDebug", "getCreationDate: " + mChallenge.getStringValue());;
        return mChallenge.getStartDate() != null ? Utils.formatDateTime(mChallenge.getStartDate().getTime()) : null;
    }
}
