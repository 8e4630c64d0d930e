/*
 * Drives a rate-this-app prompt: launches are counted in private shared preferences named by
 * appNamePrefs, and a dialog asks the user to rate, decline or postpone once two thresholds are
 * met: a launch count and a number of days since the first launch. init must run first, because it
 * stores the preference name, app name and thresholds in static fields that the other methods
 * read. Rating or declining sets a flag that stops further prompts; postponing, or just showing
 * the dialog, resets the counter to -2. Declining also opens an email draft with device details,
 * and separate helpers show plain store dialogs.
 */
package com.brisavel.frameworkapps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brisavel.frameworkappsutils.Email;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.Locale;

public class AppRate {
	/**
	 * Prefix for store details URIs; a package name is appended to it.
	 */
	private static final String SERVER_RATE = "market://details?id=";

	/**
	 * Name of the preferences file that holds launch_count, date_firstlaunch and dontshowagain;
	 * set by init.
	 */
	static String appNamePrefs;

	static String appName;

	// Days and launches until prompt
	static int daysUntilPrompt;
	/**
	 * Compared with >=, so with 5 the fifth counted launch can show the prompt.
	 */
	static int launchesUntilPrompt;

	/**
	 * Should be called before showing the dialog to work
	 * 
	 * @param context
	 * @return True if showing dialog
	 */
	public static boolean addCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(appNamePrefs, 0);
		// Once the user has rated or declined, launches are no longer counted.
		if (prefs.getBoolean("dontshowagain", false)) {
			return false;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// The new count is committed before showIfNeeds reads it back from the same preferences.
		editor.commit();

		return showIfNeeds(context);
	}

	/*
	 * Initialize framework
	 * 
	 * @param context Activity
	 * 
	 * @param appNamePrefs
	 * 
	 * @param appName
	 * 
	 * @param daysUntilPrompt
	 * 
	 * @param launchesUntilPrompt
	 */
	public static void init(Context context, String appNamePrefs, String appName, int daysUntilPrompt, int launchesUntilPrompt) {

		// The statics are set before showIfNeeds, which reads them; init can show the prompt if
		// the thresholds are already met, but it does not count a launch.
		AppRate.appNamePrefs = appNamePrefs;
		AppRate.appName = appName;
		AppRate.daysUntilPrompt = daysUntilPrompt;
		AppRate.launchesUntilPrompt = launchesUntilPrompt;

		showIfNeeds(context);
	}

	public static void market(final Context context, final String packageName) {
		// Uses the default store title and message resources.
		market(context, packageName, context.getString(R.string.marketTitle), context.getString(R.string.marketMessage));
	}

