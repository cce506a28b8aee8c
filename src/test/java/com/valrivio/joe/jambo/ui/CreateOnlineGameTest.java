/*
 * Drives the home screen's create-game dialog under Robolectric against other registered clients,
 * and checks three results: the challenge that is issued, the rows of the running games tab, and
 * the recent-opponent records stored in Room. Helpers read the dialog's three opponent slots, tap
 * named rows in the player lists, search by name on the dialog's second tab, and confirm with a
 * wager. A settle() follows every interaction so server replies are handled before asserting. Two
 * further tests cover how a leaderboard location is formatted and how recent opponents are
 * refreshed when the home screen opens.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.otherClient;
import static com.valrivio.joe.jambo.TestSupport.register;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static com.valrivio.joe.jambo.TestSupport.signedInPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSMessageHandler.ChallengeIssuedMessage;
import com.gamesparks.sdk.api.autogen.GSTypes;
import com.google.android.material.tabs.TabLayout;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.dao.GameHistoryDAO;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.utils.GSUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 8 (creating an online game from the home screen) and 16 (the recent opponents' stats). */
@RunWith(RobolectricTestRunner.class)
public class CreateOnlineGameTest {

    /** Where the stand-in places every player: the device's country, no city, no coordinates. */
    private static final String PLACE = Locale.getDefault().getCountry() + ",,0.0,0.0";
    /**
     * Set by openHome(), which must run before any helper that reads the home screen's fragments.
     */
    private StarterActivity mHome;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void openHome() {
        mHome = Robolectric.buildActivity(StarterActivity.class).setup().get();
        settle();
    }

