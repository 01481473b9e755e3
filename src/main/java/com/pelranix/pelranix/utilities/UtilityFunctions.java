/*
 * Collects app-wide helpers behind one eagerly created singleton: fixed-pattern UTC date strings,
 * file and MIME lookups, connectivity checks, text input filters, view animations, dialogs and
 * snackbars, and builders for the RequestParams bodies that WebClient sends. Most methods keep no
 * fields of their own and share state through keys in the "PelraNix" SharedPreferences file, such
 * as userRole, userId, userAccessToken and TEST_MODE. As a result, the role and connection checks
 * here reflect whatever saveValuesToCache, the clear methods and other writers last stored. A few
 * static fields hold state shared across screens: the push-token send guard and the test
 * invitation popup. Test teardown runs through handleTestEndingState, which resets the test flags,
 * restores the saved interruption filter, notifies the server or disconnects Pusher and Socket.IO,
 * and leaves lock-task mode.
 */
package com.pelranix.pelranix.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pelranix.pelranix.PelraNixApplication;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.StudentTestInviteActivity;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.models.Class;
import com.pelranix.pelranix.models.User;
import com.pelranix.pelranix.utilities.errortypes.ErrorType;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityFunctions {


    /**
     * One eager instance. Most of the state it works on lives in the "PelraNix" SharedPreferences
     * file, not in fields.
     */
    public static synchronized UtilityFunctions getInstance() {
        return ourInstance;
    }

    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Built during class initialisation, so getInstance never returns null and never constructs a
     * second object.
     */
    private static final UtilityFunctions ourInstance = new UtilityFunctions();
    /**
     * Guard shared by every caller of sendUserPushTokenUpdatePostRequest: it is set to true before
     * the POST is queued and set back to false only in the handler's onFinish. While it is true,
     * further send attempts are dropped, although the token is still stored locally.
     */
    private static boolean isSendingPushToken = false;
    private String blockCharacterSet = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm";

    private UtilityFunctions() {}

    /**
     * Copies each element in index order. Non-string elements are turned into their string form by
     * optString, so [5, "a"] becomes ["5", "a"]. An empty array gives an empty list.
     */
    public ArrayList<String> jsonArrayToArrayList(JSONArray jsonArray) {
        ArrayList<String> arrayList = new ArrayList<String>();
        for (int i=0; i<jsonArray.length(); i++) {
            arrayList.add(jsonArray.optString(i));
        }
        return arrayList;
    }

    /**
     * Picks a starting brightness in the 0..1 range that window attributes use. The default is 1.
     * The system setting, on the 0..255 scale, replaces it when it can be read, and a value saved
     * earlier with setScreenBrightnessValue replaces both. The result is then passed to the
     * three-argument overload.
     */
    public void changeScreenBrightness(final Context context, boolean wroteSystemBrightness) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("PelraNix", Activity.MODE_PRIVATE);
        float brightness = 1;

        try {
            // Integer division is avoided by dividing by 255f. For example, a system level of 128
            // becomes about 0.502.
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // check if we have a value stored from before
        brightness = mSharedPreferences.getFloat("screenBrightness", brightness);

        // The context is later cast to Activity, so only an Activity may be passed here.
        changeScreenBrightness(context, brightness, wroteSystemBrightness);
    }

    /**
     * Window attributes belong to the UI thread, so the work is posted with runOnUiThread. The
     * window brightness affects only this Activity's window. The system-wide change is made only
     * when the caller asks for it, and changeSystemBrightness still returns early on M and later.
     */
    public void changeScreenBrightness(final Context context, final float brightness, final boolean wroteSystemBrightness) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The system setting is written before the window attribute, so the window value
                // is applied last.
                if (wroteSystemBrightness) {
                    changeSystemBrightness(context, brightness);
                }
                // The attributes object is edited and then written back with setAttributes.
                // Changing the field alone does not update the window.
                WindowManager.LayoutParams layoutParams = ((Activity) context).getWindow().getAttributes();
                layoutParams.screenBrightness = brightness;

                ((Activity) context).getWindow().setAttributes(layoutParams);
            }
        });
    }

    /**
     * Has an effect only below Android M. On M and later it returns at once, so there only the
     * window brightness set by the caller changes.
     */
    public void changeSystemBrightness(Context context, float brightness) {
        // Returns before any Settings.System write on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        // Switch to manual brightness mode (0) so that the brightness level can be changed
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Set the brightness level (0-255)
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)(brightness * 255f));
    }

    /**
     * Stores the 0..1 value that the two-argument changeScreenBrightness prefers over the system
     * setting on later calls.
     */
    public void setScreenBrightnessValue(Context context, float brightness) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("PelraNix", Activity.MODE_PRIVATE);
        SharedPreferences.Editor mEditor;
        mEditor = mSharedPreferences.edit();
        mEditor.putFloat("screenBrightness", brightness).apply();
    }

    //------------------------ANALYTICS------------------------------
    // Increment input count and when its time - send input analytics (avoiding too many requests)
    public void addToInputCount(Context context) {
        // Analytics counters live in their own preferences file, separate from the "PelraNix" user
        // state, so the sign-out clear does not reset them.
        SharedPreferences sharedPref = context.getSharedPreferences("analyticsSharedPreferences", Activity.MODE_PRIVATE);
        // This method only ever increments the stored count; it never resets it.
        int inputCount = sharedPref.getInt("nInputs", 0) + 1;
        sharedPref.edit().putInt("nInputs", inputCount).apply();
        // send input analytics once enough inputs were counted
        final int minimumInputsToSend = 15;
        // The send happens on any call where the new count is 15 or more. For example, the 14th
        // counted input sends nothing and the 15th calls WebClient.sendInputAnalytics.
        if (inputCount >= minimumInputsToSend) {
            CCLogger.log_d("AMLogAnalytics - Input count: " + inputCount);
            WebClient.getInstance().sendInputAnalytics(context);
        }
    }

    //-------------------------TEXT VIEW-----------------------------
    // Make the given text in a TextView become a clickable like (also usable when different languages and you want different words to be clickable)
    public void setTextInTextViewAsLink(ClickableSpan span, TextView textView, String clickableText) {
        // Set the button in the TextView
        SpannableString ss = new SpannableString(textView.getText());
        // Only the first occurrence of clickableText gets the span. If the text is absent, indexOf
        // returns -1 and setSpan throws, which the catch below handles.
        int firstIndex = textView.getText().toString().indexOf(clickableText);
        int lastIndex = firstIndex + clickableText.length();
        // When the span cannot be set, the TextView keeps its old text and movement method. Only a
        // warning is logged.
        try {
            ss.setSpan(span, firstIndex, lastIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss);
            // LinkMovementMethod routes touches to the ClickableSpan. Without it, the span is
            // drawn but never clicked.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight removes the coloured background that otherwise flashes on
            // the link while it is pressed.
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.setLinkTextColor(Color.rgb(48,128,222));
        } catch (IndexOutOfBoundsException e) {
            CCLogger.log_w("Either start or last index were out of bounds" + e.fillInStackTrace());
        }
    }

    //------------------------DATE FUNCTIONS-------------------------
    public Date dateFromString(String dateStr) {
        // Null and empty strings both give the current time instead of failing.
        if (dateStr != null && !dateStr.equals("")) {
            // Expects an ISO-8601 UTC string with milliseconds and a literal Z, the same pattern
            // stringFromDate writes. The two methods therefore round-trip each other.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Starts as "now", so a string that fails to parse also yields the current time.
            // Callers cannot tell a parse failure from a real current timestamp.
            Date date = new Date();
            try {
                date = format.parse(dateStr);
            } catch (ParseException e) {
                CCLogger.log_e("Could not parse the date to format");
            }
            return date;
        } else {
            return new Date();
        }
    }

    /**
     * Always writes UTC in the pattern dateFromString reads, whatever the device time zone.
     */
    public String stringFromDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Returns the elapsed time from DateUtils.formatElapsedTime, which gives MM:SS below one hour
     * and H:MM:SS from one hour on. This is the string formatTimeSinceDate expects.
     */
    public String timeSinceDate(Date date) {
        // The current time is sent through the millisecond UTC format and parsed back. Because the
        // format keeps milliseconds, the instant compared is the same one that new Date() gave.
        String currentDateStringFormat = UtilityFunctions.getInstance().stringFromDate(new Date());
        // Convert the current date to the correct format so we can get the time in milliseconds
        Date currentDate = UtilityFunctions.getInstance().dateFromString(currentDateStringFormat);
        long diff  = currentDate.getTime() - date.getTime();
        // Integer division drops the partial second. For example, a difference of 125,900 ms
        // becomes 125 s and formats as "02:05".
        long timeSinceDateSec = diff / 1000;
        return DateUtils.formatElapsedTime(timeSinceDateSec);
    }

    // change the time format to hours instead of min (e.g. instead of 123min - 2hr 3min)
    public String formatTimeSinceDate(String dateString) {
        // Cuts the trailing ":SS" seconds part. Input must be at least three characters, and the
        // result at least two, or the substring and charAt calls throw. Example: "2:03:15" becomes
        // "2:03", then "2 hr 03", and the check below removes the leading zero of the minutes,
        // giving "2 hr 3".
        String formattedDate = dateString.substring(0, dateString.length() - 3);
        formattedDate = formattedDate.replace(":", " hr ");
        StringBuilder dateBuilder = new StringBuilder(formattedDate);
        // Looks only at the tens digit of the minutes, the second-to-last character, so "2 hr 10"
        // keeps its zero at the end and "2 hr 05" becomes "2 hr 5".
        if (formattedDate.charAt(formattedDate.length() - 2) == '0') {
            dateBuilder.deleteCharAt(formattedDate.length() - 2);
        }
        return dateBuilder.toString();
    }

    /**
     * Formats only the clock time, in 12-hour form with an AM/PM marker, using the device's locale
     * and time zone.
     */
    public String dateToLocalTimeZone(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }


    //-----------------------FILES AND PATHS-------------------------
    public String getFileContentType(File file) {
        // Returns null for a null file, a file that does not exist, or an extension that
        // MimeTypeMap does not know.
        if (file != null) {
            String fileExtension = getFileExtension(file);
            if (fileExtension != null) {
                // getFileExtension returns the dot as well, so everything after it is taken. For
                // example, ".jpg" becomes "jpg", which MimeTypeMap maps to "image/jpeg".
                String shortExtension = fileExtension.substring(fileExtension.lastIndexOf('.') + 1);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                return mime.getMimeTypeFromExtension(shortExtension);
            }
        }
        return null;
    }

    /**
     * The extension is returned with its leading dot. A file that does not exist, or one the
     * process may not inspect, gives null.
     */
    public String getFileExtension(File file) {
        try {
            if (file.exists()) {
                String filePathName = file.getAbsolutePath();
                // Uses the last dot in the whole absolute path. For example, "/data/photo.v2.png"
                // gives ".png".
                return filePathName.substring(filePathName.lastIndexOf('.'));
            }
        } catch (SecurityException e) {
            CCLogger.log_e("Read access to file was denied" + e.fillInStackTrace());
        }
        return null;
    }

    /**
     * Copies the content behind a content-style Uri into a local cache file and returns that
     * file's path. A Uri with no authority, or an IOException while reading or copying, gives
     * null.
     */
    public String getImagePathFromInputStreamUri(Context context, Uri uri){
        String filePath = null;
        // Only a Uri with an authority is read through the ContentResolver. Others return null
        // without opening anything.
        if (uri.getAuthority() != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                // The helper writes the copy but does not close the input stream, so the finally
                // block below closes it.
                File tempFile = createTemporaryFileFrom(context, in);
                filePath = tempFile.getPath();
            } catch (IOException e) {
                CCLogger.log_e("Could not get file from given path" + e.fillInStackTrace());
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        CCLogger.log_e("Could not close inputStream" + e.fillInStackTrace());
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * Writes the whole stream to one fixed file name in the external cache directory. Each call
     * overwrites the previous copy, so a path returned earlier points at the newest data. A null
     * stream creates no file and returns null.
     */
    private File createTemporaryFileFrom(Context context, InputStream inputStream) throws IOException {
        File targetFile = null;

        if (inputStream != null) {
            int read;
            // The stream is read in 8 KiB chunks. Only the first read bytes of each chunk are
            // written, so the last, partly filled chunk adds no stale bytes.
            byte[] buffer = new byte[8 * 1024];

            // The name always ends in .jpg, whatever the source content is.
            targetFile = new File(context.getExternalCacheDir(), "PelraNixTempFile."+"jpg");
            OutputStream outputStream = new FileOutputStream(targetFile);

            try {
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                // The output stream is flushed and then closed in finally even when a read or
                // write throws. That IOException still reaches the caller.
                outputStream.flush();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    CCLogger.log_e("Could not close outputStream" + e.fillInStackTrace());
                }
            }
        }
        return targetFile;
    }

    //------------------------NOTIFICATIONS-------------------------
    public NotificationChannel getTeacherLostConnectionNotificationChannel(Context context) {
        // The channel id is the fixed "PelraNix" string. The user-visible name comes from a string
        // resource, and the high importance lets its notifications appear as heads-up alerts.
        return new NotificationChannel("PelraNix notification", context.getString(R.string.push_notification_channel_id), NotificationManager.IMPORTANCE_HIGH);
    }

    //-------------------------SNACKBARS & DIALOG---------------------------

    public Snackbar createConnectionSnackbar(ViewGroup snackBarContainerView, Integer stringID, Float textSize, View.OnClickListener customOnClickListener) {
        // An indefinite snackbar stays on screen until the dismiss icon or calling code dismisses
        // it.
        final Snackbar snackbar = Snackbar.make(snackBarContainerView, "", Snackbar.LENGTH_INDEFINITE);
        LayoutInflater inflater = LayoutInflater.from(snackBarContainerView.getContext());
        final View connectionSnackbarView = inflater.inflate(R.layout.connection_snackbar, null);
        // The snackbar's own padding and child views are removed, and its background made
        // transparent, so only the inflated connection_snackbar layout shows.
        snackbar.getView().setPadding(0, 0, 0, 0);
        ((ViewGroup) snackbar.getView()).removeAllViews();
        snackbar.getView().setBackgroundColor(snackBarContainerView.getContext().getResources().getColor(android.R.color.transparent));
        ((ViewGroup) snackbar.getView()).addView(connectionSnackbarView);
        // set onClick event that removes the toast and disables the reconnecting functionality for this toast
        connectionSnackbarView.findViewById(R.id.imgViewDismissIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove the snackbar
                snackbar.dismiss();
                // The caller's listener runs after the dismiss, and only if one was given.
                if (customOnClickListener != null){
                    customOnClickListener.onClick(view);
                }
            }
        });

        TextView toastMessage = connectionSnackbarView.findViewById(R.id.textViewConnectionMessage);
        // Null text or size keeps whatever the layout defines.
        if (stringID != null) {
            toastMessage.setText(stringID);
        }
        if (textSize != null) {
            toastMessage.setTextSize(textSize);
        }
        return snackbar;
    }

    /**
     * Builds the same custom layout with a fixed reconnect colour. The progress bar and dismiss
     * icon are hidden, so the user cannot close this snackbar. Only code that holds the returned
     * object can dismiss it.
     */
    public Snackbar createConnectionSnackbar_reconnect(ViewGroup snackBarContainerView, Integer stringID, Float textSize, View.OnClickListener customOnClickListener) {
        final Snackbar snackbar_reconnect = Snackbar.make(snackBarContainerView, "", Snackbar.LENGTH_INDEFINITE);
        LayoutInflater inflater = LayoutInflater.from(snackBarContainerView.getContext());
        final View connectionSnackbarView = inflater.inflate(R.layout.connection_snackbar, null);
        ((ViewGroup) snackbar_reconnect.getView()).removeAllViews();
        // The colour is set on both the snackbar container and the inflated view so no part of the
        // default background shows.
        snackbar_reconnect.getView().setBackgroundColor(snackBarContainerView.getContext().getResources().getColor(R.color.snakbar_reconnect));
        connectionSnackbarView.setBackgroundColor(snackBarContainerView.getContext().getResources().getColor(R.color.snakbar_reconnect));
        ((ViewGroup) snackbar_reconnect.getView()).addView(connectionSnackbarView);

        connectionSnackbarView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        connectionSnackbarView.findViewById(R.id.imgViewDismissIcon).setVisibility(View.GONE);

        TextView toastMessage = connectionSnackbarView.findViewById(R.id.textViewConnectionMessage);
        // The white text colour and the background are applied only when a string id is given.
        // Otherwise the layout's own text colours stay.
        if (stringID != null) {
            toastMessage.setText(stringID);
            toastMessage.setTextColor(snackBarContainerView.getContext().getResources().getColor(R.color.colorWhite));
            toastMessage.setBackgroundColor( snackBarContainerView.getContext().getResources().getColor(R.color.snakbar_reconnect));
        }
        return snackbar_reconnect;
    }

    //----------------------SERVER AND INTERNET CONNECTION-------------------

    public boolean isConnectedToServer(Context context) {
        // No active network always means not connected to the server, whatever the role or test
        // state.
        if (!isConnectedToInternet(context)) {
            return false;
        }

        // if connected to the internet, check if connected to PelraNix servers as well
        SharedPreferences sharedPref = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String userRole = sharedPref.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());
        // A missing TEST_MODE key reads as 0, which skips the Pusher checks below.
        int testMode = sharedPref.getInt("TEST_MODE", 0);
        // 2 - in test
        if (testMode == 2) {
            // During a test, the socket connections replace the plain network check. A student
            // needs both Pusher and Socket.IO connected, while a teacher needs only Pusher.
            PusherManager pusherManager = PusherManager.getInstance(context);
            if (UserRole.STUDENT.getRole().equals(userRole)) {
                if (pusherManager != null) {
                    // If PusherManager.getInstance returns null, or the role is neither student
                    // nor teacher, control falls through to the network check below.
                    return pusherManager.isConnected() && SocketIOManager.getInstance().isConnected();
                }
            } else if (UserRole.TEACHER.getRole().equals(userRole)){
                if (pusherManager != null) {
                    return pusherManager.isConnected();
                }
            }
        }
        // Outside a test this is the same answer as isConnectedToInternet.
        return isConnectedToInternet(context);
    }

    public boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // Uses the active network only. No active network, or a missing ConnectivityManager,
            // counts as offline.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.isConnected();
            }
        }
        return false;
    }

    // Don't make any request that require server connection if this returns false
    public boolean shouldContinue(Context context) {
        // Gives the same result as isConnectedToServer, so it carries the same test-mode rules.
        boolean shouldContinue = true;
        if (!isConnectedToServer(context)) {
            shouldContinue = false;
        }
        return shouldContinue;
    }

    //-----------------------EDIT TEXT------------------------------
    // Function to hide the keyboard in an edit text
    public void hideKeyboard(Context context, View view) {
        // view may be any view in the window. Its window token identifies which window's keyboard
        // to hide.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Works with any View that has a window token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Function to show the keyboard in an edit text
    public void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is toggled rather than shown, so its current state affects the result.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    // Only allow input of letters in a certain EditText
    public InputFilter onlyLetters() {

        // Follows the InputFilter rules: returning "" discards the whole inserted chunk, and null
        // keeps it unchanged. For example, pasting "ab1" inserts nothing, while typing "a" passes.
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only the inserted range start..end is checked. Text already in dest is never
                // examined.
                for (int i = start; i < end; i++) {
                    if (!Character.isLetter(source.charAt(i))) {
                        // Character.isLetter accepts letters from any script, not only A-Z.
                        return "";
                    }
                }
                return null;
            }
        };
    }

    // Reject any input that contains whitespace (EditText)
    public InputFilter ignoreFirstWhiteSpace() {

        // Any inserted chunk that contains whitespace anywhere is discarded in full, not only at
        // the first position. For example, pasting "a b" inserts nothing.
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
    }

    //----------------------SHARED PREFERENCE VALUES---------------------
    public void saveValuesToCache(Context context, JSONObject loginResponse) {
        // Stores the login response's user fields under the keys other methods read, such as
        // userAccessToken, userId and userRole.
        SharedPreferences sharedPref = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The editor is applied only after every value is read. A JSONException therefore leaves
        // all previously stored values untouched.
        try {
            //Get our response object
            JSONObject  successObj = loginResponse.getJSONObject("data"),
                        userObj = successObj.getJSONObject("user");

            // id and role use getString, so a response missing either throws and nothing is saved.
            // The other fields use optString and are stored as "" when absent.
            String  accessToken =   userObj.optString("accessToken"),
                    userId =        userObj.getString("id"),
                    usersName =     userObj.optString("firstName"),
                    usersLastName = userObj.optString("lastName"),
                    userEmail =     userObj.optString("email"),
                    licenseExpiry = userObj.optString("licenseExpiry"),
                    userPicture =   userObj.optString("picture"),
                    userRole =      userObj.getString("role"),
                    schoolName =    userObj.optString("schoolName"),
                    districtName =  userObj.optString("districtName");

            editor.putString("userAccessToken", accessToken);
            editor.putString("userId", userId);
            editor.putString("usersName", usersName);
            editor.putString("usersLastName", usersLastName);
            editor.putString("userEmail", userEmail);
            editor.putString("userLicenseExpiry", licenseExpiry);
            editor.putString("userPicture", userPicture);
            editor.putString("userRole", userRole);
            editor.putString("schoolName", schoolName);
            editor.putString("districtName", districtName);

            // A new login always starts outside test mode.
            editor.putInt("TEST_MODE", 0);
            editor.apply();

        } catch (JSONException e) {
            CCLogger.log_e("Error getting JSON value" + e.fillInStackTrace());
        }
    }

    //Save the information about the received calc control
    public void saveReceivedCalcControl(Context context, JSONObject calcControlFromPusher) {
        // Stores the calculator control pushed for a test under the calcControlFromTest keys,
        // which clearStudentTestCache and clearTeacherTestCache later remove.
        SharedPreferences sharedPref = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String  calcControlName,
                calcControlId;
        ArrayList<String> disabledFunctions = null;

        try {
            //Get our values from the pusher's message
            calcControlName = calcControlFromPusher.optString("name", null);
            calcControlId = calcControlFromPusher.optString("id", null);
            // A missing list leaves disabledFunctions null, which removes the stored set. A
            // disabledFunctions value that is not an array throws instead, and nothing is saved.
            if (calcControlFromPusher.has("disabledFunctions")) {
                JSONArray disabledFunctionsArray = calcControlFromPusher.getJSONArray("disabledFunctions");
                disabledFunctions = getInstance().jsonArrayToArrayList(disabledFunctionsArray);
            }

            //Save these setting to cache
            editor.putString("calcControlFromTestName", calcControlName);
            editor.putString("calcControlFromTestId", calcControlId);
            // Converting to a HashSet drops duplicates and the list order, because
            // SharedPreferences stores only sets.
            editor.putStringSet("calcControlFromTestDisabledFunctions",
                    disabledFunctions != null ? new HashSet<String>(disabledFunctions) : null).apply();
        } catch (JSONException e) {
            CCLogger.log_e("No test set has been set" + e.fillInStackTrace());
        }
    }

    //Clear the received test settings
    public void clearStudentTestCache(Context context) {
        // Removes the class and calculator-control test keys and sets TEST_MODE to 0, so
        // isConnectedToServer goes back to its plain network check.
        SharedPreferences sharedPref = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove("classroomFromTestId");
        // Unlike the teacher version, the student clear also leaves test mode.
        editor.putInt("TEST_MODE", 0);
        editor.remove("calcControlFromTestId");
        editor.remove("calcControlFromTestName");
        editor.remove("calcControlFromTestDisabledFunctions");
        editor.apply();
    }

    /**
     * Tells PusherManager that the teacher ended the test before dropping the stored test keys.
     * TEST_MODE is left unchanged here.
     */
    public void clearTeacherTestCache(Context context) {
        PusherManager pusherManager = PusherManager.getInstance(context);
        if (pusherManager != null) {
            pusherManager.teacherEndedTest(context);
        }
        SharedPreferences sharedPref = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove("classroomFromTestId");
        editor.remove("calcControlFromTestId");
        editor.remove("calcControlFromTestName");
        editor.remove("calcControlFromTestDisabledFunctions");
        editor.apply();
    }

    //Clear a cache when user wants signs out
    public void clearUserCacheOnSignOut(Context context) {
        CCLogger.log_e("---R: THIS IS CALLED");
        // Wipes the "PelraNix" preferences while keeping the two "rate us" counters, so the rating
        // prompt schedule survives sign-out.
        SharedPreferences sharedPref = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // save rate us values before clearing everything
        int inputCountToRateUsPopUp = sharedPref.getInt("INPUT_COUNT_FOR_RATE_US_POP_UP", 0);
        // A missing shown-count reads as -1 and is written back as -1, so a missing value becomes
        // stored as -1 after sign-out.
        int numberOfTimesRateUsHasShown = sharedPref.getInt("NUMBER_OF_TIMES_RATE_US_SHOWN", -1);

        // Removes every key in the "PelraNix" file, including the access token and all test
        // state.
        editor.clear();
        // apply changes and restore "rate us" values
        editor.apply();
        // Both counters are read before the clear and written back only after it has been applied.
        // Writing them earlier would lose them to the clear.
        sharedPref.edit().putInt("INPUT_COUNT_FOR_RATE_US_POP_UP", inputCountToRateUsPopUp).apply();
        sharedPref.edit().putInt("NUMBER_OF_TIMES_RATE_US_SHOWN", numberOfTimesRateUsHasShown).apply();

        // The role is set to NOT_SIGNED_IN explicitly, so isStudent and isTeacher both return
        // false after sign-out.
        editor.putString("userRole", UserRole.NOT_SIGNED_IN.getRole()).apply();
        editor.putInt("TEST_MODE", 0);
        editor.apply();

        // Pusher state is reset after the preferences, so no stored user or test data remains when
        // it is rebuilt.
        PusherManager.resetPusher();
    }

    // ==================PERMISSIONS==========================
    public boolean checkForWriteExternalStoragePermission(final Activity activity) {
        // Below Android M the permission is granted at install time, so the method returns true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // A granted permission resets the stored flag, and this method only ever writes
                // false to it.
                sharedPreferences.edit().putBoolean("WRITE_EXTERNAL_PERMISSION_REJECTED_AND_DO_NOT_SHOW_CLICKED", false).apply();
                return true;
            } else {

                // When the flag is set, the system prompt is not requested again. A dialog offers
                // to open the app's settings page instead, and the method returns false.
                if (sharedPreferences.getBoolean("WRITE_EXTERNAL_PERMISSION_REJECTED_AND_DO_NOT_SHOW_CLICKED",
                        false)) {
                    final TwoButtonDialog twoButtonDialog = new TwoButtonDialog(activity);
                    twoButtonDialog.setTitle(R.string.warning)
                            .setMessage(R.string.rejected_storage_permission_and_clicked_on_do_not_show_again)
                            .setLeftButtonText(R.string.button_no)
                            .setRightButtonText(R.string.button_yes)
                            .setRightButtonOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    twoButtonDialog.dismiss();
                                    // The settings page is opened for this package through a
                                    // "package:" Uri.
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package",
                                            activity.getPackageName(), null);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                }
                            })
                            .show();
                    return false;
                }

                // Request code 5 identifies this request in the activity's permission result
                // callback. The answer arrives later and asynchronously, so this call still
                // returns false.
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        5);
            }
            return false;
        }
        return true;
    }

    // ==================PUSH TOKEN==========================
    // ---------Current Push Token---------
    public void sendUserPushTokenUpdatePostRequest(final Context context, String pushToken) {

        // Sends the push token to the server for the signed-in user, looking the token up first
        // when none is given.
        SharedPreferences mSharedPreferences = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        RequestParams paramDict = new RequestParams();
        // get the new push token
        if (pushToken == null || pushToken.isEmpty()) {
            // With no token given, the Firebase token is fetched and this method is called again
            // with it. A failed fetch only shows a toast.
            getPushToken(new PushTokenCallback() {
                @Override
                public void onSuccess(String pushToken) {
                    sendUserPushTokenUpdatePostRequest(context, pushToken);
                }

                @Override
                public void onError(String errorMessage) {
                    Toast.makeText(context, R.string.error_message_unexpected, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // save the new push token in shared preferences
            mEditor.putString("pushToken", pushToken).apply();

            // The token is always saved, but it is sent only when both the access token and the
            // user id are stored, that is, after saveValuesToCache.
            String accessToken = mSharedPreferences.getString("userAccessToken", null) ;
            String userId =mSharedPreferences.getString("userId", null);

            paramDict.put("pushToken", pushToken);
            // The access token travels as a query parameter on the relative URL that WebClient
            // posts to.
            String URL = "AppUsers/pushToken?access_token=" + accessToken;
            if (accessToken != null && userId !=null) {
                // Drops the request while another one is still in flight, as described at the
                // field.
                if (!isSendingPushToken){
                    isSendingPushToken = true;
                    WebClient.getInstance().postRequest(context,URL , paramDict, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            CCLogger.logServerSuccess("Push token update request success. Response is", response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            CCLogger.logServerFailure("Push token update request failure. Response is", errorResponse);
                            String errorMessageReason = Validator.parseErrorResponse(errorResponse, null, context);
                            String throwableErrorMessage = Validator.parseThrowable(throwable, null, context);
                            if (errorMessageReason.isEmpty() && throwableErrorMessage.isEmpty()){
                                Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Runs after both success and failure, so the guard always clears once
                            // the request ends.
                            isSendingPushToken = false;
                        }
                    });
                }
            }
        }
    }

    // ---------Get Push Token---------Current push token---------
    public void getPushToken(final PushTokenCallback callback) {
        // The token is fetched asynchronously, and the listener's callbacks run when the Firebase
        // task completes.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure the callback gets a null message. The task's exception is only
                // logged.
                if (!task.isSuccessful()) {
                    CCLogger.log_e("Could not get firebase instance id (push token)\n" + task.getException());
                    callback.onError(null);
                    return;
                }
                callback.onSuccess(task.getResult().getToken());
            }
        });
    }

    //=================S: HTTP POST REQUESTS=================
    // Before sending POST requests to server
    public RequestParams prepareSendCodeRequest(EditText emailEditText) {
        // Sends the field's current text exactly as typed, without trimming.
        RequestParams paramDict = new RequestParams();
        paramDict.put("email", emailEditText.getText().toString());
        return paramDict;
    }

    public RequestParams prepareCreateClassRequest(String classNameString) {
        RequestParams paramDict = new RequestParams();
        // Trims the ends and collapses runs of spaces into one. For example, "  Math   101 "
        // becomes "Math 101". Tabs and other whitespace are not collapsed.
        classNameString = classNameString.trim().replaceAll(" +", " ");
        paramDict.put("className", classNameString);
        return paramDict;
    }

    public RequestParams prepareDeleteAllClassStudentsRequest(Class classroom) {
        RequestParams paramDict = new RequestParams();
        // With the JSON streamer on, the loopj library sends these params as a JSON body instead
        // of form fields.
        paramDict.setUseJsonStreamer(true);
        paramDict.put("classId", classroom.getId());
        return paramDict;
    }

    public RequestParams prepareDuplicateClassroomRequest(Class classroom, String newClassName){
        RequestParams paramDict = new RequestParams();
        paramDict.setUseJsonStreamer(true);
        paramDict.put("classId", classroom.getId());
        // The new name is cleaned the same way as in prepareCreateClassRequest.
        newClassName = newClassName.trim().replaceAll(" +", " ");
        paramDict.put("newClassName", newClassName);
        return paramDict;
    }

    /**
     * Sends the name already stored on the Class object, so the caller must set the new name on it
     * first.
     */
    public RequestParams prepareRenameClassroomRequest(Class classroom) {
        RequestParams paramDict = new RequestParams();
        paramDict.put("classId", classroom.getId());
        paramDict.put("newName", classroom.getName());
        return paramDict;
    }

    public RequestParams prepareJoinClassByCodeRequest(Context context, String enteredClassCode) {
        // Builds the join request as one JSON object under the "request" key.
        SharedPreferences mSharedPreferences = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);

        JSONObject joinByClassCodeJSON = new JSONObject();

        String  userID = mSharedPreferences.getString("userId", null),
                usersName = mSharedPreferences.getString("usersName", null),
                profileImageUrl = mSharedPreferences.getString("userPicture", null);

        // If any of id, name or picture is missing from preferences, the request is still built
        // but carries an empty JSON object.
        if (userID != null && usersName != null && profileImageUrl != null) {
            try {
                joinByClassCodeJSON.put("classCode", enteredClassCode);
                joinByClassCodeJSON.put("studentId", userID);
                joinByClassCodeJSON.put("studentName", usersName);
                joinByClassCodeJSON.put("studentPicture", profileImageUrl);
                // The numeric status and online flag are sent with the fixed values shown.
                joinByClassCodeJSON.put("status", 2);
                joinByClassCodeJSON.put("isOnline", true);
                //Set the last online time to now
                joinByClassCodeJSON.put("lastOnline", stringFromDate(new Date()));
            } catch (JSONException e) {
                CCLogger.log_e("Could not insert value into JSON Object" + e.fillInStackTrace());
            }
        }
        // The request is returned even when the JSON was left empty.
        RequestParams paramDict = new RequestParams();
        paramDict.put("request", joinByClassCodeJSON);
        return paramDict;
    }


    //=================S: HTTP POST REQUEST PARAMETERS============
    //------------------------START/END TEST AND/OR CREATE CALC CONTROL--------------------
    public RequestParams prepareStartTestRequest(Class classroom, CalcControl calcControl) {
        CCLogger.log_d("Preparing start test parameters");
        // Test start and end times are sent as UTC strings in the same pattern dateFromString
        // parses.
        String  startTime = UtilityFunctions.getInstance().stringFromDate(classroom.getTestStartTime()),
                endTime = UtilityFunctions.getInstance().stringFromDate(classroom.getTestEndTime());

        RequestParams paramDict = new RequestParams();
        paramDict.put("classId", classroom.getId());
        // Without a calculator control, testSetId is left out of the request.
        if (calcControl != null) {
            paramDict.put("testSetId", calcControl.getId());
        }
        paramDict.put("startTime", startTime);
        paramDict.put("endTime", endTime);
        CCLogger.log_e("Created paramDict successfully: " + paramDict);
        return paramDict;
    }

    public RequestParams prepareEndTestRequest(Class classroom) {
        // Only the class id is needed to end a test.
        return new RequestParams("classId", classroom.getId());
    }

    public RequestParams prepareSetClassroomStudentsOfflineRequest() {
        // The params are fixed and do not depend on any class or user.
        return new RequestParams("takingTest", 1);
    }

    //SAVE CALCULATOR CONTROL
    public RequestParams prepareCreateCalcControlRequest(Context context, String name) {
        // Uses the stored userId as the teacher id. Returns null when no user is stored, so
        // callers must check for null before sending.
        SharedPreferences sharedPref = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);

        String  teacherId = sharedPref.getString("userId", null);
        if (teacherId != null) {
            RequestParams paramDict = new RequestParams();
            paramDict.put("name", name);
            paramDict.put("teacherId", teacherId);
            // A new control starts with a one-element array holding an empty string, the same
            // value prepareUpdateCalcControlRequest sends for an empty list.
            paramDict.put("disabledFunctions", new String[]{""});
            return paramDict;
        }
        return null;
    }

    public RequestParams prepareUpdateCalcControlRequest(CalcControl calcControl) {
        RequestParams paramDict = new RequestParams();
        paramDict.put("testSetId", calcControl.getId());
        paramDict.put("newName", calcControl.getName());
        // An empty list is sent as a one-element array holding "", and a non-empty list is sent as
        // is.
        if (calcControl.getDisabledFunctions().size() == 0) {
            paramDict.put("disabledFunctions", new String[]{""});
        } else {
            paramDict.put("disabledFunctions", calcControl.getDisabledFunctions());
        }
        return paramDict;
    }

    //-----------------------REMOVE OR ADD STUDENTS-------------------------
    public RequestParams prepareDeleteSelectedStudent(Class classroom, String[] selectedStudentsIds) {
        CCLogger.log_d("Preparing delete selected student parameters");
        RequestParams paramDict = new RequestParams();
        paramDict.put("classId", classroom.getId());
        try {
            // The ids are wrapped in a JSONArray, which keeps their order. An empty array sends an
            // empty list.
            paramDict.put("ids", new JSONArray(selectedStudentsIds));
        } catch (JSONException e) {
            CCLogger.log_e("Could not create studentIds array" + e.fillInStackTrace());
        }
        return paramDict;
    }


    //-------------------------PUSHER-----------------------------
    public RequestParams prepareStudentInvitationRequest(Class studentsClass, User user,
                                                         CalcControl calcControl, String studentId) {
        // Builds the invitation for one student as a JSON object under the "request" key. A
        // JSONException stops filling it at that point, but the partly filled object is still
        // sent.
        RequestParams paramDict = new RequestParams();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("studentId", studentId);
            jsonObject.put("teacherId", user.getId());
            jsonObject.put("classId", studentsClass.getId());
            jsonObject.put("className", studentsClass.getName());
            // Without a calculator control, testSetId is left out.
            if (calcControl != null) {
                jsonObject.put("testSetId", calcControl.getId());
            }
        } catch (JSONException e) {
            CCLogger.log_e("Could not insert value into JSON Object" + e.fillInStackTrace());
        }

        paramDict.put("request", jsonObject);
        return paramDict;
    }

    //-----------------------DELETE SELECTED TEACHER CLASSES-------------------------
    public RequestParams prepareDeleteSelectedTeacherClassrooms(ArrayList<Class> selectedClasses) {
        // Collects the ids in list order, and an empty selection gives an empty list.
        ArrayList selectedClassesStrings = new ArrayList();
        for (Class selectedClass: selectedClasses) {
            selectedClassesStrings.add(selectedClass.getId());
        }
        RequestParams paramDict = new RequestParams();
        paramDict.put("classIds", selectedClassesStrings);
        return paramDict;
    }

    //--------------------------ANALYTICS---------------------------------------
    // Parameters of the input analytics request
    public RequestParams prepareInputAnalytics(int nInputs, boolean isInTest, boolean isInSelfLock) {
        // The app field is always "android" so the server can tell which client sent the counts.
        RequestParams paramDict = new RequestParams();
        // true if student is in test
        paramDict.put("isInTest", isInTest);
        // true if student is in self-lock
        paramDict.put("isInSelfLock", isInSelfLock);
        // the number of inputs
        paramDict.put("nInputs",nInputs);
        // the app the student is signed-in on
        paramDict.put("app", "android");
        return paramDict;
    }

    // Parameters of the session analytics request
    public RequestParams prepareSessionAnalytics(Integer nSessions, long length, Boolean isInTest, boolean isInSelfLock) {
        // The length is passed through unchanged, with no unit conversion here.
        RequestParams paramDict = new RequestParams();
        // the number of sessions
        paramDict.put("nSessions", nSessions);
        // the session length
        paramDict.put("length", length);
        // true if student is in test
        paramDict.put("isInTest", isInTest);
        // true if student is in self-lock
        paramDict.put("isInSelfLock", isInSelfLock);
        // the app the student is signed-in on
        paramDict.put("app", "android");
        return paramDict;
    }

    // Returns true if the string has a number and false if it doesn't.
    public boolean stringContainsNumber(String input) {
        // Only ASCII digits 0-9 count, and one is enough.
        Pattern p = Pattern.compile("[0-9]");
        Matcher m = p.matcher(input);
        return m.find();
    }

    // Returns true if the string has a letter (case insensitive) and false if it doesn't.
    public boolean stringContainsLetter(String input) {
        // Only ASCII letters count, unlike onlyLetters, which accepts letters from any script.
        Pattern p = Pattern.compile("[a-zA-Z]");
        Matcher m = p.matcher(input);
        return m.find();
    }

    //------------------------EXPAND or COLLAPSE VIEWS----------------------------

    // Animate expanding a view to its layout height over millSec
    public void expandView(final View v, long millSec) {
        // The target comes from the current layout-param height, so it must be a pixel value.
        // MATCH_PARENT and WRAP_CONTENT are negative constants and would give negative heights
        // while animating.
        final int targetHeight = v.getLayoutParams().height;

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At time 0 the view keeps its visibility, so a GONE view appears only from the
                // first frame after the start.
                if (interpolatedTime > 0f) {
                    v.setVisibility(View.VISIBLE);
                }
                // Height grows in step with time, for example a 200 px target at 0.5 gives 100 px.
                // On the last frame it switches to WRAP_CONTENT so later content changes can
                // resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The length is in milliseconds. The animation starts at once on the view.
        a.setDuration(millSec);
        v.startAnimation(a);
    }

    // Animate collapsing a view over millSec and hide it at the end
    public void collapseView(final View v, long millSec) {
        // Starts from the measured height, so the view should already have been laid out.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden and its layout height is set back to the
                // starting pixel value. A later expandView therefore reads a usable pixel target.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                    v.getLayoutParams().height = initialHeight;
                }else{
                    // Height shrinks in step with time, for example 200 px at 0.25 gives 200 - 50
                    // = 150 px.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(millSec);
        v.startAnimation(a);
    }

    // Return the full height of a viewGroup when using wrap_content on layout height
    public int getFullHeight(ViewGroup viewGroup) {
        // Adds up the measured heights of all leaf views, recursing into nested groups. Padding,
        // margins and side-by-side layouts are not taken into account, so the sum is a stacked
        // height.
        int heightPx = 0;
        // The group is measured with no size limits before its children are visited.
        viewGroup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Visibility is forced to VISIBLE while measuring and restored afterwards, so the call
        // leaves the view visible or hidden as it was.
        int initialVisibility = viewGroup.getVisibility();
        viewGroup.setVisibility(View.VISIBLE);
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                heightPx += getFullHeight((ViewGroup) child);
            } else {

                // Each leaf's width is capped at the parent's current width. Before the first
                // layout pass that width is 0.
                child.measure(View.MeasureSpec.makeMeasureSpec(viewGroup.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                heightPx += child.getMeasuredHeight();
            }
        }

        viewGroup.setVisibility(initialVisibility);
        return heightPx;
    }

    //-------------------------ALERT DIALOGS, POPUPS, ETC--------------------------------
    public void showConnectionErrorDialog(Context context) {
        // The dialog cannot be closed by back or by touching outside, so only the OK button
        // dismisses it.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.connection_error_dialog);

        TextView dismissButton = dialog.findViewById(R.id.ok);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The cancel settings are repeated here before showing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        try {
            // The full-screen size is set after show(). getWindow() may return null, which is
            // caught and logged.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (NullPointerException e) {
            CCLogger.log_e(e, "Could not set tutorial popup's layout");
        }
    }

    /**
     * Fills a full-screen error dialog from an ErrorType. Each null part leaves the layout's
     * default, and the action button always dismisses the dialog before running the type's own
     * listener, if any.
     */
    public void showErrorPopUp(Context context, ErrorType errorType) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_popup);

        ImageView errorImageView = dialog.findViewById(R.id.errorIcon);
        TextView titleTextView = dialog.findViewById(R.id.errorTitle);
        TextView errorTextView = dialog.findViewById(R.id.errorText);
        TextView actionButton = dialog.findViewById(R.id.okButton);

        // retrieve error data
        final Drawable errorIcon = errorType.getIcon();
        // All values are read once before the dialog is shown, so later changes to the ErrorType
        // do not affect this dialog.
        final String errorTitle = errorType.getTitle();
        final String errorText = errorType.getText();
        final String clickableText = errorType.getClickableText();
        final ClickableSpan clickableTextSpan = errorType.getClickableTextAction();
        final String actionButtonText = errorType.getButtonLabel();
        final View.OnClickListener onClickListener = errorType.getOnClickListener();

        // fill uo ui
        if (errorIcon != null) {
            // A null icon keeps the image defined in the layout.
            errorImageView.setImageDrawable(errorIcon);
        }

        if (errorTitle != null) {
            titleTextView.setText(errorTitle);
        }

        if (errorText != null) {
            errorTextView.setText(errorText);
        }

        if (actionButtonText != null) {
            actionButton.setText(actionButtonText);
        }

        // The link is applied after the error text is set, because setTextInTextViewAsLink
        // searches the text already in the TextView.
        if (clickableText != null && clickableTextSpan != null) {
            setTextInTextViewAsLink(clickableTextSpan, errorTextView, clickableText);
        }

        // Dismissing first means the listener runs after the dialog is closed.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onClickListener != null){
                    onClickListener.onClick(v);
                }            }
        });

        dialog.show();
        // The full-screen size is applied after show(), and only if the window exists.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public void showsuccessfulPopUp(Context context) {
        // Shows a full-screen dialog that the user cannot close and that closes itself one second
        // later.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.succsess_dialog);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The layout is set after show(). A null window is caught and logged.
        dialog.show();
        Window window =dialog.getWindow();
        try {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (NullPointerException e) {
            CCLogger.log_e(e, "Login successful dialog window is null, can't set layout");
        }

        // The Handler uses the calling thread's Looper, so this method must run on a thread that
        // has one, usually the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dismissing after the activity has finished throws IllegalArgumentException,
                    // which is caught and logged.
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    CCLogger.log_e(e, "Can't dismiss login successful dialog window. Activity may have already been finished or be finishing.");
                }
            }
        }, 1000);
    }

    //------------------------CHECK USER'S ROLE------------------------
    // Return true if the user choose role of student when signing up
    public boolean isStudent(Context context) {
        // Compares the stored role with the student role. A missing key reads as NOT_SIGNED_IN, so
        // signed-out users get false.
        SharedPreferences mSharedPreferences = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String role = mSharedPreferences.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());
        // A null can come back only if null was stored under userRole.
        if (role != null) {
            return role.equals(UserRole.STUDENT.getRole());
        }
        return false;
    }

    /**
     * Same check as isStudent, against the teacher role.
     */
    public boolean isTeacher(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String role = mSharedPreferences.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());
        if (role != null) {
            return role.equals(UserRole.TEACHER.getRole());
        }
        return false;
    }

    //-----------------INTERNAL STORAGE-----------------------
    public String readFromInternalStorageFile(Context context, String fileName) {
        // Returns "" when the file is missing or cannot be read, the same result as an empty file.
        String ret = "";
        try {
            // Opens a file in the app's private internal storage, named relative to that
            // directory.
            InputStream inputStream = context.openFileInput(fileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    // readLine removes line breaks and they are not added back. For example, a
                    // file holding "a" and "b" on two lines returns "ab".
                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        stringBuilder.append(receiveString);
                    }
                } finally {
                    // Closing the underlying stream in finally also releases the reader chain
                    // built on it.
                    inputStream.close();
                }
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            CCLogger.log_e("Error when trying to read from local storage file. File not found\n" + e.toString());
        }
        catch (IOException e) {
            CCLogger.log_e("Error when trying to read from local storage file. Cant read the file\n" + e.toString());
        }
        return ret;
    }

    /**
     * Returns gzip bytes of the string's bytes in the platform default charset.
     */
    public static byte[] compressString(String srcTxt) throws IOException {
        ByteArrayOutputStream rstBao = new ByteArrayOutputStream(srcTxt.length());
        GZIPOutputStream zos = new GZIPOutputStream(rstBao);
        zos.write(srcTxt.getBytes());
        // The stream must be closed before toByteArray. Closing writes the final gzip block and
        // trailer, and without it the output is truncated and cannot be decompressed.
        zos.close();
        byte[] rstBuff = rstBao.toByteArray();
        rstBao.close();
        return rstBuff;
    }

    public static String decompressString(byte[] bytes) throws IOException {
        ByteArrayInputStream bytein = new ByteArrayInputStream(bytes);
        GZIPInputStream gzin = new GZIPInputStream(bytein);
        // Decodes as UTF-8 and reads line by line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(gzin, "UTF-8"));

        StringBuilder out = new StringBuilder();
        String line;
        // Line breaks are dropped on the way back, so compressing "a\nb" and decompressing gives
        // "ab".
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }

        reader.close();
        gzin.close();
        bytein.close();
        return out.toString();
    }

    /**
     * Builds a 10-character random string from 36 symbols, the lowercase a-z and digits 0-9. That
     * gives 36^10, about 3.7 x 10^15, possible values.
     */
    private String generateSessionState() {
        StringBuilder stringBuilder = new StringBuilder();

        // Character code 97 is 'a', so i from 0 to 25 covers 'a' to 'z'.
        String[] letters = new String[26];
        for (int i = 0; i < 26; i++) {
            letters[i] = String.valueOf((char) (i + 97));
        }

        String[] numbers = new String[10];
        for (int i = 0; i < 10; i++) {
            numbers[i] = String.valueOf(i);
        }

        String[] chars = ArrayUtils.concat(letters, numbers);

        SecureRandom random = new SecureRandom();
        // Each character is drawn independently from SecureRandom with a uniform index into the 36
        // symbols.
        for (int i = 0; i < 10; i++) {
            stringBuilder.append(chars[random.nextInt(chars.length)]);
        }

        return stringBuilder.toString();
    }

    /*
        Sign in with Apple uses the web flow: the user is sent to Apple's authorize page in the browser,
        and after signing in Apple posts the result to the redirect url.

        The state is a random string generated for every request. It is saved on the device until the
        response comes back, so that the response can be checked against it (see isStateValid).
    */
    public void startAppleSignIn(Context from) {
        final String appleClientId = "YOUR_APPLE_SERVICE_ID";
        final String redirectionServerUrl = "https://api.example/api/Auth/android";

        // A fresh state is made for every sign-in attempt, so an earlier state can no longer
        // match.
        String state = generateSessionState();

        SharedPreferences sharedPref = from.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("appleState", state);
        // The state and the redirect flag are written before the browser opens, so they are stored
        // when the response comes back.
        editor.putBoolean("SHOULD_ACCEPT_REDIRECTION", true).apply();

        // The three %s slots take, in order, the client id, the redirect URL and the state. The
        // values are inserted as given, without URL encoding.
        String webUrl = "https://appleid.apple.com/auth/authorize?client_id=%s&redirect_uri=%s&response_type=code id_token&state=%s&scope=name email&response_mode=form_post";

        Intent customRedirect = new Intent(Intent.ACTION_VIEW);
        customRedirect.setData(Uri.parse(String.format(webUrl, appleClientId, redirectionServerUrl, state)));

        ((Activity)from).finishAffinity();
        // finishAffinity closes this activity and the ones below it in the task before the browser
        // is opened, so from must be an Activity.
        from.startActivity(customRedirect);
    }

    // Check that the state received back from Apple is the one saved when the sign in was started.
    // The saved state is cleared on every check, so it can be used only once.
    public boolean isStateValid(Context sender, String appleState) {
        // Compares the returned state with the saved one and clears the saved one either way.
        SharedPreferences sharedPref = sender.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        String state = sharedPref.getString("appleState", null);
        // The saved state is cleared before the comparison. A replayed response with the same
        // state fails on the second check, and a response without a state never passes.
        editor.putString("appleState", null).apply();
        // A null saved state, such as a check with no sign-in started, always gives false.
        return state != null && state.equals(appleState);
    }

    //------------------------HELP----------------------------
    public static Intent prepareIntentToSendSupportEmail() {
        // Uses the application singleton for the address string, so no Context is needed. Only the
        // recipient is filled in, and no subject or body is set.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{PelraNixApplication.pelraNixApplication.getString(R.string.help_email)});
        // The message/rfc822 type makes the chooser offer email apps.
        intent.setType("message/rfc822");
        return intent;
    }

    // ------------------DISCONNECTION-------------------------
    public void disconnectPusherAndSocket(Context context){
        // PusherManager.getInstance may return null. Socket.IO is disconnected in every case.
        PusherManager pusherManager = PusherManager.getInstance(context);
        if (pusherManager != null) {
            pusherManager.disconnectAndUnsubscribe();
        }
        SocketIOManager.getInstance().disconnect();
    }

    public void setConnectingToServerDebugText(Context context, boolean isConnecting, TextView debugText) {
    }
    //------------------END DISCONNECTION---------------------


    // -------------------test mode--------------
    public void handleTestEndingState(final Context context, String classId, boolean askServerForTestStatus){
        // Leaves test mode on the student side. Order matters: in-flight join requests are
        // cancelled before TEST_MODE is cleared, so a late response does not bring the student
        // back into a test. The context must be an Activity because of the unpin cast at the end.
        CCLogger.log_e("---G: HANDLE TEST ENDING STATE CALLED. CLASS ID: >" + classId + "<");
        PelraNixApplication.pelraNixApplication.stopListeningToLockdownModeChange();

        // Cancels any pending request tagged as a join or reconnect.
        WebClient.getInstance().cancelRequestWithTag(WebClient.JOIN_OR_RECONNECT_TAG);


        SharedPreferences sharedPref = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        // With TEST_MODE at 0, isConnectedToServer returns to its plain network check.
        sharedPref.edit().putInt("TEST_MODE", 0).apply();

        //Turn flag off (this will allow the new test invite to be performed)
        StudentTestInviteActivity.isCommittedToTest = false;
        // The next single test invite is skipped, so the test just ended does not immediately
        // invite the student again.
        PelraNixApplication.pelraNixApplication.skipTestInviteForTurns(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Restores the interruption filter saved before the test; -1, which setSoundMode
            // treats as "not saved", leaves it unchanged. The saved value is then set to -1, so a
            // second call to this method leaves the sound mode unchanged too.
            setSoundMode(sharedPref.getInt("SOUND_INTERRUPT_FILTER_STATE_BEFORE_TEST", -1));
            sharedPref.edit().putInt("SOUND_INTERRUPT_FILTER_STATE_BEFORE_TEST", -1).apply();
        }

        //UnRegister pusher listeners and disconnect pusher
        if (askServerForTestStatus) {
            // Without a class id the server cannot be told which test was left, so the connections
            // are simply dropped. With an id, WebClient.studentLeftTest reports it. When
            // askServerForTestStatus is false, neither happens.
            if (classId == null || classId.isEmpty()) {
                disconnectPusherAndSocket(context);
            } else {
                WebClient.getInstance().studentLeftTest(context, classId);
            }
        }

        // reset step
        StudentTestInviteActivity.studentJoinStep = -1;

        // make sure the app does not stay pinned
        unpinTheApp((Activity) context);
    }

    /**
     * Calls stopLockTask only while pinned, so calling this outside lock-task mode does nothing.
     */
    public void unpinTheApp (Activity pinnedActivity) {
        if (isPinModeActive()) {
            pinnedActivity.stopLockTask();
        }
    }

    /**
     * Uses the application context, so it works without an Activity.
     */
    public boolean isPinModeActive() {
        boolean isPinned = false;
        ActivityManager activityManager = (ActivityManager) PelraNixApplication.pelraNixApplication.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // From M on, any mode other than NONE counts as pinned, whether screen pinning or a
            // managed lock task. Earlier versions have only the boolean check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isPinned = activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
            } else {
                isPinned = activityManager.isInLockTaskMode();
            }
        }
        return isPinned;
    }

    /**
     * -1 means no filter was saved and changes nothing.
     */
    public void setSoundMode(int soundState) {
        if (soundState == -1) {
            // only when sound state is not saved
            CCLogger.log_e("Error: Trying to use setSoundMode with unset interrupt filter");
            return;
        }
        NotificationManager notificationManager = ((NotificationManager)PelraNixApplication.pelraNixApplication.getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            // Without notification-policy access the filter cannot be changed. The call then
            // returns without any change or log.
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                notificationManager.setInterruptionFilter(soundState);
            }
        }
    }

    /**
     * Reads the current interruption filter for later restoring with setSoundMode. Without policy
     * access, or when the filter is UNKNOWN, it returns INTERRUPTION_FILTER_ALL, so the result is
     * never -1 and always passes setSoundMode's check.
     */
    public int getSoundSettings(Context activityContext) {
        NotificationManager notificationManager = (NotificationManager)activityContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                    return NotificationManager.INTERRUPTION_FILTER_ALL;
                } else {
                    return notificationManager.getCurrentInterruptionFilter();
                }
            }
        }
        return NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    // convert a dp-scaled float to a pixels-scaled float
    public float convertDpToPixel(float dp, Context context){
        // Scales by densityDpi / 160, where 160 is the baseline density. For example, at 320 dpi
        // the factor is 2, so 16 dp becomes 32 px.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi is cast to float so the division keeps its fraction, for example 480 dpi
        // gives 3.0 and 400 dpi gives 2.5.
        float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    // convert px-scaled float to a dp-scaled float
    public float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The inverse of convertDpToPixel: at 320 dpi, 32 px becomes 16 dp.
        float dp = px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }


    public void openAppRating(Context context) {
        String packageName = context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infos = packageManager.queryIntentActivities(appStoreIntent, 0);
        for (ResolveInfo info : infos) {
            // The first match starts the activity and returns, so the browser fallback below runs
            // only when no Play Store handler is found.
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                // make sure it does NOT open in the stack of your activity
                appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                appStoreIntent.setComponent(componentName);

                context.startActivity(appStoreIntent);

                return;
            }
        }
        // if GP not present on device, open web browser
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
    private static PopupWindow studentLeftTestPopUpWindow;


    //region GETTERS AND SETTERS
    private static PopupWindow testInvitationPopupWindow;
    /**
     * A static slot, so every screen sees the same invitation popup. It stays set until
     * setTestInvitationPopupWindow is called again.
     */
    public static PopupWindow getTestInvitationPopupWindow() {
        return testInvitationPopupWindow;
    }
    /**
     * Replaces the stored popup without dismissing the previous one. Passing null clears the slot.
     */
    public static void setTestInvitationPopupWindow(PopupWindow popupWindow) {
        testInvitationPopupWindow = popupWindow;
    }
    //endregion
}
