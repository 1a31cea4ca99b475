// Stand-in for the crop screen that com.android.camera.CropImageIntentBuilder's intent opens: with no
// user interaction, it cuts the largest centred region of the source image with the asked aspect
// ratio, scales it to the asked output size and writes it as JPEG to the output URI.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            Bitmap source = decode(intent.getData());
            // This stub never reads the noFaceDetection extra, while the library's crop screen
            // places its first crop box on a detected face unless noFaceDetection is true.
            Bitmap cropped = crop(source,
                    intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0),
                    intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0),
                    intent.getBooleanExtra("scale", true), intent.getBooleanExtra("scaleUpIfNeeded", false));
            OutputStream out = getContentResolver().openOutputStream(output);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "couldn't crop " + intent.getData(), e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + source);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    static Bitmap crop(Bitmap source, int aspectX, int aspectY, int outputX, int outputY,
                       boolean scale, boolean scaleUpIfNeeded) {
        int w = source.getWidth();
        int h = source.getHeight();
        Rect region = new Rect(0, 0, w, h);
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                int cw = (int) ((long) h * aspectX / aspectY);
                region.set((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
            } else {
                int ch = (int) ((long) w * aspectY / aspectX);
                region.set(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
            }
        }
        int outW = region.width();
        int outH = region.height();
        if (scale && outputX > 0 && outputY > 0
                && (scaleUpIfNeeded || (outputX <= outW && outputY <= outH))) {
            outW = outputX;
            outH = outputY;
        }
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(out).drawBitmap(source, region, new Rect(0, 0, outW, outH), null);
        return out;
    }
}
