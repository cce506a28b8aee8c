/*
 * Checks that a token handed to MyFirebaseMessagingService.onNewToken ends up as the pushId of the
 * signed-in player in the in-memory JamboServer, read back through reflection after settle().
 */
package com.valrivio.joe.jambo.utils;

import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertEquals;

import com.gamesparks.sdk.android.JamboServer;
import com.valrivio.joe.jambo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/** Job 14: push registration. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() throws Exception {
        String id = TestSupport.signedInPlayer("ana");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        settle();
        assertEquals("token-1", pushIdOf(id));
    }

    /** The push id the stand-in server keeps for the player (it has no request that tells it). */
    private static String pushIdOf(String playerId) throws Exception {
        // get() is a package-private static method, and mPlayers, Player and pushId are
        // package-private too, so each is opened with setAccessible; invoke(null) works because
        // get() is static.
        Method get = JamboServer.class.getDeclaredMethod("get");
        get.setAccessible(true);
        Field players = JamboServer.class.getDeclaredField("mPlayers");
        players.setAccessible(true);
        // Player records are keyed by player id; an unknown id yields null, and the next line then
        // throws NullPointerException.
        Object player = ((Map<?, ?>) players.get(get.invoke(null))).get(playerId);
        Field pushId = player.getClass().getDeclaredField("pushId");
        pushId.setAccessible(true);
        return (String) pushId.get(player);
    }
}
