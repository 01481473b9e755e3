// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity of Android Image Cropper (not served).
// It is not the real library and has no crop window of its own: it asks for an image (ACTION_GET_CONTENT, image/*),
// crops it to the largest centred square, writes that as a JPEG file in the app's cache dir and returns it. Results:
// RESULT_OK with the file Uri, CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error when the image cannot be read or
// written, RESULT_CANCELED when the user cancels the pick.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the pick is already on its way back, so it is not asked for again.
        if (savedInstanceState == null) {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        try {
            if (data == null || data.getData() == null) {
                throw new IOException("No image was picked");
            }
            File croppedFile = cropToSquare(data.getData());
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(croppedFile), null));
            setResult(RESULT_OK, result);
        } catch (IOException | SecurityException e) {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null, e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private File cropToSquare(Uri imageUri) throws IOException {
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            image = BitmapFactory.decodeStream(in);
        }
        if (image == null) {
            throw new IOException("Not an image: " + imageUri);
        }
        int side = Math.min(image.getWidth(), image.getHeight());
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);

        File croppedFile = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream out = new FileOutputStream(croppedFile)) {
            if (!square.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Could not write " + croppedFile);
            }
        }
        return croppedFile;
    }
}
