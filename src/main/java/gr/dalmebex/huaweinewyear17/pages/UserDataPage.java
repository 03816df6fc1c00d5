/*
 * Shows a form that collects a last name, a first name, a company and a selfie, and uploads them.
 * Tapping the image creates a temporary file and records its path in the static photoPath. It then
 * launches the camera through MainActivity with request code 1. MainActivity.onActivityResult
 * calls showPhoto, which decodes a downscaled copy, turns it upright using its EXIF orientation
 * and keeps it in the static photo. Submitting checks the fields and photo, shows the overlay and
 * uploads on a background thread. Back on the UI thread it shows either an error dialog or
 * replaces this page with InstructionsPage.
 */
package gr.dalmebex.huaweinewyear17.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dalmebex.huaweinewyear17.R;
import gr.dalmebex.huaweinewyear17.activities.MainActivity;
import gr.dalmebex.huaweinewyear17.utils.AppUtils;
import gr.dalmebex.huaweinewyear17.structures.ApplicationClass;
import gr.dalmebex.huaweinewyear17.structures.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class UserDataPage extends LinearLayout {

	/**
	 * Static, so the photo outlives any single page instance. Null means no selfie yet, and
	 * submitForm refuses to continue in that case.
	 */
	public static Bitmap photo;
	/**
	 * Set by createImageFile before the camera starts; decodePhoto and readExifRotation read the
	 * captured image from this path.
	 */
	public static String photoPath;

	public UserDataPage(Context context) {
		super(context);
		
		setupViews();
	}
	
	/**
	 * Returns a rotated copy made through a Matrix, with filtering on. If anything fails, the
	 * original unrotated bitmap is returned.
	 */
	private static Bitmap rotateBitmap(Bitmap source, int angle) {
		try{
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		} catch (Exception ex) {
			AppUtils.logError(ex);
		}		
		
		return source;
	}

	private static void clickView(View view) {
		view.performClick();
	}
	
	/**
	 * Fields are trimmed, so a company of only spaces counts as empty and brings up the completion
	 * dialog.
	 */
	private void submitForm(EditText lastNameEditBox, EditText firstNameEditBox, EditText companyEditBox, View continueButton, View view) {
		try{
			String lastName = lastNameEditBox.getText().toString().trim();
			String firstName = firstNameEditBox.getText().toString().trim();
			String company = companyEditBox.getText().toString().trim();
			if(lastName.equals("") || firstName.equals("") || company.equals("")) {
				new MessageDialog(getContext(), getContext().getString(R.string.page_user_problem), getContext().getString(R.string.page_user_complete_all_fields)).withPositiveText(getContext().getString(R.string.answer_ok)).display();
				return;
			}
			if(photo == null) {
				new MessageDialog(getContext(), getContext().getString(R.string.page_user_problem), getContext().getString(R.string.page_user_take_selfie)).withPositiveText(getContext().getString(R.string.answer_ok)).display();
				return;
			}
			
			// The continue button is hidden so it cannot start a second upload. The field values
			// are read here, on the UI thread, before the work moves to the background.
			AppUtils.hideKeyboard(firstNameEditBox);
			continueButton.setVisibility(View.INVISIBLE);
			((MainActivity)getContext()).beginCommunicating();
			AppUtils.runInBackground(() -> uploadUserData(lastName, firstName, company, continueButton));
		} catch(Exception ex) {
			AppUtils.logError(ex);
		}
	}

	/**
	 * Runs in the background and uses the same layout as MainActivity: configParams holds title,
	 * message, negative and positive texts, and runnables holds the negative and positive actions.
	 * All null means success. The name is sent as last name, a space, then first name; "A" and "B"
	 * give "A B".
	 */
	private void uploadUserData(String lastName, String firstName, String company, View continueButton) {
		AppUtils.prepareTask();
		
		String[] configParams = new String[4];
		@SuppressWarnings("RedundantArrayCreation")
		Runnable[] runnables = new Runnable[]{null, null};

		
		try{
			Map<String, String> params = new HashMap<>();
			params.put("scope", "user");
			params.put("name", lastName + " " + firstName);
			params.put("company", company);
			String encodedPhoto = AppUtils.encodeImage(photo);
			// If the image cannot be encoded, no request is sent. OK closes the dialog and shows
			// the button again, so the user can take another selfie.
			if(encodedPhoto == null) {
				configParams[0] = getContext().getString(R.string.page_user_error_image);
				configParams[1] = getContext().getString(R.string.page_user_error_image_serialize);
				configParams[3] = getContext().getString(R.string.answer_ok);
				runnables[1] = () -> continueButton.setVisibility(View.VISIBLE);
			} else {
				params.put("image", encodedPhoto);
			}
			
			// The request is sent only when no image error was recorded above.
			if(configParams[0] == null) 
				AppUtils.sendRequest(AppUtils.encodeParams(params));
				
		} catch(Exception ex){
			AppUtils.logError(ex);
			
			// Retry performs a click on the continue button, which runs its listener even while
			// the button is hidden. That repeats validation and the whole upload.
			if(ex instanceof SocketException || ex instanceof SocketTimeoutException) {
				configParams[0] = getContext().getString(R.string.error_connection_failed);
				configParams[1] = getContext().getString(R.string.error_internet_down);
				configParams[2] = getContext().getString(R.string.answer_close);
				configParams[3] = getContext().getString(R.string.answer_retry);
				
				runnables[0] = UserDataPage::exitAfterConnectionError;
				runnables[1] = () -> clickView(continueButton);
			} else if(ex.getCause() != null && ex.getCause().equals(AppUtils.CONTEST_ERROR)){
				configParams[0] = getContext().getString(R.string.error_contest_message);
				configParams[1] = ex.getMessage();
				configParams[2] = null;
				configParams[3] = getContext().getString(R.string.answer_close);
				
				runnables[1] = UserDataPage::exitAfterContestError;
			} else {
				configParams[0] = getContext().getString(R.string.error_connection_failed);
				configParams[1] = getContext().getString(R.string.error_unknown);
				configParams[2] = null;
				configParams[3] = getContext().getString(R.string.answer_close);
				runnables[1] = UserDataPage::exitAfterUnknownError;
			}
		}
		
		// Dialogs and page changes must happen on the UI thread, so the result is handed over
		// through runOnUi.
		AppUtils.runOnUi(() -> showUploadResult(configParams, runnables));
	}
	
	@SuppressLint("InflateParams")
	private void showUploadResult(String[] configParams, Runnable[] runnables) {
		try{ 
			((MainActivity)getContext()).beginShowPage();
			if(configParams[0] != null) {
				new MessageDialog(getContext(), configParams[0], configParams[1]).withNegativeButton(configParams[2], runnables[0]).withPositiveButton(configParams[3], runnables[1]).withCancelable(false).display();
			} else {
				((MainActivity)getContext()).setCurrentPage(new InstructionsPage(getContext()));
			}
		} catch(Exception ex) {
			AppUtils.logError(ex);
		}
	}

	@SuppressWarnings({"FieldCanBeLocal", "SameReturnValue"})
	private static boolean onEditorAction(View continueButton, TextView v, int actionId, KeyEvent event) {
		if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_GO)) {
			try{
				continueButton.performClick();
			} catch(Exception ignored){}
			
			return true;
		}					
		return false;
	}

	private void setupViews(){
		try{
			// The layout is inflated only if it is not already present.
			if(findViewById(R.id.page_base) == null)
				addView(LayoutInflater.from(getContext()).inflate(R.layout.page_user_data, this, false));
			
			EditText lastNameEditBox = findViewById(R.id.page_user_last_name);
			EditText firstNameEditBox = findViewById(R.id.page_user_first_name);
			EditText companyEditBox = findViewById(R.id.page_user_company);
			View continueButton = findViewById(R.id.page_user_continue);
			companyEditBox.setOnEditorActionListener((v, actionId, event) -> onEditorAction(continueButton, v, actionId, event));
			
			findViewById(R.id.page_user_image).setOnClickListener(this::openCamera);
			
			continueButton.setOnClickListener(view -> submitForm(lastNameEditBox, firstNameEditBox, companyEditBox, continueButton, view));
		} catch(Exception ex){
			AppUtils.logError(ex);
		}
	}
	
	private void openCamera(final View imageView) {
		try{
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch(Exception ex){
				AppUtils.logError(ex);
			}
			if (photoFile == null) {
				// If no temporary file could be created, Retry clicks the image view again to
				// repeat the whole capture attempt.
				new MessageDialog(getContext(), getContext().getString(R.string.page_user_error_image), getContext().getString(R.string.page_user_error_creating_temp_file)).withNegativeText(getContext().getString(R.string.answer_cancel)).withPositiveButton(getContext().getString(R.string.answer_retry), () -> clickViewSafely(imageView)).display();
				return;
			}
			
			// The camera app receives a content URI from FileProvider instead of a plain file
			// path.
			Uri photoURI = FileProvider.getUriForFile(getContext(), "gr.dalmebex.huaweinewyear17.fileprovider", photoFile);
			
			final Intent getPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Below Lollipop, read and write access to the URI is granted to each activity that
			// can handle image capture. From Lollipop on, the framework carries EXTRA_OUTPUT along
			// with the intent's grant flags.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(getPhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
			    for (ResolveInfo resolveInfo : resInfoList) {
			        String packageName = resolveInfo.activityInfo.packageName;
			        getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    }
			}
			
			// With no camera activity to handle the intent, a dialog is shown instead of launching
			// it.
			if (getPhotoIntent.resolveActivity(getContext().getPackageManager()) != null) {
				getPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				
				// The activity is started with request code 1, the code
				// MainActivity.onActivityResult checks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					getPhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				((MainActivity)getContext()).startActivityForResult(getPhotoIntent, 1);
			} else {
				new MessageDialog(getContext(), getContext().getString(R.string.page_user_error_image), getContext().getString(R.string.page_user_error_no_intent)).withNegativeText(getContext().getString(R.string.answer_cancel)).withPositiveButton(getContext().getString(R.string.answer_retry), () -> clickViewQuietly(imageView)).display();
			}
		} catch(Exception ex) {
			AppUtils.logError(ex);
		}
	}
	
	/**
	 * The file is named "JPEG_" plus a yyyyMMdd_HHmmss timestamp and an underscore, followed by a
	 * random part from createTempFile and ".jpg", in the app's external Pictures directory.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File imageFile = File.createTempFile("JPEG_" + timeStamp + "_",  ".jpg",  getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
	    
	    // The path is saved before the camera starts, because the camera result itself is not used
	    // to find the image.
	    photoPath = imageFile.getAbsolutePath();
	    
	    return imageFile;
	}
	
	@SuppressWarnings("SameParameterValue")
	private static void clickViewQuietly(View view) {
		try{
			view.performClick();
		} catch(Exception ignored){
			
		}
	}

	private static void clickViewSafely(View view) {
		try{
			view.performClick();
		} catch(Exception ignored){
			
		}
	}
	
	@SuppressLint("RestrictedApi")
	private boolean decodePhoto() {
		try{
			BitmapFactory.Options photoSize = new BitmapFactory.Options();
			photoSize.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(photoPath, photoSize);
			int width = photoSize.outWidth;
			int height = photoSize.outHeight;
			int divider = Math.max(width / 480, height / 800);
			
			photoSize.inJustDecodeBounds = false;
			photoSize.inSampleSize = divider;
			photoSize.inPurgeable = true;
			photo = BitmapFactory.decodeFile(photoPath, photoSize);
			
			// The EXIF rotation is applied after decoding, so the stored bitmap is upright.
			int rotation = readExifRotation();
			
			photo = rotateBitmap(photo, rotation);
			
			return true;
		} catch(Exception ex) {
			AppUtils.logError(ex);
			// Retry clicks the image view to take the photo again.
			new MessageDialog(getContext(), getContext().getString(R.string.page_user_error_image), getContext().getString(R.string.page_user_error_creating_temp_file)).withNegativeText(getContext().getString(R.string.answer_cancel)).withPositiveButton(getContext().getString(R.string.answer_retry), this::triggerPhotoClick).display();
			return false;
		}
	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. A missing tag, any other
	 * orientation value or a read or parse failure gives 0.
	 */
	private static int readExifRotation() {
		int rotation = 0;
		
		try{
			ExifInterface exif = new ExifInterface(photoPath);
			String exifVal = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int orientation = (exifVal != null) ? Integer.parseInt(exifVal) : ExifInterface.ORIENTATION_NORMAL;
			if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rotation = 90;
			if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rotation = 180;
			if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rotation = 270;
		} catch(Exception ex){
			AppUtils.logError(ex);
		}
		return rotation;
	}

	private void triggerPhotoClick() {
		try{
			findViewById(R.id.page_user_image).performClick();
		} catch(Exception ignored){}
	}

	private static void exitAfterUnknownError() {
		ApplicationClass.exitApp();
	}
	
	private static void exitAfterContestError() {
		ApplicationClass.exitApp();
	}
	
	private static void exitAfterConnectionError() {
		ApplicationClass.exitApp();
	}
	
	/**
	 * Called by MainActivity after the camera returns OK. The bitmap is shown only if decoding
	 * succeeded, and it is also stored as the image view's tag.
	 */
	public void showPhoto() {
		try{
			if(decodePhoto()) {
				ImageView imageView = findViewById(R.id.page_user_image);
				imageView.setImageBitmap(photo);
				imageView.setTag(photo);
			}
		}catch(Exception ex){
			AppUtils.logError(ex);
		}
		
	}
}
