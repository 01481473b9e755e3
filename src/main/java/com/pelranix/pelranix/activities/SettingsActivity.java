package com.pelranix.pelranix.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.UserRole;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.WebClient;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

/**
 * This activity is the way a student should go in order to update any information about his account.
 * Most of this information is going to be hidden if he signed up via the Google API.
 */
public class SettingsActivity extends PelraNixBaseActivity
{
    //A reference to the SharedPreferences holding the user's information.
    public SharedPreferences settings;

    //UI elements that are referenced and will change as the user updates their information.
    private SimpleDraweeView profilePicture;
    private TextView textViewUserName;
    private TextView textViewEmail;
    private TextView textViewRole;

    private Uri profilePictureUri;
    private String pictureURL;


    /**
     * This method is called upon for initializing the activity.
     * @param savedInstanceState The Bundle object passed from the system.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initializeConnectionSnackbar();

        //Access the user preferences shared preference object.
        settings = getSharedPreferences("PelraNix", Context.MODE_PRIVATE);

        profilePicture = findViewById(R.id.profilePicture);
        textViewUserName = findViewById(R.id.usernameTextView);
        textViewEmail = findViewById(R.id.emailTextView);
        textViewRole = findViewById(R.id.roleTextView);

        //Read the user's information from the preferences file.
        String roleSetting = settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());
        // This capitalises the first letter only, so "student" becomes "Student". The stored role
        // must be at least one character long, or substring throws.
        String role = roleSetting.substring(0, 1).toUpperCase() + roleSetting.substring(1);
        String email = settings.getString("userEmail", null);
        String firstName = settings.getString("usersName", null);
        String lastName = settings.getString("usersLastName", null);
        String pictureURL = settings.getString("userPicture", null);

        // Null, empty and the "NOT_SET" marker all mean there is no picture, so the bundled
        // placeholder is shown instead.
        if(pictureURL != null && !pictureURL.isEmpty() && !pictureURL.equals("NOT_SET")) {
            profilePicture.setImageURI(pictureURL);
        } else {
            profilePicture.setActualImageResource(R.drawable.profile);
        }
        //Update the UI with the user's information.
        textViewUserName.setText(firstName +" "+lastName);
        textViewRole.setText(role);
        textViewEmail.setText(email);

        // Accounts from Google get the whole button list hidden. Other accounts may get a push
        // notification row added to it.
        boolean isFromGoogle = getSharedPreferences("PelraNix", Context.MODE_PRIVATE).getBoolean("isFromGoogle", false);

        LinearLayout buttonList = findViewById(R.id.settingButtonLinearLayout);
        if (!isFromGoogle)
        {
            addPushNotificationButton();
        } else {
            buttonList.setVisibility(View.GONE);
        }
    }

    /**
     * The method called when this activity resumes from another activity.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * This method opens the image cropper so the user can pick a new profile picture, if the
     * storage permission is granted.
     */
    private void handleChangeImage()
    {
        if (UtilityFunctions.getInstance().checkForWriteExternalStoragePermission(this)) {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
        }

    }

    /**
     * This method is called up when the user makes a choice in a permissions request dialog. It handles
     * the choice and reports it to the Shared Preferences file if the user checked the "Never ask again" box.
     * @param requestCode The code that was used when requesting the permission.
     * @param permissions The permissions that were requested and decided upon.
     * @param grantResults The results of the user's decisions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Only request code 5 is handled here. Every other code goes to the superclass.
            case 5:
                // Before API level M there is no runtime permission check, so nothing is done.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {
                        // Granting the permission clears the "don't ask again" flag and reopens
                        // the cropper immediately.
                        settings.edit().putBoolean("WRITE_EXTERNAL_PERMISSION_REJECTED_AND_DO_NOT_SHOW_CLICKED", false).apply();
                        handleChangeImage();

                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {

                        settings.edit().putBoolean("WRITE_EXTERNAL_PERMISSION_REJECTED_AND_DO_NOT_SHOW_CLICKED", true).apply();
                    }

                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * This method handles the result of the after the image is selected and checks for errors to abort in case
     * of any.
     * @param requestCode Used to identify the activity or fragment that initiated the request.
     * @param resultCode  Used to identify the works of the two activities.
     * @param data        The intent passed between activities.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK)
            {
                // Only the path part of the cropped image URI is kept, because
                // sendChangePhotoRequest opens it as a file.
                profilePictureUri = Uri.parse(result.getUri().getPath());
                CCLogger.log_i("Profile picture URI obtained");


            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                CCLogger.log_e("Error when getting cropped image: " + result.getError().toString());
            }
        }
        // This runs for every activity result, not just crop results. It uploads only while
        // profilePictureUri is set, which a crop sets and each upload attempt clears.
        sendChangePhotoRequest();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
         OnClick Methods
     */

    /**
     * Return back to the previous activity.
     *
     * @param view The View passed from the screen when selected on.
     */
    @SuppressWarnings("unused")
    public void onClickBack(View view)
    {
        finish();
    }

    /**
     * This method is called up when the User wants to change his or her password. It starts the previously
     * created activity for the task at hand.
     * @param view The view of the activity when selected on.
     */
    @SuppressWarnings("unused")
    public void onClickPassword(View view)
    {
        Intent changePasswordIntent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
        startActivity(changePasswordIntent);
    }

