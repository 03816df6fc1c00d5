/*
 * Keeps process-wide state in static fields and offers helpers for threads, server requests,
 * sounds and views. initialize reads the display figures and creates a main-thread Handler, a
 * cached thread pool and a SoundPool preloaded with every effect. runOnUi, runInBackground and
 * playSound rely on those objects, and runOnUi and runInBackground use them with no null check. A
 * request goes encodeParams, then post, then processResponse: post sends the form body to the URL
 * in the app's resources and returns the text. processResponse then returns, or throws an
 * Exception whose cause tells a server refusal apart from other failures.
 */
package gr.dalmebex.huaweinewyear17.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import gr.dalmebex.huaweinewyear17.R;
import gr.dalmebex.huaweinewyear17.activities.MainActivity;
import gr.dalmebex.huaweinewyear17.structures.ApplicationClass;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers shared by the app: threads, requests to the contest server, sounds and screen
 * figures. initialize() must run first, from ApplicationClass.onCreate.
 */
public class AppUtils {

	private static final String TAG = "AppUtils";

	/**
	 * Connect and read timeout of each request, in ms. A server that does not answer within it
	 * gives a SocketTimeoutException.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Raw resource ids that initialize loads into the pool. playSound takes these same ids, and an
	 * id not listed here maps to 0 in soundIds, which is never a sample id that load gives back.
	 */
	private static final int[] SOUNDS = {R.raw.fx_open, R.raw.fx_level_start, R.raw.fx_timer, R.raw.fx_go,
			R.raw.fx_red_time, R.raw.fx_win, R.raw.fx_timeup, R.raw.fx_lose};

	/**
	 * The cause of every Exception that stands for a refusal by the contest server.
	 */
	public static final Exception CONTEST_ERROR = new Exception("contest error");

	/**
	 * Set only in initialize, from the display metrics at that moment; dialogWidth and
	 * dialogHeight take the whole screen's pixel size.
	 */
	public static int densityDpi;
	public static int screenWidth;
	public static int dialogWidth;
	public static int dialogHeight;

	/**
	 * The running MainActivity, set when it is created, so that background tasks can show its
	 * communicating overlay.
	 */
	public static MainActivity activity;

	/**
	 * Bound to the main looper, so runOnUi runs tasks on the UI thread whichever thread posts
	 * them.
	 */
	private static Handler handler;
	/**
	 * A cached pool makes a new thread when none is idle, so a slow request never holds back
	 * another background task.
	 */
	private static ExecutorService executor;
	private static SoundPool soundPool;
	/**
	 * Maps a raw resource id to the sample id that SoundPool.load returned for it.
	 */
	private static final SparseIntArray soundIds = new SparseIntArray();

	public static void initialize() {
		try{
			// Needs ApplicationClass.appContext to be set already; a failure here is logged and
			// leaves every later field unset.
			DisplayMetrics metrics = ApplicationClass.appContext.getResources().getDisplayMetrics();
			densityDpi = metrics.densityDpi;
			screenWidth = metrics.widthPixels;
			dialogWidth = metrics.widthPixels;
			dialogHeight = metrics.heightPixels;

			handler = new Handler(Looper.getMainLooper());
			executor = Executors.newCachedThreadPool();
			// At most four effects play at once, all on the music stream.
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			// SoundPool.load works asynchronously, so a play called just after start may come
			// before its sample is ready.
			for(int sound : SOUNDS)
				soundIds.put(sound, soundPool.load(ApplicationClass.appContext, sound, 1));
		} catch(Exception ex){
			logError(ex);
		}
	}

	/**
	 * Releases the sounds once the activity is finishing. A pause that is not finishing, such as
	 * the camera opening, keeps them. The executor's idle threads end by themselves.
	 */
	public static void onActivityFinishing(boolean finishing) {
		// The null check makes a second finishing call do nothing once the pool is released.
		if(!finishing || soundPool == null)
			return;
		try{
			soundPool.release();
			// Nulled so that playSound skips silently rather than calling a released pool.
			soundPool = null;
		} catch(Exception ex){
			logError(ex);
		}
	}

	/**
	 * Posts the task to the main thread.
	 */
	public static void runOnUi(Runnable task) {
		handler.post(task);
	}

