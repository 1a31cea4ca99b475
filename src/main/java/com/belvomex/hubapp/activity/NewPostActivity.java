package com.belvomex.hubapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.fragment.PickerDialogFragment;
import com.belvomex.hubapp.helper.ImageHelper;
import com.belvomex.hubapp.service.PhotoPostUploadService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Screen which allows user to enter a message to be posted to the group
 */
public class NewPostActivity extends BaseFragmentActivity implements PickerDialogFragment.OnImageSelectedListener {
	//--------------=============== Constants ===============--------------
	private static final String TAG = "NewPostActivity";

	// Activity request codes
	private static final int ADD_PHOTO_REQUEST_CODE = 1;
	
	//--------------=============== Member Fields ===============--------------
	@Inject Session mSession;

	private HubApplication mApp;

	// Message text entry
	private EditText mTextView;
	
	// Image selected
	private ImageView mImageView;
	
	// Image bytes tracked in memory
	private byte[] mSavedImageBytes;
	
	//--------------=============== Lifecycle methods ===============--------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (HubApplication)getApplication();
		
		setContentView(R.layout.dialog_new_post);
		
		// Find views
		mTextView = (EditText) findViewById(R.id.text);
		mImageView = (ImageView) findViewById(R.id.image);
		
		getSupportActionBar().setTitle(R.string.title_new_post);
		getSupportActionBar().setSubtitle(mSession.getCurrentGroup().getName());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Display soft-keyboard
		mTextView.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.new_post, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.menu_add:
			savePost();
			break;
		case R.id.menu_photo:
			launchPhotoPicker();
			break;
		default:
			return false;
		}
		return true;
	}
	
	//--------------=============== Logic methods ===============--------------

	/**
	 * Method called by menu_photo menu item click event handler above.
	 */
	public void launchPhotoPicker() {
		mApp.getMixPanel().track("a-post: camera button pressed", null);

		// Create and show the dialog, replacing any previous one
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("picker");
		if (prev != null) {
			ft.remove(prev);
		}
		
		// Ask the picker for the image bytes, cropped to 640x640.
		DialogFragment mDialog = new PickerDialogFragment();
		Bundle args = new Bundle();
		// onImageSelected only accepts results with this same action value, 1.
		args.putInt("action", 1);
		args.putInt("cropWidth", 640);
		args.putInt("cropHeight", 640);
		mDialog.setArguments(args);
		mDialog.show(ft, "picker");
	}

	/**
	 * Method called by menu_add menu item click event handler above.
	 */
	public void savePost() {
		// Clear the error and disable the text view
		mTextView.setError(null);
		// Disabled so the post cannot be edited while it is being saved. Only the empty-post error
		// and failed photo upload paths enable it again.
		mTextView.setEnabled(false);

		String text = null;
		if (mTextView.getText() != null) {
			text = mTextView.getText().toString();
		}

		// When posting without an image, the current Group creates the post.
		// In order to handle photos, we need to temporarily save the
		// bytes to file and use the PhotoPostUploadService to upload the file.
		if (TextUtils.isEmpty(text) && mSavedImageBytes == null) {
			// Show the error
			mTextView.setError(getString(R.string.new_post_empty_text_error));
			mTextView.setEnabled(true);
		} else {
			// Post message with optional image
			if (mSavedImageBytes != null) {
				// A random UUID gives each upload its own file in private app storage. Only the
				// name is sent to the service.
				String fileName = UUID.randomUUID().toString();

				FileOutputStream outputStream = null;

				try {
					// Save to local file
					outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
					outputStream.write(mSavedImageBytes);
					
					// Track the new photo post
					mApp.getTracker().trackNewPost(!TextUtils.isEmpty(text), true);

					// Hand the upload to the background service
					Intent intent = new Intent(getApplicationContext(), PhotoPostUploadService.class);
					intent.putExtra("text", text);
					intent.putExtra("fileName", fileName);

                    startService(intent);

					// Notify user that post will be submitted in the background
					Toast.makeText(this, getString(R.string.post_background_upload), Toast.LENGTH_LONG).show();

				} catch (Exception ex) {
					// Any failure while writing the file or starting the service is logged and shown
					// to the user. The activity stays open so the post is not lost.
					Log.w(TAG, "Couldn't prepare photo upload", ex);
					mTextView.setEnabled(true);
					Toast.makeText(this, getString(R.string.note_error_could_not_save_photo), Toast.LENGTH_LONG).show();
					return;
				} finally {
					if (outputStream != null) {
						try {
							// A failure while closing is ignored.
							outputStream.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				// Track the new text post
				mApp.getTracker().trackNewPost(true, false);
				
				// Create the post
				Group group = mSession.getCurrentGroup();
				group.createPost(text);
			}
			
			// The screen closes after either posting path, but not after the empty-post error
			// or a failed photo upload preparation.
			finish();
		}
		
	}

	/**
	 * Method called when an image is captured with the camera or selected in
	 * the photo picker dialog.
	 */
	@Override
	public void onImageSelected(byte[] imageBytes, int action) {
		// Must match the "action" value sent in launchPhotoPicker. Canceled, missing or empty
		// results leave any earlier image in place.
		if (action != 1 || imageBytes == null || imageBytes.length == 0) {
			// Canceled? Action not completed? No image?
			return;
		}
		
		// Generate downsampled image to show in the preview
		Point size = ImageHelper.getScreenSize(getWindowManager());
		// The preview is decoded square to the screen's shorter side. For example, a 720x1280
		// screen gives a 720x720 target.
		int width = Math.min(size.x, size.y);
		Bitmap previewImage = ImageHelper.decodeSampledBitmapFromByteArray(imageBytes, width, width);
		mImageView.setImageBitmap(previewImage);
		
		// Track bytes in memory
		mSavedImageBytes = imageBytes;
		
		// Remove picker dialog if necessary
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment f = (DialogFragment) fm.findFragmentByTag("picker");
		if (f != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(f);
			// The picker result can arrive after the activity's state is saved, and a plain commit
			// would throw then.
			ft.commitAllowingStateLoss();
		}
		
		// Toggle soft-keyboard for user to enter text to describe picture
		mTextView.requestFocus();
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
}
