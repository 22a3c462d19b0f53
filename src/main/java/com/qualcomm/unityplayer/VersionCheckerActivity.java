/*
 * Decides at launch whether to offer an update before moving on to ProxyActivity. When more than
 * an hour has passed since the last stored check and a network is up, it downloads a version
 * description, stores the available version, update text and coming-soon text in shared
 * preferences, and compares that version with the installed versionCode; otherwise it compares
 * against the cached version alone. A newer version shows a non-cancelable dialog whose Yes opens
 * the store link and whose Later continues, while an equal or older one continues at once.
 * isOkToContinue reaches the same decision from the same preferences without showing anything.
 */
package com.qualcomm.unityplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class VersionCheckerActivity extends Activity
{
	// fields
	private Handler handler = new Handler();
	/**
	 * Text for the update dialog: the stored notification or the default, replaced by the server's
	 * update line when one arrives.
	 */
	private String downloadNotification = null;
	private TextView textStatus;

	// constants:
	final static String URL__VERIZON_APPSTORE_INTENT = "vzw://ky/reignofamiratlk";	
	final static String URL__VERSION_UPDATES = "https://downloads.example/game/version";

	final static String PREFERENCES_NAME = "com.qualcomm.sgs.reignofamiratlk";
	final static String PREFERENCE_ITEM__AVAILABLE_VERSION = "availableVersion";
	final static String PREFERENCE_ITEM__LAST_UPDATE_TIME = "lastUpdateTime";
	final static String PREFERENCE_ITEM__UPDATE_NOTIFICATION_STRING = "notification";
	final static String PREFERENCE_ITEM__COMINGSOON_NOTIFICATION_STRING = "comingSoon";
	final static String downloadNotificationDefault = "A new version of the game is available. Do you want to update now?";
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	final static int DIALOG_ID__UPDATE_AVAILABLE = 501;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(Utils.getResourceIdentifier("activity_versionchecker", "layout", this));
		
		// Loaded before performCheck so the dialog has text even when no download happens.
		downloadNotification = 
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).
				getString(PREFERENCE_ITEM__UPDATE_NOTIFICATION_STRING,
					downloadNotificationDefault);		
		
		textStatus = (TextView) findViewById(Utils.getResourceIdentifier("text_status", "id", this));		
		
		performCheck();
	}	
		
	
	/**
	 * True when this screen can be skipped: a check is due but there is no network, or no check is
	 * due and the cached version is not newer. When a check is due and the network is up it
	 * returns false, because only the download in performCheck can settle it.
	 */
	protected static boolean isOkToContinue(Activity thisActivity)
	{	
		boolean isTimeToCheck = isTimeForUpdateCheck(thisActivity);
		
		if(isTimeToCheck)
		{
			return !isNetworkAvailable(thisActivity);
		}
		else
		{
			return !isNewVersionAvailable(thisActivity);
		}		
	}
	
	private void performCheck()
	{
		int currentVersionNumber = getVersionNumber(this);
		boolean isTimeToCheck = isTimeForUpdateCheck(this);		
				
		if(isTimeToCheck)
		{
			boolean isNetworkAvailable = isNetworkAvailable(this);
			if(isNetworkAvailable)
			{
				HttpStringDownloadTask task = new HttpStringDownloadTask(new HttpStringDownloadTask.Listener()
				{						
					// The last-check time is stored before parsing, so even an unparsable reply
					// puts off the next check by an hour.
					@Override
					public void onComplete(String result)
					{
						SharedPreferences sharedPrefs =
								getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

						// store this update check..
						sharedPrefs.edit().putLong(PREFERENCE_ITEM__LAST_UPDATE_TIME, System.currentTimeMillis()).apply();

						// grab the version number
						VersionDesc versionDesc = VersionDescParser.Parse(result);
						// This is -1 when the reply could not be parsed; the version cached by an
						// earlier check then stands.
						int availableVersionNumber = versionDesc.versionNumber;
						if(availableVersionNumber == -1)
						{
							availableVersionNumber = sharedPrefs.getInt(PREFERENCE_ITEM__AVAILABLE_VERSION, -1);
						}
						if(versionDesc.updateDescString != null)
						{
							downloadNotification = versionDesc.updateDescString;
						}

						// store the results
						sharedPrefs.edit().putInt(PREFERENCE_ITEM__AVAILABLE_VERSION, availableVersionNumber).apply();
						// commit writes synchronously, unlike the apply calls around it.
						sharedPrefs.edit().putString(PREFERENCE_ITEM__UPDATE_NOTIFICATION_STRING, downloadNotification).commit();
						if(versionDesc.comingSoonString != null)
						{
							sharedPrefs.edit().putString(PREFERENCE_ITEM__COMINGSOON_NOTIFICATION_STRING, versionDesc.comingSoonString).apply();
						}

						// check for 'newness'
						if(availableVersionNumber > currentVersionNumber)
						{
							textStatus.setText("Update Available.");
							PromptForDownload();	    		                	
						}
						else
						{
							textStatus.setText("You have the latest version.");
							ContinueForward();
						}
					}});

				// The version.url system property, when set, replaces the built-in URL.
				task.execute(System.getProperty("version.url", VersionCheckerActivity.URL__VERSION_UPDATES));				
			}
			else // network not available
			{
				// No check time is stored here, so the next launch tries the download again.
				ContinueForward();
			}			
		}
		else // regular ol check
		{     
			boolean isNewVersionAvailable = isNewVersionAvailable(this);
			if(isNewVersionAvailable)
			{
				PromptForDownload();
			}
			else
			{
				ContinueForward();
			}
		}		
	}
	
	/**
	 * Returns the installed versionCode, or -1 if the package cannot be found.
	 */
	protected static int getVersionNumber(Activity activity)
	{
		int versionNumber = -1;
		try
		{
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionNumber = packageInfo.versionCode;			
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return versionNumber;
	}	
	
	protected static boolean isNetworkAvailable(Activity activity)
	{
		// check network connectivity
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return ni != null && ni.isConnected();
	}	
	
	protected static boolean isNewVersionAvailable(Activity thisActivity)
	{
		int availableVersionNumber =
				thisActivity
				    .getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
				    .getInt(PREFERENCE_ITEM__AVAILABLE_VERSION, -1);  

		
		int currentVersionNumber = getVersionNumber(thisActivity);
		
		return availableVersionNumber > currentVersionNumber;
	}
	
	/**
	 * A check is due once more than an hour has passed since the stored time; with nothing stored,
	 * the default -1 makes it due at once.
	 */
	private static boolean isTimeForUpdateCheck(Activity activity)
	{
		// how long since the last update check?
		final long mSecInHour = 3600000;		
		long updateFrequencyInMillis = 1*mSecInHour; // how often do we check?
		long lastUpdateTime =
			    activity
			        .getSharedPreferences(VersionCheckerActivity.PREFERENCES_NAME, MODE_PRIVATE)
			        .getLong(VersionCheckerActivity.PREFERENCE_ITEM__LAST_UPDATE_TIME, -1);  
		
		return System.currentTimeMillis() > lastUpdateTime + updateFrequencyInMillis;
	}
	
	/**
	 * Returns -1 for any text that is not a plain integer; "12\n" gives -1, since parseInt accepts
	 * no whitespace.
	 */
	protected int parseVersionNumber(String result)
	{
		// parse the result, assumed to be a single numeral representing the latest version.
		int parsedVersion = -1;
		try
		{
			parsedVersion = Integer.parseInt(result);
		}
		catch(NumberFormatException nfe)
		{
		   // catch any broken formats
		}
		
		return parsedVersion;		
	}
	
	// dialogs:
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog returnDialog;
		// showDialog calls this only the first time an id is shown, so downloadNotification is
		// read then and not refreshed on later shows.
		if(id == DIALOG_ID__UPDATE_AVAILABLE)
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);    
			dialogBuilder.setTitle(Html.fromHtml("Reign of Amira<small><small><small><small><sup>TM</sup></small></small></small></small> : The Lost Kingdom"));
			dialogBuilder.setIcon(Utils.getResourceIdentifier("app_icon", "drawable", this));
			// Not cancelable, so back cannot dismiss it and one of the two buttons must be
			// pressed.
			dialogBuilder
				.setCancelable(false)
				.setPositiveButton("Yes, Update Now!", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id)
					{
						Accept();
					}
				})
				.setNegativeButton("Later",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						Decline();
					}
				});

			// inflate the dialog's custom view
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().
					getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = 
				inflater.inflate(Utils.getResourceIdentifier("dialog_updateavailable", "layout", this),
					(ViewGroup)findViewById(Utils.getResourceIdentifier("root", "id", this)));
			TextView textUpdateMessage = 
				(TextView) layout.findViewById(Utils.getResourceIdentifier("update_message", "id", this));
			textUpdateMessage.setText(downloadNotification);			

			// use it as the content of the alert dialog
			dialogBuilder.setView(layout);
			
			returnDialog = dialogBuilder.create();
		}
		else
		{
			returnDialog = super.onCreateDialog(id);
		}
		
		return returnDialog;		
	}
	
	// click handlers:
	protected void Decline()
	{
		ContinueForward();
	}
	
	protected void Accept()
	{
		ContinueToAppStore();
	}
	
	// actions:
	protected void PromptForDownload()
	{
		// Posted to the handler created with the activity, so showDialog runs on the main thread.
		handler.post(new Runnable()
		{
			public void run()
			{
				showDialog(DIALOG_ID__UPDATE_AVAILABLE);								
			}
		});
	}
	
	private void ContinueToAppStore()
	{
		// Opens the store link; if it cannot be launched a toast is shown, and the activity
		// finishes either way.
		final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL__VERIZON_APPSTORE_INTENT));
		try
		{
			startActivity(storeIntent);
		}
		catch(Exception e)
		{
			Toast.makeText(this, "Unable to launch store", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
	
	protected void ContinueForward()
	{
		// Starts ProxyActivity and finishes this one, so back does not return to the checker.
		handler.post(new Runnable()
		{
			public void run()
			{
				Intent i = new Intent();
				i.setClass(VersionCheckerActivity.this, ProxyActivity.class);
				startActivity(i);

				finish();				
			}
		});
	    
	}
	
}
