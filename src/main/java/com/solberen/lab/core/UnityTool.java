/*
 * Gives the library reflective access to Unity's UnityPlayer, so the same code runs with or
 * without Unity. A lazily built singleton resolves the currentActivity field and the
 * UnitySendMessage method once. UnitySendMessage and every activity or resource helper reach that
 * singleton through getInstance. The activity is the one passed to setActivityWithoutUnity when
 * set, otherwise Unity's activity read fresh on each call. The LAB_IS_DEV flag is read only while
 * the singleton is built, so isLabDev returns false until another helper has created it.
 */
package com.solberen.lab.core;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.solberen.lab.Utils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * UnityToolを使って、
 * Unityを使うプロジェクトでもUnityと切り離して、UnityPlayer等の反射を行う。
 */

public class UnityTool {
	protected static final String TAG = "SolberenLab";

	private static UnityTool _instance = null;

	/**
	 * Filled by getInstance. A lookup that fails leaves its handle null, and getInstance never
	 * retries it.
	 */
	private static Class<?> _unityPlayerClass = null;
	private static Field _unityPlayerActivityField = null;
	private static Method _unitySendMessageMethod = null;

	/**
	 * Set by setActivityWithoutUnity. While it is non-null it takes precedence over Unity's
	 * currentActivity.
	 */
	protected static Activity _activity = null;
	protected static boolean _isLabDev = false;
	
	
	/**
	 * Builds the singleton once under the class lock. Reflection failures are only logged and the
	 * instance is still created, so without Unity _getActivity falls back to _activity and
	 * _UnitySendMessage falls back to a Toast. The reflective fields are set before the
	 * constructor runs because it reads the activity through them.
	 */
	private static synchronized UnityTool getInstance()
	{
		if (_instance == null)
		{
			try
			{
				// a bit more expensive than Activity.class.getField(...) - but won't be called often
				_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
				_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage",
						String.class,
						String.class,
						String.class);
			}
			catch(ClassNotFoundException classNotFoundEx)
			{
				Utils.LogErr(TAG, "could not find UnityPlayer class: " + classNotFoundEx.getMessage());
			}
			catch(NoSuchFieldException noSuchFieldEx)
			{
				Utils.LogErr(TAG, "could not find currentActivity field: " + noSuchFieldEx.getMessage());
			}
			catch(Exception ex)
			{
				Utils.LogErr(TAG, "unkown exception occurred locating UnityPlayer.currentActivity: " + ex.getMessage());
			}

			_instance = new UnityTool();
		}
		return _instance;
	}
	
	public static void setActivityWithoutUnity(Activity activity)
	{
		Utils.LogI("Unity Tool setActivityWithoutUnity "+activity.getLocalClassName());
		_activity = activity;
	}
	public static void UnitySendMessage(String gameObjectName, String methodName, String message)
	{
		getInstance()._UnitySendMessage(gameObjectName, methodName, message);
	}

	public static Activity getActivity() {
		return  getInstance()._getActivity();
	}
	
	//get R.string.xxx from CG.xxx
	public static int getCGIntR(String key) {
		// Parses the looked-up string: "30" gives 30, and non-numeric text throws
		// NumberFormatException.
		return Integer.valueOf(getCGStringR(key));
	}
	//get R.string.xxx from CG.xxx
	public static String getCGStringR(String key) {
		int resID = getCGResId(key);
		return getActivity().getResources().getString(resID);
	}
	//get R.string.xxx from CG.xxx
	public static Boolean getCGBooleanR(String key) {
		// Boolean.valueOf gives true only for "true" in any case; other text such as "yes" gives
		// false.
		return Boolean.valueOf(getCGStringR(key));
	}
	//get R.string.xxx from CG.xxx
	public static float getCGFloatR(String key) {
		return Float.valueOf(getCGStringR(key));
	}
	//get R.string.xxx from CG.xxx
	protected static int getCGResId(String key) {	
		// Maps a CG-style key to a string resource: "ad.banner.id" becomes
		// "R.string.ad_banner_id", then the id of string resource ad_banner_id. A key already
		// carrying R.string is only logged and then processed like any other.
		if (key.contains("R.string")) {
			Log.e(TAG, "UnityTool.getCGResId with invalid key:" + key);
		}
		String dotKey = "R.string." + key.replace('.', '_'); 
		return getResId(dotKey);
	}
	// dotKey 'R.string.xxxxx' OR 'string.xxxx'
	public static int getResId(String dotKey) {
		// Splits on literal dots. "string.app_name" and "R.string.app_name" both give type string
		// and name app_name; any other shape logs and returns 0.
		String[] resKeys = dotKey.split("\\.");
		String type;
		String name;
		if (resKeys == null) {
			Utils.LogI(TAG, "invalid dotKey :" + dotKey);
			return 0;
		} else if (resKeys.length == 2) {
			type = resKeys[0];
			name = resKeys[1];
		} else if (resKeys.length == 3 && resKeys[0].equals("R")) {
			type = resKeys[1];
			name = resKeys[2];
		} else {
			Utils.LogI(TAG, "invalid dotKey :" + dotKey);
			return 0;
		}	
		return getResId(name, type);
	}
	//get id of a resource by its name and type
	public static int getResId(String name, String type) {
		// getIdentifier returns 0 when nothing matches, and getString callers such as getCGStringR
		// then throw Resources.NotFoundException.
		return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
	}
	/**
	 * Expects the dotted form, e.g. "string.app_name"; a bare name has one part and yields id 0.
	 */
	public static String getString(String name) {
		return getActivity().getResources().getString(getResId(name));
	}
	// 可以通过该函数得知目标应用是否跑在demo/dev环境下，以方便在调试时打印log.
	// 是demo/dev环境时返回true，否则返回false.
	public static boolean isLabDev() {
		return _isLabDev;
	}

	/**
	 * Runs inside getInstance before _instance is assigned, so calling getActivity here would
	 * re-enter getInstance while _instance is still null.
	 */
	private UnityTool()
	{
		// Unity's activity is read here without being cached, so getActivity follows it later.
		Activity activity = _getActivity();
		
		try {
			Utils.LogI(TAG ,   "UnityTool() called! ");
			
			
			// Reads the static field directly. If it is also null, the next call throws and the
			// catch leaves _isLabDev false.
			if (null == activity)
			{    //not Unity
				Utils.LogI(TAG, "_activity is Null! ");
				activity  = UnityPlayer.currentActivity;
			}
			
			// read the LAB_IS_DEV flag from the application meta-data
			ApplicationInfo ai = activity.getPackageManager().
							getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if(null != ai && null != ai.metaData)
			{
				// Bundle.getBoolean returns false when the key is absent.
				_isLabDev = ai.metaData.getBoolean("LAB_IS_DEV");					
			}
			
			Utils.LogI(TAG, "_isLabDev: " + _isLabDev);
		} 
		catch(Exception ex)
		{
			Log.e(TAG, "exception: " + ex.getMessage());
			ex.printStackTrace();
			_isLabDev = false;
			Utils.LogI(TAG, "exception happen, _isLabDev: " + _isLabDev);
	   }	   
	}
	
	protected Activity _getActivity()
	{
		// Otherwise Unity's static field is read on every call, so a new Unity activity is picked
		// up. If the field was never resolved or reading it fails, the null _activity is returned.
		if (_activity == null)
		{
			if (_unityPlayerActivityField != null)
			{
				try
				{
					Activity a = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
					// A null Unity activity is logged and returned as is.
					if(a == null) {
						Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
					}
					return a;
				}
				catch(Exception ex)
				{
					Utils.LogI(TAG, "error getting currentActivity: " + ex.getMessage());
				}
			}
		}
		return _activity;
	}
	
	protected void _UnitySendMessage(String gameObjectName, String methodName, String message)
	{
		if (message == null)
			message = "";

		// if gameobject or method are null, _unitySendMessageMethod.invoke()
		// will throw an NPE which we want to avoid so check this too
		if (gameObjectName != null && methodName != null)
		{
			if (_unitySendMessageMethod != null)
			{
				try
				{
					// UnitySendMessage is static, so it is invoked with a null receiver.
					_unitySendMessageMethod.invoke(null,  gameObjectName, methodName, message);
				}
				catch(IllegalArgumentException argEx)
				{
					Utils.LogI(TAG, "could not find UnitySendMessage method: " + argEx.getMessage());
				}
				catch(IllegalAccessException accessEx)
				{
					Utils.LogI(TAG, "could not find UnitySendMessage method: " + accessEx.getMessage());
				}
				catch(InvocationTargetException invocEx)
				{
					Utils.LogI(TAG, "could not find UnitySendMessage method: " + invocEx.getMessage());
				}
			}
			else
			{
				// Without Unity the call is shown in a long Toast on getActivity() and logged
				// instead of delivered.
				Toast toast = Toast.makeText(getActivity(),
						"UnitySendMessage:\n" + methodName + "\n" + message
						, Toast.LENGTH_LONG);

				toast.show();

				Utils.LogI(TAG, "UnitySendMessage: " + gameObjectName + ", " + methodName + ", " + message);
			}
		}
	}
}
