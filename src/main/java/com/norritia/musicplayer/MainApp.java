package com.norritia.musicplayer;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.WindowManager;

import com.norritia.common.CrashReportSender;
import com.norritia.util.Triple;
import com.norritia.musicplayer.widget.SmpWidget21;
import com.norritia.musicplayer.widget.SmpWidget31;
import com.norritia.musicplayer.widget.SmpWidget41;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

//****************************************************************************
// MainApp
//****************************************************************************

@ReportsCrashes(
    formKey = "",
    // crash report contents
    customReportContent = { ReportField.REPORT_ID,
                            ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.PACKAGE_NAME,
                            ReportField.FILE_PATH, ReportField.PHONE_MODEL, ReportField.ANDROID_VERSION,
                            ReportField.BUILD, ReportField.BRAND, ReportField.PRODUCT,
                            ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE,
                            ReportField.CUSTOM_DATA, ReportField.STACK_TRACE,
                            ReportField.INITIAL_CONFIGURATION, ReportField.CRASH_CONFIGURATION,
                            ReportField.DISPLAY, ReportField.USER_COMMENT,
                            ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE,
                            ReportField.LOGCAT, ReportField.IS_SILENT, ReportField.INSTALLATION_ID,
                            ReportField.DEVICE_FEATURES, ReportField.ENVIRONMENT,
                            ReportField.SETTINGS_SYSTEM, ReportField.SETTINGS_SECURE,
                            ReportField.SETTINGS_GLOBAL, ReportField.SHARED_PREFERENCES,
                            ReportField.THREAD_DETAILS
    }
)

public class MainApp extends Application
{
   // application constants
   //----------------------
   // root directory of the mounted storage volumes
   // The host may name another storage root (ending in "/") with the system property "storage.root".
   final public static String storageRoot = System.getProperty("storage.root", (new File("/storage/").exists()) ? "/storage/" : "/mnt/");

   //******************************************************************************************
   // MainApp state
   //******************************************************************************************
   public static volatile int        currentEqualizerId = -1;
   public static volatile boolean    isPlaylistVisible = true;
   public static volatile boolean    isPaused, isSortDescending;
   public static volatile boolean    isDeviceListResumed = false, isSongListShown = false;
   public static volatile boolean    isFindFileShown = false;
   // if we are using the internal cache defined by the OS for this application
   public static volatile boolean    usingInternalCache = true;
   public static volatile boolean    isHeadsetPlugged = false;
   public static volatile boolean    isPlaybackActive = false;
   public static volatile boolean    isDualPaneLeft = false;
   // if the stored user Id is a valid UUID
   public static volatile boolean    hasValidUserId = false;
   public static volatile boolean    isPlayerResumed = false, isRefreshPending = false;
   public static volatile boolean    isOptPanelVisible, isRatingPanelVisible;
   public static volatile boolean    isLargeLayout, isLargeScreen;
   public static volatile boolean    isPlayServicesAvailable;
   // text should be medium size
   public static volatile boolean    useMediumText = false;
   public static volatile boolean    completeLastSong = true;
   public static volatile int        positionSeconds, bufferedSeconds, queueIndex = 0;
   // last playing playlist id and song id
   public static volatile int        lastPlaylistId = 0, lastSongId = 0, playerSortOrder = 0;
   public static volatile int        currentPlaylistId, currentSongId, menuOwnerId = 0, queueLength = 0;
   public static volatile int        sleepTimerHour = -1, sleepTimerMinute = -1;
   // screen width and height
   public static float               screenWidth = 0.0F, screenHeight = 0.0F;
   public static volatile long       lastSyncTime = 0;

   // A thread-safe queue, so ids can be added and polled from different threads without locking.
   final public static ConcurrentLinkedQueue<Integer> pendingDownloadIds = new ConcurrentLinkedQueue<Integer>();

   public static volatile Handler       mainHandler = null;
   // receiver for headset state broadcasts
   public static HeadsetStateReceiver   headsetReceiver;

   public static volatile String     pendingKey = null;

   public static volatile SharedPreferences prefs = null;
   public static Context appContext = null;

