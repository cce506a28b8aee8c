/*
 * Callback that receives the game-history entry of the opponent the user picked.
 */
package com.valrivio.joe.jambo.ui;

import com.valrivio.joe.jambo.db.entity.GameHistoryItem;

interface OnOnlineOpponentSelectedListener {
    void process(GameHistoryItem opponent);
}
