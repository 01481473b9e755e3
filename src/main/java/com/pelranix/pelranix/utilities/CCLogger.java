/*
 * Routes diagnostic output to Logcat and, through log_file, to a per-day HTML file in app-private
 * storage. Each public method builds its message, takes the caller's stack frame from a fresh
 * Exception and hands both to log, which turns method, file and line into the Logcat tag. Every
 * public method except log_file returns without output unless shouldLog() is true; log_file always
 * writes to Logcat and appends to the daily file. emailLogs shares those HTML files through a
 * FileProvider.
 */
package com.pelranix.pelranix.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.pelranix.pelranix.PelraNixApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCLogger {
    private static final String LOG_TAG = "CCLogger";
    /**
     * The single switch checked by every gated method, so changing its result turns all of them on
     * or off together.
     */
    private static boolean shouldLog(){
        return false;
    }
    /**
     * Log at the given level, tagged with the caller's method, file and line
     * @param message
     */
    private static void log(@NonNull Object message, int logLevel, @NonNull StackTraceElement stackTraceElement){

        // The frame's file name can be null when the class carries no source-file information;
        // without this, string concatenation would put "null" in the header.
        String fileName = stackTraceElement.getFileName();
        if(fileName == null) {
            fileName = "";
        }
        // The header has the form CCLog: method(File.java:line) and is used as the Logcat tag, so
        // each call site gets its own tag.
        String logHeader = "CCLog: " +
                stackTraceElement.getMethodName() +
                "(" +
                fileName +
                ":" +
                stackTraceElement.getLineNumber()
                + ")";
        switch(logLevel) {
            case Log.VERBOSE:
                Log.v(logHeader, message.toString());
                break;
            case Log.DEBUG:
                Log.d(logHeader, message.toString());
                break;
            case Log.INFO:
                Log.i(logHeader, message.toString());
                break;
            case Log.WARN:
                Log.w(logHeader, message.toString());
                break;
            case Log.ERROR:
                Log.e(logHeader, message.toString());
                break;
            // Levels other than the five Log constants are logged at debug.
            default:
                Log.d(logHeader, message.toString());
                break;
        }
    }


    /**
     * Appends to a file named for the current day in dd-MM-yyyy.html form in the app's private
     * files directory, so one day's entries share a file. With newSession true it writes only a
     * red session banner holding fileName and returns, ignoring message and logLevel.
     */
    private static void tempWriteToFile(@NonNull String fileName, @NonNull Object message, int logLevel, boolean newSession) {
        FileOutputStream fos = null;
        try {
            String currentDateString = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
            String timeString = new SimpleDateFormat("E MMM dd yyyy 'at' hh:mm:ss:SSS aaa", Locale.getDefault()).format(new Date());
            String name_of_file = currentDateString + ".html";
            // MODE_APPEND keeps earlier entries; the stream is opened and closed again for every
            // single entry.
            fos = PelraNixApplication.pelraNixApplication.openFileOutput(name_of_file, Context.MODE_PRIVATE | Context.MODE_APPEND);
            if(newSession) {
                fos.write(("<p style=\"background:red;\"><strong style=\"background:red;\">&nbsp&nbsp"
                        + timeString
                        + " :&nbsp&nbsp</strong>"
                        + "<strong>&nbsp&nbsp"
                        + fileName
                        + "</strong>" +
                        "-------------------------- SESSION STARTED --------------------------"
                        + "</p>").getBytes());
                fos.close();
                return;
            }
            // Verbose, debug and any other level stay black; info is blue, warn orange, error red.
            String fontColour = "black";
            switch (logLevel) {
                case Log.VERBOSE:
                    break;
                case Log.DEBUG:
                    break;
                case Log.INFO:
                    fontColour = "blue";
                    break;
                case Log.WARN:
                    fontColour = "orange";
                    break;
                case Log.ERROR:
                    fontColour = "red";
                    break;
            }
            // The entry is not wrapped in a paragraph, so time, header and message run together
            // and only the trailing <br> separates entries.
            String line = timeString + fileName + "<font color=\"" + fontColour + "\">" + message.toString() + "</font>" + "<br>";
            fos.write(line.getBytes());
            fos.close();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error while logging into file : " + ex);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException closeEx) {
                    Log.e(LOG_TAG, "Error while closing the log file : " + closeEx);
                }
            }
        }
    }

    /**
     * Uses the same daily file, session banner and colour rules as tempWriteToFile, but wraps each
     * entry in its own gray paragraph with a light-blue timestamp block.
     */
    private static void writeToFile(@NonNull String fileName, @NonNull Object message, int logLevel, boolean newSession) {
        try {
            String currentDateString = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
            String timeString = new SimpleDateFormat("E MMM dd yyyy 'at' hh:mm:ss:SSS aaa", Locale.getDefault()).format(new Date());
            String name_of_file = currentDateString + ".html";
            FileOutputStream fos = PelraNixApplication.pelraNixApplication.openFileOutput(name_of_file, Context.MODE_PRIVATE | Context.MODE_APPEND);
            if(newSession) {
                fos.write(("<p style=\"background:red;\"><strong style=\"background:red;\">&nbsp&nbsp"
                        + timeString
                        + " :&nbsp&nbsp</strong>"
                        + "<strong>&nbsp&nbsp"
                        + fileName
                        + "</strong>" +
                        "-------------------------- SESSION STARTED --------------------------"
                        + "</p>").getBytes());
                fos.close();
                return;
            }
            String fontColour = "black";
            switch (logLevel) {
                case Log.VERBOSE:
                    break;
                case Log.DEBUG:
                    break;
                case Log.INFO:
                    fontColour = "blue";
                    break;
                case Log.WARN:
                    fontColour = "orange";
                    break;
                case Log.ERROR:
                    fontColour = "red";
                    break;
            }
            String line = "<p style=\"background:lightgray;\">" +
                    "<strong style=\"background:lightblue;\">" +
                    "&nbsp&nbsp" +
                    timeString +
                    " :&nbsp&nbsp</strong>" +
                    "<strong>&nbsp&nbsp" +
                    fileName +
                    "</strong>" +
                    "<font color=\"" +
                    fontColour +
                    "\">" +
                    message.toString() +
                    "</font>" +
                    "</p>";
            fos.write(line.getBytes());
            fos.close();
        } catch (Exception ex) {
            // Failures only reach Logcat; nothing is rethrown to the caller.
            Log.e(LOG_TAG, "Error while logging into file : " + ex);
        }
    }

    public static void log_d(@NonNull String message){
        if(shouldLog()) {
            // The Exception is created here, so frame 0 is log_d itself and frame 1 is its caller,
            // which the header then names.
            log(message, Log.DEBUG, new Exception().getStackTrace()[1]);
        }
    }
    /**
     * Log as error level
     * @param message
     */
    public static void log_e(@NonNull String message) {
        if(shouldLog()) {
            log(message, Log.ERROR, new Exception().getStackTrace()[1]);
        }
    }

    /**
     * Log as error level
     * @param message
     */
    public static void log_e(@Nullable Object sender, @NonNull String message) {
        // A non-null sender is appended on a new line via its toString; the frame index stays 1
        // because the Exception is still created inside this method.
        if(shouldLog()) {
            if (sender != null) {
                message = message + "\n" + sender.toString();
                log(message, Log.ERROR, new Exception().getStackTrace()[1]);
            } else {
                log(message, Log.ERROR, new Exception().getStackTrace()[1]);
            }
        }
    }

    /**
     * Log as info level
     * @param message
     */
    public static void log_i(@NonNull String message){
        if(shouldLog()) {
            log(message, Log.INFO, new Exception().getStackTrace()[1]);
        }
    }

    /**
     * Log as Verbose level
     * @param message
     */
    public static void log_v(@NonNull String message){
        if(shouldLog()) {
            log(message, Log.VERBOSE, new Exception().getStackTrace()[1]);
        }
    }

    /**
     * Log as warning level
     * @param message
     */
    public static void log_w(@NonNull String message){
        if(shouldLog()) {
            log(message, Log.WARN, new Exception().getStackTrace()[1]);
        }
    }

    /**
     * Not gated by shouldLog: it always writes to Logcat and appends to the daily HTML file,
     * passing the method(File:line) header to tempWriteToFile as its fileName.
     */
    public static void log_file(@NonNull String message, int logLevel) {
        StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
        String fileName = stackTraceElement.getFileName();
        if(fileName == null) {
            fileName = "";
        }
        String logHeader = "CCLog: " +
                stackTraceElement.getMethodName() +
                "(" +
                fileName +
                ":" +
                stackTraceElement.getLineNumber()
                + ")";
        switch(logLevel) {
            case Log.VERBOSE:
                Log.v(logHeader, message);
                break;
            case Log.DEBUG:
                Log.d(logHeader, message);
                break;
            case Log.INFO:
                Log.i(logHeader, message);
                break;
            case Log.WARN:
                Log.w(logHeader, message);
                break;
            case Log.ERROR:
                Log.e(logHeader, message);
                break;
            default:
                Log.d(logHeader, message);
                break;
        }
        tempWriteToFile(logHeader, message, logLevel, false);
    }

    /**
     * Logs at debug level exactly as log_d does; the message is not reformatted as JSON.
     */
    public static void logJson(@NonNull String message){
        if(shouldLog()) {
            log(message, Log.DEBUG, new Exception().getStackTrace()[1]);
        }
    }

    /**
     * data.toString(4) pretty-prints with four-space indents below the endpoint line; if that
     * throws JSONException, the compact toString is logged instead. A null data logs only the
     * endpoint.
     */
    public static void logServerSuccess(@NonNull String endpoint, @Nullable JSONObject data) {
        if(shouldLog()) {
            if (data != null) {
                try {
                    endpoint = endpoint + "\n" + data.toString(4);
                    log(endpoint, Log.DEBUG, new Exception().getStackTrace()[1]);
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Error when logging the server error\n", ex);
                    endpoint = endpoint + "\n" + data.toString();
                    log(endpoint, Log.DEBUG, new Exception().getStackTrace()[1]);
                }
            } else {
                log(endpoint, Log.DEBUG, new Exception().getStackTrace()[1]);
            }
        }
    }

    public static void logServerSuccess(@NonNull String endpoint, @Nullable JSONArray data) {
        if(shouldLog()) {
            if (data != null) {
                try {
                    endpoint = endpoint + "\n" + data.toString(4);
                    log(endpoint, Log.DEBUG, new Exception().getStackTrace()[1]);
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Error when logging the server error\n", ex);
                    endpoint = endpoint + "\n" + data.toString();
                    log(endpoint, Log.DEBUG, new Exception().getStackTrace()[1]);
                }
            } else {
                log(endpoint, Log.DEBUG, new Exception().getStackTrace()[1]);
            }
        }
    }

    /**
     * Same layout and fallback as logServerSuccess, but at error level.
     */
    public static void logServerFailure(@NonNull String endpoint, @Nullable JSONObject data) {
        if(shouldLog()) {
            if (data != null) {
                try {
                    endpoint = endpoint + "\n" + data.toString(4);
                    log(endpoint, Log.ERROR, new Exception().getStackTrace()[1]);
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Error when logging the server error\n", ex);
                    endpoint = endpoint + "\n" + data.toString();
                    log(endpoint, Log.ERROR, new Exception().getStackTrace()[1]);
                }
            } else {
                log(endpoint, Log.ERROR, new Exception().getStackTrace()[1]);
            }
        }
    }

    public static void logServerFailure(@NonNull String endpoint, @Nullable JSONArray data) {
        if(shouldLog()) {
            if (data != null) {
                try {
                    endpoint = endpoint + "\n" + data.toString(4);
                    log(endpoint, Log.ERROR, new Exception().getStackTrace()[1]);
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Error when logging the server error\n", ex);
                    endpoint = endpoint + "\n" + data.toString();
                    log(endpoint, Log.ERROR, new Exception().getStackTrace()[1]);
                }
            } else {
                log(endpoint, Log.ERROR, new Exception().getStackTrace()[1]);
            }
        }
    }

    /**
     * Each extra is added as key: value on its own line; a null intent or one without extras logs
     * only the message. The StringBuilder is passed to log, which calls toString on it.
     */
    public static void logIntentExtras(String message, @Nullable Intent intent) {
        if(shouldLog()) {
            StringBuilder intentString = new StringBuilder(message);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    intentString.append("\nExtras:");
                    for (String key : extras.keySet()) {
                        intentString.append("\n").append(key).append(": ").append(extras.get(key));
                    }
                }
            }
            log(intentString, Log.DEBUG, new Exception().getStackTrace()[1]);
        }
    }

    /**
     * Collects every file in the app's files directory whose name contains ".html", wraps each in
     * a content URI and opens a share chooser that grants read access to them.
     */
    public static void emailLogs(@NonNull Context context) {
        if(shouldLog()) {
            File dir = context.getFilesDir();
            File[] files = dir.listFiles();
            // listFiles returns null when the directory cannot be listed; nothing is shared in
            // that case.
            if (files == null) {
                log_e("Error when tring to send email. File was null");
                return;
            }

            ArrayList<Uri> fileURIs = new ArrayList<Uri>();

            for (File file : files) {
                if (file.getName().contains(".html")) {
                    // The authority must match a FileProvider declared in the app manifest whose
                    // paths cover the files directory, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.pelranix.pelranix", file);
                    fileURIs.add(uri);
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Your subject");
            intent.putExtra(Intent.EXTRA_TEXT, "Your message");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileURIs);
            // Without this flag the receiving app could not open the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Share..."));
        }
    }
}
