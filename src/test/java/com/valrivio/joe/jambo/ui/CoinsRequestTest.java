/*
 * Robolectric tests of coin requests: asking Katika or a friend for coins, and handling the
 * requests other players send. homeWithFewCoins lowers the signed-in player's stored balance to 30
 * before the home screen opens, so that the training button opens the coins request dialog.
 * Friends are other TestSupport clients whose asks are COINS_REQUEST log events. The tests then
 * read the coin-requests tab, swipe or call adapter methods, and check server balances with
 * account details requests.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.otherClient;
import static com.valrivio.joe.jambo.TestSupport.register;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static com.valrivio.joe.jambo.TestSupport.signedInPlayer;
import static com.valrivio.joe.jambo.TestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSMessageHandler.ScriptMessage;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 6 (asking Katika or a friend for coins) and 7 (the received coin requests). */
@RunWith(RobolectricTestRunner.class)
public class CoinsRequestTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one begins from the state TestSupport.reset() sets up.
        TestSupport.reset();
    }

    /** The signed-in player with 30 coins on the home screen. */
    private static StarterActivity homeWithFewCoins(String name) {
        // The balance is changed in the local Room row before the activity is built, so the home
        // screen starts from 30 coins.
        LocalGameHistoryDAO dao = MyRoomDatabase.getDatabase(TestSupport.app()).localGameHistoryDAO();
        LocalGameHistoryItem item = dao.getRawItem(signedInPlayer(name));
        item.mBalance = 30;
        // Writes the edited row back under the same player.
        dao.insert(item);
        StarterActivity home = Robolectric.buildActivity(StarterActivity.class).setup().get();
        settle();
        return home;
    }

    /** Taps the training button, which opens the coins request below 80 coins. */
    private static Dialog openCoinsRequest(StarterActivity home) {
        ((ViewGroup) home.findViewById(R.id.create_new_online_game_button).getParent()).getChildAt(0).performClick();
        // The fragment must be shown before it can be found by its "CoinsRequest" tag.
        settle();
        // If the fragment was not added, this lookup is null and the call throws.
        return ((CoinsRequestFragment) home.getSupportFragmentManager().findFragmentByTag("CoinsRequest")).getDialog();
    }

    private static void send(Dialog dialog, String name, String amount) {
        ((EditText) dialog.findViewById(R.id.friend_coins_request_name_edittext)).setText(name);
        ((EditText) dialog.findViewById(R.id.friend_coins_request_amount_edittext)).setText(amount);
        ((EditText) dialog.findViewById(R.id.friend_coins_request_message_edittext)).setText("Merci");
        // Fills name, amount and the fixed message "Merci", then taps send; the caller reads the
        // toast that results.
        dialog.findViewById(R.id.send_coins_request_button).performClick();
        settle();
    }

    private static void askCoins(GSAndroidPlatform client, String target, int amount) {
        // Another client's COINS_REQUEST event, with an empty message, asks the named player for
        // the amount.
        client.getRequestBuilder().createLogEventRequest().setEventKey("COINS_REQUEST")
                .setEventAttribute("TARGET_NAME", target).setEventAttribute("REQUESTED_AMOUNT", amount)
                .setEventAttribute("MESSAGE", "").send(null);
        settle();
    }

    private static long serverCoins(GSAndroidPlatform client) {
        AtomicReference<Long> coins = new AtomicReference<>();
        // currency1 is the coin balance the server holds for that client.
        client.getRequestBuilder().createAccountDetailsRequest().send(response -> coins.set(response.getCurrency1()));
        settle();
        return coins.get();
    }

    /** The list of the "Demandes de kolos" tab, once its requests are loaded. */
    private static RecyclerView coinsRequestsList(StarterActivity home) {
        // The first settle lets loaded requests arrive; the second lets the tab's fragment build
        // its view.
        settle();
        ((ViewPager) home.findViewById(R.id.messages_viewpager)).setCurrentItem(1);
        settle();
        // Returns null if no CoinsRequestsListFragment is attached.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CoinsRequestsListFragment) {
                return fragment.getView().findViewById(R.id.simple_layout_with_recyclerview);
            }
        }
        return null;
    }

    /** Drags a row across most of the list's width, as a finger does. */
    @Test
    public void katikaRefusesTheFirstThreeAsksThenGivesEightyCoinsAtRandom() {
        // Loops until Katika gives or 40 asks are made. The first three asks must be refusals, and
        // the balance stays 30 during any refusal. A gift brings 30 + 80 = 110.
        StarterActivity home = homeWithFewCoins("Moi");
        TextView coins = home.findViewById(R.id.coins_amount_textview);
        String title;
        int ask = 0;
        do {
            ask++;
            openCoinsRequest(home).findViewById(R.id.katika_coins_request_textview).performClick();
            settle();
            Dialog answer = ShadowDialog.getLatestDialog();
            title = ((TextView) answer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
            answer.dismiss();
            settle();
            // For asks 1 to 3 a refusal is required; later asks are only checked when they are
            // refusals.
            if (ask <= 3 || title.equals("Katika refuse")) {
                assertEquals("Katika refuse", title);
                assertEquals("30", coins.getText().toString());
            }
        } while (title.equals("Katika refuse") && ask < 40);
        // Fails here if all 40 asks were refused.
        assertEquals("Katika vous donne des kolos", title);
        assertEquals("110", coins.getText().toString());
    }

    @Test
    public void aRequestToAFriendReachesTheFriendAsAScriptMessage() {
        GSAndroidPlatform ann = otherClient("ann");
        register(ann, "Ann");
        List<ScriptMessage> received = new ArrayList<>();
        ann.getMessageHandler().setScriptMessageListener(received::add);
        StarterActivity home = homeWithFewCoins("Moi");

        // The name is typed in capitals while Ann registered as "Ann", and the request still
        // reaches her.
        send(openCoinsRequest(home), "ANN", "25");

        assertEquals("Demande de kolos envoyée", ShadowToast.getTextOfLatestToast());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("CoinsRequest"));
        // Ann gets exactly one COINS_REQUEST_MESSAGE carrying my name, the amount and the message.
        assertEquals(1, received.size());
        assertEquals("COINS_REQUEST_MESSAGE", received.get(0).getExtCode());
        GSData data = received.get(0).getData();
        assertEquals("Moi", data.getString("requester"));
        assertEquals(25, (int) data.getInteger("amount"));
        assertEquals("Merci", data.getString("requestMessage"));
    }

    @Test
    public void anEmptyNameAnAmountBelowOneAndAnUnknownNameEachGiveTheirToast() {
        register(otherClient("ann"), "Ann");
        StarterActivity home = homeWithFewCoins("Moi");
        Dialog dialog = openCoinsRequest(home);

        // The same dialog stays open after each error toast and is reused.
        send(dialog, "", "25");
        assertEquals("Indiquez le pseudo de votre ami", ShadowToast.getTextOfLatestToast());
        send(dialog, "ann", "0");
        assertEquals("Le montant doit être d'au moins 1 kolo", ShadowToast.getTextOfLatestToast());
        send(dialog, "zed", "25");
        assertEquals("Ce joueur est inconnu", ShadowToast.getTextOfLatestToast());
        // 99999999999 is beyond the int range and gets the same below-one toast as 0.
        send(openCoinsRequest(home), "ann", "99999999999");
        assertEquals("Le montant doit être d'au moins 1 kolo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivedRequestsAreListedAndASwipeTransfersTheCoinsOrDismissesTheMessage() {
        GSAndroidPlatform bob = otherClient("bob");
        register(bob, "Bob");
        signedInPlayer("Moi");
        // Bob asks before the home screen opens; his second ask arrives while the list is shown
        // and is added without a reload.
        askCoins(bob, "Moi", 30);
        StarterActivity home = Robolectric.buildActivity(StarterActivity.class).setup().get();
        RecyclerView list = coinsRequestsList(home);
        assertEquals(1, list.getAdapter().getItemCount());
        askCoins(bob, "Moi", 45);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bob vous demande des kolos",
                ((TextView) list.getChildAt(0).findViewById(R.id.coins_request_title_textview)).getText().toString());

        // A swipe with false accepts and asks for confirmation first.
        swipe(list, 0, false);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Envoyer 30 kolos à Bob ?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(230, serverCoins(bob));
        assertEquals(170, serverCoins(GSAndroidPlatform.gs()));
        assertEquals(170, Me.getBalance());
        assertEquals("170", ((TextView) home.findViewById(R.id.coins_amount_textview)).getText().toString());
        // A fresh home screen lists only the 45 request, so the accepted one is gone from the
        // server as well.
        RecyclerView reloaded = coinsRequestsList(Robolectric.buildActivity(StarterActivity.class).setup().get());
        assertEquals(1, reloaded.getAdapter().getItemCount());
        assertEquals("45", ((EditText) reloaded.getChildAt(0).findViewById(R.id.coins_request_amount_edittext))
                .getText().toString());

        // A swipe with true dismisses; the inbox is then searched to show the 45 message is
        // removed from the server.
        swipe(list, 0, true);
        assertEquals(0, list.getAdapter().getItemCount());
        AtomicReference<List<GSData>> inbox = new AtomicReference<>();
        GSAndroidPlatform.gs().getRequestBuilder().createListMessageRequest().send(r -> inbox.set(r.getMessageList()));
        settle();
        for (GSData message : inbox.get()) {
            assertFalse(message.getObject("data").getInteger("amount") == 45);
        }
    }

    /** Accepts the request and confirms it: the transfer is sent, its answer not yet in. */
    private static void accept(CoinsRequestsListFragment.CoinsRequestAdapter adapter, int position) {
        // Only the main looper is idled, not settle(), so the transfer's answer is still pending
        // when this returns.
        adapter.inviteAccepted(position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String amount(RecyclerView list, int position) {
        return ((EditText) list.getChildAt(position).findViewById(R.id.coins_request_amount_edittext)).getText().toString();
    }

    @Test
    public void answersToSwipesMadeBeforeEachOtherIsAnsweredTakeOutTheirOwnRequest() {
        GSAndroidPlatform bob = otherClient("bob");
        register(bob, "Bob");
        signedInPlayer("Moi");
        // Requests of 30, 45 and 60 are listed in that order.
        for (int amount : new int[]{30, 45, 60}) askCoins(bob, "Moi", amount);
        RecyclerView list = coinsRequestsList(Robolectric.buildActivity(StarterActivity.class).setup().get());
        CoinsRequestsListFragment.CoinsRequestAdapter adapter = (CoinsRequestsListFragment.CoinsRequestAdapter) list.getAdapter();

        // Dismissing row 0 (30) and accepting row 2 (60) are both answered after the list has
        // already changed. One row, 45, remains, so each answer removes its own request rather
        // than whatever now sits at its old position.
        adapter.inviteDismissed(0);
        accept(adapter, 2);
        settle();
        assertEquals(1, adapter.getItemCount());
        assertEquals("45", amount(list, 0));

        // The list becomes 45, 70, 80. Accepting 45 and dismissing 80 leaves 70.
        askCoins(bob, "Moi", 70);
        askCoins(bob, "Moi", 80);
        accept(adapter, 0);
        adapter.inviteDismissed(2);
        settle();
        assertEquals(1, adapter.getItemCount());
        assertEquals("70", amount(list, 0));
    }

    @Test
    public void transfersAnsweredOnceTheListIsLeftAreToldOrCounted() {
        GSAndroidPlatform bob = otherClient("bob");
        register(bob, "Bob");
        String me = signedInPlayer("Moi");
        askCoins(bob, "Moi", 30);
        askCoins(bob, "Moi", 45);
        ActivityController<StarterActivity> home = Robolectric.buildActivity(StarterActivity.class).setup();
        RecyclerView list = coinsRequestsList(home.get());
        ((EditText) list.getChildAt(0).findViewById(R.id.coins_request_amount_edittext)).setText("500");

        accept((CoinsRequestsListFragment.CoinsRequestAdapter) list.getAdapter(), 0);
        accept((CoinsRequestsListFragment.CoinsRequestAdapter) list.getAdapter(), 1);
        // The activity is destroyed before either answer is processed; the failure is still
        // toasted.
        home.pause().stop().destroy();
        settle();
        assertEquals("Le transfert de kolos a échoué", ShadowToast.getTextOfLatestToast());
        // Only the 45 transfer went through, so the local balance is 200 - 45 = 155.
        assertEquals(155, MyRoomDatabase.getDatabase(TestSupport.app()).localGameHistoryDAO().getRawItem(me).mBalance);
    }
}
