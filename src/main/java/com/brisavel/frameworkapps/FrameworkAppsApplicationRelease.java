/*
 * Application class for release builds: it sets the night-mode default, initializes Firebase with
 * Play Integrity App Check, and tags Crashlytics reports with the Firebase installation id once
 * that id arrives. FirebaseApp is initialized before App Check is installed and the installation
 * id is requested, because both use the default app.
 */
package com.brisavel.frameworkapps;

import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

public class FrameworkAppsApplicationRelease extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();

        Log.d("FrameworkAppsApplication", "Release");

        // Below Android 10 the app stays in light mode; from Android 10 on it follows the system
        // setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        FirebaseApp.initializeApp(this);

        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();

        PlayIntegrityAppCheckProviderFactory playIntegrityAppCheckProviderFactory = PlayIntegrityAppCheckProviderFactory.getInstance();
        firebaseAppCheck.installAppCheckProviderFactory(
                playIntegrityAppCheckProviderFactory);

        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // The id arrives asynchronously; if the task fails, no Crashlytics user id is set.
                if (task.isSuccessful()) {
                    String id = task.getResult();

                    FirebaseCrashlytics.getInstance().setUserId(id);
                }

            }
        });
	}
}
