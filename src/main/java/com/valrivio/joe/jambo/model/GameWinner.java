/*
 * Immutable record of a match winner: player id, display name and victory type.
 */
package com.valrivio.joe.jambo.model;

public class GameWinner {
    private final String mPlayerID;
    private final String mPlayerName;
    private final GameContext.VictoryType mVictoryType;

    GameWinner(String playerID, String playerName, GameContext.VictoryType victoryType) {
        this.mPlayerID = playerID;
        this.mPlayerName = playerName;
        this.mVictoryType = victoryType;
    }

    public GameContext.VictoryType getVictoryType() {
        return mVictoryType;
    }

    public String getID() {
        return mPlayerID;
    }

    public String getName() {
        return mPlayerName;
    }

    /**
     * The name prints as null when unpersist found no player with the winner's id.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("id: ").append(mPlayerID)
                .append(" - name: ").append(mPlayerName)
                .append(" - vType: ").append(mVictoryType.toString());
        return s.toString();
    }
}
