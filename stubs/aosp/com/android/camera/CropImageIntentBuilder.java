// Stand-in for com.android.camera.CropImageIntentBuilder (the AOSP-derived image crop library):
// builds the intent of the crop screen below (CropImage), with the members the app calls.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
    private final int mAspectX;
    private final int mAspectY;
    private final int mOutputX;
    private final int mOutputY;
    private final Uri mSaveOutput;
    private boolean mDoFaceDetection = true;
    private boolean mScaleUpIfNeeded;
    private boolean mScale = true;
    private Uri mSourceImage;

    public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveOutput) {
        mAspectX = aspectX;
        mAspectY = aspectY;
        mOutputX = outputX;
        mOutputY = outputY;
        mSaveOutput = saveOutput;
    }

    public CropImageIntentBuilder setDoFaceDetection(boolean doFaceDetection) {
        mDoFaceDetection = doFaceDetection;
        return this;
    }

    public CropImageIntentBuilder setScaleUpIfNeeded(boolean scaleUpIfNeeded) {
        mScaleUpIfNeeded = scaleUpIfNeeded;
        return this;
    }

    public CropImageIntentBuilder setScale(boolean scale) {
        mScale = scale;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        mSourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(mSourceImage);
        intent.putExtra("aspectX", mAspectX);
        intent.putExtra("aspectY", mAspectY);
        intent.putExtra("outputX", mOutputX);
        intent.putExtra("outputY", mOutputY);
        intent.putExtra("scale", mScale);
        intent.putExtra("scaleUpIfNeeded", mScaleUpIfNeeded);
        // CropImage in these stubs never reads this extra, so setDoFaceDetection has no effect
        // here.
        intent.putExtra("noFaceDetection", !mDoFaceDetection);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveOutput);
        return intent;
    }
}
