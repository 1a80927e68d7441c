/*
 * Tracks the activities that are currently started and keeps their theme, e-ink screen inversion
 * and dark status bar in line with the stored theme mode and color profile. register hooks the
 * lifecycle callbacks and a receiver for option-change broadcasts. When a relevant option changes,
 * it posts one refresh on the main thread, and that refresh recreates each tracked activity whose
 * theme no longer fits. Pre-create, start and resume each reapply the theme state. When the last
 * tracked activity leaves outside a configuration change, inversion is restored and the dark
 * status bar is switched off.
 */
package org.zenvovel.theme;

import app.reader.display.ReaderDisplaySettings;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import routes.BroadcastAction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.zenvovel.eink.NativeInversion;
import org.zenvovel.eink.BooxDarkStatusBar;

import themes.ColorSchemeStore;
import themes.ColorSchemeStore.ThemeMode;

public final class ActivityThemeUpdater implements Application.ActivityLifecycleCallbacks {
   /**
    * Set once by register and never cleared. It blocks a second registration and keeps applyTheme
    * a no-op until registration has happened.
    */
   private static boolean registered;
   /**
    * Holds activities between start and stop or destroy. It is the set that refreshActivities
    * walks.
    */
   private final Set activities = new HashSet();
   private final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Keeping one Runnable instance lets removeCallbacks drop a refresh that is still pending, so a
    * burst of broadcasts produces only one refresh.
    */
   private final Runnable refreshTask = this::refreshActivities;

   private void refreshActivities() {
      Iterator iterator = this.activities.iterator();

      while(iterator.hasNext()) {
         Activity activity = (Activity)iterator.next();
         // isRecreateNeeded first calls applyTheme, so the inversion state is brought up to date
         // before the theme comparison reads it.
         if (ThemeManager.isRecreateNeeded(activity)) {
            activity.recreate();
         }
      }

   }

   public static void register(Application application) {
      if (!registered) {
         registered = true;
         ActivityThemeUpdater updater = new ActivityThemeUpdater();
         application.registerActivityLifecycleCallbacks(updater);
         application.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
               String option = intent.getStringExtra("name");
               // The filter accepts only the "Options" group. A missing name means any option in
               // that group, so it also triggers a refresh.
               if ("Options".equals(intent.getStringExtra("group")) && (option == null || "ColorProfile".equals(option) || "InterfaceTheme".equals(option))) {
                  updater.mainHandler.removeCallbacks(updater.refreshTask);
                  updater.mainHandler.post(updater.refreshTask);
               }

            }
         }, BroadcastAction.CONFIG_OPTION_CHANGE.intentFilter(application), 4);
      }

   }

   /**
    * Runs before the activity's own onCreate, so inversion and status bar state are set before its
    * first layout.
    */
   public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
      applyTheme(activity);
   }

   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }

   public void onActivityStarted(Activity activity) {
      // The activity is added before applyTheme so that a broadcast arriving later will reach it.
      this.activities.add(activity);
      applyTheme(activity);
      BooxDarkStatusBar.attachStatusBar(activity);
   }

   public void onActivityResumed(Activity activity) {
      applyTheme(activity);
   }

   public void onActivityPaused(Activity activity) {
   }

   public void onActivityStopped(Activity activity) {
      BooxDarkStatusBar.detachStatusBar(activity);
      this.activities.remove(activity);
      // Skipped while the activity is being recreated for a configuration change, because its
      // replacement will start again right away.
      if (this.activities.isEmpty() && !activity.isChangingConfigurations()) {
         NativeInversion.restoreInversion();
         BooxDarkStatusBar.setDarkStatusBarEnabled(false);
      }

   }

   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   /**
    * Repeats the stop cleanup. Removing an activity that is already gone leaves the set unchanged,
    * but the empty check runs again.
    */
   public void onActivityDestroyed(Activity activity) {
      BooxDarkStatusBar.detachStatusBar(activity);
      this.activities.remove(activity);
      if (this.activities.isEmpty() && !activity.isChangingConfigurations()) {
         NativeInversion.restoreInversion();
         BooxDarkStatusBar.setDarkStatusBarEnabled(false);
      }

   }

   // Keeps the e-ink inversion and the dark status bar in line with the day/night color profile.
   static void applyTheme(Activity activity) {
      if (registered) {
         String colorProfile = ReaderDisplaySettings.instanceFor(activity).colorProfileName.getString();
         // Native inversion is managed only for an e-ink theme with the plain day or night
         // profile. Any other profile or theme turns inversion off.
         if (((ThemeMode)ColorSchemeStore.instanceFor(activity).themeOption.getEnum()).isEink() && ("__day__".equals(colorProfile) || "__night__".equals(colorProfile))) {
            boolean wasInverted = NativeInversion.isInverted();
            // The stored e-ink mode is re-synced when applyInversion returns true or inversion was
            // on before the call. For example, switching night to day while inverted still
            // triggers a sync.
            if (NativeInversion.applyInversion(activity, "__night__".equals(colorProfile)) || wasInverted) {
               ThemeManager.syncSystemTheme(activity);
            }
         } else {
            NativeInversion.disableInversion();
         }

         // Example: e-ink theme, "__night__" profile and no active inversion give a dark status
         // bar. If inversion is active, it stays off.
         BooxDarkStatusBar.setDarkStatusBarEnabled(((ThemeMode)ColorSchemeStore.instanceFor(activity).themeOption.getEnum()).isEink() && "__night__".equals(colorProfile) && !NativeInversion.isInverted());
      }
   }
}
