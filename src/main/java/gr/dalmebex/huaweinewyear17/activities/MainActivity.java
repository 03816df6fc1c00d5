/*
 * Hosts one page view at a time inside the main container and drives the app's startup. Startup
 * shows a communicating overlay with a rotating logo, fades in the splash, and sends an init
 * request from a background thread. Back on the UI thread it shows either an error dialog or,
 * after a minimum splash time, the terms page. Other pages call setCurrentPage, beginCommunicating
 * and beginShowPage on this activity to swap pages and toggle the overlay around their own network
 * work.
 */
package gr.dalmebex.huaweinewyear17.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import gr.dalmebex.huaweinewyear17.R;
import gr.dalmebex.huaweinewyear17.utils.AppUtils;
import gr.dalmebex.huaweinewyear17.pages.GamePage;
import gr.dalmebex.huaweinewyear17.pages.TermsPage;
import gr.dalmebex.huaweinewyear17.pages.UserDataPage;
import gr.dalmebex.huaweinewyear17.structures.ApplicationClass;
import gr.dalmebex.huaweinewyear17.structures.MessageDialog;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("Registered")
public class MainActivity extends AppCompatActivity {
	
    /**
     * Cleared when the splash fade-in starts and set only when it ends, so showInitResult knows
     * whether it still has to wait for the splash. It is static, so every instance shares it.
     */
    private static boolean splashFinished;
	
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * exits.
	 */
	private static long lastBackPressTime;

	/**
	 * Built once, when the class is first initialised, from ApplicationClass.appContext, so that
	 * context must already be set by then. Every instance shares it, so startLogoAnimation
	 * retargets it to the current logo view.
	 */
	private static final AnimatorSet logoAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(ApplicationClass.appContext, R.animator.rotate);
	
	/**
	 * Null means no page is shown yet; showCurrentPage treats null as a request to start loading.
	 */
	private LinearLayout currentPage = null;

	/**
	 * Runs in the background. configParams holds title, message, negative and positive button
	 * texts, and runnables holds the negative and positive actions. On success everything stays
	 * null, which showInitResult reads as success.
	 */
	private void loadInitData(long startTime) {

		AppUtils.prepareTask();

		String[] configParams = new String[4];
		@SuppressWarnings("RedundantArrayCreation")
		Runnable[] runnables = new Runnable[]{null,null};

		Map<String, String> keyValues = new HashMap<>();

		try{
			keyValues.put("scope", "init");
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			keyValues.put("version", pInfo.versionName);
			AppUtils.sendRequest(AppUtils.encodeParams(keyValues));

		} catch(Exception ex){

			AppUtils.logError(ex);
			// A timeout gets a close button and a retry button; retry runs the whole startup
			// again.
			if(ex instanceof SocketTimeoutException) {
				configParams[0] = getString(R.string.error_connection_failed);
				configParams[1] = getString(R.string.error_internet_down);
				configParams[2] = getString(R.string.answer_close);
				configParams[3] = getString(R.string.answer_retry);

				runnables[0] = MainActivity::exitAfterConnectionError;
				runnables[1] = this::restartLoading;
			}else if(ex.getCause() != null && ex.getCause().equals(AppUtils.CONTEST_ERROR)){
				configParams[0] = getString(R.string.error_contest_message);
				configParams[1] = ex.getMessage();
				configParams[2] = null;
				configParams[3] = getString(R.string.answer_close);

				runnables[1] = MainActivity::exitAfterContestError;
			}else {
				configParams[0] = getString(R.string.error_connection_failed);
				configParams[1] = getString(R.string.error_unknown);
				configParams[2] = null;
				configParams[3] = getString(R.string.answer_close);

				runnables[1] = MainActivity::exitAfterUnknownError;
			}
		}

		// The dialog and page work must happen on the UI thread, so the filled arrays are handed
		// over through runOnUi.
		AppUtils.runOnUi(() -> showInitResult(configParams, runnables, startTime));
	}

