package com.pelranix.pelranix.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.databinding.ActivityChooseProfilePictureBinding;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.WebClient;
import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

/**
 * An activity allowing the user to upload or change a profile picture.
 */
public class ChooseProfilePictureActivity extends PelraNixBaseActivity {

    private Uri profilePictureUri;
    private ActivityChooseProfilePictureBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding to main activity design
        binding = DataBindingUtil.setContentView(this, R.layout.activity_choose_profile_picture);
    }

    /**
     * Called when the profile picture is clicked.
     */
    public void onClickPicture(View view) {
        handleChangeImage();
    }

    private void handleChangeImage() {
        // The cropper opens only when the check passes; otherwise onRequestPermissionsResult with
        // request code 5 calls this method again.
        if (UtilityFunctions.getInstance().checkForWriteExternalStoragePermission(this))
            // Storage permission is available, open the image cropper
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Result of the write external storage permission request (Marshmallow and above)
        if (requestCode == 5
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            SharedPreferences settings = getSharedPreferences("PelraNix", MODE_PRIVATE);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                settings.edit().putBoolean("WRITE_EXTERNAL_PERMISSION_REJECTED_AND_DO_NOT_SHOW_CLICKED", false).apply();
                // Calling again re-runs the check, which now passes, so the cropper opens without
                // another tap.
                handleChangeImage();

            } else {
                // After a denial, a false rationale result means the user chose not to be asked
                // again, so that choice is stored.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    // Permission refused and clicked "Do not show again" - remember that
                    settings.edit().putBoolean("WRITE_EXTERNAL_PERMISSION_REJECTED_AND_DO_NOT_SHOW_CLICKED", true).apply();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // Only a successful crop changes the stored path and the upload button's look; a
            // cancelled or failed crop leaves both as they were.
            if (resultCode == RESULT_OK) {
                // Finished cropping successfully
                profilePictureUri = Uri.parse(result.getUri().getPath());
                // The Uri holds just the cropped file's path with no scheme, so
                // sendChangePhotoRequest can open it directly as a File.
                binding.profilePicture.setImageURI(profilePictureUri);

                // Enable the upload button
                binding.buttonUpload.setEnabled(true);
                binding.buttonUpload.setAlpha(1f);
                binding.buttonUpload.setBackground(getDrawable(R.drawable.login_buttons));
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // There was some error while cropping
                CCLogger.log_e("Error when getting cropped image: " + result.getError().toString());
            }
        }
        // super is called for every request code, so results this activity does not handle still
        // reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the upload button is clicked - uploads the photo to the server.
     */
    public void onClickUploadPhoto(View view) {
        sendChangePhotoRequest(true);
    }

    /**
     * Called when the user clicks "continue without photo".
     */
    public void onClickContinueWithoutPhoto(View view) {
        sendChangePhotoRequest(false);
    }

    /**
     * Sends a request to the server to change the profile photo.
     * @param shouldIncludeProfilePhoto True if the file should be uploaded, false if not.
     */
    private void sendChangePhotoRequest(boolean shouldIncludeProfilePhoto) {

        // Check connection state
        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {

            RequestParams requestParams = new RequestParams();

            // The name is "ProfilePicture" plus a number from 0 to 99,999,999, e.g.
            // "ProfilePicture4213", with the file's extension appended.
            if (shouldIncludeProfilePhoto) {
                // Random file name
                String fileName = "ProfilePicture" + (new Random()).nextInt(100000000);

                // Check profile picture
                if (profilePictureUri != null && profilePictureUri.getPath() != null) {
                    // If no crop has succeeded, the request still goes out with empty params, as
                    // with continuing without a photo.
                    File profilePicture = new File(profilePictureUri.getPath());
                    String fileContentType = UtilityFunctions.getInstance().getFileContentType(profilePicture);

                    // Make sure there is a profile picture and it's readable
                    try {
                        // exists() can throw SecurityException. Either early return leaves the
                        // spinner hidden and sends nothing.
                        if (!profilePicture.exists() || fileContentType == null) {
                            // There was a problem retrieving the profile image
                            Toast.makeText(this, R.string.error_message_retrieve_image, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (SecurityException ex) {
                        // The app tried to access the file but the access was denied
                        CCLogger.log_e("Read access to file was denied. Error: "+ex.fillInStackTrace());
                        return;
                    }
                    try {
                        requestParams.put("picture", profilePicture, fileContentType, fileName + UtilityFunctions.getInstance().getFileExtension(profilePicture));

                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Show progress bar
            showProgressSpinner();

            WebClient.getInstance().sendChangeProfilePictureRequest(this, requestParams, null, binding.progressBar);
        } else
            UtilityFunctions.getInstance().showConnectionErrorDialog(this);
    }
}
