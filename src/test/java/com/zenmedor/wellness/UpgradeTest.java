/*
 * Robolectric tests of the band firmware upgrade a page starts with wn2PluginFitSystemUpgrade
 * after pairing through FitTest. In the first test the band must hold the whole image and be in
 * upgrade mode 2. In the second, a band lost once transfer has begun must make onUpgrade report
 * FAIL with "Connection canceled.". The static database handle is closed after each test.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.smartband.X6Band;

import java.time.Duration;

import m.client.library.plugin.fit.db.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The band's firmware upgrade from a page, with the stand-in band and the placeholder image (asset bang.bin). */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final X6Band band = new X6Band("C0:FF:EE:00:00:04", "X6-Climber");

    @After
    public void closeDatabase() {
        if (DatabaseManager.mDB != null) {
            DatabaseManager.mDB.close();
        }
    }

    /** Pairs the band and asks for the upgrade as a page does. */
    private BaseActivity upgrading() throws Exception {
        BaseActivity activity = FitTest.paired(band);
        FitTest.await(activity, "onPair");
        App.call(activity, "wn2PluginFitSystemUpgrade", "[\"{\\\"callback\\\":\\\"onUpgrade\\\"}\"]");
        return activity;
    }

    @Test
    public void theBandTakesTheWholeImage() throws Exception {
        BaseActivity activity = upgrading();
        // Polls up to 500 times 10 ms until 39 bytes have arrived, the length of the expected
        // image text. Each turn also reads the last URL and runs started services.
        for (int i = 0; i < 500 && band.firmware.size() < 39; i++) {
            Thread.sleep(10);
            App.lastUrl(activity);
            App.runStartedServices();
        }
        assertEquals(2, band.upgradeMode);
        assertEquals("placeholder image, not a band firmware\n", band.firmware.toString("UTF-8"));
    }

    @Test
    public void aStalledUpgradeFailsOnTheCountdown() throws Exception {
        BaseActivity activity = upgrading();
        // Waits for the first firmware bytes, then drops the band mid-transfer.
        for (int i = 0; i < 500 && band.firmware.size() == 0; i++) {
            Thread.sleep(10);
            App.lastUrl(activity);
        }
        band.outOfRange();
        App.runStartedServices();
        // Moves the main looper clock 11 seconds ahead, so the countdown the test name refers to
        // can run out without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        String url = FitTest.await(activity, "onUpgrade");
        assertTrue(url, url.endsWith("(\"onUpgrade\",{\"status\":\"FAIL\",\"error\":\"Connection canceled.\"});"));
    }
}
