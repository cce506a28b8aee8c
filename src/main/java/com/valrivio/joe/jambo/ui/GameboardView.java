/*
 * Draws a card-game table as a custom ViewGroup whose children are all created once in the
 * constructor from a GameContext: played cards, one coin image per player, the local player's hand
 * (each card calls Me.playCard when clicked), and for each opponent an avatar panel followed by
 * their unplayed cards kept GONE. On every onLayout pass, initCardsLayoutParams recomputes a
 * CardLayoutParams record per player id (seat, hand row, played-card slot, coin slot, wallet
 * point), and layoutCoins, layoutAvatars and layoutPlayerCards then place children from those
 * records. The public methods let callers move a card view from a hand into the played list, raise
 * its z-order, mark who plays next, fade players and read the computed positions. A card moved
 * with updatePlayedCardsList is placed at its owner's played slot on the next layout pass.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Card;
import com.valrivio.joe.jambo.model.GameContext;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.model.PlayedCard;
import com.valrivio.joe.jambo.model.Player;
import com.valrivio.joe.jambo.model.RoundData;
import com.valrivio.joe.jambo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GameboardView extends ViewGroup {
    /**
     * Divisor of the card width giving the horizontal step between successive played cards of one
     * player, e.g. a 200 px card advances the next played card by 50 px, so consecutive cards
     * overlap by three quarters.
     */
    private final int CARD_FRACTION = 4;
    /**
     * Gap in pixels added after each card when updateEarlyCardLeft advances the early-win reveal
     * row; four such gaps make the 20 px extra width used to centre that row.
     */
    private final int EARLY_WIN_CARD_PADDING = 5;
    private Context mContext;
    private GameContext mGameContext;
    /**
     * Card views already on the table, in play order; onLayout walks this list to stack each card
     * onto its owner's played slot.
     */
    private List<View> mPlayedCardsView;
    /**
     * Keyed by player id: for the local player it holds the bare next-to-play dot view, for each
     * opponent the whole inflated player panel, so setAsToPlay must treat the two cases
     * differently.
     */
    private HashMap<String, View> mAvatarViewsMap;
    /**
     * Position record per player id, rebuilt by initCardsLayoutParams on each layout pass and then
     * used as a moving cursor while cards are placed.
     */
    private HashMap<String, CardLayoutParams> mCardsLayoutParams;
    private HashMap<String, View> mCoinsView;
    private List<View> mPlayerCards;
    private Point mDeviceDisplay;
    private int mCoinWidth, mCoinHeight;
    private int mCardWidth;
    private int mCardHeight;
    private int mPlayersNb;
    private String mMyPlayerID;
    private int mEarlyWinCardsTop, mEarlyWinCardsLeft;
    /**
     * Unplayed card views of each opponent, keyed by player id; they stay GONE until an early-win
     * reveal makes them visible.
     */
    private HashMap<String, List<View>> otherPlayersCardView;
    /**
     * Index of a child known to be a card view, measured in onLayout to learn the common card
     * width and height; it stays -1 when no child contains the card image id.
     */
    private int mRegularCardIndex = -1;
    /**
     * Fixed at construction: true when the game was not yet initialized, so coins start off their
     * final positions and stay invisible for a later move onto the board.
     */
    private boolean mAnimateCoinsToBoard;
    private int mChildWidth, mChildHeight;
    private int mChildLeft, mChildTop, mChildRight, mChildBottom;
    private int mHorizontalMiddle, mVerticalMiddle;
    /**
     * Indicator currently shown for the player to move; setAsToPlay hides it before showing the
     * next one, so at most one indicator set through this method is visible.
     */
    private View mCurrentPlayerDotView = null;//ensure no starting player

    /**
     * Inflation constructor: it calls only the superclass, leaving the game context, maps and
     * lists null; the child views and maps that layout uses are created only by the three-argument
     * constructor.
     */
    public GameboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds every child in a fixed order: played cards, coin views, the local dot, the local hand,
     * then per opponent an avatar panel followed by that opponent's hidden cards; the opponent
     * back-card index relies on this order.
     */
    public GameboardView(GameBoardActivity context, GameContext gameContext, String myPlayerID) {
        super(context);
        mDeviceDisplay = new Point();
        mGameContext = gameContext;
        mAnimateCoinsToBoard = !gameContext.isGameInitialized();
        mContext = context;
        mMyPlayerID = myPlayerID;
        mPlayersNb = mGameContext.getPlayers().size();
        mPlayedCardsView = new ArrayList<>();
        mAvatarViewsMap = new HashMap<>();
        mCardsLayoutParams = new HashMap<>();
        mCoinsView = new HashMap<>();
        // Walks rounds in order and the plays within each round in order, so later plays end up
        // later in mPlayedCardsView and overlap earlier ones at the same owner's slot.
        for (RoundData round : gameContext.getRoundDataList()) {
            for (PlayedCard play : round.getPlayedCards()) {
                String cardId = play.getPlayedCard();
                Log.d("PLAYED_CARD", "PlayedCardRegistered: " + cardId);
                View playedCard = buildCardView(cardId);
                mPlayedCardsView.add(playedCard);
                addView(playedCard);
            }
        }
        //add AllCoins views
        for(Player player : gameContext.getPlayers()) {
            // Coin views are created for every player, including the local one, and start
            // INVISIBLE; layoutCoins decides their position and visibility.
            View playerCoinView = newCoinView(player.getID());
            addView(playerCoinView);
            mCoinsView.put(player.getID(), playerCoinView);
        }
        //add playerCards views
        Card[] playerCards = mGameContext.getPlayerCards(myPlayerID);
        List<View> myCardView = new ArrayList<>();
        // The local player has no avatar panel, only this dot, stored under the local id so
        // setAsToPlay can show it directly.
        View myAvatar = newNextToPlayDotView();
        myAvatar.setVisibility(INVISIBLE);
        addView(myAvatar);
        mAvatarViewsMap.put(myPlayerID, myAvatar);
        for (Card card : playerCards) {
            // Cards already played got their views in the round loop above, so only cards still in
            // hand get a second, clickable view here.
            if (!gameContext.isPlayedCard(card.getShortId())) {
                View cardView = buildCardView(card.getShortId());
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The card's root view is passed, so the play logic receives the same view
                        // object this layout holds in mPlayerCards.
                        Me.playCard(view, gameContext);
                    }
                });
                myCardView.add(cardView);
                addView(cardView);
            }
        }
        mPlayerCards = myCardView;
        //add otherPlayersCards views
        otherPlayersCardView = new HashMap<>();
        // Only the local params entry is created outside the opponent loop; each opponent's entry
        // is created next to its avatar panel below.
        mCardsLayoutParams.put(mMyPlayerID, new CardLayoutParams());
        for (Player player : mGameContext.getOtherPlayers(mMyPlayerID)) {
            View playerLayout = LayoutInflater.from(mContext).inflate(R.layout.online_player_layout, this, false);
            ImageView playerAvatar = playerLayout.findViewById(R.id.player_avatar_imageview);
            ImageView nextToPlayIndicator = playerLayout.findViewById(R.id.pending_player_indicator);
            TextView playerName = playerLayout.findViewById(R.id.player_name_textview);
            TextView playerAmount = playerLayout.findViewById(R.id.player_balance_textview);
            ImageView playerCoins = playerLayout.findViewById(R.id.player_coins);
            String avatarId;
            String playerId, playerDisplayName;
            playerId = player.getID();
            // When network profile data exists, the panel shows balance, coins and a country flag;
            // otherwise the local player record supplies avatar and name and the balance and coin
            // widgets are hidden.
            GameHistoryItem playerNetworkData = mGameContext.getPlayerInfo(playerId);
            if(playerNetworkData != null) {
                avatarId = playerNetworkData.mAvatarId;
                playerDisplayName = playerNetworkData.mDisplayName;
                playerAmount.setText(String.valueOf(playerNetworkData.mBalance));
                // The flag is set only when a drawable is found for the country derived from the
                // stored location; otherwise the name shows without one.
                Drawable countryDrawable = Utils.getCountryDrawable(mContext, LocalGameHistoryItem.getCountry(playerNetworkData.mLocation));
                if(countryDrawable != null)playerName.setCompoundDrawablesWithIntrinsicBounds(countryDrawable, null, null, null);
            } else {
                avatarId = player.getAvatarResName();
                playerDisplayName = player.getPlayerName();
                playerAmount.setVisibility(GONE);
                playerCoins.setVisibility(GONE);
            }
            nextToPlayIndicator.setVisibility(INVISIBLE);
            // The avatar is looked up by resource name in the app's drawables, so avatarId must
            // match a drawable file name.
            int avatarDrawableId = mContext.getResources()
                    .getIdentifier(avatarId, "drawable", mContext.getPackageName());
            // Doubling the inflated layout params enlarges the avatar before it is measured in
            // onLayout, so the panel's measured back-card size includes the larger image.
            playerAvatar.getLayoutParams().height*=2;
            playerAvatar.getLayoutParams().width*=2;
            playerAvatar.setImageResource(avatarDrawableId);
            playerName.setText(playerDisplayName);

            mAvatarViewsMap.put(playerId, playerLayout);
            addView(playerLayout);

            //add player card views
            Card[] opponentCards = mGameContext.getPlayerCards(playerId);
            List<View> cardViews = new ArrayList<>();
            // getChildCount() - 1 is the panel just added, and onLayout measures that child to
            // fill this player's back-card width and height, which size and place the avatar
            // panel.
            CardLayoutParams cardLayoutParams = new CardLayoutParams();
            cardLayoutParams.setBackCardViewIndex(getChildCount() - 1);//sames as oppenent avatar index
            mCardsLayoutParams.put(playerId, cardLayoutParams);
            for (Card card : opponentCards) {
                if (!gameContext.isPlayedCard(card.getShortId())) {
                    View cardView = buildCardView(card.getShortId());
                    // Opponent cards are hidden, so onMeasure skips them and they draw nothing
                    // until revealed.
                    cardView.setVisibility(GONE);
                    cardViews.add(cardView);
                    addView(cardView);
                }
            }
            otherPlayersCardView.put(playerId, cardViews);
        }

        // Played cards are added first, so if any exist one of them becomes the reference card;
        // otherwise the first hand or opponent card is used.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).findViewById(R.id.player_card_view) != null) {
                mRegularCardIndex = i;
                break;
            }
        }
    }

    private View newCardView() {
        return LayoutInflater.from(mContext).inflate(R.layout.card_view, this, false);
    }

    private View newNextToPlayDotView() {
        return LayoutInflater.from(mContext).inflate(R.layout.next_to_play_dot, this, false);
    }


    /**
     * Picks one of three coin images from the player's total card value: for example values
     * summing to 17 give 17 % 3 = 2, the third image.
     */
    private View newCoinView(String playerId) {
        int[] coinsDrawable = {R.drawable.coins, R.drawable.coins_notes, R.drawable.coins_notes_2};
        Card[] cards = mGameContext.getPlayerCards(playerId);
        int sumCoins = 0;
        for(Card card : cards) {
            sumCoins += card.getValue();
        }
        ImageView coinView = new ImageView(mContext);
        coinView.setVisibility(INVISIBLE);
        coinView.setImageResource(coinsDrawable[sumCoins%3]);
        coinView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return coinView;
    }

    /**
     * Fades every player listed as fouled out or as having quit; it runs at the end of each layout
     * pass, so the half alpha is reapplied every time.
     */
    private void fadePlayers() {
        for(String id : mGameContext.getFouledoutPlayers()) {
            fadePlayer(id);
        }
        for(String id : mGameContext.getQuittedPlayers()) {
            fadePlayer(id);
        }
    }

    /**
     * The card id is both the drawable name and the content description; getCardID, getCardView
     * and getCardOwner read the id back from that description.
     */
    private View buildCardView(String cardId) {
        int cardDrawableId = mContext.getResources()
                .getIdentifier(cardId, "drawable", mContext.getPackageName());
        View playerCard = newCardView();
        ImageView imageView = playerCard.findViewById(R.id.player_card_view);
        imageView.setImageResource(cardDrawableId);
        imageView.setContentDescription(cardId);
        return playerCard;
    }

    /**
     * Each pass first measures a reference card and every back-card panel, recomputes all position
     * records, then places coins, played cards, avatars and hands, in an order where each step
     * reads cursors written by the previous one.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        mChildLeft = getPaddingLeft();
        mChildTop = getPaddingTop();
        mChildRight = getMeasuredWidth() - getPaddingRight();
        mChildBottom = getMeasuredHeight() - getPaddingBottom();
        mChildWidth = mChildRight - mChildLeft;
        mChildHeight = mChildBottom - mChildTop;
        mHorizontalMiddle = mChildWidth / 2 + mChildLeft;
        // Half of the content height only, with no top padding added, unlike mHorizontalMiddle
        // which adds the left padding.
        mVerticalMiddle = mChildHeight / 2;
        if (count > 0) {
            CardLayoutParams params;
            for (Map.Entry<String, CardLayoutParams> entry : mCardsLayoutParams.entrySet()) {
                params = entry.getValue();
                // Measures the view at each record's back-card index, which for an opponent is its
                // avatar panel, so seats can be sized before positions are computed.
                View player = getChildAt(params.getBackCardViewIndex());
                player.measure(MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.AT_MOST));
                params.setBackCardWidth(player.getMeasuredWidth());
                params.setBackCardHeight(player.getMeasuredHeight());
            }

            View child = getChildAt(mRegularCardIndex);
            child.measure(MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.AT_MOST));
            mCardWidth = child.getMeasuredWidth();
            mCardHeight = child.getMeasuredHeight();

            // Must run after the card and back-card sizes above are known, since seat and
            // played-slot positions are derived from them.
            initCardsLayoutParams(mChildWidth, mChildHeight, mChildLeft, mChildTop);
            layoutCoins();

            // The early-win row is vertically centred in the content area.
            mEarlyWinCardsTop = (mChildHeight - mCardHeight) /2;
            // Centres a row of five cards with four 5 px gaps: for a 100 px card and a middle of
            // 540, the row is 520 px wide and starts at 540 - 260 = 280.
            mEarlyWinCardsLeft = mHorizontalMiddle - (5*mCardWidth+20)/2;

            // ! LOAD PLAYED CARDS

            int t0, l0, b0, r0;
            for(View view : mPlayedCardsView) {
                String playerID = getCardOwner(view);
                CardLayoutParams playerParams = mCardsLayoutParams.get(playerID);
                // Subtracting the current translation makes the visible position (layout plus
                // translation) land exactly on the played slot, even if the card still carries an
                // offset from being moved there; it fails if the card's owner is unknown.
                t0 = Objects.requireNonNull(playerParams).getPlayedTopValue()-(int)view.getTranslationY();
                l0 = playerParams.getPlayedLeftValue()-(int)view.getTranslationX();
                r0 = l0+mCardWidth;
                b0 = t0+mCardHeight;
                view.layout(l0, t0, r0, b0);
                // Moves this owner's cursor right by a quarter card, so that owner's next played
                // card overlaps this one by three quarters.
                playerParams.setPlayedLeftValue(playerParams.getPlayedLeftValue() + mCardWidth/CARD_FRACTION);
            }
            // Raises each player's next played-card position to at least the buffer value held in
            // the record, so the cursor never sits left of it.
            for(CardLayoutParams params1 : mCardsLayoutParams.values()) {
                params1.setPlayedLeftValue(Math.max(params1.getPlayedLeftValue(), params1.getPlayedLeftValueBuffer()));
            }


            //LOAD PLAYERS AVATARS
            layoutAvatars();

            //LOAD PLAYERS CARDS
            for(Player player : mGameContext.getPlayers()) {
                // Hands are placed after avatars, so the local hand cursor begins at the row start
                // computed in initCardsLayoutParams.
                layoutPlayerCards(player.getID());
            }

        }
        // Runs even when there are no children, applying the half alpha from the current game
        // context.
        fadePlayers();
    }

    /**
     * Places one player's cards in one of three ways: as a revealed row for an early winner, as
     * the local hand row, or stacked on an opponent's seat.
     */
    private void layoutPlayerCards(String playerId) {
        // getGameWinner is read only once the game is completed, because the && chain stops at the
        // first false test.
        boolean isEarlyWon = mGameContext.isGameCompleted() &&
                mGameContext.getGameWinner().getID().equals(playerId) &&
                mGameContext.isEarlyTypeVictory();
        // Revealed cards are laid side by side from the stored early-win start, made visible and
        // made unclickable so they can no longer be played.
        if(isEarlyWon) {
            int cardLeft = mEarlyWinCardsLeft;
            int cardTop = mEarlyWinCardsTop;
            //set layout and reveal the covered cards
            for(View view : Objects.requireNonNull(playerId.equals(Me.getID()) ?
                    mPlayerCards : otherPlayersCardView.get(playerId))) {
                view.layout(cardLeft, cardTop, cardLeft+mCardWidth, cardTop+mCardHeight);
                view.setVisibility(VISIBLE);
                view.setOnClickListener(null);
                // Cards abut here, while updateEarlyCardLeft advances by width plus
                // EARLY_WIN_CARD_PADDING.
                cardLeft += mCardWidth;
            }
        } else if(playerId.equals(Me.getID())) {
            // Uses the record's left value as a cursor that advances one full card width per card,
            // so hand cards touch without overlap.
            CardLayoutParams params = mCardsLayoutParams.get(mMyPlayerID);
            View child;
            for (int i =0;i<mPlayerCards.size(); i++) {
                child = mPlayerCards.get(i);
                // getY includes translation, so a card whose visible top already equals the row
                // top keeps its current layout, while any other card is put back at its slot.
                float existingTopValue = child.getY();
                if(existingTopValue != Objects.requireNonNull(params).getTopValue()) {
                    child.layout(params.getLeftValue(),
                            params.getTopValue(),
                            params.getLeftValue()+mCardWidth,
                            params.getTopValue()+mCardHeight);
                }
                // The cursor advances even when a card is not re-laid, keeping later cards in
                // their own slots.
                params.setLeftValue(params.getLeftValue()+mCardWidth);
            }
        } else {
            // All of an opponent's hidden cards share one rectangle at the seat's top-left, so
            // each starts from the opponent's seat when shown.
            CardLayoutParams params = mCardsLayoutParams.get(playerId);
            int left  = Objects.requireNonNull(params).getLeftValue();
            int top = params.getTopValue();
            for(View child : Objects.requireNonNull(otherPlayersCardView.get(playerId))) {
                child.layout(left,
                        top,
                        left+ mCardWidth,
                        top+ mCardHeight);
            }
        }
    }

    /**
     * Places the local dot at the right end of the hand row and each opponent panel at its seat,
     * sized to the back-card dimensions measured in onLayout.
     */
    private void layoutAvatars() {
        Set<String> playerIds = mAvatarViewsMap.keySet();
        for(String id : playerIds) {
            if(id.equals(Me.getID())) {
                CardLayoutParams params = mCardsLayoutParams.get(Me.getID());
                // Size in raw pixels; the dot sits 10 px in from the right content edge, level
                // with the top of the hand row.
                int avatarSize = 50;
                int l = mChildRight-avatarSize-10;
                Objects.requireNonNull(mAvatarViewsMap.get(mMyPlayerID))
                        .layout(l,
                                Objects.requireNonNull(params).getTopValue(),
                                l+avatarSize,
                                params.getTopValue()+avatarSize);
            } else {
                // Opponent panels share the seat origin with the hidden cards laid in
                // layoutPlayerCards.
                View mainView = mAvatarViewsMap.get(id);
                CardLayoutParams backCardsParams = mCardsLayoutParams.get(id);
                int left = Objects.requireNonNull(backCardsParams).getLeftValue();
                int top = backCardsParams.getTopValue();
                int bottom = top+backCardsParams.getBackCardHeight();
                int right = left+backCardsParams.getBackCardWidth();
                Objects.requireNonNull(mainView).layout(left, top, right, bottom);
            }
        }
    }

    /**
     * Places every player's coin view, choosing from three cases: starting spots before coins move
     * onto the board, the winner's spot once the game is completed, or each player's coin slot
     * during play.
     */
    private void layoutCoins() {
        // The local coin size is stored in mCoinWidth and mCoinHeight, which getCoinsAreaX and
        // getCoinsAreaY use; onLayout calls initCardsLayoutParams before this method, so those
        // slots use the size stored on the previous pass.
        View coinView = mCoinsView.get(mMyPlayerID);
        Objects.requireNonNull(coinView).measure(MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.AT_MOST));
        mCoinWidth = coinView.getMeasuredWidth();
        mCoinHeight = coinView.getMeasuredHeight();
        Set<String> coinViewIds = mCoinsView.keySet();
        for(String id : coinViewIds) {

            coinView = mCoinsView.get(id);
            CardLayoutParams playerCardParams = mCardsLayoutParams.get(id);
            Objects.requireNonNull(coinView).measure(MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.AT_MOST));
            int coinWidth = coinView.getMeasuredWidth();
            int coinHeight = coinView.getMeasuredHeight();
            int t,l;
            // Starting spots: the local coins sit centred just below the content height and each
            // opponent's at its seat, all still INVISIBLE.
            if(mAnimateCoinsToBoard) {
                if(id.equals(mMyPlayerID)) {
                    t = mChildHeight;
                    l = mHorizontalMiddle-coinWidth/2;
                } else {
                    t = Objects.requireNonNull(playerCardParams).getTopValue();
                    l = playerCardParams.getLeftValue();
                }
            } else {
                // After the game, every coin view goes to the winner: bottom centre when the
                // winner is the local player, otherwise the winner's seat corner.
                if(mGameContext.isGameCompleted()) {
                    String winnerId = mGameContext.getGameWinner().getID();
                    if(winnerId.equals(Me.getID())) {//the winner is current player
                        t = mChildHeight-coinHeight;
                        l = mHorizontalMiddle-coinWidth/2;
                    } else {
                        playerCardParams = mCardsLayoutParams.get(winnerId);
                        t = Objects.requireNonNull(playerCardParams).getTopValue();
                        l = playerCardParams.getLeftValue();
                    }
                } else {
                    t = Objects.requireNonNull(playerCardParams).getCoinTopValue();
                    l = playerCardParams.getCoinLeftValue();
                }
                // Coins are shown only in the two cases that do not start a move onto the board.
                coinView.setVisibility(VISIBLE);
            }
            // Each coin is laid out at its own measured size, which can differ between the three
            // coin images.
            coinView.layout(l, t, l + coinWidth, t + coinHeight);
        }
    }

    /**
     * initialize all values needed to calculate the layout
     *
     * @param t: current vertical position for the nest child to layout
     * @param l: current horizontal position for the nest child to layout
     * @param w: measured width of this view
     * @param h: measured height of this view
     */
    private void initCardsLayoutParams(int w, int h, int l, int t) {
        //calculate for other players, not me
        String nextPlayerId = mGameContext.getPlayerIDAfter(mMyPlayerID);
        int r = l + w;
        int b = t + h;
        float xMiddle = l + w/2;
        CardLayoutParams myPlayerLayoutParams, otherPlayerParams;
        // Seats opponents in turn order starting from the player after the local one: with 2
        // players, one at top centre; with 3, top left and top right; with 4, left, top centre and
        // right. Other counts set no opponent seats.
        switch (mPlayersNb) {
            case 2:
                //p0
                myPlayerLayoutParams = mCardsLayoutParams.get(nextPlayerId);
                Objects.requireNonNull(myPlayerLayoutParams).setLeftValue((int) xMiddle - myPlayerLayoutParams.getBackCardWidth()/2);
                myPlayerLayoutParams.setTopValue(t + 20);
                //center on the middle for 2 cards
                myPlayerLayoutParams.setPlayedLeftValue((w-(mCardWidth+(mCardWidth*4/CARD_FRACTION)))/2);
                myPlayerLayoutParams.setPlayedTopValue(myPlayerLayoutParams.getTopValue()+20+myPlayerLayoutParams.getBackCardHeight());
                // Coin slots are placed 80 px diagonally from the board centre, a different corner
                // per seat.
                myPlayerLayoutParams.setCoinLeftValue(getCoinsAreaX()-80);
                myPlayerLayoutParams.setCoinTopValue(getCoinsAreaY()-80);
                myPlayerLayoutParams.setWalletLeftValue(myPlayerLayoutParams.getLeftValue());
                myPlayerLayoutParams.setWalletTopValue(myPlayerLayoutParams.getTopValue());
                mCardsLayoutParams.put(nextPlayerId, myPlayerLayoutParams);
                break;
            case 3:
                //p0
                myPlayerLayoutParams = mCardsLayoutParams.get(nextPlayerId);
                // Left seat in the three-player table, 20 px in from the top-left corner, with its
                // played cards directly below the panel.
                Objects.requireNonNull(myPlayerLayoutParams).setLeftValue(l+20);
                myPlayerLayoutParams.setTopValue(t+20);
                myPlayerLayoutParams.setPlayedLeftValue(l+20);
                myPlayerLayoutParams.setPlayedTopValue(myPlayerLayoutParams.getTopValue()+20+myPlayerLayoutParams.getBackCardHeight());
                myPlayerLayoutParams.setCoinLeftValue(getCoinsAreaX()-80);
                myPlayerLayoutParams.setCoinTopValue(getCoinsAreaY()+80);
                myPlayerLayoutParams.setWalletLeftValue(myPlayerLayoutParams.getLeftValue());
                myPlayerLayoutParams.setWalletTopValue(myPlayerLayoutParams.getTopValue());

                //p1
                otherPlayerParams = mCardsLayoutParams.get(mGameContext.getPlayerIDAfter(nextPlayerId));
                // Right seat, 20 px in from the right edge; the played slot leaves room for two
                // card widths, the span the played cards of that seat are given.
                Objects.requireNonNull(otherPlayerParams).setLeftValue(r - otherPlayerParams.getBackCardWidth() - 20);
                otherPlayerParams.setTopValue(t+20);
                otherPlayerParams.setPlayedLeftValue(r-(mCardWidth+(mCardWidth*4/CARD_FRACTION)) - 20);
                otherPlayerParams.setPlayedTopValue(otherPlayerParams.getTopValue()+20+otherPlayerParams.getBackCardHeight());
                otherPlayerParams.setCoinLeftValue(getCoinsAreaX()+80);
                otherPlayerParams.setCoinTopValue(getCoinsAreaY()-80);
                otherPlayerParams.setWalletLeftValue(otherPlayerParams.getLeftValue());
                otherPlayerParams.setWalletTopValue(otherPlayerParams.getTopValue());
                break;
            case 4:
                //p0
                myPlayerLayoutParams = mCardsLayoutParams.get(nextPlayerId);
                Objects.requireNonNull(myPlayerLayoutParams).setLeftValue(l+20);
                // The side seats of the four-player table sit one panel height below the top,
                // lower than the top-centre seat at t + 20.
                myPlayerLayoutParams.setTopValue(myPlayerLayoutParams.getBackCardHeight()+t);
                myPlayerLayoutParams.setPlayedLeftValue(l+20);
                myPlayerLayoutParams.setPlayedTopValue(myPlayerLayoutParams.getTopValue()+20+myPlayerLayoutParams.getBackCardHeight());
                myPlayerLayoutParams.setCoinLeftValue(getCoinsAreaX()-80);
                myPlayerLayoutParams.setCoinTopValue(getCoinsAreaY()+80);
                myPlayerLayoutParams.setWalletLeftValue(myPlayerLayoutParams.getLeftValue());
                myPlayerLayoutParams.setWalletTopValue(myPlayerLayoutParams.getTopValue());

                //p1
                nextPlayerId = mGameContext.getPlayerIDAfter(nextPlayerId);
                otherPlayerParams = mCardsLayoutParams.get(nextPlayerId);
                Objects.requireNonNull(otherPlayerParams).setLeftValue((int) xMiddle-otherPlayerParams.getBackCardWidth()/2);
                otherPlayerParams.setTopValue(t+20);
                otherPlayerParams.setPlayedLeftValue((w-(mCardWidth+(mCardWidth*4/CARD_FRACTION)))/2);
                otherPlayerParams.setPlayedTopValue(otherPlayerParams.getTopValue()+20+otherPlayerParams.getBackCardHeight());
                otherPlayerParams.setCoinLeftValue(getCoinsAreaX()-80);
                otherPlayerParams.setCoinTopValue(getCoinsAreaY()-80);
                otherPlayerParams.setWalletLeftValue(otherPlayerParams.getLeftValue());
                otherPlayerParams.setWalletTopValue(otherPlayerParams.getTopValue());

                //p2
                nextPlayerId = mGameContext.getPlayerIDAfter(nextPlayerId);
                // Third opponent on the right side, mirrored from the first; its coin slot is
                // level with the board centre rather than offset vertically.
                otherPlayerParams = mCardsLayoutParams.get(nextPlayerId);
                Objects.requireNonNull(otherPlayerParams).setLeftValue(r - otherPlayerParams.getBackCardWidth() - 20);
                otherPlayerParams.setTopValue(otherPlayerParams.getBackCardHeight()+t);
                otherPlayerParams.setPlayedLeftValue(r-(mCardWidth+(mCardWidth*4/CARD_FRACTION)) - 20);
                otherPlayerParams.setPlayedTopValue(otherPlayerParams.getTopValue()+20+otherPlayerParams.getBackCardHeight());
                otherPlayerParams.setCoinLeftValue(getCoinsAreaX()+80);
                otherPlayerParams.setCoinTopValue(getCoinsAreaY());
                otherPlayerParams.setWalletLeftValue(otherPlayerParams.getLeftValue());
                otherPlayerParams.setWalletTopValue(otherPlayerParams.getTopValue());
                break;
            case 5:
                break;
            default:
                break;
        }
        //layout Me Params
        myPlayerLayoutParams = mCardsLayoutParams.get(mMyPlayerID);
        // The local hand row sits one card height plus 20 px above the bottom of the content area.
        Objects.requireNonNull(myPlayerLayoutParams).setTopValue(b - mCardHeight - 20);
        myPlayerLayoutParams.setCoinLeftValue(getCoinsAreaX());
        myPlayerLayoutParams.setCoinTopValue(getCoinsAreaY()-80);
        myPlayerLayoutParams.setWalletLeftValue(mHorizontalMiddle);
        myPlayerLayoutParams.setWalletTopValue(b);

        // Centres a hand of n touching cards on xMiddle by starting n/2 card widths left of it;
        // e.g. 3 cards of 100 px around 540 start at 390 and end at 690. A hand size outside 1 to
        // 5 leaves the previous left value.
        switch (mPlayerCards.size()) {
            case 1:
                myPlayerLayoutParams.setLeftValue((int) xMiddle - 1 * mCardWidth / 2);
                break;
            case 2:
                myPlayerLayoutParams.setLeftValue((int) xMiddle - 1 * mCardWidth);
                break;
            case 3:
                myPlayerLayoutParams.setLeftValue((int) xMiddle - 3 * mCardWidth / 2);
                break;
            case 4:
                myPlayerLayoutParams.setLeftValue((int) xMiddle - 2 * mCardWidth);
                break;
            case 5:
                myPlayerLayoutParams.setLeftValue((int) xMiddle - (5 * mCardWidth) / 2);
                break;
            default:
                break;
        }
        // Uses 4/3 rather than CARD_FRACTION here: for a 120 px card the span is 120 + 160 = 280,
        // so the slot starts 140 px left of the middle, one card height plus 20 px above the hand.
        myPlayerLayoutParams.setPlayedLeftValue((int) xMiddle - (mCardWidth+(mCardWidth*4/3))/2);
        myPlayerLayoutParams.setPlayedTopValue(myPlayerLayoutParams.getTopValue()-20-mCardHeight);

    }

    /**
     * Width is the widest visible child; height grows by a child's height each time the running
     * sum of child widths crosses another multiple of the screen width, and otherwise is at least
     * the tallest child.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = 0;
        int measuredHeight = 0;
        int childState = 0;

        final int count = getChildCount();
        // The default display's full width serves as the row width, not the width offered by the
        // parent.
        WindowManager windowManager = (WindowManager)Objects.requireNonNull(mContext.getSystemService(Context.WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getSize(mDeviceDisplay);
        int width = mDeviceDisplay.x;
        int rows = 0;
        int localWidth = 0;
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                measuredWidth = Math.max(measuredWidth, child.getMeasuredWidth());
                localWidth += child.getMeasuredWidth();

                // a new row starts each time the accumulated width passes the screen width
                if((localWidth/width)>rows) {
                    // For a 1080 px screen and 400 px children, the third child brings the sum to
                    // 1200, 1200 / 1080 = 1 > 0, so its height is added and rows becomes 1.
                    measuredHeight += child.getMeasuredHeight();
                    rows++;
                } else {
                    measuredHeight = Math.max(measuredHeight, child.getMeasuredHeight());
                }
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        // The result is then reconciled with the parent's specs, with child measured states
        // carried into both dimensions.
        measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());


        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, childState),
                resolveSizeAndState(measuredHeight, heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /** PUBLIC */


    public View getCardView(String cardId) {
        // Returns the direct child that contains a card image whose content description equals
        // cardId, or null if none does; panels and coins have no card image and are passed over.
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            View cardView = child.findViewById(R.id.player_card_view);
            if (cardView != null && cardView.getContentDescription().equals(cardId))
                return getChildAt(i);
        }
        return null;
    }


    public void setAsToPlay(String playerId) {
        Log.d("GameBoard", "Before After setAsToPlay: " + playerId + " - My ID: " + mMyPlayerID + " - DotView: "
                + mCurrentPlayerDotView + " - isVisible: " + (mCurrentPlayerDotView == null ? "null" : mCurrentPlayerDotView.getVisibility()));
        // A null id changes nothing, so the previously shown indicator stays visible.
        if(playerId != null) {
            View avatarView;
            if(mCurrentPlayerDotView != null) mCurrentPlayerDotView.setVisibility(INVISIBLE);
            // For the local player the stored view is itself the dot; for an opponent the
            // indicator inside the panel is looked up.
            if(playerId.equals(mMyPlayerID)) {
                mCurrentPlayerDotView = mAvatarViewsMap.get(playerId);
            } else {
                avatarView = mAvatarViewsMap.get(playerId);
                mCurrentPlayerDotView = Objects.requireNonNull(avatarView).findViewById(R.id.pending_player_indicator);
            }
            Objects.requireNonNull(mCurrentPlayerDotView).setVisibility(VISIBLE);
        }
    }

    /**
     * Returns an empty string for a view without a card image, so isOnPlayArea never matches a
     * non-card view against a real id.
     */
    public String getCardID(View view) {
        View cardView = view.findViewById(R.id.player_card_view);
        return cardView == null ? "" : (String)cardView.getContentDescription();
    }

    /**
     * Linear scan of the played list by card id.
     */
    public boolean isOnPlayArea(String cardId) {
        for (View view : mPlayedCardsView) {
            if (cardId.equals(getCardID(view))) return true;
        }
        return false;
    }

    /**
     * Moves the view out of whichever hand held it into the played list; the next onLayout places
     * it at its owner's played slot and stops treating it as a hand card.
     */
    public void updatePlayedCardsList(View view) {
        mPlayerCards.remove(view);
        for(String key : otherPlayersCardView.keySet()) {
            Objects.requireNonNull(otherPlayersCardView.get(key)).remove(view);
        }
        mPlayedCardsView.add(view);
    }

    /**
     * Searches every player's cards and returns the first owner of the id, or null if no player
     * holds it.
     */
    private String getCardOwner(String cardShortId) {
        for(Player player : mGameContext.getPlayers()) {
            Card[] playerCards = player.getCards();
            for(Card card : playerCards) {
                if(card.getShortId().equals(cardShortId)) return player.getID();
            }
        }
        return null;
    }

    /**
     * Same search keyed by the view's card description; null for non-card views or unknown ids.
     */
    private String getCardOwner(View view) {
        View cardView = view.findViewById(R.id.player_card_view);
        if (cardView != null) {
            String cardShortID = (String) cardView.getContentDescription();
            for(Player player : mGameContext.getPlayers()) {
                Card[] playerCards = player.getCards();
                for(Card card : playerCards) {
                    if(card.getShortId().equals(cardShortID)) return player.getID();
                }
            }
        }
        return null;
    }

    /**
     * Counter for played-card elevation, starting at 0 and increasing with each call.
     */
    private int playedCardZ = 0;

    /**
     * Elevate the view that was just played, so it won't be covered by successive played cards
     */
    public void elevateView(View view) {
        // Each call gives the view a higher z than every view elevated before, so the latest
        // played card draws on top.
        view.setZ(playedCardZ++);
    }

    /**
     * Returns the live hand list held by this view, not a copy, or null for an unknown opponent
     * id.
     */
    public List<View> getCardViewsForEarlyReveal(String playerId) {
        if(playerId.equals(Me.getID())) return mPlayerCards;
        else return otherPlayersCardView.get(playerId);
    }

    /**
     * The map returned is the one this view lays out from.
     */
    public Map<String, View> getCoinsViewMap() {return mCoinsView;}

    /**
     * Finds the owner by card id and returns that player's position record; null when no owner is
     * found.
     */
    public CardLayoutParams getCardLayoutParams(String cardId) {
        return mCardsLayoutParams.get(getCardOwner(cardId));
    }

    public CardLayoutParams getPlayerLayoutParams(String playerId) {
        return mCardsLayoutParams.get(playerId);
    }

    /**
     * Returns the live map; its values are overwritten on the next layout pass.
     */
    public HashMap<String, CardLayoutParams> getCardsLayoutParams() {return mCardsLayoutParams;}

    public int getEarlyWinCardsLeft() {return mEarlyWinCardsLeft;}

    public int getEarlyWinCardsTop() {return mEarlyWinCardsTop;}

    /**
     * Callers advance the start after placing each revealed card, so successive calls produce a
     * row of cards with 5 px gaps.
     */
    public void updateEarlyCardLeft() {
        mEarlyWinCardsLeft += mCardWidth+EARLY_WIN_CARD_PADDING;
    }

    /**
     * The horizontal step between overlapping played cards, e.g. 50 for a 200 px card.
     */
    public int getCardFraction() {return mCardWidth/CARD_FRACTION;}

    /**
     * Left edge that centres the local coin view on the horizontal middle of the content area.
     */
    private int getCoinsAreaX() {
        return mHorizontalMiddle-mCoinWidth/2;
    }

    /**
     * Top edge that centres the local coin view on mVerticalMiddle.
     */
    private int getCoinsAreaY() {
        return mVerticalMiddle-mCoinHeight/2;
    }

    /**
     * Halves the alpha of the player's avatar, of every played card the player owns and, for the
     * local player, of the hand; a played card with no owner found makes this throw.
     */
    public void fadePlayer(String id) {
        View avatar = mAvatarViewsMap.get(id);
        if(avatar != null)avatar.setAlpha(.5f);
        for(View view : mPlayedCardsView) {
            if(Objects.requireNonNull(getCardOwner(view)).equals(id))
                view.setAlpha(.5f);
        }
        // Only the local hand is faded here; opponents' hidden cards are left as they are.
        if(id.equals(Me.getID())) {
            for(View cardView : mPlayerCards) {
                cardView.setAlpha(.5f);
            }
        }
    }

    /**
     * Only the reference is replaced; child views, maps and the player count built in the
     * constructor stay as they were, and the new context is read from the next layout pass on.
     */
    public void updateFromGameContext(GameContext gameContext) {
        mGameContext = gameContext;
    }
}