	/**
	 * Runs the task on a background thread.
	 */
	public static void runInBackground(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Gives the current thread a Looper when it has none, so a task can make handlers on either
	 * thread.
	 */
	public static void prepareTask() {
		// Looper.prepare throws when the thread already has a looper, so the check lets a task
		// call this on the main thread or on a reused pool thread.
		if(Looper.myLooper() == null)
			Looper.prepare();
	}

	public static void logError(Exception ex) {
		Log.e(TAG, ex.toString(), ex);
	}

	/**
	 * Builds the form body in the map's iteration order, for example {a="1 b", c="&"} gives
	 * "a=1+b&c=%26". An empty map gives "", and a null key or value makes URLEncoder throw.
	 */
	public static String encodeParams(Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for(Map.Entry<String, String> param : params.entrySet()) {
			if(body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return body.toString();
	}

	/**
	 * POSTs the form-encoded body to the contest server and returns its answer. Any status but 200
	 * throws.
	 */
	private static String post(String body) throws IOException {
		// The server URL is read from resources on every call.
		URL url = new URL(ApplicationClass.appContext.getString(R.string.contest_server_url));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try{
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			// Output must be enabled before getOutputStream, or the body cannot be written.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The stream is closed before getResponseCode, so the whole body has been sent when
			// the status is read.
			try(OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// For example a 500 throws "The contest server answered HTTP 500", and the answer's
			// body is never read.
			if(status != HttpURLConnection.HTTP_OK)
				throw new IOException("The contest server answered HTTP " + status);
			try(InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the stream, which stops the loop.
				for(int n; (n = in.read(buffer)) > 0; )
					answer.write(buffer, 0, n);
				// Bytes are decoded only after all reads, so a UTF-8 character split between two
				// reads still comes out whole.
				return answer.toString("UTF-8");
			}
		} finally {
			// Runs on success and on every throw, releasing the connection either way.
			connection.disconnect();
		}
	}

	/**
	 * The body must already be form-encoded. This throws IOException for network and HTTP
	 * failures, JSONException for text that is not JSON, and the Exceptions of processResponse.
	 */
	public static void sendRequest(String body) throws Exception {
		processResponse(post(body));
	}

	/**
	 * Returns the raw answer without passing it through processResponse.
	 */
	public static String postScore(Map<String, String> params) throws IOException {
		return post(encodeParams(params));
	}

	/**
	 * Returns for {"result":"ok"}. A refusal throws an Exception with the server's message and
	 * CONTEST_ERROR as its cause; any other answer throws a plain Exception.
	 */
	public static void processResponse(String answer) throws Exception {
		// Text that is not a JSON object, such as an HTML error page, throws JSONException here.
		JSONObject json = new JSONObject(answer);
		// optString gives "" when "result" is missing, so such an answer falls through to the
		// unexpected-answer case.
		String result = json.optString("result");
		if(result.equals("ok"))
			return;
		if(result.equals("error"))
			throw new Exception(json.optString("message"), CONTEST_ERROR);
		throw new Exception("Unexpected answer: " + answer);
	}

	/**
	 * The bitmap as Base64 of a JPEG, or null when it cannot be encoded.
	 */
	public static String encodeImage(Bitmap bitmap) {
		try{
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// compress returns false for a bitmap that JPEG cannot encode; quality 90 out of 100.
			if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg))
				return null;
			// NO_WRAP leaves out line breaks, so the string fits a single form field.
			return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
		} catch(Exception ex){
			logError(ex);
			return null;
		}
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so the view must be attached to a window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Enables or disables the view and every view inside it.
	 */
	public static void setViewEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Depth-first, so nested groups are switched as well, down to the leaf views.
			for(int i = 0; i < group.getChildCount(); i++)
				setViewEnabled(group.getChildAt(i), enabled);
		}
	}

	public static void refreshView(View view) {
		view.invalidate();
	}

	public static int dpToPx(int dp) {
		// Reads the density on every call. For example 10 dp at density 2.625 gives 26.25, rounded
		// to 26 px.
		return Math.round(dp * ApplicationClass.appContext.getResources().getDisplayMetrics().density);
	}

	public static void playSound(int soundId) {
		try{
			// Full left and right volume, priority 1, no loop, normal rate; an unknown id passes 0
			// and nothing plays.
			if(soundPool != null)
				soundPool.play(soundIds.get(soundId), 1, 1, 1, 0, 1);
		} catch(Exception ex){
			logError(ex);
		}
	}

	/**
	 * Shows the running MainActivity's communicating overlay.
	 */
	public static void showLoading() {
		// Does nothing before a MainActivity has set the field.
		if(activity != null)
			activity.beginCommunicating();
	}
}
