/*
 * Runs its static block on the first use of the class, so StandInServer is started once per JVM
 * and chineselistener.server is set before any test calls reset. reset, called from each test's
 * @Before, empties the app's storage and fixes how background tasks and media behave. settle then
 * drains the main looper so that posted callbacks have run before assertions.
 */
package com.quanetia.chineselistener;

import android.content.Context;
import android.os.Looper;

import com.quanetia.chineselistener.classes.Tools;
import com.quanetia.chineselistener.database.DAO;
import com.quanetia.chineselistener.database.MySQLiteHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import stubs.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the server stand-in on a free port of this machine, which the
 * app's server setting names before the app reads it; background tasks run in turn; a media
 * player that plays what it is given for a second.
 */
public final class StandIn {
    public static final StandInServer SERVER;

    static {
        try {
            // The relative path resolves against the JVM's working directory, so tests must run
            // from a directory that holds stubs/data, or the constructor throws and class set-up
            // fails.
            SERVER = new StandInServer(new File("stubs/data"));
            System.setProperty("chineselistener.server", "http://127.0.0.1:" + SERVER.start(0));
        } catch (IOException e) {
            // The first use of StandIn then fails, and in the same JVM later uses get
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A new app: no database or files left from the test before, every account unpaid. */
    public static void reset() {
        // Clears the static mInstance fields by reflection, so no object kept from the previous
        // test is reused in this one.
        ReflectionHelpers.setStaticField(DAO.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MySQLiteHelper.class, "mInstance", null);
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase(MySQLiteHelper.DATABASE_NAME);
        Tools.deleteDirectory(app.getFilesDir());
        SERVER.setPaying("demo", false);
        // Runnable::run makes each AsyncTask's work execute on the calling thread when it is
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs what the main looper holds, to the end of any playback or timer within a minute. */
    public static void settle() {
        // Advances the paused main looper's clock by 60 s, running what falls due in that window;
        // anything due later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
    }
}