	@SuppressWarnings("SameParameterValue")
	@SuppressLint("InflateParams")
	private void showInitResult(String[] configParams, Runnable[] runnables, long startTime) {
		try{ 
			// The overlay is hidden first, whether the outcome is an error or success.
			beginShowPage();

			if(configParams[0] != null){
				new MessageDialog(this, configParams[0], configParams[1]).withNegativeButton(configParams[2], runnables[0]).withPositiveButton(configParams[3], runnables[1]).withCancelable(false).display();
			} else {
				long endTime = System.currentTimeMillis();
				// The splash lasts at least 3000 ms from startTime. If the request took 1200 ms,
				// the first page is posted after 1800 ms; if it took 4000 ms, max(0, -1000) gives
				// no delay.
				long splashTime = 3000;
				View v = findViewById(R.id.main_splash);
				// With no splash view, or a fade-in that has already ended, the terms page is set
				// at once.
				if(v != null && !splashFinished)
					v.postDelayed(this::openFirstPage, Math.max(0, splashTime - (endTime-startTime)));
				else
					setCurrentPage(new TermsPage(this));
			}
		} catch(Exception ex){
			AppUtils.logError(ex);
		}
	}

	private static void exitAfterUnknownError() {
		ApplicationClass.exitApp();
	}

	private static void exitAfterContestError() {
		ApplicationClass.exitApp();
	}

	private static void ignoreClick(View view) {

	}
	
	private void startLoading() {
		// The time is taken before the overlay and fade are started, so the minimum splash time
		// counts from here.
		long startTime = System.currentTimeMillis();
		beginCommunicating();
		AppUtils.runOnUi(fadeInSplashTask);
		AppUtils.runInBackground(() -> loadInitData(startTime));
	}

	private void restartLoading() {
		startLoading();
	}

	private static void exitAfterConnectionError() {
		ApplicationClass.exitApp();
	}
	
	private void stopLogoAnimation() {
		try{
			logoAnimation.cancel();
			// Cancelling alone can leave the logo part-way through its turn, so the rotation is
			// reset to face forward.
			findViewById(R.id.main_logo).setRotationY(0);
		} catch(Exception ex){
			AppUtils.logError(ex);
		}		
	}
	
	private void startLogoAnimation() {
		try{
			logoAnimation.setTarget(findViewById(R.id.main_logo));
			logoAnimation.start();
		} catch(Exception ex){
			AppUtils.logError(ex);
		}		
	}
	
	private void openFirstPage() {
		setCurrentPage(new TermsPage(this));
	}

	private void showPage() {
		//hide communicating wheel, enable new page
		
		AppUtils.prepareTask();
		
		try{
			// Reached through beginShowPage. It reverses showCommunicating: it stops the logo,
			// re-enables the page and hides the overlay.
			stopLogoTask.run();
			AppUtils.setViewEnabled(findViewById(R.id.main_page_container), true);
			findViewById(R.id.main_communicating).setVisibility(View.INVISIBLE);
			AppUtils.refreshView(findViewById(R.id.main_page_container));
		} catch(Exception ex) {
			AppUtils.logError(ex);
		}
	}
	
	private void showCommunicating() {
		//show communicating wheel, disable old page
		AppUtils.prepareTask();
		
		try{
			startLogoTask.run();
			AppUtils.setViewEnabled(findViewById(R.id.main_page_container), false);
			// The overlay has a no-op click listener (set in onNewIntent), so while visible it
			// takes taps that would otherwise reach the page below.
			findViewById(R.id.main_communicating).setVisibility(View.VISIBLE);
			AppUtils.refreshView(findViewById(R.id.main_page_container));
		} catch(Exception ex) {
			AppUtils.logError(ex);
		}
	}
	
	private void fadeOutSplash() {
		try{
			View view = findViewById(R.id.main_splash);
			// Fades a still-visible splash out over 1000 ms.
			if(view != null && view.getAlpha() > 0)
				view.animate().setDuration(1000).alpha(0).start();
		} catch(Exception ex){
			AppUtils.logError(ex);
		}
	}
	
