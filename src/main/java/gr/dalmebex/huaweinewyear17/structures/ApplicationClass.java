/*
 * Process-wide setup: when the application is created, it stores itself as a static context,
 * installs a default uncaught-exception handler, reads the device's Android ID and initializes
 * AppUtils. On a crash the handler logs the throwable, schedules MainActivity to start about 1.5
 * seconds later through AlarmManager, then ends the process with exit code 2. restartApp depends
 * on appContext, so it only works after onCreate has run.
 */
package gr.dalmebex.huaweinewyear17.structures;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import gr.dalmebex.huaweinewyear17.activities.MainActivity;
import gr.dalmebex.huaweinewyear17.utils.AppUtils;

public class ApplicationClass extends Application {
    public static Context appContext;
    public static String androidId;

    public static void restartApp() {
        try {
            Intent mStartActivity = new Intent(appContext, MainActivity.class);
            int mPendingIntentId = 0;
            PendingIntent mPendingIntent = PendingIntent.getActivity(appContext, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm does not wake a sleeping device, so the relaunch can wait until the
            // device is awake.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, mPendingIntent);
            exitApp();
        }
        catch(Exception e){ AppUtils.logError(e); }
    }

    private static void handleUncaughtException(Thread thread, Throwable e) {
        Log.e("UNCAUGHT EXCEPTION", "UNCAUGHT EXCEPTION\n" +e.toString());
        // Throwables that are not Exceptions, such as Errors, are wrapped so that logError always
        // receives an Exception.
        AppUtils.logError(e instanceof Exception ? (Exception) e : new Exception(e));
        restartApp();
    }

    public static void exitApp(){
        System.exit(2);
    }

    @Override
    public void onCreate() {
        // appContext is assigned before the crash handler is installed, so restartApp always has a
        // context to work with.
        appContext = this;
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler((thread,e) ->
                handleUncaughtException(thread,e)
        );
        // If the lookup throws, androidId stays null.
        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }catch (Exception e){ }
        AppUtils.initialize();
    }
}
