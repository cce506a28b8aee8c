/*
 * These tests cover the practice flow against computer personas from the home screen. starter()
 * writes the signed-in player's coins, game counts and saved CPU game into the Room record and
 * then builds StarterActivity. tapPlay() presses the practice button. Each test then follows the
 * coins request, the persona picker or the saved-game dialog that appears, down to the
 * GameBoardActivity intent. Persona rows are found by their content description, so lookups go by
 * persona id rather than by position.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.app;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.CpuPersona;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5 from the home screen's "Entraînement" button (StarterActivity.playVsCPU). */
@RunWith(RobolectricTestRunner.class)
public class PlayVsCpuTest {

    private static final String SAVED_GAME = "{\"matchID\":\"GAME_7\",\"isInit\":true,\"state\":\"RUNNING\",\"currentRoundId\":0,"
            + "\"currentPendingPlayer\":\"cpu_bazor\",\"players\":[{\"id\":\"cpu_bazor\",\"cards\":\"c04d,c10c,c09c,c08s,c07h\"},"
            + "{\"id\":\"@me\",\"displayName\":\"joueur\",\"cards\":\"c05d,c09s,c10s,c06h,c03c\"}],\"roundDataList\":[],\"roundWinnerList\":[]}";

    /**
     * The signed-in player's id, which keys the local record changed by starter().
     */
    private String mMe;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mMe = TestSupport.signedInPlayer("joueur");
    }

    @Test
    public void fewerThan80CoinsOpensTheCoinsRequest() {
        // 79 coins, one below the 80 the test name refers to.
        StarterActivity starter = starter(79, 0, 0, null);
        tapPlay(starter);
        assertNotNull(starter.getSupportFragmentManager().findFragmentByTag("CoinsRequest"));
        // Nothing starts while coins are short.
        assertNull(shadowOf(starter).getNextStartedActivity());
    }

    @Test
    public void pickedPersonasStartTheBoard() {
        // 50 games unlock Sheena, 30 wins WarBoy, 30 koras Ma'a Ngono; Franky needs 80 games
        StarterActivity starter = starter(80, 50, 30, null);
        tapPlay(starter);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView personas = picker.findViewById(R.id.cpu_personas_recyclerview);
        // All nine personas are listed, locked ones included.
        assertEquals(9, personas.getAdapter().getItemCount());
        assertEquals("Bazor", CpuPersona.get(CpuPersona.getDefaultUnlockedPersonaId()).getName());

        View franky = persona(personas, "cpu_franky");
        franky.performClick();
        assertEquals("Vous devez jouer 80 parties pour débloquer Franky", ShadowToast.getTextOfLatestToast());
        // A tap on a locked persona only explains the requirement, and the row stays unmarked.
        assertEquals(View.INVISIBLE, franky.findViewById(R.id.is_selected_imageview).getVisibility());
        for (String id : new String[]{"cpu_bazor", "cpu_ngono", "cpu_sheena", "cpu_warboy"}) {
            persona(personas, id).performClick();
        }
        // A fourth pick is refused
        assertEquals(View.INVISIBLE, persona(personas, "cpu_warboy").findViewById(R.id.is_selected_imageview).getVisibility());
        persona(personas, "cpu_sheena").performClick(); // unpicked
        // With Sheena removed, WarBoy becomes the third pick.
        persona(personas, "cpu_warboy").performClick();

        press(picker, DialogInterface.BUTTON_POSITIVE);
        Intent board = shadowOf(starter).getNextStartedActivity();
        assertEquals(GameBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("GAME_51", board.getStringExtra("MATCH_ID"));
        // The picks are passed on in the order they were made, without the one taken back.
        assertArrayEquals(new String[]{"cpu_bazor", "cpu_ngono", "cpu_warboy"}, board.getStringArrayExtra("CPU_PERSONAS"));

        // Recycled rows: Franky's faded row and Bazor's marked row now show Sheena, unpicked and unlocked
        CpuPersonaAdapter adapter = (CpuPersonaAdapter) personas.getAdapter();
        int sheena = personas.getChildAdapterPosition(persona(personas, "cpu_sheena"));
        for (View row : new View[]{franky, persona(personas, "cpu_bazor")}) {
            // Each row is bound again to Sheena's position; the row's alpha must return to 1 and
            // its mark must be hidden, whatever it showed before.
            adapter.onBindViewHolder((CpuPersonaAdapter.CpuPersonaViewHolder) personas.getChildViewHolder(row), sheena);
            assertEquals(1f, row.getAlpha(), 0f);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.is_selected_imageview).getVisibility());
        }

        // An adapter given its personas picks on a tap too
        CpuPersonaAdapter given = new CpuPersonaAdapter(starter, new CpuPersona[]{CpuPersona.get("cpu_bazor")});
        // The view holder is created with the list as its parent and view type 0, then bound by
        // hand.
        CpuPersonaAdapter.CpuPersonaViewHolder bazor = given.createViewHolder(personas, 0);
        given.bindViewHolder(bazor, 0);
        bazor.itemView.performClick();
        assertArrayEquals(new String[]{"cpu_bazor"}, given.getSelectedCpuPersonas());
    }

    @Test
    public void savedGameIsContinuedOrAbandoned() {
        // 200 coins and a saved game, so tapping play asks whether to continue the saved game.
        StarterActivity starter = starter(200, 0, 0, SAVED_GAME.replace("@me", mMe));
        tapPlay(starter);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent board = shadowOf(starter).getNextStartedActivity();
        assertEquals(GameBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("GAME_7", board.getStringExtra("MATCH_ID"));
        // A continued game carries no persona list.
        assertFalse(board.hasExtra("CPU_PERSONAS"));

        tapPlay(starter);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Abandoning leaves 140 of the 200 coins set above.
        assertEquals(140, dao().getRawItem(mMe).mBalance);
        // After abandoning, the persona picker opens in place of a board.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.cpu_personas_recyclerview));
        assertNull(shadowOf(starter).getNextStartedActivity());
    }

    private static LocalGameHistoryDAO dao() {
        return MyRoomDatabase.getDatabase(app()).localGameHistoryDAO();
    }

    /** The home screen of the signed-in player with the given coins, games, wins (and koras) and saved CPU game. */
    private StarterActivity starter(long coins, int games, int wins, String savedGame) {
        // Reads the existing record, changes it and inserts it again.
        LocalGameHistoryItem item = dao().getRawItem(mMe);
        item.mBalance = coins;
        item.mGamesAgainstMe = games;
        item.mLossesAgainstMe = wins;
        // The win count is written to both the losses and the koras fields, so both unlock rules
        // use the same number.
        item.mKoraGivenByMe = wins;
        item.mOngoingCpuGameData = savedGame;
        dao().insert(item);
        // Built only after the record is written, so the screen reads these values.
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        settle();
        return starter;
    }

    /** The layout's "Entraînement" button, wired to playVsCPU by android:onClick. */
    private static void tapPlay(StarterActivity starter) {
        ((ViewGroup) starter.findViewById(R.id.create_new_online_game_button).getParent()).getChildAt(0).performClick();
        settle();
    }

    private static void press(AlertDialog dialog, int button) {
        // Settles so the dialog's action, such as a started activity or a new dialog, is done
        // before the caller checks it.
        dialog.getButton(button).performClick();
        settle();
    }

    private static View persona(RecyclerView personas, String id) {
        // Searches only the rows laid out now and compares each content description with the
        // persona id.
        for (int i = 0; i < personas.getChildCount(); i++) {
            if (id.contentEquals(personas.getChildAt(i).getContentDescription())) {
                return personas.getChildAt(i);
            }
        }
        // Fails the test when the persona's row is not laid out.
        throw new AssertionError(id + " not shown");
    }
}
