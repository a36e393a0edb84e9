/*
 * Collects app and device details and hands them, as events made of a method name and a JSON
 * params string, to one shared Tracker; publish() passes them on only when a connected network is
 * found. All state lives in static fields that initialize() fills: context, API key, app version,
 * a per-install identifier and the Tracker. It then queues an initialize event and an APP_START
 * event, and publishes. track() and publish() use mTracker, so initialize() must run before them.
 */
package com.branevio.branevio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BraneVio
{
	private static final String TAG = "branevio";

	/**
	 * The branevio.host system property replaces the default host; it is read once, when the class
	 * loads.
	 */
	private static final String mHost = System.getProperty("branevio.host", "https://branevio.com:21080/rpc");
	private static final String mSdkApi = "1.0";

	private static Context mContext = null;

	private static String mApiKey = null;
	private static String mVersion = null;
	private static String mIdentifier = null;

	private static Tracker mTracker = null;

	public static void initialize(Context context, String apiKey)
	{
		mContext = context;
		mApiKey = apiKey;

		// Repeated calls, such as the ones from BraneVioSt.onStart, keep the first Tracker and the
		// context it was built with, while mContext and mApiKey are replaced each time.
		if (mTracker == null)
		{
			mTracker = new Tracker(context, "events", mHost);
		}

		// Get version
		try
		{
			mVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			mVersion = "0.0";
		}

		try
		{
			String filename = ".com.branevio.identifier";

			File file = new File(context.getFilesDir(), filename);

			// The identifier is a random UUID written only when the file is missing, so later runs
			// read back the same value.
			if (!file.exists())
			{
				FileOutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);

				os.write(UUID.randomUUID().toString().getBytes());
				os.close();
			}

			FileInputStream is = context.openFileInput(filename);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferedReader = new BufferedReader(isr);

			// Only the first line is read, and the file holds one UUID with no newline. If any
			// step throws, the trace is printed and mIdentifier keeps its previous value, which is
			// null on the first run.
			mIdentifier = bufferedReader.readLine();
			bufferedReader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "Initialized with identifier: '" + mIdentifier + "'");


		String method = "Cygnus.Initialize";
		String params = "{" +
				"\"timestamp\":\"" + getTimestamp() + "\"," +
				"\"os\":\"" + getOs() + "\"," +
				"\"osversion\":\"" + getOsVersion() + "\"," +
				"\"model\":\"" + getDeviceModel() + "\"," +
				"\"identifier\":\"" + mIdentifier + "\"," +
				"\"sdkapi\":\"" + mSdkApi + "\"," +
				"\"locale\":\"" + getLocale() + "\"," +
				"\"countrycode\":\"" + getCountryCode() + "\"" +
				"}";

		mTracker.addEvent(method, params);

		track("APP_START");

		publish();
	}

	public static void track(String tag)
	{
		track(tag, null);
	}

	public static void track(String tag, String value)
	{
		Log.d(TAG, "Tracking with tag '" + tag + "' and value '" + value + "'");


		String method = "Cygnus.Track";
		String params = "{" +
				"\"timestamp\":\"" + getTimestamp() + "\"," +
				"\"identifier\":\"" + mIdentifier + "\"," +
				"\"apikey\":\"" + mApiKey + "\"," +
				"\"tag\":" + JSONObject.quote(tag) + "," +
				"\"value\":" + JSONObject.quote(value != null ? value : "") + "," +
				"\"sdkapi\":\"" + mSdkApi + "\"," +
				"\"version\":\"" + mVersion + "\"" +
				"}";

		mTracker.addEvent(method, params);
	}

	public static void publish()
	{
		Log.d(TAG, "Publishing tracking events...");

		if (isNetworkAvailable())
		{
			mTracker.publish();
		}
		else
		{
			Log.d(TAG, "Cannot publish. No Internet connection");
		}
	}

	private static String getDeviceModel()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// The check is case-sensitive. With manufacturer "ABC" and model "ABC X1", the model is
		// kept as is; with model "X1", the result is "ABC X1".
		if (!model.startsWith(manufacturer))
		{
			model = manufacturer + " " + model;
		}

		return model;
	}

	private static String getOs()
	{
		// Returns the name of the first VERSION_CODES constant, in getFields order, whose value
		// equals the running SDK level. For example, level 21 gives "android LOLLIPOP". With no
		// match it falls back to the number, as in "android 99".
		Field[] fields = Build.VERSION_CODES.class.getFields();

		for (Field field : fields)
		{
			try
			{
				if (field.getInt(null) == Build.VERSION.SDK_INT)
				{
					return "android " + field.getName();
				}
			}
			catch (Exception e)
			{
			}
		}

		return "android " + Build.VERSION.SDK_INT;
	}

	private static String getOsVersion()
	{
		return String.valueOf(Build.VERSION.RELEASE);
	}

	private static String getLocale()
	{
		// These locale helpers use the context stored by initialize(), so they need it to be set.
		return mContext.getResources().getConfiguration().locale.toLanguageTag();
	}

	private static String getCountryCode()
	{
		Locale locale = mContext.getResources().getConfiguration().locale;

		return locale.getCountry();
	}

	private static boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private static String getTimestamp()
	{
		// Local time in the default time zone, with no zone marker in the text.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return dateFormat.format(new Date());
	}
}
