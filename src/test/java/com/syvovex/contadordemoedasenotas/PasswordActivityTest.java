/*
 * Checks the app lock against a stored PIN of 1, 2, 3, 4, which is written to shared preferences
 * before each MainActivity is built. Resuming a screen should queue an intent for
 * PasswordActivity, except right after the app's own moves. The helpers work together on that
 * intent: pad() builds the pad from what MainActivity queued on its first resume, press() clicks
 * keys, and boxes() reads the four masked fields back. CurrencyTables.skipLock is the shared
 * static flag the tests watch for the app's own moves.
 */
package com.syvovex.contadordemoedasenotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Keys p1 to p4 hold one digit each and hp marks a password as set; commit() writes them
        // at once, so MainActivity's first resume at setup already sees them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.example.contadordemoedasenotas", 0).edit()
                .putInt("p1", 1).putInt("p2", 2).putInt("p3", 3).putInt("p4", 4).putBoolean("hp", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void assertLock(Activity activity) {
        // getNextStartedActivity() takes the intent off the activity's queue, so a second call
        // sees only later starts; a null here fails on getComponent().
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
    }

    private PasswordActivity pad() {
        // Uses up the lock intent that MainActivity queued on its first resume in setUp(), so each
        // test can open the pad only once this way.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    private static void press(Activity pad, int... keys) {
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
    }

    private static String boxes(Activity pad) {
        String shown = "";
        // Each entered digit shows as one "*", so the joined text gives how many digits were
        // entered, e.g. three presses give "***".
        for (int id : new int[]{R.id.edit_text_1, R.id.edit_text_2, R.id.edit_text_3, R.id.edit_text_4}) {
            shown += ((TextView) pad.findViewById(id)).getText();
        }
        return shown;
    }

    // Resuming Main, Calculator or Settings locks, but not after the app's own moves
    @Test
    public void resumeOpensLockUnlessOwnMove() {
        assertLock(main.get());
        main.get().findViewById(R.id.fab_brl).performClick();
        Intent calculator = shadowOf(main.get()).getNextStartedActivity();
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // The skip lasts for a single resume: the next pause and resume locks again.
        main.pause().resume();
        assertLock(main.get());
        // The flag is static and outlives each activity, so it is cleared before the Calculator
        // and Settings builds below, which must each lock.
        CurrencyTables.skipLock = false;
        assertLock(Robolectric.buildActivity(CalculatorActivity.class, calculator).setup().get());
        assertLock(Robolectric.buildActivity(SettingsActivity.class).setup().get());
    }

    // A wrong PIN clears the boxes and starts over; the right one closes the pad
    @Test
    public void wrongPinClearsRightPinFinishes() {
        PasswordActivity pad = pad();
        press(pad, R.id.number_1, R.id.number_2, R.id.number_3);
        assertEquals("***", boxes(pad));
        // A fourth digit makes 1, 2, 3, 5, which differs from 1, 2, 3, 4, so the boxes clear and
        // the pad stays open for a new try.
        press(pad, R.id.number_5);
        assertEquals("", boxes(pad));
        assertFalse(pad.isFinishing());
        press(pad, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4);
        assertTrue(pad.isFinishing());
        // Set by the right PIN, so the screen that comes back under the pad does not lock again.
        assertTrue(CurrencyTables.skipLock);
    }

    // Backspace takes back one digit, and nothing when the boxes are empty
    @Test
    public void backspaceTakesBackDigit() {
        PasswordActivity pad = pad();
        // The first backspace hits empty boxes and does nothing; 1 and 9 follow, and the last
        // backspace drops the 9, leaving one digit.
        press(pad, R.id.backspace, R.id.number_1, R.id.number_9, R.id.backspace);
        assertEquals("*", boxes(pad));
        // Together with the kept 1, these make 1, 2, 3, 4, so the pad closes.
        press(pad, R.id.number_2, R.id.number_3, R.id.number_4);
        assertTrue(pad.isFinishing());
    }
}
