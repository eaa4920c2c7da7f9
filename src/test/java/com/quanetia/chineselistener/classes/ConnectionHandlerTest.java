/*
 * Checks that ConnectionHandler turns three failures into TCServerResponse codes: a rejected
 * password, a rejected passcode and a host that can't be resolved. Each test starts from
 * StandIn.reset and reaches StandInServer through the address that StandIn set.
 */
package com.quanetia.chineselistener.classes;

import com.quanetia.chineselistener.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The client's failures that the job tests do not take. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHandlerTest {
    @Before
    public void setUp() {
        StandIn.reset();
    }

    @Test
    public void refusedAccountGivesTheServersMessage() {
        // The server knows "demo", so the wrong password reaches checkAccount, which answers 403
        // with the text that the client must pass on as message.
        TCServerResponse response = ConnectionHandler.getWordIds("demo", "wrong", 10, null);
        assertEquals(TCServerResponse.ERROR_SERVER_REPLY, response.errorStatus);
        assertEquals("Wrong username or password.", response.message);
        assertNull(response.wordIds);
        // With user "-1" the server's checkAccount answers 401 instead, and the expected code here
        // is ERROR_PLEASE_RETRY, not ERROR_SERVER_REPLY.
        assertEquals(TCServerResponse.ERROR_PLEASE_RETRY, ConnectionHandler.getMyLists("-1", "-1", null).errorStatus);
    }

    @Test
    public void refusedPasscodeGivesTheServersMessage() {
        // "refused" was never issued by newPassCode, so the audio call answers 403 before it looks
        // at any id.
        TCServerResponse response = ConnectionHandler.getAudio(new ArrayList<>(Arrays.asList("1001")), "refused", "en",
                RuntimeEnvironment.getApplication().getCacheDir(), 30, null);
        assertEquals(TCServerResponse.ERROR_SERVER_REPLY, response.errorStatus);
        assertEquals("Invalid passcode.", response.message);
        assertNull(response.mp3CacheFile);
    }

    @Test
    public void unknownHostIsSaidSo() {
        String server = System.getProperty("chineselistener.server");
        // The .invalid top-level domain is reserved and never resolves, so the lookup itself
        // fails.
        System.setProperty("chineselistener.server", "http://no-such-host.invalid");
        try {
            assertEquals(TCServerResponse.ERROR_UNKNOWN_HOST, ConnectionHandler.getPassCodeFullAccess(null).errorStatus);
        } finally {
            System.setProperty("chineselistener.server", server);
        }
    }
}