	private void fadeInSplash() {
		try{
            splashFinished = false;
			View view = findViewById(R.id.main_splash);
			if(view != null && view.getAlpha() < 1){
				// The flag turns true only when the 3000 ms fade ends. A cancelled fade leaves it
				// false, and a splash that is already opaque starts no fade.
				view.animate().setDuration(3000).alpha(1).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationEnd(Animator animation) {splashFinished = true;}
					@Override public void onAnimationCancel(Animator animation) {}

				}).start();
			}
		} catch(Exception ex){
			AppUtils.logError(ex);
		}
	}
	
	private void showCurrentPage(){
		try{
			ViewGroup container = findViewById(R.id.main_page_container);
			// The page is detached from any earlier parent before it is added, because Android
			// throws if a view with a parent is added again.
			container.removeAllViews();
			if(currentPage == null)
				startLoading();
			else{
				try{
					// The logo is hidden only while a GamePage is shown.
					findViewById(R.id.main_logo).setVisibility(currentPage instanceof GamePage ? View.GONE : View.VISIBLE);
				} catch(Exception ex){}
				
				if(currentPage.getParent() != null)
					((ViewGroup)currentPage.getParent()).removeView(currentPage);
				container.addView(currentPage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		} catch(Exception ex) {
			AppUtils.logError(ex);
		}
	}
	
	public void setCurrentPage(LinearLayout cPage){
		currentPage = cPage;
		// The view swap is posted through AppUtils.runOnUi, using one Runnable object kept per
		// instance.
		AppUtils.runOnUi(showCurrentPageTask);
	}
	
	public void resetPageMargins(){
		try{
			View container = findViewById(R.id.main_page_container);

			// Expects the container's layout params to be RelativeLayout.LayoutParams; a failed
			// cast is only logged.
			RelativeLayout.LayoutParams mp = (RelativeLayout.LayoutParams) container.getLayoutParams();
			mp.leftMargin = 0;
			mp.topMargin = 0;
			mp.rightMargin = 0;
			mp.bottomMargin = 0;			
			container.setLayoutParams(mp);
		} catch(Exception ex){
			AppUtils.logError(ex);
		}	
	}
	
	public void beginCommunicating(){
		try{
			AppUtils.runOnUi(this::showCommunicating);
		} catch(Exception ignored){}
	}
	
	public void beginShowPage(){
		try{
			AppUtils.runOnUi(this::showPage);
		} catch(Exception ignored){}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the camera capture started by UserDataPage. Only that page decodes the
		// new photo.
		if(requestCode == 1 && resultCode == RESULT_OK) {
			if(currentPage != null && currentPage instanceof UserDataPage)
				((UserDataPage)currentPage).showPhoto();
		}
	}

	@Override
	public void onBackPressed() {
		try{
			// Back does nothing while the game page is shown.
			if(currentPage instanceof GamePage)
				return;
			
			// Presses at 0 ms and 1500 ms exit the app; presses at 0 ms and 2500 ms just show the
			// toast again and restart the window.
			if((System.currentTimeMillis() - lastBackPressTime) > 2000) {
				Toast.makeText(this, R.string.main_press_back_to_exit, Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else
				ApplicationClass.exitApp();
		} catch(Exception ex){
			AppUtils.logError(ex);
			// If anything above throws, the default back behaviour runs instead.
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored statically in AppUtils so its helpers can reach the current activity.
		AppUtils.activity = this;

		// Creation shares the layout setup in onNewIntent.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// The layout is inflated only once, so a later intent to an existing instance keeps the
		// current page. setCurrentPage(null) leads showCurrentPage to call startLoading.
		if(findViewById(R.id.main_base) == null){
			setContentView(R.layout.activity_main);
			findViewById(R.id.main_communicating).setOnClickListener(MainActivity::ignoreClick);
			setCurrentPage(null);
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppUtils.onActivityFinishing(isFinishing());
	}
	
	
	/**
	 * Each task is created once per instance, so the same Runnable object is posted every time.
	 */
	private Runnable showCurrentPageTask = this::showCurrentPage;
	
	private Runnable fadeInSplashTask =  this::fadeInSplash;
	
	private Runnable fadeOutSplashTask =  this::fadeOutSplash;
	
	private Runnable startLogoTask =  this::startLogoAnimation;
	
	private Runnable stopLogoTask =  this::stopLogoAnimation;
}