    /**
     * This method is called up when the User wants change his or her name. However this feature
     * has not yet been implemented.
     * @param view The view of the activity when selected on.
     */
    public void onClickName(View view)
    {

    }

    /**
     * This method is called up when the User wants to change his or her email. However this feature
     * has not yet been implemented.
     * @param view The view of the activity when selected on.
     */
    @SuppressWarnings("unused")
    public void onClickEmail(View view)
    {

    }

    /**
     * This method is called up when the user wants to change his or her subscription.
     * @param view The view of the activity when selected.
     */
    @SuppressWarnings("unused")
    public void onClickSubscription(View view)
    {
        Intent subscriptionIntent = new Intent(SettingsActivity.this, SubscriptionActivity.class);
        startActivity(subscriptionIntent);
    }

    /**
     * This method is called up in order to delete the account of the user that is currently signed in.
     * @param view The view of the activity when it is selected on.
     */
    @SuppressWarnings("unused")
    public void onClickDeleteAccount(View view)
    {
        Intent deleteAccountIntent = new Intent(SettingsActivity.this, DeleteAccountActivity.class);
        startActivity(deleteAccountIntent);
    }

    /**
     * This method is called up when the user wants to choose an image. It opens the image cropper;
     * the upload happens once the cropped image is returned.
     * @param view The view of the activity when it is selected.
     */
    @SuppressWarnings("unused")
    public void onClickImage(View view)
    {
        handleChangeImage();
    }
    private int convertDpToPx(int dp)
    {
        float density = getResources().getDisplayMetrics().density;

        // Adding 0.5 rounds to the nearest pixel. For example, 20dp at density 2.625 gives 52.5 +
        // 0.5 = 53px.
        return (int) (dp * density + 0.5f);

    }

    private void addPushNotificationButton()
    {
        // The row is added only while notifications are turned off for this app.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled())
        {
            LinearLayout buttonList = findViewById(R.id.settingButtonLinearLayout);

            // The intent extra is checked here as well as the stored isFromGoogle preference.
            if (getIntent().getBooleanExtra("isFromGoogle", false)) {
                buttonList.setVisibility(View.GONE);
            }
            else {
                TextView notification = new TextView(this);
                notification.setText("Push notifications");
                notification.setTextSize(16);
                notification.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                notification.setGravity(Gravity.CENTER);

                LinearLayout notifFrameLayout = new LinearLayout(this);
                LinearLayout.LayoutParams notifFrameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                notifFrameLayout.addView(notification);
                int padding = convertDpToPx(20);
                notifFrameLayout.setPadding(padding, padding, padding, padding);
                notifFrameLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        // "app_package" and "app_uid" are read by older Android versions, while
                        // EXTRA_APP_PACKAGE is used from API 26 on. Both are set so the screen
                        // opens on either.
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        startActivity(intent);
                    }
                });
                // Index 2 places the row after the first two children, and the list must already
                // hold at least two. The divider goes at index 3, directly below the row.
                buttonList.addView(notifFrameLayout, 2, notifFrameLayoutParams);


                View divider = new View(this);
                divider.setBackgroundResource(R.color.colorDarkGray);

                ViewGroup.LayoutParams dividerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A height of 1dp replaces the WRAP_CONTENT height passed to the constructor.
                dividerLayoutParams.height = convertDpToPx(1);
                divider.setLayoutParams(dividerLayoutParams);

                buttonList.addView(divider, 3);
            }
        }
    }


    /**
     * This method sends a server POST request to change the picture of the user on the server. However,
     * the method will get terminated if the image file was unable to be read from the device storage.
     */
    private void sendChangePhotoRequest()
    {
        // The file name is "ProfilePicture", then a random number from 0 to 99,999,999, then the
        // absolute value of the email's hash. For example, 42 and a hash of -1234 give
        // "ProfilePicture421234".
        final String pictureName = "ProfilePicture" + (String.valueOf(new Random().nextInt(100000000)) + String.valueOf(Math.abs(textViewEmail.getText().toString().hashCode())));



        // Nothing is uploaded unless a crop produced a file path.
        if (profilePictureUri != null && profilePictureUri.getPath() != null)
        {
            final File pictureFile = new File(profilePictureUri.getPath());
            profilePictureUri = null;

            String contentType = UtilityFunctions.getInstance().getFileContentType(pictureFile);
            CCLogger.log_d("sendUploadPhotoRequest: lagarto name: "+pictureName);

            try
            {
                //Verify file exists and has an existent content type.
                if (!pictureFile.exists() || contentType == null)
                {
                    Toast.makeText(this, R.string.error_message_retrieve_image, Toast.LENGTH_SHORT).show();

                    return;
                }
            } catch (SecurityException e)
            {
                CCLogger.log_e("Read access to file was denied. Error: " + e.fillInStackTrace());

                return;
            }
            CCLogger.log_d("sendUploadPhotoRequest: lagarto: pictureFile "+pictureFile);
            RequestParams requestParams = new RequestParams();

            try
            {
                // The uploaded file name is the generated name plus the extension taken from the
                // cropped file.
                requestParams.put("picture", pictureFile, contentType, (pictureName + UtilityFunctions.getInstance().getFileExtension(pictureFile)));
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

            //Make the POST request to change the picture.
            WebClient.getInstance().sendChangeProfilePictureRequest(this, requestParams, profilePicture, null);
        }
    }
}
