/*
 * Serves as the home screen. On creation it starts backend requests for top players, recent
 * players and tips, wires the share, mute, info and new-game buttons, and sets up two tabbed
 * pagers, one for challenges and one for messages. Locally stored player data, observed through a
 * ViewModel, fills in the balance, name and avatar, and decides whether a CPU game is allowed.
 * Each resume registers backend message listeners that mirror challenge changes into the online
 * game store, rebuilds the SoundPool and asks the backend for challenges; each pause releases the
 * pool. The class also answers callbacks from the game-creation dialog, the challenge and invite
 * lists, and the coins request fragment.
 */
package com.valrivio.joe.jambo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSTypes.Challenge;
import com.gamesparks.sdk.api.autogen.GSTypes.PlayerDetail;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.CpuPersona;
import com.valrivio.joe.jambo.model.GameContext;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.utils.ISoundEffectManager;
import com.valrivio.joe.jambo.utils.JamboDefaultPrefManager;
import com.valrivio.joe.jambo.viewmodel.GameHistoryViewModel;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;
import com.valrivio.joe.jambo.viewmodel.OnlineGameViewModel;
import com.valrivio.joe.jambo.viewmodel.TipsViewModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Implements the listener interfaces of the creation dialog, challenge and invite adapters,
 * SoundPool loading, sound effects and coins requests, so all of those callbacks run against the
 * fields below.
 */
@SuppressWarnings("ConstantConditions")
public class StarterActivity extends AppCompatActivity implements CreateOnlineGameDialogFragment.CreateOnlineGameListener, RunningChallengesAdapter.onRunningChallengeSelectedListener, PendingInvitesAdapter.onInviteAcceptedListener, SoundPool.OnLoadCompleteListener, ISoundEffectManager, CoinsRequestFragment.CoinsRequestListener {

    private static final String TAG = "StarterActivity";
    private OnlineGameViewModel mOnlineGameViewModel;
    private LocalGameHistoryViewModel mLocalGameHistoryViewModel;
    /**
     * Balance cast to int from the stored history item. It is set only inside the profile observer
     * in onCreate.
     */
    private int mCoinsAmount;
    private AlertDialog mCpuNumberDialog;
    private Snackbar mNoConnectionSnackbar;
    private TextView mCoinsAmountTextView;
    /**
     * Filled when the persona dialog's OK button is pressed, and then passed to the game board
     * intent.
     */
    private String[] mSelectedPersonas;
    private ImageButton mSoundActivationImageButton;

    /**
     * Built anew in every onResume and released and nulled in onPause, so it is null whenever the
     * activity is paused.
     */
    private SoundPool mSoundPool;
    /**
     * Sample ids returned by SoundPool.load. They belong to the pool that returned them and are
     * reassigned on each resume.
     */
    private int mButtonClickSoundId;
    private int mSwipeSoundId;
    private int mHideItemSoundId;
    /**
     * Maps each sample id to whether it has finished loading. Entries start false and flip to true
     * only when onLoadComplete reports success.
     */
    private SparseBooleanArray mSoundLoadStatus;
    /**
     * Stays false until the profile observer runs, so tapping the CPU game button before the data
     * arrives opens the coins request instead.
     */
    private boolean mCanPlayCPUGame;
    /**
     * Threshold assigned in the observer: a balance of 80 or more allows a CPU game.
     */
    private int mMinAmountForCPUGame;
    private int mCoinsRequestAcceptedSoundId;
    private int mCoinsRequestRefusedSoundId;
    private TipsViewModel mTipsViewModel;
    private TextView mTipsTextView;
    private TextView mDisplayNameTextview;
    private ImageView mAvatarImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: Inside StarterActivity's onCreate");
        setContentView(R.layout.starter_activity_layout);

        //Retrieving online top players' lists
        GSUtils.retrieveOnlineTopCoinsPlayers();
        GSUtils.retrieveOnlineTopKorasPlayers();
        GSUtils.retrieveMostRecentlySeenPlayers();

        //Initializing ViewModels
        mOnlineGameViewModel = new ViewModelProvider(this).get(OnlineGameViewModel.class);
        mTipsViewModel = new ViewModelProvider(this).get(TipsViewModel.class);
        mLocalGameHistoryViewModel = new ViewModelProvider(this).get(LocalGameHistoryViewModel.class);