	/**
	 * Asks whether to open the store page of the given package; unlike rate, the caller supplies
	 * the package, title and message.
	 */
	public static void market(final Context context, final String packageName, final String title, String message) {
		AlertDialog alertDialogMarket = new AlertDialog.Builder(context).create();
		alertDialogMarket.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});
		alertDialogMarket.setTitle(title);
		alertDialogMarket.setMessage(message);

		alertDialogMarket.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.gotoGooglePlayOK), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(SERVER_RATE + packageName)));
				} catch (Exception e) {
				}
				dialog.dismiss();
			}
		});

		alertDialogMarket.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.gotoGooglePlayCancel), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The context must be an Activity; the dialog is skipped while that activity is finishing.
		if (!((Activity) context).isFinishing()) {
			alertDialogMarket.show();
			alertDialogMarket.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
			alertDialogMarket.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
		}
	}

	/**
	 * Opens a store dialog for this app's own page with no conditions; unlike showRateDialog, it
	 * reads and writes no preferences.
	 */
	public static void rate(final Context context) {
		AlertDialog alertDialogRate = new AlertDialog.Builder(context).create();
		alertDialogRate.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});
		alertDialogRate.setTitle(context.getString(R.string.rateTitle));
		alertDialogRate.setMessage(context.getString(R.string.rateMessage));

		alertDialogRate.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.gotoGooglePlayOK), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(SERVER_RATE + context.getPackageName())));
				} catch (Exception e) {
				}
				dialog.dismiss();
			}
		});

		alertDialogRate.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.gotoGooglePlayCancel), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		if (!((Activity) context).isFinishing()) {
			alertDialogRate.show();
			alertDialogRate.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
			alertDialogRate.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
		}
	}

	/**
	 * Show the rate dialog right now. Call this method manually.
	 * 
	 * @param mContext
	 */
	public static void show(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(appNamePrefs, 0);
		SharedPreferences.Editor editor = prefs.edit();
		// isManual true leaves out the Later button, while Yes and No still set dontshowagain
		// through the editor.
		showRateDialog(mContext, editor, appName, true);
	}

	/**
	 * Helper function to show email dialog
	 * 
	 * @param context
	 */
	public static void showEmailDialog(final Context context) {
		final String[] addresses = { "feedback@studio.example" };

		// put together description
		final String[] specs = { "" };
		// A one-element array lets the completion listener below append to the same text, because
		// captured locals must be effectively final.
		specs[0] += "App Name: " + appName + "\n";

		String versionName = "?";
		PackageManager manager = context.getPackageManager();
		String pkgName = context.getPackageName();
		int versionCode = 0;
		// If the package info can't be read, the line becomes "App Version: ? (0)".
		try {
			versionName = manager.getPackageInfo(pkgName, 0).versionName;
			versionCode = manager.getPackageInfo(pkgName, 0).versionCode;
		} catch (Exception e) {
		}

		specs[0] += "App Version: " + versionName + " (" + versionCode + ")\n";

		specs[0] += "Android SDK: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n";

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		specs[0] += "Screen Resolution: " + width + "x" + height + "\n";
		String lang = Locale.getDefault().getLanguage();
		specs[0] += "Language: " + lang + "\n";

		// wifi/cellular available?
		specs[0] += "Wifi: " + (Network.isWifiAvailable(context) ? "Yes" : "No") + '\n';
		specs[0] += "Cell Network: " + (Network.isCellNetworkAvailable(context) ? "Yes" : "No") + '\n';

		// memory, etc
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		long totalMemory = mi.totalMem;
		long freeMemory = mi.availMem;
		long usedMemory = totalMemory - freeMemory;
		// Integer percentage of memory in use: a total of 4 GB with 1 GB free gives 100*3/4 = 75.
		// Multiplying before dividing keeps the long division from truncating to 0.
		long percentage = 100 * usedMemory / totalMemory;
		String totalMemoryString = Formatter.formatFileSize(context, totalMemory);
		String freeMemoryString = Formatter.formatFileSize(context, freeMemory);
		String usedMemoryString = Formatter.formatFileSize(context, usedMemory);
		specs[0] += "Total Memory: " + totalMemoryString + "\n";
		specs[0] += "Free Memory: " + freeMemoryString + "\n";
		specs[0] += "Used Memory: " + usedMemoryString + " (" + percentage + "%)\n";

		// Android Info
		specs[0] += "Model: " + Build.MODEL + "\n";
		specs[0] += "Id: " + Build.ID + "\n";
		specs[0] += "Manufacture: " + Build.MANUFACTURER + "\n";
		specs[0] += "Brand: " + Build.BRAND + "\n";

		// The installation id arrives asynchronously, so the email is composed only in this
		// callback, after all the details gathered above.
		FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {

			@Override
			public void onComplete(Task<String> task) {
				// If fetching the id fails, its line is left out, but the email is still composed.
				if (task.isSuccessful()) {
					String id = task.getResult();

					specs[0] += "Installation Id: " + id + "\n";
				}

				specs[0] += "\n" + context.getString(R.string.contact_tell_us) + "\n";

				// send email
				Email.compose(context, addresses, appName + " - " + context.getString(R.string.rateNo), specs[0]);
			}
		});

	}

	/**
	 * Helper method to show rate prompt if needed
	 * 
	 * @param mContext
	 * @return true if shown, false if no shown
	 */
	private static boolean showIfNeeds(Context mContext) {
		// With no network connection the prompt is never shown, and neither the counter nor the
		// first-launch date is written.
		boolean isShown = false;

		if (!Network.isNetworkAvailable(mContext)) {
			return isShown;
		}

		SharedPreferences prefs = mContext.getSharedPreferences(appNamePrefs, 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return isShown;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Read launch counter
		Long launch_count = prefs.getLong("launch_count", 0);
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0L);
		// A stored 0 means no first launch has been recorded, so the current time starts the
		// waiting period.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= launchesUntilPrompt) {
			// Days are converted to milliseconds in long arithmetic (24L). For example, 3 days add
			// 3*24*60*60*1000 = 259,200,000 ms to the first-launch time.
			if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24L * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor, appName, false);
				isShown = true;
			}
		}

		// Commits the first-launch date through the same editor that showRateDialog's handlers
		// also write to.
		editor.commit();

		return isShown;
	}

	/**
	 * Builds the prompt and shows it on the UI thread, saving every outcome through the shared
	 * editor. Yes and No set dontshowagain, while Later, Back, cancel and the act of showing set
	 * launch_count to -2. With launchesUntilPrompt at 5, a reset to -2 means seven more addCount
	 * calls (-2 up to 5) before the next prompt.
	 */
	private static void showRateDialog(final Context context, final SharedPreferences.Editor editor, String app_title, boolean isManual) {
		final AlertDialog.Builder alertDialogRate = new AlertDialog.Builder(context);
		alertDialogRate.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back counts as Later; every other key is consumed and ignored.
					editor.putLong("launch_count", -2); // Rate Later
					editor.commit();
					dialog.dismiss();
				}
				return true;
			}
		});
		alertDialogRate.setTitle(context.getString(R.string.rate, app_title));
		alertDialogRate.setMessage(context.getString(R.string.rateText));
		alertDialogRate.setPositiveButton(context.getString(R.string.rateYes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				try {
					context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(SERVER_RATE + context.getPackageName())));
				} catch (Exception e) {
				}
				dialog.dismiss();
			}
		});

		alertDialogRate.setNegativeButton(context.getString(R.string.rateNo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				// Declining also opens the feedback email before the dialog closes.
				showEmailDialog(context);

				dialog.dismiss();
			}
		});

		// Only automatic prompts offer Later; a manual show has just Yes and No.
		if (!isManual) {
			alertDialogRate.setNeutralButton(context.getString(R.string.rateLater), new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Rate Later
					if (editor != null) {
						editor.putLong("launch_count", -2);
						editor.commit();
					}
					dialog.dismiss();
				}
			});
		}

		// Cancelling the dialog is treated like Later.
		alertDialogRate.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Rate Later
				if (editor != null) {
					editor.putLong("launch_count", -2);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		// Show dialog
		if (!((Activity) context).isFinishing()) {
			try {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						final AlertDialog alertDialog = alertDialogRate.create();

						alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface arg0) {
								try {
									// This runs in onShow because the buttons and their container
									// exist only then. The cast assumes the buttons sit in a
									// LinearLayout, and any failure leaves the default layout.
									LinearLayout buttonLayout = (LinearLayout) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
									if (buttonLayout != null) {
										buttonLayout.setOrientation(LinearLayout.VERTICAL);
										buttonLayout.setGravity(Gravity.RIGHT);
									}
									Button rateYes = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
									if (rateYes != null) {
										rateYes.setAllCaps(false);
									}
									Button rateNo = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
									if (rateNo != null) {
										rateNo.setAllCaps(false);
									}
									Button rateLater = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
									if (rateLater != null) {
										rateLater.setAllCaps(false);
									}
								} catch (Exception ex) {
								}
							}
						});

						// Showing the dialog counts as a postponement: launch_count becomes -2
						// before show, so the counter restarts even if no button is pressed.
						if (context != null && !((Activity) context).isFinishing()) {
							editor.putLong("launch_count", -2);
							editor.commit();

							alertDialog.show();
						}
					}
				});
			} catch (Exception ex) {
			}
		}
	}
}
