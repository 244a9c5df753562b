/*
 * Static helpers shared by the recorder's activities. They cover preference reads and writes,
 * alert and promo dialogs, recording paths and size labels, storage volume discovery, and saving
 * small maps and lists into private app directories. Many methods catch every exception and return
 * a default such as "", 0, null or an empty list, so callers must check those values rather than
 * expect errors. getRecordingPath builds a new file path, bumps the name counter and stores the
 * path with saveMap; while AppState.recording is set, later calls read that path back with
 * loadMap. Storage display chains listStorageVolumes, the df parsers and getBestStorageRoot into
 * updateStorageInfo.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;

@SuppressLint("NewApi")
public class RecorderUtils
{
  /**
   * Used only by checkFirstStart, the one instance method; every other member is static and takes
   * its context or activity as a parameter.
   */
  private Activity activity;
  
  public RecorderUtils(Activity activity)
  {
    this.activity = activity;
  }
  
  /**
   * All default-preference helpers go through PreferenceManager's default shared preferences. A
   * key stored with a different type than the getter expects makes the getter throw
   * ClassCastException, and these helpers do not catch it.
   */
  protected static boolean getBooleanPref(Context context, String key, boolean defValue)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
  }
  
  protected static void putBooleanPref(Context context, String key, boolean value)
  {
    // Each put helper opens its own editor and commits it. commit writes synchronously before
    // returning, so the value is visible to the very next get call.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
  }
  
  protected static String getStringPref(Context context, String key, String defValue)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
  }
  
  protected static int getIntPref(Context context, String key, int defValue)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
  }
  
  protected static void putStringPref(Context context, String key, String value)
  {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
  }
  
  protected static void putIntPref(Context context, String key, int value)
  {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
  }
  
  protected static void putStringInNamedPrefs(Context context, String prefsName, String key, String value)
  {
    // The named preference file is opened in private mode and is created on first write if it does
    // not exist yet.
    SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
    editor.putString(key, value);
    editor.commit();
  }
  
  protected static String getStringFromNamedPrefs(Context context, String prefsName, String key, String defValue)
  {
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defValue);
  }
  
  protected static void removeNamedPrefKeys(Context context, String prefsName, String[] keys)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
    // All removals go into one editor and are saved by a single commit, so the keys disappear
    // together. Keys that are not present are simply ignored.
    for (String key : keys)
    {
      editor.remove(key);
    }
    editor.commit();
  }
  
  /** Reads an int stored as a string preference; falls back to 1 when it cannot be parsed. */
  protected static int getIntPrefSafe(Context context, String key, int defValue)
  {
    // The default is passed in as a string, so a missing key parses back to defValue. Only a
    // stored value that cannot be parsed yields 1: stored "abc" gives 1, while a missing key with
    // defValue 5 gives 5.
    int value = 1;
    try
    {
      value = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(key, String.valueOf(defValue)));
    }
    catch (Exception e) {}
    return value;
  }
  
  protected static void removeDefaultPrefKeys(Context context, String[] keys)
  {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    for (String key : keys)
    {
      editor.remove(key);
    }
    editor.commit();
  }
  
  /**
   * Shows a plain alert with no exception handling. showIcon must be exactly 1 to show the
   * launcher icon, a null title leaves the title out, and negativeText 0 means no negative button.
   * positiveText and negativeText are string resource ids. The same finishActivity flag and
   * activity are handed to the positive, negative and key listeners.
   */
  protected static void showMessageDialog(Activity activity, String message, String title, int showIcon, int positiveText, int negativeText, boolean finishActivity, boolean isHtml)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    if (showIcon == 1) {
      builder.setIcon(R.drawable.ic_launcher);
    }
    if (title != null) {
      builder.setTitle(title);
    }
    if (isHtml) {
      builder.setMessage(Html.fromHtml(message));
    } else {
      builder.setMessage(message);
    }
    builder.setPositiveButton(positiveText, new FinishOnDismissListener(finishActivity, activity));
    if (negativeText != 0) {
      builder.setNegativeButton(negativeText, new CloseActivityListener(finishActivity, activity));
    }
    builder.setOnKeyListener(new FinishOnKeyListener(finishActivity, activity));
    builder.show();
  }
  
  /**
   * Differs from showMessageDialog in four ways: it never adds a negative button, sends click and
   * key events to the interstitial listeners, skips showing on a finishing activity, and reports
   * any exception to ACRA silently instead of throwing.
   */
  public static void showSafeMessageDialog(Activity activity, String message, String title, int showIcon, int positiveText, int negativeText, boolean finishActivity, boolean isHtml)
  {
    try
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      if (showIcon == 1) {
        builder.setIcon(R.drawable.ic_launcher);
      }
      if (title != null) {
        builder.setTitle(title);
      }
      if (isHtml) {
        builder.setMessage(Html.fromHtml(message));
      } else {
        builder.setMessage(message);
      }
      builder.setPositiveButton(positiveText, new InterstitialAdClickListener(activity));
      builder.setOnKeyListener(new InterstitialAdKeyListener(activity));
      // Showing a dialog for an activity that is already finishing can fail with a window token
      // error, so that case is skipped.
      if (!activity.isFinishing()) {
        builder.show();
      }
    }
    catch (Exception e)
    {
      ACRA.getErrorReporter().handleSilentException(e);
    }
  }
  
  /**
   * defValue doubles as the result and is overwritten only if parsing succeeds. So "12" gives 12,
   * while "", "1.5" or null give defValue, since Integer.valueOf reports all of these with
   * NumberFormatException.
   */
  protected static int parseIntOr(String text, int defValue)
  {
    try
    {
      defValue = Integer.valueOf(text);
    }
    catch (NumberFormatException e) {}
    return defValue;
  }
  
  @SuppressLint("UseSparseArrays")
  protected static String getRecordingPath(int format, Activity activity)
  {
    String path;
    // During a recording, the path saved when it started is reused, so every caller sees the same
    // file. If the stored map is missing, loadMap returns null, and the caught exception leaves
    // the path as "".
    if (AppState.recording)
    {
      path = "";
      try
      {
        path = loadMap(activity, "rec_filepath").get(0);
      }
      catch (Exception e) {}
    }
    else
    {
      // The folder defaults to an app-name folder on external storage. A separator is always
      // appended so the file name can follow directly.
      path = getStringPref(activity, "rec_folder_sdcard", Environment.getExternalStorageDirectory().toString() + File.separator + activity.getString(R.string.app_name)) + File.separator;
      // key_file_naming is stored as a string. Value 0 selects prefix-plus-counter naming; any
      // other value or unparsable text keeps the date-based name computed on the next line.
      int naming = parseIntOr(getStringPref(activity, "key_file_naming", "1"), 1);
      String fileName = (String)DateFormat.format(getStringPref(activity, "key_recording_date", "MM.dd.yyyy_kk-mm-ss"), System.currentTimeMillis());
      if (naming == 0)
      {
        String prefix = getStringPref(activity, "key_text_prefix", activity.getString(R.string.my_recording));
        // The counter is stored as a string and increased before use. With no stored count the
        // first name is the prefix followed by 1, then 2, and so on. The new count is written
        // immediately, so the next call continues from it.
        int count = parseIntOr(getStringPref(activity, "rec_count", "0"), 0) + 1;
        fileName = prefix + count;
        putStringPref(activity, "rec_count", String.valueOf(count));
      }
      File folder = new File(path);
      // Missing folders are created with mkdirs, whose result is not checked.
      if (!folder.isDirectory()) {
        folder.mkdirs();
      }
      try
      {
        // Format codes map to extensions: 0 gives .3gp, 2 gives .wav, and 1 or any unknown code
        // gives .mp4.
        switch (format)
        {
        case 0: 
          path = path + fileName + ".3gp";
          break;
        case 1: 
          path = path + fileName + ".mp4";
          break;
        case 2: 
          path = path + fileName + ".wav";
          break;
        default: 
          path = path + fileName + ".mp4";
          break;
        }
        // The full path is stored under key 0 in the rec_filepath map, which the
        // AppState.recording branch above reads back with get(0).
        HashMap<Integer, String> map = new HashMap<>();
        map.put(0, path);
        saveMap(map, activity, "rec_filepath");
        map.clear();
      }
      catch (Exception e) {}
    }
    return path;
  }
  
  /**
   * Returns a rough per-minute size label chosen by format and sample rate. A combination that is
   * not listed, such as AAC at 16000 Hz or an unknown format, returns only the slash and minute
   * suffix. Stereo matters only for WAV, where each stereo figure is twice the mono one: 44100 Hz
   * gives "~5.1 MB" mono and "~10.2 MB" stereo.
   */
  protected static String getSizeEstimate(Activity activity, int format, boolean stereo, int sampleRate)
  {
    String estimate = "/" + activity.getString(R.string.minute);
    try
    {
      switch (format)
      {
      case 0: 
        estimate = "~40-100 kB" + estimate;
        break;
      case 1: 
        if (sampleRate == 22050) {
          estimate = "~490 kB" + estimate;
        }
        if (sampleRate == 32000) {
          estimate = "~740 kB" + estimate;
        }
        if (sampleRate == 44100) {
          estimate = "~950 kB" + estimate;
        }
        break;
      case 2: 
        if (sampleRate == 8000) {
          estimate = (stereo ? "~1.88 MB" : "~940 kB") + estimate;
        }
        if (sampleRate == 11025) {
          estimate = (stereo ? "~2.54 MB" : "~1.27 MB") + estimate;
        }
        if (sampleRate == 16000) {
          estimate = (stereo ? "~3.68 MB" : "~1.84 MB") + estimate;
        }
        if (sampleRate == 22050) {
          estimate = (stereo ? "~5 MB" : "~2.5 MB") + estimate;
        }
        if (sampleRate == 32000) {
          estimate = (stereo ? "~7.36 MB" : "~3.68 MB") + estimate;
        }
        if (sampleRate == 44100) {
          estimate = (stereo ? "~10.2 MB" : "~5.1 MB") + estimate;
        }
        break;
      default: 
        break;
      }
    }
    catch (Exception e) {}
    return estimate;
  }
  
  /**
   * Builds "rate, codec, channels" text. Format 0 shows a fixed bitrate range instead of
   * sampleRate and is always labelled mono. For example, format 1 at 44100 Hz with 2 channels
   * gives "44100 Hz, " followed by the AAC string, a comma and the stereo string. An unknown
   * format leaves rate and codec empty, giving ", , " followed by the mono label.
   */
  protected static String getFormatDescription(Context context, int format, int sampleRate, short channels)
  {
    String description = "";
    try
    {
      String codec = "";
      String rate = "";
      if (format == 0)
      {
        rate = "5 - 12 kbps";
        codec = context.getString(R.string.amr);
      }
      if (format == 1)
      {
        rate = sampleRate + " Hz";
        codec = context.getString(R.string.aac);
      }
      if (format == 2)
      {
        rate = sampleRate + " Hz";
        codec = context.getString(R.string.pcm);
      }
      String mono = context.getString(R.string.mono);
      String channelName = (channels == 2) && (format != 0) ? context.getString(R.string.stereo) : mono;
      description = rate + ", " + codec + ", " + channelName;
    }
    catch (Exception e) {}
    return description;
  }
  
  /**
   * Marks the emulator and a fixed list of device ids as test devices. The Mobile Ads library
   * serves test ads to those devices and normal ads to all others.
   */
  protected static AdRequest buildAdRequest()
  {
    return new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("A19642F4F8F20BC971771CCE87F11062").addTestDevice("23FAF89D79FFE200A7EE997A4521CCCE").addTestDevice("0156EBE55FC1288B76CA0BDA508DE9D8").addTestDevice("625FF46D8DBE0FBF224695CC6964451C").addTestDevice("6FA6C7FF615102F1F605D7065F199A62").addTestDevice("17FCC222CB42E043311B0D7D6F82515A").addTestDevice("75EF72B1661C16D0FFD61AE571D03F80").build();
  }
  
  /**
   * Builds the notification again with a new title, text and intent, keeping its icon, ticker and
   * flags (Notification.setLatestEventInfo is gone from the platform).
   */
  protected static Notification setLatestEventInfo(Context context, Notification notification, CharSequence title, CharSequence text, PendingIntent intent)
  {
    // Only the icon, ticker and flags carry over from the passed notification. Any other fields it
    // holds are not copied into the new one.
    Notification built = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(notification.tickerText)
        .setContentTitle(title).setContentText(text).setContentIntent(intent).build();
    // OR-ing keeps the flags the builder set as well as the caller's, such as ongoing or no-clear.
    built.flags |= notification.flags;
    return built;
  }
  
  /**
   * Zero returns a bare "0" with no unit, and negative sizes are formatted by their absolute
   * value. The unit index is the whole part of log base 1024 of the size. For 1536,
   * log10(1536)/log10(1024) ≈ 1.06 gives index 1, and 1536/1024 = 1.5 prints "1.5 KB"; 500 gives
   * index 0 and "500 B". Sizes of 1024^5 or more go past the unit table, and the caught exception
   * returns "".
   */
  protected static String formatFileSize(long size)
  {
    String text;
    if (size == 0L)
    {
      text = "0";
    }
    else
    {
      text = "";
      try
      {
        if (size < 0L) {
          size = Math.abs(size);
        }
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        int unitIndex = (int)(Math.log10(size) / Math.log10(1024.0D));
        text = new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0D, unitIndex)) + " " + units[unitIndex];
      }
      catch (Exception e) {}
    }
    return text;
  }
  
  /**
   * Returns null when the asset is missing or cannot be decoded into a drawable.
   */
  protected static Drawable loadDrawableFromAssets(Context context, String assetName)
  {
    Drawable drawable = null;
    try
    {
      drawable = Drawable.createFromStream(context.getAssets().open(assetName), null);
    }
    catch (Exception e) {}
    return drawable;
  }
  
  /**
   * Two preferences drive this method. first_start marks the very first run, and last_ver holds
   * the value 17, which later runs compare against. The first run shows the about dialog, records
   * 17, sets AppState.firstStart and returns without counting toward the rate and share prompts. A
   * later run with a different stored value shows the about dialog again, and every run after the
   * first goes on to promptRateAndShare.
   */
  protected void checkFirstStart()
  {
    if (getBooleanPref(this.activity, "first_start", true))
    {
      showAboutDialog(this.activity);
      putBooleanPref(this.activity, "first_start", false);
      putIntPref(this.activity, "last_ver", 17);
      AppState.firstStart = true;
      return;
    }
    if (getIntPref(this.activity, "last_ver", 0) != 17)
    {
      putIntPref(this.activity, "last_ver", 17);
      showAboutDialog(this.activity);
    }
    promptRateAndShare(this.activity);
  }
  
  /**
   * Counts runs separately for the rate and share prompts and shows each one once. Counts 0 to 5
   * are stored as 1 to 6, so the rate dialog appears on the seventh counted run, when the stored
   * count 6 is above 5. The share dialog likewise appears on the twelfth, when 11 exceeds 10.
   * Before each dialog its not_asked flag is cleared and its counter key removed, so neither
   * prompt repeats, even if showing the dialog fails.
   */
  private static void promptRateAndShare(Activity activity)
  {
    try
    {
      boolean askRate = getBooleanPref(activity, "not_asked_rate", true);
      boolean askShare = getBooleanPref(activity, "not_asked_share", true);
      if (askRate || askShare)
      {
        int rateCount = getIntPref(activity, "run_count_rate", 0);
        if ((rateCount > 5) && (askRate))
        {
          putBooleanPref(activity, "not_asked_rate", false);
          removeDefaultPrefKeys(activity, new String[] { "run_count_rate" });
          showRateDialog(activity);
        }
        else if (askRate)
        {
          putIntPref(activity, "run_count_rate", rateCount + 1);
        }
        int shareCount = getIntPref(activity, "run_count_share", 0);
        if ((shareCount > 10) && (askShare))
        {
          putBooleanPref(activity, "not_asked_share", false);
          removeDefaultPrefKeys(activity, new String[] { "run_count_share" });
          showShareDialog(activity);
        }
        else if (askShare)
        {
          shareCount++;
          putIntPref(activity, "run_count_share", shareCount);
        }
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * The positive button goes to a StorePageListener built with the activity, and the negative one
   * to a plain dismiss listener. Any failure is ignored, and since the caller has already cleared
   * the flag, the prompt is not retried.
   */
  private static void showRateDialog(final Activity activity)
  {
    try
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(activity.getString(R.string.ask_to_rate_app)).setPositiveButton(R.string.sure, new StorePageListener(activity)).setNegativeButton(R.string.no_thanks, new PlainDismissListener());
      builder.create().show();
    }
    catch (Exception e) {}
  }
  
  /**
   * Same layout as the rate dialog, but the positive button goes to ShareAppClickListener.
   */
  private static void showShareDialog(final Activity activity)
  {
    try
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(activity.getString(R.string.ask_to_share_app)).setPositiveButton(R.string.sure, new ShareAppClickListener(activity)).setNegativeButton(R.string.no_thanks, new SimpleDismissListener());
      builder.create().show();
    }
    catch (Exception e) {}
  }
  
  /**
   * Sends plain text through the system chooser, with a subject built from the check_out string
   * and appName, and a chooser title that quotes appName. If no app handles the intent, the
   * exception is swallowed.
   */
  protected static void shareText(Activity activity, String text, String appName)
  {
    try
    {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.check_out, appName));
      intent.putExtra(Intent.EXTRA_TEXT, text);
      activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via, "\"" + appName + "\"")));
    }
    catch (Exception e) {}
  }
  
  /** Formats a duration given in milliseconds as mm:ss, or hh:mm:ss when it is an hour or longer. */
  protected static String formatDuration(String millis)
  {
    String text = "";
    try
    {
      // Input must be a decimal string of milliseconds, and fractions of a second are dropped.
      // "3725999" becomes 3725 s, then 62 min, then 1 h 2 min 5 s, printed as "01:02:05"; "65000"
      // gives "01:05". Non-numeric input returns "".
      int totalSeconds = (int)(Long.valueOf(millis) / 1000L);
      int totalMinutes = totalSeconds / 60;
      int hours = totalMinutes / 60;
      int minutes = totalMinutes % 60;
      int seconds = totalSeconds % 60;
      text = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
      if (hours > 0) {
        text = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
      }
    }
    catch (Exception e) {}
    return text;
  }
  
  /**
   * The positive button, labelled with the cancel string, only dismisses; the negative button
   * labelled rate_it goes to the store listener. The message text size is set after show() because
   * AlertDialog creates its views when shown. If that view lookup returns null, the exception is
   * caught and the dialog stays up with the default size.
   */
  protected static void showAboutDialog(Activity activity)
  {
    try
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setIcon(R.drawable.ic_launcher);
      builder.setTitle(R.string.about);
      builder.setMessage(R.string.aboutmessage);
      builder.setPositiveButton(R.string.cancel, new DialogDismissListener());
      builder.setNegativeButton(R.string.rate_it, new StorePageListener(activity));
      AlertDialog dialog = builder.create();
      dialog.show();
      ((TextView)dialog.findViewById(android.R.id.message)).setTextSize(15.0F);
    }
    catch (Exception e) {}
  }
  
  /**
   * Opens a mail chooser with device model, API level, Android version and app version in the
   * body; the message/rfc822 type limits it to mail-capable apps. If the package lookup fails,
   * both the app version line and the closing divider are left out.
   */
  protected static void sendFeedbackEmail(Activity activity)
  {
    Intent intent = new Intent(Intent.ACTION_SEND);
    String info = "--- Info ---\n" + "Phone model: " + Build.MODEL + "\n";
    info = info + "Api level: " + Build.VERSION.SDK_INT + "\n";
    info = info + "Android version: " + Build.VERSION.RELEASE + "\n";
    try
    {
      info = info + "App version: " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + "\n";
      info = info + "------------\n\n\n";
    }
    catch (PackageManager.NameNotFoundException e) {}
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + activity.getString(R.string.feedback));
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
    intent.putExtra(Intent.EXTRA_TEXT, info);
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send)));
  }
  
  /**
   * True only in the fully mounted read-write state; read-only, removed or unmounted storage gives
   * false.
   */
  protected static boolean isExternalStorageMounted()
  {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }
  
  /**
   * Splits on "/" and keeps the last piece, so "/sdcard/rec/a.wav" gives "a.wav". A trailing slash
   * yields an empty piece that split discards, so "/a/b/" gives "b". A path with no slash is
   * returned unchanged, and null is returned as null through the caught exception.
   */
  protected static String getLastPathSegment(String path)
  {
    try
    {
      String[] segments = path.split("/");
      if (segments.length > 1) {
        path = segments[segments.length - 1];
      } else {
        path = segments[0];
      }
    }
    catch (Exception e) {}
    return path;
  }
  
  /**
   * Returns the configured recording folder, creating it if missing, or null when external storage
   * is not mounted or anything throws. Unlike getRecordingPath, it adds no trailing separator.
   */
  protected static String getSdFolder(Context context)
  {
    try
    {
      if (isExternalStorageMounted())
      {
        String folderPath = getStringPref(context, "rec_folder_sdcard", Environment.getExternalStorageDirectory().toString() + File.separator + context.getString(R.string.app_name));
        File folder = new File(folderPath);
        if (!folder.exists()) {
          folder.mkdirs();
        }
        return folderPath;
      }
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * The scroll runs on a new thread and starts only if the current layout contains the file name
   * scroll view.
   */
  protected static void startScrollAnimation(Activity activity)
  {
    HorizontalScrollView scrollView = (HorizontalScrollView)activity.findViewById(R.id.scroll_fileName);
    if (scrollView != null) {
      new Thread(new ScrollRunnable(scrollView)).start();
    }
  }
  
  protected static void shareApk(String path, Context context)
  {
    try
    {
      Intent intent = new Intent(Intent.ACTION_SEND);
      Uri uri = Uri.parse("file://" + path);
      intent.setType("application/vnd.android.package-archive");
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      context.startActivity(Intent.createChooser(intent, context.getString(R.string.send)));
    }
    catch (Exception e) {}
  }
  
  /**
   * Collects storage roots, with the primary external directory first. It then adds writable,
   * non-empty sibling folders of that directory's parent; for /storage/emulated/0, the folder
   * /storage/emulated is scanned. If the scan throws, the list falls back to only the primary
   * directory when storage is mounted. Entries are then de-duplicated by size. On KitKat or later,
   * a single remaining volume is supplemented with app-specific external directories found on
   * other storage.
   */
  public static ArrayList<String> listStorageVolumes(Activity activity)
  {
    ArrayList<String> volumes = new ArrayList<>();
    try
    {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
        File externalDir = Environment.getExternalStorageDirectory();
        volumes.add(externalDir.getAbsolutePath());
        String parent = externalDir.getParent();
        if (parent != null)
        {
          // listFiles returns null for a folder it cannot read, and the resulting exception sends
          // control to the fallback in the catch below.
          for (File file : new File(parent).listFiles())
          {
            // Empty folders are skipped, and the primary path is compared as a string so it is not
            // added twice.
            if ((file.isDirectory()) && (file.canWrite()) && (file.listFiles().length > 0) && (!file.getAbsolutePath().contentEquals(externalDir.getAbsolutePath()))) {
              volumes.add(file.getAbsolutePath());
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      if (isExternalStorageMounted())
      {
        volumes.clear();
        volumes.add(Environment.getExternalStorageDirectory().toString());
      }
    }
    // Volumes reporting the same total, free and used sizes are treated as the same storage
    ArrayList<String> uniqueVolumes;
    try
    {
      ArrayList<String> sizeKeys = new ArrayList<>();
      uniqueVolumes = new ArrayList<>();
      for (String volume : volumes)
      {
        File file = new File(volume);
        if (file != null)
        {
          long total = Math.abs(file.getTotalSpace());
          long free = Math.abs(file.getFreeSpace());
          // When File reports zero total or free space, the df output is parsed for that path
          // instead.
          if (total == 0L) {
            total = getDfTotalBytes(activity, file.getPath());
          }
          if (free == 0L) {
            free = getDfFreeBytes(activity, file.getPath());
          }
          long used = total - free;
          // The key is total, free and used joined as text: total 100, free 40 and used 60 give
          // "1004060". The first volume with a given key is kept, and later ones with the same key
          // are dropped.
          if (!sizeKeys.contains(String.valueOf(total) + free + used))
          {
            sizeKeys.add(String.valueOf(total) + free + used);
            uniqueVolumes.add(volume);
          }
        }
      }
    }
    catch (Exception e)
    {
      // If any measurement throws, the unfiltered list from the first step is returned instead.
      return volumes;
    }
    try
    {
      // Only when a single distinct volume remains, each app-specific external files directory
      // whose path does not contain that volume's path is added. These entries are full
      // app-specific paths, not volume roots. A null entry throws, the exception is ignored, and
      // entries added up to that point remain.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (uniqueVolumes.size() == 1))
      {
        File[] externalFilesDirs = activity.getExternalFilesDirs(null);
        if (externalFilesDirs != null)
        {
          for (File file : externalFilesDirs)
          {
            if (!file.getPath().contains(uniqueVolumes.get(0))) {
              uniqueVolumes.add(file.getPath());
            }
          }
        }
      }
    }
    catch (Exception e) {}
    return uniqueVolumes;
  }
  
  /**
   * Tests writability by creating the file at path, closing it and deleting it, so any existing
   * file there is truncated and then removed. On KitKat and later, a parent folder that neither
   * exists nor can be created means false; older versions go on and let the open decide. A path
   * with no parent folder throws and returns false.
   */
  public static boolean canWriteToPath(Context context, String path)
  {
    try
    {
      File file = new File(path);
      if ((!file.getParentFile().exists()) && (!file.getParentFile().mkdirs()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
        return false;
      }
      FileOutputStream stream = new FileOutputStream(file);
      if (stream != null) {
        stream.close();
      }
      if (file != null) {
        file.delete();
      }
    }
    catch (Exception e)
    {
      // Any failure to open, "Permission denied" or another, means the folder cannot be written.
      return false;
    }
    return true;
  }
  
  /** Sums the size column of the "df" output lines for the given mount point, in bytes. */
  public static long getDfTotalBytes(Activity activity, String path)
  {
    long total = 0L;
    try
    {
      // Runs df through the shell and reads every output line; if df cannot be started,
      // runCommandLines returns null and the result is 0. Only lines whose first column equals
      // path exactly are counted, so headers and other mounts are skipped.
      ArrayList<String> lines = runCommandLines(new String[] { "sh", "-c", "df" });
      if (lines != null)
      {
        total = 0L;
        for (String line : lines)
        {
          String[] columns = line.split("\\s+");
          if (path.contentEquals(columns[0]))
          {
            // Sizes ending in K, M or G are scaled by 1024, 1024² or 1024³: "1.5G" becomes 1.5 ×
            // 1073741824 = 1610612736 bytes. A number without a suffix is added unchanged.
            // Matching lines are summed, and a short or unparsable line ends the scan, returning
            // the total reached so far.
            if (columns[1].indexOf('K') > -1) {
              total += (long)(Double.valueOf(columns[1].substring(0, columns[1].length() - 1)) * 1024.0D);
            } else if (columns[1].indexOf('M') > -1) {
              total += (long)(Double.valueOf(columns[1].substring(0, columns[1].length() - 1)) * 1024.0D * 1024.0D);
            } else if (columns[1].indexOf('G') > -1) {
              total += (long)(Double.valueOf(columns[1].substring(0, columns[1].length() - 1)) * 1024.0D * 1024.0D * 1024.0D);
            } else {
              total += Long.valueOf(columns[1]);
            }
          }
        }
        return total;
      }
    }
    catch (Exception e) {}
    return total;
  }
  
  /** Total size minus the used column of the "df" output for the given mount point, in bytes. */
  protected static long getDfFreeBytes(Activity activity, String path)
  {
    long free = 0L;
    try
    {
      ArrayList<String> lines = runCommandLines(new String[] { "sh", "-c", "df" });
      if (lines != null)
      {
        long used = 0L;
        free = 0L;
        for (String line : lines)
        {
          String[] columns = line.split("\\s+");
          if (path.contentEquals(columns[0]))
          {
            // The used figure is the third column and is scaled with the same K, M and G suffix
            // rules as the total.
            if (columns[2].indexOf('K') > -1) {
              used = (long)(Double.valueOf(columns[2].substring(0, columns[2].length() - 1)) * 1024.0D) + used;
            } else if (columns[2].indexOf('M') > -1) {
              used = (long)(Double.valueOf(columns[2].substring(0, columns[2].length() - 1)) * 1024.0D * 1024.0D) + used;
            } else if (columns[2].indexOf('G') > -1) {
              used = (long)(Double.valueOf(columns[2].substring(0, columns[2].length() - 1)) * 1024.0D * 1024.0D * 1024.0D) + used;
            } else {
              used = Long.valueOf(columns[2]) + used;
            }
            // Each matching line reruns df through getDfTotalBytes and subtracts the used bytes
            // summed so far, so the last matching line sets the result. For example, a total of 8
            // GB and used of 3 GB give 5 GB. If the total comes back as 0, the result is negative.
            free = getDfTotalBytes(activity, path) - used;
          }
        }
        return free;
      }
    }
    catch (Exception e) {}
    return free;
  }
  
  /**
   * Waits for the command to exit and only then reads its standard output line by line. Returns
   * null if the command cannot be started or the wait is interrupted, and the lines read so far if
   * reading fails.
   */
  public static ArrayList<String> runCommandLines(String[] command)
  {
    ArrayList<String> lines = new ArrayList<>();
    Process process;
    try
    {
      process = Runtime.getRuntime().exec(command);
      process.waitFor();
    }
    catch (Exception e)
    {
      return null;
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    try
    {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    }
    catch (Exception e)
    {
      return lines;
    }
    finally
    {
      // Closes the process's three pipes whether or not reading succeeded; errors while closing
      // are ignored.
      if (process != null)
      {
        try
        {
          process.getOutputStream().close();
          process.getInputStream().close();
          process.getErrorStream().close();
        }
        catch (Exception e) {}
      }
    }
    return lines;
  }
  
  /**
   * Removes the first package-name files segment from path and asks MediaStoreFileWriter for an
   * output stream to tmpFile in the resulting folder. A null stream returns false, and an opened
   * stream is closed straight away.
   */
  public static boolean canWriteFolder(Context context, String path)
  {
    try
    {
      MediaStoreFileWriter writer = new MediaStoreFileWriter(context.getContentResolver());
      String folder = path.replaceFirst("/com.valvorio.soundrecorder/files", "");
      OutputStream stream = writer.openOutputStream(new File(folder + "/tmpFile"));
      if (stream == null) {
        return false;
      }
      stream.close();
    }
    catch (Exception e) {}
    return true;
  }
  
  /** Returns the storage volume that contains the configured recording folder, or "" if none does. */
  public static String getBestStorageRoot(Activity activity)
  {
    ArrayList<String> volumes = listStorageVolumes(activity);
    if (volumes.size() > 0)
    {
      // The default here is the storage root without the app folder, so it still matches the
      // primary volume. Volumes are matched by string prefix in list order, so the primary volume,
      // which listStorageVolumes puts first, wins whenever it is a prefix of the folder.
      String folder = getStringPref(activity, "rec_folder_sdcard", Environment.getExternalStorageDirectory().toString());
      for (String volume : volumes)
      {
        if (folder.startsWith(volume)) {
          return volume;
        }
      }
      return "";
    }
    return "";
  }
  
  /**
   * Shows free and total space for the volume that holds the recording folder, and fills the
   * progress bar with the used percentage. For example, total 32 GB and usable 8 GB give 100 × (32
   * − 8) / 32 = 75. Any failure, such as a missing view, leaves the screen unchanged.
   */
  protected static void updateStorageInfo(Activity activity)
  {
    try
    {
      TextView locationView = (TextView)activity.findViewById(R.id.locationTextView);
      String root = getBestStorageRoot(activity);
      long total = Math.abs(new File(root).getTotalSpace());
      long usable = Math.abs(new File(root).getUsableSpace());
      String totalText = formatFileSize(total);
      String usableText = formatFileSize(usable);
      locationView.setText(activity.getString(R.string.sd_card) + "  |  " + activity.getString(R.string.free_of, usableText, totalText));
      ((ProgressBar)activity.findViewById(R.id.progressBarSpace)).setProgress(Math.abs((int)(100.0F * ((float)(total - usable) / total))));
    }
    catch (Exception e) {}
  }
  
  /**
   * Checks only that an active network exists, not that it is connected; revokeGoogleToken
   * additionally requires isConnected.
   */
  public static boolean isNetworkConnected(Context context)
  {
    return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
  }
  
  /**
   * Calls the token revocation endpoint, which the revoke_url preference can override, with the
   * token appended as a query parameter. Returns true only on HTTP 200. No connected network, a
   * connect taking over 3 s, or any other error returns false.
   */
  protected static boolean revokeGoogleToken(Context context, String token)
  {
    NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if ((networkInfo != null) && (networkInfo.isConnected()))
    {
      try
      {
        HttpURLConnection connection = (HttpURLConnection)new URL(getStringPref(context, "revoke_url", "https://accounts.google.com/o/oauth2/revoke") + "?token=" + token).openConnection();
        connection.setConnectTimeout(3000);
        connection.setRequestMethod("GET");
        connection.connect();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          return true;
        }
      }
      catch (Exception e) {}
    }
    return false;
  }
  
  /**
   * Serializes the map into fileName in the private app_store directory, replacing any earlier
   * file. If writing fails, the file is deleted, so a later loadMap finds no file instead of
   * partial data.
   */
  protected static void saveMap(HashMap<Integer, String> map, Context context, String fileName)
  {
    try
    {
      ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(new File(context.getDir("app_store", Context.MODE_PRIVATE), fileName)));
      stream.writeObject(map);
      stream.close();
    }
    catch (Exception e)
    {
      try
      {
        new File(context.getDir("app_store", Context.MODE_PRIVATE), fileName).delete();
      }
      catch (Exception e1) {}
    }
  }
  
  /**
   * Returns null when the file is missing, unreadable or holds an object that is not a HashMap.
   * Both streams are closed by try-with-resources. The cast is unchecked, so key and value types
   * are not verified here.
   */
  @SuppressWarnings("unchecked")
  protected static HashMap<Integer, String> loadMap(Context context, String fileName)
  {
    HashMap<Integer, String> map;
    try (FileInputStream in = new FileInputStream(new File(context.getDir("app_store", Context.MODE_PRIVATE).toString() + File.separator + fileName));
         ObjectInputStream stream = new ObjectInputStream(in))
    {
      map = (HashMap<Integer, String>)stream.readObject();
    }
    catch (Exception e)
    {
      map = null;
    }
    return map;
  }
  
  /**
   * Same scheme as saveMap but in the separate store directory, so list files and map files cannot
   * overwrite each other even with the same name.
   */
  public static void saveList(ArrayList<String> list, Context context, String fileName)
  {
    try
    {
      ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(new File(context.getDir("store", Context.MODE_PRIVATE), fileName)));
      stream.writeObject(list);
      stream.close();
    }
    catch (Exception e)
    {
      try
      {
        new File(context.getDir("store", Context.MODE_PRIVATE), fileName).delete();
      }
      catch (Exception e1) {}
    }
  }
  
  /**
   * Counterpart of saveList. Returns null on a missing or unreadable file or an object that is not
   * an ArrayList; element types are not checked.
   */
  @SuppressWarnings("unchecked")
  public static ArrayList<String> loadList(Context context, String fileName)
  {
    ArrayList<String> list;
    try (FileInputStream in = new FileInputStream(new File(context.getDir("store", Context.MODE_PRIVATE).toString() + File.separator + fileName));
         ObjectInputStream stream = new ObjectInputStream(in))
    {
      list = (ArrayList<String>)stream.readObject();
    }
    catch (Exception e)
    {
      list = null;
    }
    return list;
  }
  
  /**
   * On KitKat and later, returns a "Sound Recorder" folder next to the app's external files
   * directory, inside its package folder. On older versions the folder sits at the storage root.
   * Returns "" when storage is not mounted or getExternalFilesDir returns null. The folder is not
   * created here.
   */
  protected static String getAppFolder(Activity activity)
  {
    String folder = "";
    try
    {
      if (isExternalStorageMounted()) {
        folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? activity.getExternalFilesDir(null).getParent() + "/Sound Recorder" : Environment.getExternalStorageDirectory().toString() + "/Sound Recorder";
      }
    }
    catch (Exception e) {}
    return folder;
  }
  
  /**
   * Loads the font once into the shared AppState.typeface and reuses it for every later view. If
   * the asset cannot be loaded, the view keeps its current font, and the next call tries loading
   * again.
   */
  protected static void applyFont(TextView textView, Context context)
  {
    try
    {
      if (AppState.typeface == null) {
        AppState.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
      }
      textView.setTypeface(AppState.typeface);
    }
    catch (Exception e) {}
  }
  
  /**
   * Uses the same cached font as applyFont, applied to a button.
   */
  protected static void applyFontToButton(Button button, Context context)
  {
    try
    {
      if (AppState.typeface == null) {
        AppState.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
      }
      button.setTypeface(AppState.typeface);
    }
    catch (Exception e) {}
  }
  
  /**
   * Builds a custom promo dialog. The icon becomes the background of app_icon, and the name and
   * description are shown as HTML. button2 dismisses the dialog, while button1 passes the url,
   * package name, icon URL, tracking id, ad wall manager and dialog to OpenUrlListener. Any
   * failure while building leaves the dialog unshown.
   */
  @SuppressLint("NewApi")
  protected static void showPromoDialog(final Activity activity, Drawable icon, String appName, String description, final String url, final AdWallManager adWallManager, String packageName, String iconUrl, String trackingId)
  {
    final Dialog dialog = new Dialog(activity);
    try
    {
      // FEATURE_NO_TITLE has to be requested before setContentView, and
      // failure to request it is ignored so the dialog still shows.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    catch (Exception e) {}
    try
    {
      dialog.setContentView(R.layout.custom_dialog_16);
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
      // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        ((ImageView)dialog.findViewById(R.id.app_icon)).setBackground(icon);
      } else {
        ((ImageView)dialog.findViewById(R.id.app_icon)).setBackgroundDrawable(icon);
      }
      ((TextView)dialog.findViewById(R.id.dMessage)).setText(Html.fromHtml("<b>" + appName + "</b><br><br>" + description + ".<br><br>Try <b>" + appName + "</b> now!<br>"));
      ((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new DismissViewListener(dialog));
      ((Button)dialog.findViewById(R.id.button1)).setOnClickListener(new OpenUrlListener(activity, url, packageName, iconUrl, trackingId, adWallManager, dialog));
      applyFontToButton((Button)dialog.findViewById(R.id.button1), activity);
      applyFontToButton((Button)dialog.findViewById(R.id.button2), activity);
      applyFont((TextView)dialog.findViewById(R.id.title_text), activity);
      applyFont((TextView)dialog.findViewById(R.id.dMessage), activity);
      dialog.show();
    }
    catch (Exception e) {}
  }
  
  /**
   * installed starts as true and stays true only if getPackageInfo returns without throwing.
   */
  protected static boolean isPackageInstalled(String packageName, Activity activity)
  {
    boolean installed = true;
    try
    {
      // Any failure counts as not installed.
      activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
    }
    catch (Exception e)
    {
      installed = false;
    }
    return installed;
  }
  
  /**
   * Same pattern as parseIntOr, but a null text makes Float.valueOf throw NullPointerException,
   * which is not caught, so callers must pass a non-null string.
   */
  protected static float parseFloatOr(String text, float defValue)
  {
    try
    {
      defValue = Float.valueOf(text);
    }
    catch (NumberFormatException e) {}
    return defValue;
  }
  
  /**
   * The listener receives the EditText itself rather than its text, so it can see whatever was
   * typed by the time OK is pressed. Cancel goes to a listener that does nothing.
   */
  protected static void showPromoCodeDialog(final Activity activity)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Promotion Code");
    final EditText codeInput = new EditText(activity);
    builder.setView(codeInput);
    builder.setPositiveButton(R.string.ok, new AdDisableListener(codeInput, activity));
    builder.setNegativeButton(R.string.cancel, new NoOpClickListener3());
    builder.show();
  }
}