    /** Taps the home screen's create-game button. */
    private Dialog openCreation() {
        mHome.findViewById(R.id.create_new_online_game_button).performClick();
        settle();
        // The dialog comes from the fragment tagged OnlineGameCreation. If the click did not show
        // it, the lookup is null and the test fails with a NullPointerException.
        return ((DialogFragment) mHome.getSupportFragmentManager().findFragmentByTag("OnlineGameCreation")).getDialog();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are counted, so this lists what is on screen, unlike getItemCount
            // in the leaderboard test.
            names.add(text(list.getChildAt(i), R.id.player_name_textview));
        }
        return names;
    }

    private static void tap(RecyclerView list, String name) {
        int index = names(list).indexOf(name);
        // The failure message lists the names that were visible, to show what the list held
        // instead.
        if (index < 0) fail(name + " not in " + names(list));
        list.getChildAt(index).performClick();
        settle();
    }

    /** The names shown in the three opponent slots ("" for an empty one). */
    private static List<String> slots(Dialog dialog) {
        List<String> names = new ArrayList<>();
        for (int id : new int[]{R.id.opponent_1_layout, R.id.opponent_2_layout, R.id.opponent_3_layout}) {
            TextView name = dialog.findViewById(id).findViewById(R.id.player_name_textview);
            // A slot whose name view is hidden reads as "", so empty places keep their position in
            // the list.
            names.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "");
        }
        return names;
    }

    /**
     * Selects the second tab, types the name, starts the search and returns the results list once
     * the reply is settled.
     */
    private static RecyclerView searchTab(Dialog dialog, String name) {
        ((TabLayout) dialog.findViewById(R.id.create_online_game_tablayout)).getTabAt(1).select();
        settle();
        ((EditText) dialog.findViewById(R.id.searched_opponent_edittext)).setText(name);
        dialog.findViewById(R.id.start_opponent_search_imagebutton).performClick();
        settle();
        return dialog.findViewById(R.id.opponents_search_recyclerview);
    }

    private static void go(Dialog dialog, String wager) {
        ((EditText) dialog.findViewById(R.id.wager_edittext)).setText(wager);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The rows of the running games tab, as "players | status | wager". */
    private List<String> runningGames() {
        List<String> rows = new ArrayList<>();
        for (Fragment fragment : mHome.getSupportFragmentManager().getFragments()) {
            // Only RunningChallengesFragment instances contribute rows; other fragments on the
            // home screen are skipped.
            if (fragment instanceof RunningChallengesFragment) {
                RecyclerView list = fragment.getView().findViewById(R.id.simple_layout_with_recyclerview);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    rows.add(text(row, R.id.challenge_players_textview) + " | " + text(row, R.id.challenge_status_textview)
                            + " | " + text(row, R.id.challenge_wager_textview));
                }
            }
        }
        return rows;
    }

    private static List<String> history(String me) {
        GameHistoryDAO dao = MyRoomDatabase.getDatabase(TestSupport.app()).gameHistoryDAO();
        List<String> rows = new ArrayList<>();
        for (GameHistoryItem item : dao.getRawAllOpponents(me)) {
            rows.add(item.mDisplayName + " " + item.mAvatarId + " " + item.mBalance + " " + item.mLocation);
        }
        // Sorted so the assertions do not depend on the order in which the database returns rows.
        rows.sort(null);
        return rows;
    }

    @Test
    public void opponentsPickedFromTheLeaderboardsGetAnIssuedGameListedAsRunning() {
        GSAndroidPlatform ann = otherClient("ann");
        register(ann, "Ann");
        register(otherClient("bob"), "Bob");
        List<ChallengeIssuedMessage> issued = new ArrayList<>();
        // Records every challenge that the first registered client is told it was issued.
        ann.getMessageHandler().setChallengeIssuedMessageListener(issued::add);
        String me = signedInPlayer("Moi");
        openHome();

        Dialog dialog = openCreation();
        tap(dialog.findViewById(R.id.best_online_players_recyclerview), "Ann");
        tap(dialog.findViewById(R.id.best_online_koraters_recyclerview), "Bob");
        assertEquals(Arrays.asList("Ann", "Bob", ""), slots(dialog));
        // An empty wager is accepted and becomes 20 coins, as the issued challenge and the running
        // row both show.
        go(dialog, "");

        assertEquals(1, issued.size());
        assertEquals(20, (long) issued.get(0).getChallenge().getLong("currency1Wager"));
        assertEquals(Arrays.asList("Ann et Bob | En attente des invités | Mise : 20 kolos"), runningGames());
        // Both invited players are stored as recent opponents, each with balance 200 and the
        // shared location string.
        assertEquals(Arrays.asList("Ann avatar_001 200 " + PLACE, "Bob avatar_001 200 " + PLACE), history(me));
    }

    @Test
    public void selfTwiceAndAFourthAreRefusedAndATappedSlotIsRemoved() {
        signedInPlayer("Moi");
        for (String name : new String[]{"Ann", "Bob", "Cid", "Dan"}) {
            register(otherClient(name), name);
        }
        openHome();
        Dialog dialog = openCreation();
        RecyclerView best = dialog.findViewById(R.id.best_online_players_recyclerview);

        // Picking myself is refused with a toast, and no slot is filled.
        tap(best, "Moi");
        assertEquals("Vous ne pouvez pas vous inviter vous-même !", ShadowToast.getTextOfLatestToast());
        tap(best, "Ann");
        // The same player picked from the other list is refused as already in the game.
        tap(dialog.findViewById(R.id.best_online_koraters_recyclerview), "Ann");
        assertEquals("Ann est déja dans la partie !", ShadowToast.getTextOfLatestToast());
        tap(best, "Bob");
        tap(best, "Cid");
        RecyclerView found = searchTab(dialog, "zed");
        // An unknown name yields no rows and a toast.
        assertEquals(0, found.getAdapter().getItemCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("zed n'est pas connu sur le tatami"));
        // Surrounding spaces and upper case still find the player, so the search matches after
        // trimming and regardless of case.
        found = searchTab(dialog, " DAN ");
        tap(found, "Dan");
        // A fourth invitee is refused while all three slots are full.
        assertEquals("Nombre d'invités maximum atteint!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), slots(dialog));

        // Tapping a filled slot removes that player and moves the others up.
        dialog.findViewById(R.id.opponent_1_layout).performClick();
        assertEquals(Arrays.asList("Bob", "Cid", ""), slots(dialog));
        tap(found, "Dan");
        go(dialog, "");

        // Three names are joined with a comma and "et".
        assertEquals(Arrays.asList("Bob, Cid et Dan | En attente des invités | Mise : 20 kolos"), runningGames());
    }

    @Test
    public void noOpponentOrAWagerUnderTwentyOrNotDigitsIsRefusedAndCanBeCorrected() {
        signedInPlayer("Moi");
        register(otherClient("ann"), "Ann");
        openHome();

        Dialog dialog = openCreation();
        go(dialog, "");
        assertEquals("Vous devez inviter au moins 1 joueur", ShadowToast.getTextOfLatestToast());
        tap(dialog.findViewById(R.id.best_online_players_recyclerview), "Ann");
        // "19" is below the minimum, and "2O" contains a letter O, so it is not a number; both get
        // the same toast.
        for (String wager : new String[]{"19", "2O"}) {
            go(dialog, wager);
            assertEquals("La mise doit être un nombre supérieur à 20", ShadowToast.getTextOfLatestToast());
        }
        // After a refusal the dialog stays open and keeps the players already picked.
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("Ann", "", ""), slots(dialog));
        assertEquals(0, runningGames().size());
        // Exactly 20 is accepted, so the limit is inclusive despite the toast's wording.
        go(dialog, "20");
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Ann | En attente des invités | Mise : 20 kolos"), runningGames());
    }

    @Test
    public void aSearchAnsweredOnceTheDialogIsClosedIsDropped() {
        signedInPlayer("Moi");
        openHome();
        Dialog dialog = openCreation();
        ((TabLayout) dialog.findViewById(R.id.create_online_game_tablayout)).getTabAt(1).select();
        settle();
        ((EditText) dialog.findViewById(R.id.searched_opponent_edittext)).setText("zed");
        dialog.findViewById(R.id.start_opponent_search_imagebutton).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        // Not even the unknown-name toast appears, because the late reply is ignored.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theThreeLeaderboardListsLeaveTheTopPlayersAndMeOutOfTheRecentlySeen() {
        for (int i = 1; i <= 11; i++) {
            register(otherClient("p" + i), "P" + i);
        }
        signedInPlayer("Moi");
        openHome();
        Dialog dialog = openCreation();

        // Each leaderboard list holds 10 items out of the 12 registered players.
        assertEquals(10, ((RecyclerView) dialog.findViewById(R.id.best_online_players_recyclerview)).getAdapter().getItemCount());
        assertEquals(10, ((RecyclerView) dialog.findViewById(R.id.best_online_koraters_recyclerview)).getAdapter().getItemCount());
        // 11 others plus me makes 12; leaving out the top ten and me leaves only P11 in the random
        // list.
        assertEquals(Arrays.asList("P11"), names(dialog.findViewById(R.id.random_online_players_recyclerview)));
    }

    @Test
    public void aLeaderboardLocationKeepsItsCoordinates() {
        // The key spelled longditude is what the parser reads for the longitude.
        GSData place = GSUtils.parseLocationStringToGSData("country=CM latitude=3.5 longditude=-11.25");
        // The formatted location is country, an empty city, latitude and longitude, with the
        // decimals and the sign kept.
        assertEquals("CM,,3.5,-11.25", LocalGameHistoryItem.formatLocation(new GSTypes.Location(place)));
    }

    @Test
    public void recentOpponentsAreRefreshedFromTheServerAndShownOnTheSearchPage() {
        String ann = register(otherClient("ann"), "Ann").getUserId();
        Map<String, Object> data = new HashMap<>();
        data.put("avatar", "no_such_avatar");
        data.put("email", "bob@example.com");
        AtomicReference<String> bob = new AtomicReference<>();
        otherClient("bob").getRequestBuilder().createRegistrationRequest().setUserName("bob").setPassword("secret")
                .setDisplayName("Bob").setScriptData(data).send(response -> bob.set(response.getUserId()));
        settle();
        String me = signedInPlayer("Moi");
        GameHistoryDAO dao = MyRoomDatabase.getDatabase(TestSupport.app()).gameHistoryDAO();
        // Stale rows are seeded for both players so the refresh on opening the home screen can be
        // seen.
        dao.insert(new GameHistoryItem(ann, "unknown", "old"));
        dao.insert(new GameHistoryItem(bob.get(), "unknown", "old"));
        assertEquals(Arrays.asList("old unknown 0 null", "old unknown 0 null"), history(me));

        openHome();

        // Opening the home screen refreshes name, balance and location. The unknown avatar leaves
        // the stored one in place, while the first player gets avatar_001.
        assertEquals(Arrays.asList("Ann avatar_001 200 " + PLACE, "Bob unknown 200 " + PLACE), history(me));
        Dialog dialog = openCreation();
        // An empty search just opens the search page, where the recent-opponents list is shown.
        searchTab(dialog, "");
        List<String> recent = names(dialog.findViewById(R.id.recents_opponents_recyclerview));
        recent.sort(null);
        assertEquals(Arrays.asList("Ann", "Bob"), recent);
    }
}
