/*
 * Shows a two-row dialog for getting a picture: take a new photo with the camera, or pick an
 * existing image. Either choice goes through onActivityResult into doCrop, which starts a crop
 * activity that writes to a new file. When the crop returns, that file is read again, turned
 * upright using its EXIF orientation and compressed to JPEG bytes. mAction then decides where the
 * bytes go: the user's or guest's avatar, the current group's cover, or the host activity's
 * listener. mImageUri, mCropImageUrl and mAction carry state between these steps and are saved in
 * the instance state so a recreated fragment can finish the flow.
 */
package com.belvomex.hubapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.camera.CropImageIntentBuilder;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.helper.ImageHelper;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

public class PickerDialogFragment extends DialogFragment {

	/**
	 * These three codes tell onActivityResult which step returned: capture, pick, or crop.
	 */
	protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	protected static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 201;
	protected static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 202;
	/**
	 * getOutputMediaFileUri builds a file only for this type and returns null for any other.
	 */
	protected static final int MEDIA_TYPE_IMAGE = 1;
	
	public static final String DIALOG_PICKER = "picker";
	
	private static final String TAG = "PickerDialogFragment";
	/**
	 * Keys for the saved-state bundle written in onSaveInstanceState.
	 */
	private static final String IMAGE_URL = "com.belvomex.hubapp.intent.IMAGE_URL";
	private static final String CROP_IMAGE_URL = "com.belvomex.hubapp.intent.CROP_IMAGE_URL";
	private static final String ACTION_STATE = "com.belvomex.hubapp.intent.ACTION_STATE";
	
    private ArrayAdapter<String> mAdapter;
	private ListView mList;
	private ProgressBar mProgress;
	/**
	 * Source image for the crop: the camera's output file, or the content URI of a picked image.
	 */
	private Uri mImageUri;
	/**
	 * Crop output file, read back once the crop result arrives.
	 */
	private Uri mCropImageUrl;
	/**
	 * Chooses the dialog title and where the final bytes go; -1 means no known action.
	 */
	private int mAction;
	/**
	 * Crop output size defaults to 320 by 320 unless the arguments give cropWidth or cropHeight.
	 */
	private int mCropWidth = 320;
	private int mCropHeight = 320;
	
	/**
	 * Set only when the host activity implements OnImageSelectedListener; otherwise it stays null.
	 */
	private OnImageSelectedListener mListener;
	
	@Inject Session mSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resetting to -1 means a missing "action" argument falls through to the generic title and
		// the listener branch.
		mAction = -1;