   //****************************************************************************
   // MainApp class implementation
   //****************************************************************************
   @Override
   public void onCreate()
   {
      // call superclass method first
      super.onCreate();

      // get the application context
      Context context = appContext = getApplicationContext();

      // get preferences
      prefs = PreferenceManager.getDefaultSharedPreferences(context);

      // initialize the database object
      MusicInfoDatabase.getInstance(context);

      // get preference for text size
      useMediumText = getPrefString(R.string.pref_text_size).contentEquals("medium");

      // custom data added to the crash reports
      HashMap<String, String> reportMap = new HashMap<String, String>();

      // This value is attached as custom data to every crash report sent through the sender below.
      reportMap.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

      // initialize crash handler manually
      ACRA.init(this);
      // ACRA.init must run before getErrorReporter is used. reportMap is filled before the sender
      // is built.
      ACRA.getErrorReporter().setReportSender(new CrashReportSender(reportMap));

      // load last playing playlist Id and song Id
      lastPlaylistId = getPrefInt("keyLastPlaylistId");
      // 0 is returned when nothing is stored, so 0 stands for no saved song.
      lastSongId = getPrefInt("keyLastSongId");

      // register the headset state receiver for all of its actions
      headsetReceiver = new HeadsetStateReceiver();

      IntentFilter filter = new IntentFilter();
      // One filter holds every action in HeadsetStateReceiver.ACTIONS, so a single receiver
      // handles them all.
      for (String action : HeadsetStateReceiver.ACTIONS)
      {
         filter.addAction(action);
      }

      // It is registered on the Application, so it is not tied to any activity's lifecycle.
      registerReceiver(headsetReceiver, filter);

      // check that we have a valid user Id
      hasValidUserId = isValidUuid(getPrefString("keyUserId"));
   }
   //*************************************************************************************************************
   // getAppContext():
   //
   // Resolve the main application context in places where another class does not provide this capability
   //*************************************************************************************************************
   public static Context getAppContext()
   {
      // This is null until onCreate has run. Every helper here that reads appContext or prefs
      // depends on that.
      return appContext;
   }
   //**********************************************************************************************************************
   // listStorageVolumes():
   //
   // Obtain a list of the writable storage volumes for the device, skipping USB devices; creates the
   // "Android/data/com.norritia.musicplayer/files/" directory on each volume and a .nomedia file beside it
   //**********************************************************************************************************************
   public static ArrayList<String> listStorageVolumes()
   {
      ArrayList<String> volList = new ArrayList<String>();

      for (File tmpFile : (new File(storageRoot)).listFiles())
      {
         // skip over USB devices
         if (tmpFile.getName().toUpperCase().startsWith("USB"))
         {
            continue;
         }

         File cacheDir = new File(tmpFile, "/Android/data/com.norritia.musicplayer/files/");
         // cache dir may exist, or we need to try to create it, then test if we can write to it
         if  ( (cacheDir.isDirectory() || cacheDir.mkdirs()) && cacheDir.canWrite())
         {
             // Only the volume name is stored, for example "sdcard1". Callers rebuild the full
             // path under storageRoot.
             volList.add(tmpFile.getName());
             // create the no-media file to keep the files out of the media gallery
             File noMedia = new File(cacheDir.getParentFile(), ".nomedia");
             try { if (!noMedia.exists()) noMedia.createNewFile(); }
             catch (IOException e)
             {
                // A failed .nomedia file does not drop the volume; it stays in the list.
                Log.w("SMP", "SMP: error creating .NoMedia file in " + cacheDir.getPath() + ": " + e.getMessage());
             }
         }
      }

      // on Android 6 and up, put "emulated/0" first if it exists
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (new File(storageRoot + "emulated/0")).exists())
      {
         // This goes at index 0 because getCacheDirectory takes the first entry as the default. It
         // is added without the writability check applied to the other entries.
         volList.add(0, "emulated/0");
      }

