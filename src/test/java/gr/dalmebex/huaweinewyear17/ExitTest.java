/*
 * Checks the back button and the crash relaunch through AppTestBase's exit catcher. On the terms
 * page the first back only shows a toast and the second asks for exit status 2, while during a
 * game back does nothing. A thread that throws with no handler of its own must lead to exit status
 * 2 and an RTC alarm about 1.5 s later whose PendingIntent starts MainActivity. No activity is
 * launched for the crash case.
 */
package gr.dalmebex.huaweinewyear17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import gr.dalmebex.huaweinewyear17.activities.MainActivity;
import gr.dalmebex.huaweinewyear17.pages.GamePage;
import gr.dalmebex.huaweinewyear17.structures.ApplicationClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Back to exit, and the relaunch after a crash. */
public class ExitTest extends AppTestBase {

    @Test
    public void backShowsAToastThenASecondBackEndsTheApp() {
        openTerms();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.main_press_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertNull(exitStatus());
        activity.onBackPressed();
        assertEquals(Integer.valueOf(2), exitStatus());
    }

    @Test
    public void backIsIgnoredDuringTheGame() {
        openGame();
        activity.onBackPressed();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(page() instanceof GamePage);
    }

    @Test
    public void anUncaughtExceptionSchedulesARelaunchAndExits() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        long before = System.currentTimeMillis();
        crashing.start();
        // join lets the uncaught-exception handling finish before the assertions read its results.
        crashing.join();

        assertEquals(Integer.valueOf(2), exitStatus());
        AlarmManager alarms = (AlarmManager) ApplicationClass.appContext.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, relaunch.getType());
        // The alarm time is read when the crash is handled, so it must fall between before + 1500
        // and now + 1500 ms.
        assertTrue(relaunch.getTriggerAtMs() >= before + 1500 && relaunch.getTriggerAtMs() <= System.currentTimeMillis() + 1500);
        assertEquals(MainActivity.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
    }
}