		// Arguments must have been set before the dialog is shown, since containsKey is called on
		// this bundle with no null check.
		final Bundle args = super.getArguments();
		if (args.containsKey("action")) {
            mAction = args.getInt("action");
        } 
		if (args.containsKey("cropWidth")) {
            mCropWidth =args.getInt("cropWidth");
        } 
		if (args.containsKey("cropHeight")) {
            mCropHeight = args.getInt("cropHeight");
        } 
		
        
        // Restoring both URIs lets a result that arrives after the fragment is recreated still
        // find the source and crop files.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey(IMAGE_URL)) {
        		mImageUri = Uri.parse(savedInstanceState.getString(IMAGE_URL));
	    	}
	    	if (savedInstanceState.containsKey(CROP_IMAGE_URL)) {
	    		mCropImageUrl = Uri.parse(savedInstanceState.getString(CROP_IMAGE_URL));
	    	}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mAction is restored from this key in onCreateView, not in onCreate.
		outState.putInt(ACTION_STATE, mAction);
		if (mImageUri != null) {
			outState.putString(IMAGE_URL, mImageUri.toString());
		}
		if (mCropImageUrl != null) {
			outState.putString(CROP_IMAGE_URL, mCropImageUrl.toString());
		}
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HubApplication) activity.getApplication()).inject(this);
        if (activity instanceof OnImageSelectedListener) {
        	mListener = (OnImageSelectedListener) activity;
        }
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
	    // A saved action replaces whatever onCreate read from the arguments.
	    if (savedInstanceState != null) {
	    	if (savedInstanceState.containsKey(ACTION_STATE)) {
	    		mAction = savedInstanceState.getInt(ACTION_STATE);
	    	}
	    }
	    
		View v = inflater.inflate(R.layout.dialog_picker, container, false);
		
		switch (mAction) {
		case Constants.AVATAR_IMAGE_REQUEST:
			getDialog().setTitle(R.string.title_set_profile_image);
			break;
		case Constants.COVER_IMAGE_REQUEST:
			getDialog().setTitle(R.string.title_set_cover_image);
			break;
		default:
			getDialog().setTitle(R.string.title_add_photo);
		}
		
		// Rows are added at the end of onCreateView, so positions 0 and 1 in the click handler
		// match the take-photo and choose-photo entries.
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);
		
		mProgress = (ProgressBar)v.findViewById(android.R.id.empty);
		mList = (ListView)v.findViewById(android.R.id.list);
		mList.setAdapter(mAdapter);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch(position) {
				case 0:
					//Launch camera
					mImageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					i.putExtra(MediaStore.EXTRA_OUTPUT,mImageUri);
					startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
					break;
				case 1:
					//Pick image
			    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			    	intent.setType("image/*");
			    	startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
					break;
				}
			}
    	});
		
  
    	mAdapter.add(getString(R.string.menu_picker_take_photo));
    	mAdapter.add(getString(R.string.menu_picker_choose_photo));
        
        return v;
	}
	


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Cancelled or failed results are ignored, and the dialog stays open.
	    if (resultCode == Activity.RESULT_OK) {
	        switch (requestCode) {
	        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
	            doCrop();
	            break;
	        case PICK_IMAGE_ACTIVITY_REQUEST_CODE:
            	//crop image
	        	mImageUri = data.getData();
	            doCrop();
	            break;
	        case CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The list is hidden and the progress bar shown while the cropped file is decoded.
                mList.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
	        	if (mCropImageUrl != null) {
                	try{
                		// Correct orientation based on EXIF
		                InputStream is = getActivity().getContentResolver().openInputStream(mCropImageUrl);
		                // Only the first 16 bytes, taken with one read call, are passed to
		                // ImageHelper.getOrientation. Its result is then used as the rotation in
		                // degrees.
		                byte[] exif = new byte[16];
		                try {
		                	is.read(exif);
		                } finally {
		                	is.close();
		                }
		                int rotation = ImageHelper.getOrientation(exif);
		                Log.d(TAG, "rotation: " + rotation);
		                Matrix matrix = new Matrix();
		                matrix.preRotate(rotation);
		                
			            // A second stream is opened because the first one has been read from and
			            // closed.
			            InputStream bitmapStream = getActivity().getContentResolver().openInputStream(mCropImageUrl);
			            Bitmap scaledBitmap;
			            try {
			            	scaledBitmap = BitmapFactory.decodeStream(bitmapStream);
			            } finally {
			            	bitmapStream.close();
			            }
			           
		                // The matrix rotates the whole bitmap, for example turning 320x240 into
		                // 240x320 at 90 degrees. The last argument turns on filtering.
		                Bitmap bm = Bitmap.createBitmap(
		                		scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), 
		                		matrix, true);
			            
			            ByteArrayOutputStream stream = new ByteArrayOutputStream();
			            // The JPEG is compressed at quality 80. Each branch below calls
			            // toByteArray, which returns the compressed bytes.
			            bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			            if (mAction == Constants.AVATAR_IMAGE_REQUEST) {
			            	User u = mSession.getUser();
			            	if (u != null) {
			            		u.updateAvatar(stream.toByteArray());
			            	} else {
			            		// When no user is signed in, the avatar is stored as the guest
			            		// avatar on the session.
			            		mSession.setGuestAvatar(stream.toByteArray());
			            	}
			            	
			            } else if (mAction == Constants.COVER_IMAGE_REQUEST) {
			            	Group g = mSession.getCurrentGroup();
			            	// With no current group, nothing is stored, but the dialog is still
			            	// dismissed below.
			            	if (g != null)
			            	g.updateCoverImage(stream.toByteArray());
			            } else if (mListener != null) {
			            	mListener.onImageSelected(stream.toByteArray(), mAction);
			            } else {
			            	// Any other action with no listener only shows an error note.
			            	Crouton.showText(getActivity(), R.string.note_error_could_not_save_photo, Style.ALERT);
			            }
			            // The dismiss is skipped on an IOException, leaving the dialog open with
			            // the error shown.
			            getDialog().dismiss();
	                } catch (IOException e) {
	                	Crouton.showText(getActivity(), e.getLocalizedMessage(), Style.ALERT);
	        			Log.e(TAG, e.getMessage());
	        		}
	        	}
	            break;
	        }
	        
	    }
	}

	/**
	 * Returns a file URI under the app's external Pictures directory, in a "Hub" subfolder, named
	 * IMG_ plus a date_time stamp and .jpg. It returns null if the folder cannot be created or the
	 * type is not MEDIA_TYPE_IMAGE.
	 */
	private Uri getOutputMediaFileUri(int type){
		Uri ret = null;
        File mediaStorageDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Hub");
        
        
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.e(TAG, "unable to create photo storage directory");
                return ret;
            }
        }

	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MEDIA_TYPE_IMAGE){
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            		"IMG_"+ timeStamp + ".jpg");
        
            // Let the media scanner know about the new file
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(mediaFile);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
        
            ret = Uri.fromFile(mediaFile);
        }
        return ret;

	}
	
	/**
	 * Each crop gets its own new output file. The output size and the aspect ratio both come from
	 * mCropWidth and mCropHeight, and smaller images are scaled up to fill it.
	 */
	private void doCrop() {
		mCropImageUrl = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		
		CropImageIntentBuilder cropIntent = new CropImageIntentBuilder(mCropWidth, mCropHeight,		
			mCropWidth,mCropHeight, mCropImageUrl);
		cropIntent.setDoFaceDetection(false);
		cropIntent.setScaleUpIfNeeded(true);
		cropIntent.setScale(true);
		cropIntent.setSourceImage(mImageUri);
		startActivityForResult(cropIntent.getIntent(getActivity()), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Receives the final JPEG bytes together with the mAction value that was in effect.
	 */
	public interface OnImageSelectedListener {
		public void onImageSelected(byte[] bytes, int action);
	}
}