      return (volList);
   }
   //*************************************************************************************************************************************************
   // MainApp.getCacheDirectory():
   //
   // Get the requested folder on the storage volume selected in the preferences, or fall back to the internal cache directory. If no volume
   // is selected yet, the first available volume is stored in the preferences, or "None" if there is none
   //*************************************************************************************************************************************************
   public static File getCacheDirectory(String folder)
   {
      File cacheDir = null;
      String cachePrefVol, volName;

      // check if we have a selected preference
      if ((cachePrefVol = MainApp.getPrefString(R.string.pref_cache_location)).length() == 0)
      {
         // get a list of the writable storage volumes
         ArrayList<String> volList = MainApp.listStorageVolumes();
         // A volume is chosen only when external storage is mounted and at least one writable
         // volume was found. On Android 6+ index 0 is "emulated/0" when it exists.
         volName = (Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED) && volList.size() != 0) ?
                    volList.get(0) : "None";

         // store the first available volume, else "None" so that the internal cache is used
         SharedPreferences.Editor prefEditor = prefs.edit();
         // Storing the choice, "None" included, means the volume scan runs only while the
         // preference is still empty.
         prefEditor.putString(appContext.getString(R.string.pref_cache_location), (cachePrefVol = volName));
         // apply() exists only from Gingerbread (API 9); earlier releases fall back to the
         // synchronous commit().
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) prefEditor.commit(); else prefEditor.apply();
      }

      // default app files directory on the primary external storage
      File defaultDir = appContext.getExternalFilesDir(folder);

      // Any of these sends files to the internal cache: the "None" choice, unmounted external
      // storage, or a null external files dir. The usingInternalCache flag is rewritten on every
      // call.
      if (cachePrefVol.contentEquals("None") ||
               !Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED) || defaultDir == null)
      {
         usingInternalCache = true;
         cacheDir = new File(appContext.getCacheDir(), folder);
         // create directory in case not available
         cacheDir.mkdir();
      }
      else if (cachePrefVol.contentEquals(Environment.getExternalStorageDirectory().getName()))
      {
         usingInternalCache = false;
         // defaults to the files directory on the primary external storage
         cacheDir = defaultDir;
      }
      else
      {
         usingInternalCache = false;
         // For example, volume "sdcard1" and folder "Pictures" give
         // "/storage/sdcard1/Android/data/com.norritia.musicplayer/files/Pictures" when
         // storageRoot is "/storage/".
         cacheDir = new File(MainApp.storageRoot, (cachePrefVol + "/Android/data/com.norritia.musicplayer/files/" + folder));
         // The .nomedia file is made only when the folder is new. It lands in files/, one level
         // below the one listStorageVolumes creates.
         if (!cacheDir.exists())
         {
            // create the dir and .nomedia file so it does not show up in the gallery
            cacheDir.mkdirs();
            File noMedia = new File(cacheDir.getParentFile(), ".nomedia");
            try { noMedia.createNewFile(); } catch (IOException e) { Log.w("SMP: error creating .NoMedia file in " + cacheDir.getPath(), e.getMessage()); }
         }
      }

      return cacheDir;
   }
   //*********************************************************************************************************
   // applyTheme():
   //
   // Set the theme corresponding to the preferences selection on the activity
   //*********************************************************************************************************
   public static int applyTheme(Activity activity)
   {
      // get the theme constant resId from the preferences
      int themeResId = getAppThemeResId();
      // This must run before the activity inflates its views, since setTheme does not restyle
      // views that already exist.
      activity.setTheme(themeResId);

      // return the resource Id
      return (themeResId);
   }
   //*******************************************************
   // getAppThemeResId():
   //
   // Get the Dark or Light theme resource Id by name
   //*******************************************************
   public static int getAppThemeResId()
   {
      // theme is stored as a string in the preferences
      int themeResId = R.style.Theme_RMP_Dark;
      String theme = getPrefString(R.string.pref_theme);

      // An empty or unknown value keeps the Dark default.
      if      (theme.contentEquals("light"))   themeResId = R.style.Theme_RMP_Light;
      else if (theme.contentEquals("darkbar")) themeResId = R.style.Theme_RMP_Light_DarkBar;
      else if (theme.contentEquals("bluebar")) themeResId = R.style.Theme_RMP_Light_BlueBar;

      // return the resource Id
      return (themeResId);
   }

   //******************************************************************************
   // getDialogThemeResId():
   //
   // Get the Dialog theme matching the current theme: Theme_RMP_Dialog for
   // Theme_RMP_Dark, else Theme_RMP_Dialog_Light
   //******************************************************************************
   public static int getDialogThemeResId()
   {
      int themeResId = getAppThemeResId();
      // Only Theme_RMP_Dark gets the dark dialog. The light, darkbar and bluebar themes all map to
      // the light dialog.
      return (themeResId == R.style.Theme_RMP_Dark) ? R.style.Theme_RMP_Dialog : R.style.Theme_RMP_Dialog_Light;
   }

   // Resolve a theme attribute of the given context to a resource id, or the default if not found
   public static int getThemeAttrResId(Context context, int attrResId, int defResId)
   {
      // A null context returns the default unchanged.
      Resources.Theme theme = (context != null) ? context.getTheme() : null;
      if (theme != null)
      {
         TypedArray array = theme.obtainStyledAttributes(new int[] { attrResId });
         // This falls back to defResId when the theme lacks the attribute. After recycle() the
         // array must not be used again.
         defResId = array.getResourceId(0, defResId);
         array.recycle();
      }

      // return final result
      return (defResId);
   }

   public static int getThemeAttrResId(Context context, int attrResId)
   {
      // Returns default resource id of 0 if not found
      return getThemeAttrResId(context, attrResId, 0);
   }
   //********************************************************************************************
   // getPrefBoolean()/setPrefBoolean():
   //
   // Get and set user preferences as a boolean value; always false if not found in preferences
   //********************************************************************************************
   public static boolean getPrefBoolean(int prefResId)
   {
      return (prefs.getBoolean(appContext.getString(prefResId), false));
   }

   public static boolean getPrefBoolean(String prefId)
   {
      return (prefs.getBoolean(prefId, false));
   }

   public static void setPrefBoolean(String prefId, boolean value)
   {
      SharedPreferences.Editor prefEditor = prefs.edit().putBoolean(prefId, value);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) prefEditor.commit(); else prefEditor.apply();
   }

   //********************************************************************************************
   // getPrefInt()/setPrefInt():
   //
   // Get and set user preferences as int value; 0 if not found in prefs unless a default is given
   //********************************************************************************************
   public static int getPrefInt(int id)
   {
      return getPrefInt(appContext.getString(id));
   }

   public static int getPrefInt(String key)
   {
      return prefs.getInt(key, 0);
   }

   public static int getPrefInt(String key, int defaultValue)
   {
      return prefs.getInt(key, defaultValue);
   }

   public static void setPrefInt(int id, int value)
   {
      setPrefInt(appContext.getString(id), value);
   }

   public static void setPrefInt(String key, int value)
   {
      SharedPreferences.Editor prefEditor = prefs.edit().putInt(key, value);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) prefEditor.commit(); else prefEditor.apply();
   }

   //********************************************************************************************
   // getPrefString()/setPrefString():
   //
   // Get and set user preferences as string value; always empty string if not found in prefs
   //********************************************************************************************
   public static String getPrefString(int id)
   {
      return getPrefString(appContext.getString(id));
   }

   public static String getPrefString(int id, int defId)
   {
      return getPrefString(appContext.getString(id), appContext.getString(defId));
   }

   public static String getPrefString(String key)
   {
      // A value stored under this key with another type makes SharedPreferences throw
      // ClassCastException.
      return prefs.getString(key, "");
   }

   public static String getPrefString(String key, String defaultValue)
   {
      return prefs.getString(key, defaultValue);
   }

   public static void setPrefString(int id, String value)
   {
      setPrefString(appContext.getString(id), value);
   }

   public static void setPrefString(String key, String value)
   {
      // use util function to store the string value given a key
      SharedPreferences.Editor prefEditor = prefs.edit().putString(key, value);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) prefEditor.commit(); else prefEditor.apply();
   }

   //*******************************************************************************************************
   // sendCommand():
   //
   // Send a command to the MainService; this always starts the service
   //*******************************************************************************************************
   public static void sendCommand(int commandAction)
   {
      startCommand(commandAction, 0, 0, null);
   }

   public static void sendCommand(int commandAction, int arg1)
   {
      startCommand(commandAction, arg1, 0, null);
   }

   public static void sendCommand(int commandAction, int arg1, int arg2)
   {
      // The parameters are passed crossed: arg2 is sent as the cmdArg1Int extra and arg1 as
      // cmdArg2Int, so callers must order them to match what the service reads under each key.
      startCommand(commandAction, arg2, arg1, null);
   }
   //*******************************************************************************************************
   // startCommand():
   //
   // Start the service with the command; all data is put into the intent
   //*******************************************************************************************************
   private static void startCommand(int commandAction, int arg1, int arg2, int[] arg3)
   {
      Intent intent = new Intent(MainApp.appContext, MainService.class);
      // cmdTask tells the service how to read the rest of the intent. It is 0 here for plain
      // commands, 3 for task intents, 1 for scan commands and 2 for cache commands.
      intent.putExtra("com.norritia.musicplayer.cmdTask", 0);
      intent.putExtra("com.norritia.musicplayer.cmdName", commandAction);
      intent.putExtra("com.norritia.musicplayer.cmdArg1Int", arg1);
      intent.putExtra("com.norritia.musicplayer.cmdArg2Int", arg2);
      // Every caller shown passes null for arg3, so the extra is present but holds null.
      intent.putExtra("com.norritia.musicplayer.cmdArg3IntArray", arg3);
      appContext.startService(intent);
   }

   //***************************************************************************************************
   // startTaskCommand():
   //
   // Send a task command to the MainService; this always starts the service
   //***************************************************************************************************
   public static void startTaskCommand(int commandAction)
   {
      Intent intent = createTaskIntent(commandAction);
      appContext.startService(intent);
   }

   //***************************************************************************************************
   // sendCommandWithArg():
   //
   // Same as above, except that we provide an argument with the command
   //***************************************************************************************************
   public static void sendCommandWithArg(int commandAction, int arg)
   {
      Intent intent = createTaskIntent(commandAction);
      intent.putExtra("com.norritia.musicplayer.cmdArg1Int", arg);
      appContext.startService(intent);
   }

   public static void sendCommandWithArg(int commandAction, String arg)
   {
      Intent intent = createTaskIntent(commandAction);
      // The String goes under the cmdArg1Int key, the same key the int overload uses, so the type
      // stored under that key depends on which overload sent the command.
      intent.putExtra("com.norritia.musicplayer.cmdArg1Int", arg);
      appContext.startService(intent);
   }

   public static void sendCommandWithArgs(int commandAction, String arg1, String[] arg2)
   {
      Intent intent = createTaskIntent(commandAction);
      // Both values go under the ...Int keys: arg1 as a String and arg2 as a String array.
      intent.putExtra("com.norritia.musicplayer.cmdArg1Int", arg1);
      intent.putExtra("com.norritia.musicplayer.cmdArg2Int", arg2);
      appContext.startService(intent);
   }

   // helper module: create Intent and set command constant so we know what to do
   private static Intent createTaskIntent(int commandAction)
   {
      Intent intent = new Intent(MainApp.appContext, MainService.class);
      intent.putExtra("com.norritia.musicplayer.cmdTask", 3);
      intent.putExtra("com.norritia.musicplayer.cmdName", commandAction);
      return (intent);
   }

   //***************************************************************************************************
   // sendScanCommand():
   //
   // Send a scan of a path, with an optional sub path, to the MainService
   //***************************************************************************************************
   public static void sendScanCommand(int pathId)
   {
      sendScanCommand(pathId, null);
   }

   public static void sendScanCommand(int pathId, String subPath)
   {
      Intent intent = new Intent(MainApp.appContext, MainService.class);
      intent.putExtra("com.norritia.musicplayer.cmdTask", 1);
      // For cmdTask 1 the path id goes in cmdArg1Int rather than cmdName. subPath may be null.
      intent.putExtra("com.norritia.musicplayer.cmdArg1Int", pathId);
      intent.putExtra("com.norritia.musicplayer.cmdArg4Str", subPath);
      appContext.startService(intent);
   }

   //***************************************************************************************************
   // sendCacheCommand():
   //
   // Send a song id, or a list of song ids, to the MainService to be cached
   //***************************************************************************************************
   public static void sendCacheCommand(int songId)
   {
      Intent intent = new Intent(appContext, MainService.class);
      intent.putExtra("com.norritia.musicplayer.cmdTask", 2);
      // For cmdTask 2 the song id also goes in cmdArg1Int, with no cmdName.
      intent.putExtra("com.norritia.musicplayer.cmdArg1Int", songId);
      appContext.startService(intent);
   }

   public static void sendCacheCommand(int[] songIds)
   {
      Intent intent = new Intent(appContext, MainService.class);
      intent.putExtra("com.norritia.musicplayer.cmdTask", 2);
      // This form carries only the song id array and no single id; that is how the two cache forms
      // differ.
      intent.putExtra("com.norritia.musicplayer.cmdArg3IntArray", songIds);
      appContext.startService(intent);
   }

   //*******************************************************************************************************
   // containsPlaylistId():
   //
   // Determine if a playlist Id exists in a list of playlist records
   //*******************************************************************************************************
   private static boolean containsPlaylistId(int playlistId, ArrayList<Pair<Integer, String>> playlistRecs)
   {
      // return false if no list passed in
      if (playlistRecs == null || playlistRecs.size() == 0)
         return (false);

      for (Pair<Integer, String> rec : playlistRecs)
         if (rec.first == playlistId)
            return (true);

      return (false);
   }
   //**************************************************************************************************************************
   // populatePlaylistMenu():
   //
   // Fill the Add to Playlist submenu with all playlists, checking and disabling those in songRecs; fill the Remove from
   // Playlist submenu with the playlists in songRecs when there is more than one, or remove it when there is none
   //**************************************************************************************************************************
   public static void populatePlaylistMenu(ContextMenu rootMenu, ArrayList<Pair<Integer, String>> songRecs)
   {
      // The menu must already hold the add-to-playlist submenu with a new-playlist item, or this
      // throws.
      SubMenu addMenu = rootMenu.findItem(R.id.menu_add_to_playlist).getSubMenu();
      // The title is read before clear(), because clearing removes the new-playlist item too.
      CharSequence newName = addMenu.findItem(R.id.menu_new_playlist).getTitle();
      addMenu.clear();

      // get all playlists
      ArrayList<Triple<Integer, String, Integer>> playlists = MusicInfoDatabase.getInstance().getUserPlaylists();
      int menuItemId, playlistId;

      for (menuItemId = 0; menuItemId < playlists.size(); menuItemId ++)
      {
         // use the position as the order in the menu
         playlistId = playlists.get(menuItemId).first;
         // The item id is the playlist id, so a click handler gets the playlist from getItemId().
         // Group 1 holds both the playlists and the new-playlist item.
         MenuItem pItem = addMenu.add(1, playlistId, menuItemId, playlists.get(menuItemId).second);
         pItem.setCheckable(true);

         boolean isFound = containsPlaylistId(playlistId, songRecs);

         // if the song already exists in that playlist, check the menu item and disable it
         pItem.setChecked(isFound);
         pItem.setEnabled(!isFound);
      }

      // re-add the new playlist item as the last menu item
      addMenu.add(1, R.id.menu_new_playlist, menuItemId, newName);

      MenuItem remItem = rootMenu.findItem(R.id.menu_remove_from_playlist);
      if (remItem != null)
      {
         SubMenu remSubMenu = remItem.getSubMenu();
         remSubMenu.clear();

         // With exactly one playlist neither branch adds items, so the remove entry stays with an
         // empty submenu.
         if (songRecs == null || songRecs.size() == 0)
         {
            rootMenu.removeItem(R.id.menu_remove_from_playlist);
         }
         else if (songRecs.size() > 1)
         {
            for (menuItemId = 0; menuItemId < songRecs.size(); menuItemId ++)
            {
               // group 2 so only one item can be checked at any one time
               remSubMenu.add(2, songRecs.get(menuItemId).first, menuItemId, songRecs.get(menuItemId).second);
            }

            // Exclusive checking makes group 2 behave as radio-style items.
            remSubMenu.setGroupCheckable(2, true, true);
         }
      }
   }

   // same as above, for the ActionBarSherlock menu
   public static void populatePlaylistMenu(com.actionbarsherlock.view.Menu rootMenu, ArrayList<Pair<Integer, String>> songRecs)
   {
      // Same rules as the ContextMenu version above, including the required add-to-playlist and
      // new-playlist items.
      com.actionbarsherlock.view.SubMenu addMenu = rootMenu.findItem(R.id.menu_add_to_playlist).getSubMenu();
      CharSequence newName = addMenu.findItem(R.id.menu_new_playlist).getTitle();
      addMenu.clear();

      // get all playlists
      ArrayList<Triple<Integer, String, Integer>> playlists = MusicInfoDatabase.getInstance().getUserPlaylists();
      int menuItemId, playlistId;

      for (menuItemId = 0; menuItemId < playlists.size(); menuItemId ++)
      {
         // use the position as the order in the menu
         playlistId = playlists.get(menuItemId).first;
         com.actionbarsherlock.view.MenuItem pItem = addMenu.add(1, playlistId, menuItemId, playlists.get(menuItemId).second);
         pItem.setCheckable(true);

         boolean isFound = containsPlaylistId(playlistId, songRecs);

         // if the song already exists in that playlist, check the menu item and disable it
         pItem.setChecked(isFound);
         pItem.setEnabled(!isFound);
      }

      // re-add the new playlist item as the last menu item
      addMenu.add(1, R.id.menu_new_playlist, menuItemId, newName);

      com.actionbarsherlock.view.MenuItem remItem = rootMenu.findItem(R.id.menu_remove_from_playlist);
      if (remItem != null)
      {
         com.actionbarsherlock.view.SubMenu remSubMenu = remItem.getSubMenu();
         remSubMenu.clear();

         if (songRecs == null || songRecs.size() == 0)
         {
            rootMenu.removeItem(R.id.menu_remove_from_playlist);
         }
         else if (songRecs.size() > 1)
         {
            for (menuItemId = 0; menuItemId < songRecs.size(); menuItemId ++)
            {
               // group 2 so only one item can be checked at any one time
               remSubMenu.add(2, songRecs.get(menuItemId).first, menuItemId, songRecs.get(menuItemId).second);
            }

            remSubMenu.setGroupCheckable(2, true, true);
         }
      }
   }

   //****************************************************************************************************
   // MainApp.readRawResource():
   //
   // Read a raw resource file into a string, one line at a time
   //****************************************************************************************************
   public static String readRawResource(int resId)
   {
      String strPayload;

      // initialize the input steam reader
      BufferedReader reader;
      InputStream stream;

      stream = MainApp.appContext.getResources().openRawResource(resId);
      reader = new BufferedReader(new InputStreamReader(stream));

      StringBuilder builder = new StringBuilder();
      String line;

      try
      {
         // readLine drops line terminators and a "\n" is appended to every line. CRLF therefore
         // becomes LF, and a non-empty result always ends with "\n".
         while ((line = reader.readLine()) != null)
         {
            builder.append(line + "\n");
         }
      }
      catch (IOException e)
      {
         // On a read error the text read so far is still returned.
         Log.w("SMP", e.getMessage());
      }
      finally
      {
         // Closing the raw stream releases the resource; the reader only wraps it.
         try { stream.close(); } catch (IOException e) { Log.w("SMP", e.getMessage()); }
      }

      strPayload = builder.toString();
      return (strPayload);
   }
   //****************************************************************************************************
   // MainApp.unmaskString():
   //
   // Unmask a Base64 string by XOR with the bytes of a Random seeded with the given seed
   //****************************************************************************************************
   public static String unmaskString(String b64String, long seed)
   {
      // decode the string into a byte array, then generate the same byte sequence
      // from java.util.Random for the given seed
      byte[] bytes = Base64.decode(b64String, Base64.DEFAULT);

      int byteLen = bytes.length;
      // java.util.Random gives the same sequence for the same seed, which lets the mask be
      // regenerated to undo the XOR.
      Random sr = new Random(seed);
      byte[] key = new byte[byteLen];
      sr.nextBytes(key);

      byte[] results = new byte[byteLen];

      for (int i = 0; i < byteLen; i++)
      {
         results[i] = (byte)((bytes[i] ^ (key[i]))) ;
      }

      // The bytes become text with the platform default charset.
      return (new String(results));
   }
   //****************************************************************************
   // MainApp.loadScaledBitmap():
   //
   // Load a bitmap from the pictures cache directory, scaled down to fit the
   // display size
   //****************************************************************************
   public static Bitmap loadScaledBitmap(String strBitmapFileName)
   {
      Bitmap bitmap = null;
      // The display is measured only on the first call. The stored size reflects the orientation
      // at that time and is not refreshed after a rotation.
      if (screenHeight == 0.0F)
      {
         // cache the display size and only lookup once
         Display display = ((WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         Point size = new Point();
         display.getSize(size);
         screenHeight = size.y;
         screenWidth  = size.x;
      }

      // check if we have an image to load
      if (strBitmapFileName.length() > 0)
      {
         File imgFile = new File(getCacheDirectory(Environment.DIRECTORY_PICTURES), strBitmapFileName);
         String strImgPath = imgFile.getPath();
   
         // read the image size only
         BitmapFactory.Options bmpFac = new BitmapFactory.Options();
         bmpFac.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(strImgPath, bmpFac);
   
         // use the max value of the two sizes when scaling the image to fit
         int scaleValue = Math.max(Math.round(bmpFac.outHeight / screenHeight), Math.round(bmpFac.outWidth / screenWidth));
   
         // decode bitmap with inSampleSize set
         if (scaleValue > 1) bmpFac.inSampleSize = scaleValue;
         bmpFac.inJustDecodeBounds = false;
         // Only out-of-memory is caught, and it leaves the result null.
         try { bitmap = BitmapFactory.decodeFile(strImgPath, bmpFac); }
         catch (OutOfMemoryError ex)
         {
            Log.w("SMP", "Error decoding bitmap: " + ex.getMessage(), ex);
         }
      }

      return (bitmap);
   }

   //****************************************************************************
   // MainApp.updateAllWidgets():
   //
   // Trigger widget refresh for all widgets currently in use for this app
   //****************************************************************************
   public static void updateAllWidgets()
   {
      AppWidgetManager aWM = AppWidgetManager.getInstance(appContext);
      int widgetIds[];

      // only send the update broadcast if at least one widget of that kind is present
      widgetIds = aWM.getAppWidgetIds(new ComponentName(appContext, SmpWidget41.class));
      // The update broadcast is sent only when at least one widget of this kind exists.
      if (widgetIds != null && widgetIds.length > 0)
      {
         // The explicit intent carries this provider's own ids, so each widget type refreshes only
         // its own instances.
         Intent serviceIntent = new Intent(appContext, SmpWidget41.class);
         serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
         serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
         appContext.sendBroadcast(serviceIntent);
      }

      widgetIds = aWM.getAppWidgetIds(new ComponentName(appContext, SmpWidget31.class));
      if (widgetIds != null && widgetIds.length > 0)
      {
         Intent serviceIntent = new Intent(appContext, SmpWidget31.class);
         serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
         serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
         appContext.sendBroadcast(serviceIntent);
      }

      widgetIds = aWM.getAppWidgetIds(new ComponentName(appContext, SmpWidget21.class));
      if (widgetIds != null && widgetIds.length > 0)
      {
         Intent serviceIntent = new Intent(appContext, SmpWidget21.class);
         serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
         serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
         appContext.sendBroadcast(serviceIntent);
      }
   }

   //****************************************************************************
   // MainApp.isValidUuid():
   //
   // Check if the string can be parsed as a UUID; false for null
   //****************************************************************************
   public static boolean isValidUuid(String uuidString)
   {
      boolean isValid = false;
      try
      {
         // Both NullPointerException for null and IllegalArgumentException for a malformed string
         // land in the catch below and give false.
         UUID.fromString(uuidString);
         isValid = true;
      }
      catch (Exception e) {}
      return (isValid);
   }
}