        //Restoring recent opponents list
        GameHistoryViewModel viewModel = new ViewModelProvider(this).get(GameHistoryViewModel.class);
        // Hands the raw history items to GSUtils to rebuild the recent opponents list.
        GSUtils.updateRecentOpponentsItems(viewModel.getRawGameHistoryItems(), getApplication());

        //Initializing the 'No connection available' snackbar
        mNoConnectionSnackbar = Snackbar.make(findViewById(R.id.starter_activity_view),
                R.string.no_network_access, Snackbar.LENGTH_SHORT);

        //Initializing the 'Sound Active/Mute' Imagebutton
        mSoundActivationImageButton = findViewById(R.id.sounds_imagebutton);
        // Sets the icon from the stored preference before the first click can change it.
        setSoundEffectsActivationStatusImageButton();

        //Setting its onClick listener to mute or reactivate sounds
        mSoundActivationImageButton.setOnClickListener(v -> {
            // Toggle, then redraw, then play the tap. After unmuting the tap is heard; after
            // muting, playSoundEffects sees the mute flag and stays silent.
            JamboDefaultPrefManager.toggleSoundActivationStatus(StarterActivity.this);
            setSoundEffectsActivationStatusImageButton();
            playSound(SoundType.BUTTON_TAP);
        });

        //Setting the onClick listener for the 'Share' Imagebutton
        ImageButton sendButton = findViewById(R.id.share_imagebutton);
        sendButton.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Shared text joins three string resources and ends with the player's display name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_with_friend)
                    + getString(R.string.jambo_app_link)
                    + getString(R.string.share_my_jambo_id)
                    + Me.getDisplayName());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with_friend_title)));
        });

        //Setting the ViewPager and TabLayout for 'Running' and 'Completed' Challenges
        ViewPager challengesViewPager = findViewById(R.id.challenges_viewpager);
        // Only page selection matters here: each tab change plays the swipe sound. The other
        // callbacks are empty.
        challengesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                playSound(SoundType.SWIPE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Each adapter holds its two fragments in a fixed array. With
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state.
        challengesViewPager.setAdapter(new ChallengesFragmentAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.challenges_tablayout);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(challengesViewPager);

        //Setting the onClick of the 'Info/Help' Imagebutton
        ImageButton infoButton = findViewById(R.id.info_imagebutton);
        infoButton.setOnClickListener(view -> {
            playSound(SoundType.BUTTON_TAP);
            displayInfoFragment();
        });

        //Setting the ViewPager and TabLayout for 'Invitations' and 'Coins Requests' Lists
        ViewPager messagesViewPager = findViewById(R.id.messages_viewpager);
        messagesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                playSound(SoundType.SWIPE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        messagesViewPager.setAdapter(new MessagesFragmentAdapter(getSupportFragmentManager()));
        TabLayout messagesTabLayout = findViewById(R.id.messages_tablayout);
        messagesTabLayout.setupWithViewPager(messagesViewPager);

        // Initializing the Coins Amount textView
        mCoinsAmountTextView = findViewById(R.id.coins_amount_textview);
        mDisplayNameTextview = findViewById(R.id.player_display_name);

        //Setting the onClick listener for the 'Create a new Game' button
        Button createNewGameButton = findViewById(R.id.create_new_online_game_button);
        mAvatarImageView = findViewById(R.id.avatar_image_id);
        createNewGameButton.setOnClickListener(view -> {
            playSound(SoundType.BUTTON_TAP);

            //If device is connected and ready to access Gamesparks Backend Services
            if (GSAndroidPlatform.gs() != null &&
                    GSAndroidPlatform.gs().isAuthenticated() && GSAndroidPlatform.gs().isAvailable()) {
                //Launch Dialog fragment
                CreateOnlineGameDialogFragment createOnlineGameDialogFragment = new CreateOnlineGameDialogFragment();
                // A missing platform instance, or one that is unauthenticated or unavailable,
                // leads to the snackbar.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // Added with a tag and no container, so the fragment shows as a dialog rather than
                // inside the layout.
                fragmentTransaction.add(createOnlineGameDialogFragment, "OnlineGameCreation");
                fragmentTransaction.commit();
            } else {
                //No connection ==> Advise user with snackbar
                mNoConnectionSnackbar.show();
            }
        });

        //When LocalGameHistoryItem is retrieved
        //If it doesn't exist yet, show the info dialog and initialize the database
        //Otherwise, use infos to perform 'Me' objects attribution
        mLocalGameHistoryViewModel.getItem(Me.getID()).observe(this, myInfos -> {
            // A null item means there is no local record for this player yet. The info dialog is
            // shown and the database is initialised.
            if (myInfos == null) {
                displayInfoFragment();
                mLocalGameHistoryViewModel.initDb();

            } else {
                //Restoring 'Me' object attributes
                Me.setDisplayName(myInfos.mDisplayName);
                Me.setAvatarResName(myInfos.mAvatarResName, StarterActivity.this);

                mCoinsAmountTextView.setText(String.valueOf(myInfos.mBalance));
                mDisplayNameTextview.setText(myInfos.mDisplayName);
                mAvatarImageView.setImageResource(Me.getAvatarResId(myInfos.mAvatarResName, this));

                // Example: a stored balance of 75 gives mCanPlayCPUGame false; a balance of 80
                // makes it true.
                mCoinsAmount = (int) myInfos.mBalance;

                mCoinsAmountTextView.setText(String.valueOf(myInfos.mBalance));
                mMinAmountForCPUGame = 80;
                mCanPlayCPUGame =  mCoinsAmount >= mMinAmountForCPUGame ;
            }
        });

        //Retrieving 'Jambo Tips' (some sort of 'Did you know' informations) from server
        GSUtils.retrieveTipsFromServer(response -> {
            if (response.hasErrors()) {
                Log.d(TAG, "onEvent: Error fetching tips invites: " + GSUtils.parseError(response.getObject("error")));
            } else {
                GSData data = response.getScriptData();
                List<String> tips = data.getStringList("tips");
                if (tips != null) {
                    mTipsViewModel.updateTips(tips);
                }
            }
        });
        mTipsTextView = findViewById(R.id.tips_textview);
        // Each tap on the tip text asks the ViewModel for another tip through showTips.
        mTipsTextView.setOnClickListener(v -> showTips());

    }

    /**
     * Used by both the info button and the first-run branch of the profile observer. The fragment
     * is added under the tag "Jambo".
     */
    private void displayInfoFragment() {
        InfoDialogFragment infoDialog = new InfoDialogFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(infoDialog, "Jambo");
        fragmentTransaction.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the player id and balance each time the screen stops being visible.
        JamboDefaultPrefManager.saveCurrentPlayerIdAndBalance(this);
    }

    private void setSoundEffectsActivationStatusImageButton() {
        // Maps the stored mute flag to the off or on drawable.
        boolean isMuted = JamboDefaultPrefManager.isSoundEffectsMuted(StarterActivity.this);
        mSoundActivationImageButton.setImageResource(isMuted ? R.drawable.sound_off_icon : R.drawable.sound_on_icon);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onCreate: Inside StarterActivity's onStart");
        Log.d("ME", "onStart - showInfos: " + Me.getDisplayName() + " - " + Me.getAvatarId() + " - " + Me.getID());
        super.onStart();
        // Starts the backend connection each time the screen becomes visible. This happens after
        // onCreate has already issued its own requests.
        GSUtils.startGS();
    }

    private void showTips() {
        // A null tip hides the view completely instead of leaving empty text.
        String tipContent = mTipsViewModel.getTip();
        if (tipContent != null) {
            Spanned htmlTip = Html.fromHtml(tipContent);
            mTipsTextView.setText(htmlTip);
            mTipsTextView.setClickable(true);
            // LinkMovementMethod makes links inside the HTML tip tappable.
            mTipsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mTipsTextView.setVisibility(View.VISIBLE);
        } else {
            mTipsTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows a fresh tip on every resume.
        showTips();

        // Displaying the script messages received when Challenges states change
        GSUtils.setScriptMessageListener(message -> {
            String eventContent = message.getExtCode() + " -- " + message.getSummary();
            Snackbar.make(findViewById(R.id.starter_activity_view), eventContent, Snackbar.LENGTH_LONG).show();

            //Check whether match has ended because of the 'Quit the challenge'
            if (message.getExtCode().equals("QUIT_CHALLENGE")) {
                Challenge challenge = new Challenge(message.getData().getObject("challenge"));
                mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
            }
        });

        //Storing each Challenge object as it is Issued
        GSUtils.setChallengeIssuedMessageListener(message -> {
            Challenge challenge = message.getChallenge();
            mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
        });

        GSUtils.setChallengeAcceptedMessageListener(message -> {
            Challenge challenge = message.getChallenge();
            mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
        });

        //Storing a Challenge Object when it is declined
        GSUtils.setChallengeDeclinedMessageListener(message -> {
            Challenge challenge = message.getChallenge();
            mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
        });

        //Storing the changes as game goes on
        GSUtils.setChallengeTurnTakenMessageListener(message -> {
            Challenge challenge = message.getChallenge();
            mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
        });

        //Adding a Challenge root object to DB as it starts
        //Also storing the opponent(s) to History
        GSUtils.setChallengeStartedMessageListener(message -> {
            Challenge challenge = message.getChallenge();
            mOnlineGameViewModel.insert(new OnlineGameItem(challenge));

            //The list that will receive all other participants
            List<String> playersList = new ArrayList<>();

            // Example: accepted players [A, me, B] give playersList [A, B].
            for (PlayerDetail playerDetail : message.getChallenge().getAccepted()) {
                if (!playerDetail.getId().equals(Me.getID())) {
                    playersList.add(playerDetail.getId());
                }
            }
            GSUtils.updateRecentOpponents(playersList, getApplication());
        });

        //When a game ends in a draw, it is stored
        GSUtils.setChallengeDrawnMessageListener(message -> {
            Challenge challenge = message.getChallenge();
            mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
        });

        //Remove a Challenge Object from DB at its expiration
        GSUtils.setChallengeExpiredMessageListener(message -> {
            Challenge challenge = message.getChallenge();
            mOnlineGameViewModel.delete(challenge.getChallengeId());
        });

        //Initializing the SoundPool for single stream sound effects playing
        SoundPool.Builder soundPoolBuilder;
        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        // USAGE_GAME with CONTENT_TYPE_SONIFICATION marks these as short interface sounds.
        attributesBuilder.setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setAudioAttributes(attributesBuilder.build());
        // With one stream, starting a sound while another is playing makes SoundPool stop one of
        // them instead of mixing them.
        int MAX_STREAMS = 1;
        soundPoolBuilder.setMaxStreams(MAX_STREAMS);
        mSoundPool = soundPoolBuilder.build();
        // The listener is attached before any load call, so no completion is missed.
        mSoundPool.setOnLoadCompleteListener(this);
        mSoundLoadStatus = new SparseBooleanArray();

        //Putting the sound effects that will be used in the game in the SparseBooleanArray
        mButtonClickSoundId = mSoundPool.load(this, R.raw.button_click_sound, MAX_STREAMS);
        mSwipeSoundId = mSoundPool.load(this, R.raw.swipe_sound, MAX_STREAMS);
        mHideItemSoundId = mSoundPool.load(this, R.raw.item_hide_sound, MAX_STREAMS);
        mCoinsRequestAcceptedSoundId = mSoundPool.load(this, R.raw.coins_request_accepted_sound, MAX_STREAMS);
        mCoinsRequestRefusedSoundId = mSoundPool.load(this, R.raw.coins_request_refused_sound, MAX_STREAMS);

        //Initializing default sound loading statuses for all sound effects
        mSoundLoadStatus.append(mButtonClickSoundId, false);
        mSoundLoadStatus.append(mSwipeSoundId, false);
        mSoundLoadStatus.append(mHideItemSoundId, false);
        mSoundLoadStatus.append(mCoinsRequestAcceptedSoundId, false);
        mSoundLoadStatus.append(mCoinsRequestRefusedSoundId, false);

        Log.d(TAG, "onCreate: Inside StarterActivity's onResume");
        Log.d(TAG, "onResume()");
        Log.d("ME", "onResume - showInfos: " + Me.getDisplayName() + " - " + Me.getAvatarId() + " - " + Me.getID());

        //Restoring infos if they were lost
        if (Me.getID() == null) {
            Log.d(TAG, "onCreate: RECREATED Starter");
            mLocalGameHistoryViewModel.restoreInfos(this);
        }

        //Launching infos request from server
        getChallengesAndInvites();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the pool's resources. Nulling it makes playSoundEffects skip playback until the
        // next onResume builds a new pool.
        mSoundPool.release();
        mSoundPool = null;
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is not used.
     */
    public void playVsCPU(View view) {
        playSound(SoundType.BUTTON_TAP);

        // A balance below 80 opens the coins request fragment instead of a game.
        if(!mCanPlayCPUGame) {
            notEnoughCoins();
        } else {
            String cpuGameData = null;

            // Reads the saved in-progress CPU game, stored as a string, from the synchronous item
            // getter.
            if (mLocalGameHistoryViewModel.getItem() != null) {
                cpuGameData = mLocalGameHistoryViewModel.getItem().mOngoingCpuGameData;
            }
            if (cpuGameData != null) {
                // The saved string is turned into UTF-8 bytes to rebuild a GameContext. The match
                // id comes from that context.
                byte[] lastSavedCpuGameData = cpuGameData.getBytes(StandardCharsets.UTF_8);
                GameContext gameContext = new GameContext(lastSavedCpuGameData, null, this);
                String matchID = gameContext.getChallengeId();

                // A finished saved game goes straight to opponent selection, with no prompt.
                if (gameContext.isMatchFinished()) {
                    mCpuNumberDialog = createCPUPersonasSelectionDialog();
                    mCpuNumberDialog.show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TrainingDialogTheme);
                    builder.setTitle("Entraînement");
                    builder.setMessage("Une partie est déjà en cours.\nSouhaitez-vous la poursuivre ?" +
                            "\n\n! Attention ! Vous perdrez le triple de votre mise si vous en démarrez une nouvelle");
                    builder.setPositiveButton("Poursuivre", (dialog, which) -> {
                        playSound(SoundType.BUTTON_TAP);
                        Intent gameBoardActivityIntent = new Intent(StarterActivity.this, GameBoardActivity.class);
                        gameBoardActivityIntent.putExtra("MATCH_ID", matchID);
                        startActivity(gameBoardActivityIntent);
                    });
                    // Starting over while a game is in progress costs 60 coins before the persona
                    // dialog opens.
                    builder.setNegativeButton("Nouvelle Partie", (dialog, which) -> {
                        playSound(SoundType.BUTTON_TAP);
                        // We reduce initial balance cause player's abandoning a match
                        mLocalGameHistoryViewModel.updateBalance(-60);
                        mCpuNumberDialog = createCPUPersonasSelectionDialog();
                        mCpuNumberDialog.show();
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                mCpuNumberDialog = createCPUPersonasSelectionDialog();
                mCpuNumberDialog.show();
            }
        }
    }

    private AlertDialog createCPUPersonasSelectionDialog() {
        // Inflated with no parent because the AlertDialog hosts the view.
        View cpuPersonasSelectionDialogView = LayoutInflater.from(this).inflate(R.layout.cpu_persona_selection_dialog, null);

        final RecyclerView recyclerView = cpuPersonasSelectionDialogView.findViewById(R.id.cpu_personas_recyclerview);
        recyclerView.setHasFixedSize(true);
        // Personas are laid out in a grid of three columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new CpuPersonaAdapter(this));
        recyclerView.addItemDecoration(new CpuPersonaRecyclerViewSpacing(this, R.dimen.cpu_persona_spacing));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TrainingDialogTheme);
        builder.setView(cpuPersonasSelectionDialogView)
                .setTitle("Sélectionner vos adversaires (max : 3)")
                .setPositiveButton("Ok", (dialog, id) -> {
                    playSound(SoundType.BUTTON_TAP);
                    CpuPersonaAdapter cpuPersonaAdapter = (CpuPersonaAdapter) recyclerView.getAdapter();
                    // If nothing is selected, or the adapter is missing, the click only closes the
                    // dialog and no game starts.
                    mSelectedPersonas = (cpuPersonaAdapter != null) ? cpuPersonaAdapter.getSelectedCpuPersonas() : null;
                    if (mSelectedPersonas != null && mSelectedPersonas.length > 0) {
                        // The match id counts games against this player. For example,
                        // mGamesAgainstMe of 4 gives "GAME_5".
                        String matchID = "GAME_" + String.valueOf(mLocalGameHistoryViewModel.getItem().mGamesAgainstMe + 1);
                        Intent gameBoardActivityIntent = new Intent(StarterActivity.this, GameBoardActivity.class);
                        gameBoardActivityIntent.putExtra("CPU_PERSONAS", mSelectedPersonas);
                        gameBoardActivityIntent.putExtra("MATCH_ID", matchID);
                        startActivity(gameBoardActivityIntent);
                    }
                })
                .setNegativeButton("Annuler", null);
        return builder.create();
    }

    public void showStats(View view) {
        Log.d(TAG, "showStats: Showing Stats");
        playSound(SoundType.BUTTON_TAP);

        //If  Me Singleton instance has been correctly initialized
        if (Me.getID() != null) {
            StatsFragment statsFragment = new StatsFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(statsFragment, "Stats");
            fragmentTransaction.commit();
        } else {
            // Me instance isn't properly initialized => Starter user should restart the application
            Snackbar.make(findViewById(R.id.starter_activity_view), "Statistiques indisponibles: Veuillez redémarrer l'application", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void notEnoughCoins() {
        // Reached when the balance is too low for a CPU game. The fragment's request comes back
        // through giveCoins.
        CoinsRequestFragment coinsRequestFragment = new CoinsRequestFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(coinsRequestFragment, "CoinsRequest");
        fragmentTransaction.commit();
    }


    @Override
    public void createOnlineGame(List<GameHistoryItem> selectedOpponents, int pari) {
        GameHistoryViewModel recentOpponentViewModel = new ViewModelProvider(this).get(GameHistoryViewModel.class);

        List<String> finalSelectedOpponentsIds = new ArrayList<>();
        for (GameHistoryItem item : selectedOpponents) {
            finalSelectedOpponentsIds.add(item.mPlayerId);
        }

        //Building Challenge creation GSRequest
        GSUtils.createChallenge(finalSelectedOpponentsIds, pari, createChallengeResponse -> {
            if (!createChallengeResponse.hasErrors()) {
                // If challenge was correctly created
                recentOpponentViewModel.insert(selectedOpponents);
                // The stored challenge is built from the "challenge" object in the response's
                // script data.
                Challenge challenge = new Challenge(createChallengeResponse.getScriptData().getObject("challenge"));
                Log.d(TAG, "onEvent: created Challenge: " +
                        createChallengeResponse.getChallengeInstanceId() + " -- Adding to room: " + challenge.getBaseData().toString());
                mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
            } else {
                //Challenge creation failed : Log keys of errors
                GSData errorData = createChallengeResponse.getObject("error");
                // On failure, each key of the error object is logged with its value, and nothing
                // is stored.
                Set<String> errorKeysSet = errorData.getBaseData().keySet();

                for (String errorKey : errorKeysSet) {
                    Log.d(TAG, "onEvent: failed to create Challenge: " + errorKey
                            + "=  " + createChallengeResponse.getObject("error").getString(errorKey));
                }
            }
        });
    }

    private void getChallengesAndInvites() {
        Log.d(TAG, "getChallengesAndInvites: ");

        //Challenge states to retrieve
        ArrayList<String> challengeStates = new ArrayList<>(Arrays.asList("RUNNING", "ISSUED", "RECEIVED", "DECLINED", "EXPIRED", "COMPLETE"));

        //Retrieving challenges and updating SQLite database
        if (GSAndroidPlatform.gs() != null) {
            GSAndroidPlatform
                    .gs()
                    .getRequestBuilder()
                    .createListChallengeRequest()
                    .setShortCode(getResources().getString(R.string.jambo_short_code))
                    .setStates(challengeStates)
                    .send(listChallengeResponse -> {
                        if (!listChallengeResponse.hasErrors()) {
                            List<Challenge> challengeInstances = listChallengeResponse.getChallengeInstances();
                            if (challengeInstances != null) {
                                for (Challenge challenge : challengeInstances) {
                                    // A challenge is deleted if the current player declined it,
                                    // its state is DECLINED or EXPIRED, or IsDrawnChallenge
                                    // returns true. Every other challenge is upserted.
                                    boolean shouldRemove = hasDeclinedChallenge(challenge, Me.getID())
                                            || challenge.getState().equals("DECLINED")
                                            || challenge.getState().equals("EXPIRED")
                                            || IsDrawnChallenge(challenge);
                                    if (!shouldRemove) {
                                        OnlineGameItem game = new OnlineGameItem(challenge);
                                        mOnlineGameViewModel.insert(game);
                                    } else {
                                        mOnlineGameViewModel.delete(challenge.getChallengeId());
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * A null declined list counts as not declined.
     */
    private boolean hasDeclinedChallenge(Challenge challenge, String userId) {
        if (challenge.getDeclined() != null) {
            for (PlayerDetail declinedPlayer : challenge.getDeclined()) {
                if (declinedPlayer.getId().equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only COMPLETE challenges are tested: no winner means a draw. Any exception also yields true,
     * so such a challenge is deleted by the caller. Exceptions other than NullPointerException are
     * reported to Crashlytics first. Example: a COMPLETE game with a winner returns false and is
     * kept.
     */
    private boolean IsDrawnChallenge(Challenge challenge) {
        OnlineGameItem game = new OnlineGameItem(challenge);
        boolean isDraw;
        try {
            if (challenge.getState().equals("COMPLETE")) {
                GameContext gameContext = new GameContext(game,null, null);
                isDraw = (gameContext.getGameWinner() == null);
            } else {
                isDraw = false;
            }
        } catch (Exception e) {
            if (!(e instanceof NullPointerException)) {
                Crashlytics.logException(e);
            }
            isDraw = true;
        }
        return isDraw;
    }

    /**
     * The lookup runs in doInBackground on a worker thread. onPostExecute then runs on the main
     * thread, where it can start the activity or show a snackbar.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void loadChallenge(final String challengeId) {

        playSound(SoundType.BUTTON_TAP);

        /*Retrieves the clicked game from the database off the main thread*/
        class RetrieveChallengeTask extends AsyncTask<String, Void, OnlineGameItem> {

            @Override
            protected OnlineGameItem doInBackground(String... ids) {
                return mOnlineGameViewModel.getRawOnlineGameItem(ids[0]);
            }

            @Override
            protected void onPostExecute(OnlineGameItem onlineGameItem) {
                // An id with no stored item does nothing after the tap sound.
                if (onlineGameItem != null) {
                    //Clicked Challenge Object is found
                    if (onlineGameItem.isValid()) {
                        //We launch the corresponding GameBoard
                        Log.d(TAG, "onChanged: Launching GameBoard");
                        Intent gameBoardActivityIntent = new Intent(StarterActivity.this, GameBoardActivity.class);
                        gameBoardActivityIntent.putExtra("MATCH_ID", onlineGameItem.getChallengeObject().getChallengeId());
                        startActivity(gameBoardActivityIntent);
                    } else {
                        //The data isn't valid => We hide it
                        mOnlineGameViewModel.hideChallenge(onlineGameItem.getChallengeId());
                        if (findViewById(R.id.starter_activity_view) != null) {
                            Snackbar.make(findViewById(R.id.starter_activity_view), "Erreur inconnue lors de la création de la partie! Veuillez en créer une autre", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
        new RetrieveChallengeTask().execute(challengeId);
    }


    @Override
    public void hideChallenge(String id) {
        // Guarded because this callback can arrive from a list adapter before onCreate has
        // assigned the ViewModel.
        if (mOnlineGameViewModel != null) {
            Log.d(TAG, "hideChallenge: StarterActivity + id: " + id);
            playSound(SoundType.HIDE_ITEM);
            mOnlineGameViewModel.hideChallenge(id);
        }
    }

    @Override
    public void playSound(SoundType soundType) {
        // Only the three types handled here make a sound. Any other value falls through silently.
        switch(soundType) {
            case BUTTON_TAP:
                playSoundEffects(mButtonClickSoundId);
                break;
            case SWIPE:
                playSoundEffects(mSwipeSoundId);
                break;
            case HIDE_ITEM:
                playSoundEffects(mHideItemSoundId);
                break;
        }
    }

    @Override
    public void giveCoins() {
        Random random = new Random();

        boolean katikaGivesCoins = random.nextBoolean();
        boolean canAskKatikaForCoins = JamboDefaultPrefManager.canKatikaGiveCoins(this);

        int title;
        String message;
        int largeIcon;
        int smallIcon;



        if(katikaGivesCoins && canAskKatikaForCoins) {
            title = R.string.coins_request_accepted_title;
            String[] messages = getResources().getStringArray(R.array.coins_request_acceptance);
            // The message is chosen at random. nextInt requires a non-empty array resource.
            int randomIndex = random.nextInt(messages.length);
            message = messages[randomIndex];
            largeIcon = CpuPersona.getKatikaAvatar();
            smallIcon = R.drawable.coins_request_accepted_icon;

            // Adds 80 coins, exactly the CPU game threshold, so a player at zero can afford a game
            // afterwards.
            mLocalGameHistoryViewModel.updateBalance(80);

            playSoundEffects(mCoinsRequestAcceptedSoundId);

        } else {
            title = R.string.coins_request_refused_title;
            String[] messages = getResources().getStringArray(R.array.coins_request_refusal);
            int randomIndex = random.nextInt(messages.length);
            playSoundEffects(mCoinsRequestRefusedSoundId);
            message = messages[randomIndex];
            largeIcon = R.drawable.angry_katika;
            smallIcon = R.drawable.not_enough_coins_icon;
        }
        // Reuses the end-of-game dialog layout to show the avatar and the message.
        View dialogView = getLayoutInflater().inflate(R.layout.endgame_dialog_layout, null);
        ImageView avatarImageView = dialogView.findViewById(R.id.endgame_dialog_imageview);
        avatarImageView.setImageResource(largeIcon);

        TextView textView = dialogView.findViewById(R.id.endgame_dialog_textView);
        textView.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(title)
                .setView(dialogView)
                .setIcon(smallIcon)
                .setPositiveButton("OK", null);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void playSoundEffects(int soundEffectId) {
        // Playback needs three things: sounds not muted, the sample marked loaded, and a live
        // pool. The play call uses full left and right volume, priority 0, no loop and normal
        // rate.
        if(!JamboDefaultPrefManager.isSoundEffectsMuted(this)) {
            if(mSoundLoadStatus != null && mSoundLoadStatus.get(soundEffectId)) {
                //Checking whether SoundPool has been correctly initialized
                if(mSoundPool != null) {
                    mSoundPool.play(soundEffectId, 1, 1, 0, 0, 1);
                }
            }
        }
    }

    @Override
    public void reloadRunningChallenges() {
        // Answers a list's reload request by fetching challenges from the backend again.
        getChallengesAndInvites();
    }

    @Override
    public void deleteOnlineGameItem(String challengeId) {
        mOnlineGameViewModel.delete(challengeId);
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

        // Status 0 means the sample loaded. Any other status leaves its flag false, so that sound
        // never plays.
        switch(status) {
            //Success
            case 0:
                mSoundLoadStatus.append(sampleId, true);
                break;
            //Error
            default:
                break;

        }

    }

    /**
     * Position 0 is running challenges and position 1 is completed ones. Both fragments are
     * created with the adapter, and titles come from each fragment's getTitle.
     */
    private static class ChallengesFragmentAdapter extends FragmentStatePagerAdapter {

        final RecyclerViewFragment[] mRecyclerViewFragments = {
                new RunningChallengesFragment(),
                new CompletedChallengesFragment()
        };

        ChallengesFragmentAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public RecyclerViewFragment getItem(int position) {
            return mRecyclerViewFragments[position];
        }

        @Override
        public int getCount() {
            return mRecyclerViewFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mRecyclerViewFragments[position].getTitle();
        }
    }

    private static class MessagesFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Position 0 is invitations and position 1 is coins requests. Titles come from each
         * fragment's getTitle.
         */
        final RecyclerViewFragment[] mMessagesFragments = {
                new InvitesListFragment(),
                new CoinsRequestsListFragment()
        };

        MessagesFragmentAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return mMessagesFragments[position];
        }

        @Override
        public int getCount() {
            return mMessagesFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mMessagesFragments[position].getTitle();
        }
    }
}
