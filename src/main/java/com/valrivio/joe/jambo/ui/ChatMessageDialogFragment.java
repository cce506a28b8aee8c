/*
 * Shows the chat of one online challenge in a dialog. Messages come from the stored
 * OnlineGameItem, which is observed through OnlineGameViewModel and listed by ChatMessagesAdapter,
 * and new ones go to GameSparks as a ChatOnChallengeRequest. onCreate registers a GameSparks chat
 * listener that stores incoming challenges, and the LiveData observer passes each stored item to
 * addMessages, which decides whether to refresh the list and play the received sound. The
 * SoundPool exists only between onResume and onPause, and playSoundEffects skips playback while it
 * is null. onDestroy records how many messages have been shown as read.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSMessageHandler;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.ChatMessage;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.utils.JamboDefaultPrefManager;
import com.valrivio.joe.jambo.utils.MyGSTypes;
import com.valrivio.joe.jambo.viewmodel.OnlineGameViewModel;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ChatMessageDialogFragment extends DialogFragment {

    /**
     * Argument key under which newInstance stores the challenge id that onCreate reads back.
     */
    private static final String CHALLENGE_ID = "CHALLENGE_ID";
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mChatMessagesRecyclerView;
    private ChatMessagesAdapter mMessagesAdapter;
    private String mChallengeId;
    private OnlineGameViewModel mOnlineGameViewModel;
    private OnlineGameItem mOnlineGameItem;
    private SoundPool mSoundPool;
    private int mMessageSentSoundId;
    private int mMessageReceivedSoundId;

    /**
     * Passing the id through the arguments bundle lets the framework restore it when it recreates
     * the fragment.
     */
    public static ChatMessageDialogFragment newInstance(String challengeId) {
        final ChatMessageDialogFragment fragment = new ChatMessageDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(CHALLENGE_ID, challengeId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        final AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();
        audioBuilder.setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

        final SoundPool.Builder poolBuilder = new SoundPool.Builder();
        poolBuilder.setAudioAttributes(audioBuilder.build());
        // Two streams let the sent and received sounds overlap; the pool and both sound ids are
        // rebuilt on every resume because onPause releases them.
        poolBuilder.setMaxStreams(2);
        mSoundPool = poolBuilder.build();
        mMessageSentSoundId = mSoundPool.load(getContext(), R.raw.chat_message_sent_sound, 1);
        mMessageReceivedSoundId = mSoundPool.load(getContext(), R.raw.chat_message_received_sound, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each incoming chat push becomes an OnlineGameItem that is stored, marked as fully read.
        // This happens only once the observer below has given this dialog its item; earlier pushes
        // are not saved here.
        GSUtils.setChallengeChatMessageListener(new GSEventConsumer<GSMessageHandler.ChallengeChatMessage>() {
            @Override
            public void onEvent(GSMessageHandler.ChallengeChatMessage challengeChatMessage) {
                OnlineGameItem onlineGameItem = new OnlineGameItem(challengeChatMessage.getChallenge());
                int chatMessagesTotalNb = ChatMessage.getChatMessagesFromChallenge(onlineGameItem.getChallengeObject()).size();
                if (mOnlineGameItem != null) {
                    // Set on the item that is saved, which replaces the stored one.
                    onlineGameItem.setChatMessagesReadNb(chatMessagesTotalNb);
                    // Save in database:
                    mOnlineGameViewModel.insert(onlineGameItem);
                }
            }
        });

        // Set the style for current dialogue fragment
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ChatBoxDialogFragmentTheme);

        // Requires the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        mChallengeId = getArguments().getString(CHALLENGE_ID);
        Log.d("chatMessageLog", "onCreate: " + mChallengeId + " - onlineItem: " + mOnlineGameItem);

        // Define the layout manager for the recycler view
        mLayoutManager = new LinearLayoutManager(getContext());
        // Oldest messages sit at the top and newest at the bottom, which is why both scroll
        // callbacks below aim at the last index.
        mLayoutManager.setReverseLayout(false);

        // Declare the view model:
        mOnlineGameViewModel = new ViewModelProvider(this).get(OnlineGameViewModel.class);
        mMessagesAdapter = new ChatMessagesAdapter();
        // setMessages reaches onChanged and addMessage reaches onItemRangeInserted, so both a full
        // reload and a local send scroll to the newest row, for example index 6 of 7. The null
        // check covers notifications that arrive before onCreateView has created the list.
        mMessagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mChatMessagesRecyclerView != null && mMessagesAdapter.getItemCount() != 0) {
                    mLayoutManager.smoothScrollToPosition(mChatMessagesRecyclerView, null, mMessagesAdapter.getItemCount()-1);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (mChatMessagesRecyclerView != null && mMessagesAdapter.getItemCount() != 0) {
                    mLayoutManager.smoothScrollToPosition(mChatMessagesRecyclerView, null, mMessagesAdapter.getItemCount()-1);
                }
            }
        });
        if (mOnlineGameItem != null) addMessages(mOnlineGameItem.getChallengeObject());

        // Tied to this fragment's lifecycle. Null results are ignored, and each non-null item
        // becomes the current one and is offered to addMessages, which decides whether the list
        // changes.
        mOnlineGameViewModel.getOnlineGameItem(mChallengeId).observe(this, new Observer<OnlineGameItem>() {
            @Override
            public void onChanged(OnlineGameItem onlineGameItem) {
                if (onlineGameItem != null) {
                    mOnlineGameItem = onlineGameItem;
                    addMessages(onlineGameItem.getChallengeObject());
                }
            }
        });
    }

    private void addMessages(MyGSTypes.Challenge challengeObject) {
        List<ChatMessage> chatMessageList = ChatMessage.getChatMessagesFromChallenge(challengeObject);
        // The list is replaced only when the stored list is longer than what is shown, or when
        // nothing is shown yet. A message sent locally raises the shown count, so its echo does
        // not replace the list or play a sound again. For example, 5 shown (including one just
        // sent) against 5 stored changes nothing, while 6 stored replaces the list. The sound plays
        // only when there are more messages than shown, not for an empty chat.
        if (chatMessageList.size() > mMessagesAdapter.getItemCount() || mMessagesAdapter.getItemCount() == 0) {
            // Play sound for received message:
            if (chatMessageList.size() > mMessagesAdapter.getItemCount()) playSoundEffects(mMessageReceivedSoundId);
            // The adapter keeps this list object itself, so later local sends append into it.
            mMessagesAdapter.setMessages(chatMessageList);
        }
    }

    @Override
    public void onDestroy() {
        // Save the number of messages read:
        if (mOnlineGameItem != null) {
            // The read count is the number of rows shown, which includes messages sent here whose
            // echo may not have arrived yet.
            mOnlineGameItem.setChatMessagesReadNb(mMessagesAdapter.getItemCount());
            mOnlineGameViewModel.insert(mOnlineGameItem);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.chatbox_fragment_layout, container, false);

        // Set the Recycler View
        mChatMessagesRecyclerView = rootView.findViewById(R.id.chat_message_recyclerview);
        mChatMessagesRecyclerView.setLayoutManager(mLayoutManager);

        final ImageButton chatMessageSendButton = rootView.findViewById(R.id.chat_message_send_button);
        final EditText messageEditText = rootView.findViewById(R.id.chat_message_content_edittext);
        chatMessageSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is ignored; text made only of spaces is still sent.
                if (!messageEditText.getText().toString().isEmpty()) {
                    final String messageContent = messageEditText.getText().toString();
                    sendChatMessage(messageContent);
                    messageEditText.setText("");
                    // Closes the soft keyboard once the field has been cleared.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                }
            }
        });

        mChatMessagesRecyclerView.setAdapter(mMessagesAdapter);

        return rootView;
    }

    /**
     * Adds the message to the list before sending, so it shows at once and raises the row count
     * that addMessages compares against; this keeps the server's echo from replacing the list or
     * replaying a sound. The same epoch-millisecond time goes into the local message and into the
     * request's timestamp script data.
     */
    private void sendChatMessage(String messageContent) {
        // Play sent message sound effect:
        playSoundEffects(mMessageSentSoundId);
        HashMap<String, Object> timeStampData = new HashMap<>();
        final long timeEpoch = new Date().getTime();
        timeStampData.put("timestamp", timeEpoch);
        final ChatMessage chatMessage = new ChatMessage(timeEpoch, Me.getID(), Me.getDisplayName(), messageContent);
        mMessagesAdapter.addMessage(chatMessage);

        // Without a GameSparks instance the message stays only in the local list.
        if (GSAndroidPlatform.gs() != null) {
            // Real line breaks become a backslash followed by n, so a text of "hi" and "yo" on two
            // lines is sent as h, i, backslash, n, y, o on a single line.
            String message = messageContent.replace("\n", "\\n");
            GSRequestBuilder.ChatOnChallengeRequest chatOnChallengeRequest =
                    GSAndroidPlatform.gs().getRequestBuilder()
                            .createChatOnChallengeRequest()
                            .setChallengeInstanceId(mChallengeId)
                            .setMessage(message);
            chatOnChallengeRequest.setScriptData(timeStampData);
            // No response handler is given, so a failed send is not reported and the local message
            // stays in the list.
            chatOnChallengeRequest.send(null);
        }
    }

    /**
     * Checks the mute preference on every call; between onPause and the next onResume the pool is
     * null and nothing plays.
     */
    private void playSoundEffects(int soundId) {
        if (!JamboDefaultPrefManager.isSoundEffectsMuted(getContext())){
            final float volume = 1;
            // Plays at full volume on both channels, priority 0, with no looping and at normal
            // rate.
            if (mSoundPool != null) mSoundPool.play(soundId, volume, volume, 0, 0, 1);
        }
    }

    private long getCurrentTimeEpoch(){
        // Calendar in a zero-offset time zone
        String[] availableIds = TimeZone.getAvailableIDs(0);
        SimpleTimeZone timeZone = new SimpleTimeZone(0, availableIds[0]);
        new GregorianCalendar(timeZone).setTime(new Date());

        return new Date().getTime();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing frees the loaded sounds, and clearing the field makes playSoundEffects skip
        // until onResume builds a new pool.
        mSoundPool.release();
        mSoundPool = null;
    }
}
