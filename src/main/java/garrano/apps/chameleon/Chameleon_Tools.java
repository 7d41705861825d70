/*
 * Computes a target volume from measured noise levels and applies it to the device's audio
 * streams. Sorted median samples or thresholds stored in preferences become a fraction; stretchVal
 * scales that fraction to each stream's step range; SetVolume writes the step. SetVolume also
 * records the level it wrote, so a later mismatch marks an outside change. All settings live in
 * one private SharedPreferences file: which streams to adjust, the noise thresholds and silent
 * mode. A helper pair posts and cancels the status-bar notification.
 */
package garrano.apps.chameleon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import java.util.Arrays;

public class Chameleon_Tools {

	private static final String Tag = "Chameleon_Tools";
	private static final boolean useLog = false;
	private static final int verboseLevelToPrint = 100;

	public static void Log(String title, String val, int verboseLevel) {
		if (useLog && verboseLevel < verboseLevelToPrint) {
			android.util.Log.v(title, val);
		}
	}

	private static final int[] mapping = { 0, 1, 3, 4, 6, 7, 8, 9, 10, 10, 10 };
	
	/**
	 * Level read back after each write, indexed by the AudioManager stream constant; -1 means
	 * nothing has been written for that stream yet, so the first call never counts as an outside
	 * change. Nine slots cover stream types 0 to 8.
	 */
	public static int[] latestVolumeSetByMe = {-1,-1,-1,-1,-1,-1,-1,-1,-1};
	/**
	 * Sticky flag shared by every call: once true, SetVolume and SetVolumes write nothing more,
	 * and nothing in this class sets it back to false.
	 */
	public static boolean someoneChangeVolume = false;

	public static void SetVolume(Context ctx, int streamType, double val, Boolean testMode) {
		AudioManager audioManager  = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);

		int preCheckIsSet = audioManager.getStreamVolume(streamType);
		
		// Outside test mode, a mismatch between the stream's current level and the level last
		// recorded here means something else moved it, e.g. recorded 7 but now 4.
		if (!testMode) {
			//Before sending a new volume, check 
			//Some else did not change the volume  
			if (preCheckIsSet != latestVolumeSetByMe[streamType] && latestVolumeSetByMe[streamType] != -1) {
				//Somone else did change the volume
				Chameleon_Tools.someoneChangeVolume = true;
			}
		}
		if (!Chameleon_Tools.someoneChangeVolume) {
			int valAfterStretch = stretchVal(ctx, streamType, val);
			if (!GetSilentMode(ctx)) {
				//Silent mode is not allowed, so never set a volume to 0
				if (valAfterStretch == 0) {
					valAfterStretch = 1;
				}
			}

		 	// Flags 0 means no volume UI is shown and no feedback sound plays.
		 	audioManager.setStreamVolume(streamType, valAfterStretch, 0);
			
			//to support hardware access to the volume
			int checkIsSet = audioManager.getStreamVolume(streamType);
			// Storing the read-back level rather than valAfterStretch makes the next comparison
			// use what the system actually holds.
			latestVolumeSetByMe[streamType] = checkIsSet;
			Log(Tag, "SetVolume: valAfterStretch->" + valAfterStretch +" checkIsSet->" + checkIsSet, 5);
		}
	}

	/**
	 * Streams are set in a fixed order: alarm, DTMF, music, notification, ring, system, voice
	 * call. The flag is checked again before each one, so an outside change found on one stream
	 * stops the rest in the same call.
	 */
	public static void SetVolumes(Context ctx, double val, Boolean testMode) {

		// Only the ring key defaults to true when unset, so with no saved choices the ring stream
		// is the only one adjusted.
		boolean alarm = Chameleon_Tools.ReadVolumeStatusFromSP(ctx,"garrano.apps.chameleon.Alarm");
		boolean dtmf = Chameleon_Tools.ReadVolumeStatusFromSP(ctx,"garrano.apps.chameleon.DFTM");
		boolean music = Chameleon_Tools.ReadVolumeStatusFromSP(ctx,"garrano.apps.chameleon.Music");
		boolean notification = Chameleon_Tools.ReadVolumeStatusFromSP(ctx,"garrano.apps.chameleon.Notification");
		boolean ring = Chameleon_Tools.ReadVolumeStatusFromSP(ctx,"garrano.apps.chameleon.Ring");
		boolean system = Chameleon_Tools.ReadVolumeStatusFromSP(ctx,"garrano.apps.chameleon.System");
		boolean voicecall = Chameleon_Tools.ReadVolumeStatusFromSP(ctx,"garrano.apps.chameleon.VoiceCall");

		if (alarm && !someoneChangeVolume) {
			SetVolume(ctx, AudioManager.STREAM_ALARM, val, testMode);
		}
		if (dtmf && !someoneChangeVolume) {
			SetVolume(ctx, AudioManager.STREAM_DTMF, val, testMode);
		}
		if (music && !someoneChangeVolume) {
			SetVolume(ctx, AudioManager.STREAM_MUSIC, val, testMode);
		}
		if (notification && !someoneChangeVolume) {
			SetVolume(ctx, AudioManager.STREAM_NOTIFICATION, val, testMode);
		}
		if (ring && !someoneChangeVolume) {
			SetVolume(ctx, AudioManager.STREAM_RING, val, testMode);
		}
		if (system && !someoneChangeVolume) {
			SetVolume(ctx, AudioManager.STREAM_SYSTEM, val, testMode);
		}
		if (voicecall && !someoneChangeVolume) {
			SetVolume(ctx, AudioManager.STREAM_VOICE_CALL, val, testMode);
		}
	}


	/**
	 * Returns ceil(max * val) for the stream. For example, max 15 and val 0.46 give ceil(6.9) = 7,
	 * val 0 gives 0 and val 1 gives the maximum.
	 */
	private static int stretchVal(Context ctx, int streamType, double val) {
		Log(Tag+" stretchVal", "stretchVal:" + val, 5);

		double ratioVal = val/1.0;
		Log(Tag+" stretchVal", "ratioVal:" + ratioVal, 5);

		AudioManager audioManager  = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		int maxForStreamType = audioManager.getStreamMaxVolume(streamType);
		
		// ceil(val) is used as an index into mapping, so val must be above -1 and at most 10, or
		// the lookup throws ArrayIndexOutOfBoundsException.
		int iRatioVal = (int) Math.ceil(ratioVal);
		Log(Tag+" stretchVal", "beforeMapping:" + iRatioVal, 5);
		
		//use the mapping :-)
		iRatioVal = mapping[iRatioVal];

		Log(Tag+" stretchVal", "afterMapping:" + iRatioVal, 5);
		Log(Tag+" stretchVal", "maxForStreamType:"+maxForStreamType, 5);

		int ret = (int) Math.ceil(maxForStreamType * ratioVal);

		Log(Tag+" stretchVal", "ret:" + ret, 5);

		return ret;
	}

	
	/**
	 * Takes the median by sorting the caller's array in place, then averaging the two middle
	 * values when the length is even. For example, {300, 100, 900, 500} sorts to {100, 300, 500,
	 * 900} and gives 400. An empty array reads index -1 and throws.
	 */
	public static double bestVolumeForNoise(double[] noiseData) {
		 Arrays.sort(noiseData);
		 int length = noiseData.length;
		 if(length % 2 == 0) {
			 return bestVolumeForNoise((noiseData[length / 2 - 1] + noiseData[length / 2]) / 2.0);
		 } else {
			 return bestVolumeForNoise(noiseData[length / 2]);
		 }
	}
	
	/**
	 * Same median for 16-bit samples; the two shorts are added as ints, so the sum cannot overflow
	 * before it is halved.
	 */
	public static double bestVolumeForNoise(short[] noiseData) {
		 Arrays.sort(noiseData);
		 int length = noiseData.length;
		 if(length % 2 == 0) {
			 return bestVolumeForNoise((noiseData[length / 2 - 1] + noiseData[length / 2]) / 2.0);
		 } else {
			 return bestVolumeForNoise(noiseData[length / 2]);
		 }
	}

	/**
	 * Inputs below 100 give 0.0. Because ln(100)/ln(4.5) ≈ 3.06 and ln(1000) ≈ 6.9, both other
	 * branches exceed 1 and CutOffValues caps them, so any input of 100 or more yields 1.0.
	 */
	public static double bestVolumeForNoise(double noiseData) {
		return 
				noiseData < 100 ? 
						//Smaller than 100 => 0.0 
						0.0 :
						//Bigger than 100 but smaller than 1000 => Using (Math.log(noiseData))/(Math.log(4.5))
						noiseData < 1000 ? 
							CutOffValues((Math.log(noiseData))/(Math.log(4.5))) : 
							//Bigger than 1000 => Using Math.log(noiseData)
							CutOffValues(Math.log(noiseData));
	}
	
	/**
	 * Maps the stored [min, max] thresholds linearly onto [0, 10]. For example, min 200, max 10200
	 * and noise 5200 give a = 0.001, b = -0.2 and a result of 5.0. The else branch runs only when
	 * min < noise < max, so max - min there is positive, never zero.
	 */
	public static double bestVolumeForNoiseRev2(Context ctx, double noiseData) {
		
		double retVal = 10;
		
		int max = GetMaxNoiseThreshold(ctx);
		int min = GetMinNoiseThreshold(ctx);
		
		if (noiseData >= max) {	
			retVal = 10;
		} else if (noiseData <= min) {
			retVal = 0;
		} else {
			//It will be in between the range
			//10/(max-min) * noiseData + (-1*10/(max-min) * min)
			double a = 10.0/(max-min);
			double b = -1 * a * min;
			retVal = a * noiseData + b;
		}
		
		
		return retVal;
	}
	
	/**
	 * Returns 0 at or below min and 1 at or above max. In between, noise/max is under 1, so atan
	 * keeps the result below π/4 ≈ 0.785. For example, noise 5100 and max 10200 give atan(0.5) ≈
	 * 0.464, and the output jumps to 1 at max.
	 */
	public static double bestVolumeForNoiseRev3(Context ctx, double noiseData) {
		double retVal = 1;
		
		int max = GetMaxNoiseThreshold(ctx);
		int min = GetMinNoiseThreshold(ctx);
		
		if (noiseData >= max) {	
			retVal = 1.0;
		} else if (noiseData <= min) {
			retVal = 0.0;
		} else {
			//It will be in between the range	
			double fixedNoiseData = 1.0*noiseData/max;
			
			Log(Tag+" bestVolumeForNoiseRev3","fixedNoiseData->"+fixedNoiseData, 4);
			
			retVal = Math.atan(fixedNoiseData);
			
			Log(Tag+" bestVolumeForNoiseRev3","ret->"+retVal, 4);
			
		}	
		
		return retVal;
	}
	
	
	/**
	 * Uses the same clamping as Rev3, but first rescales noise linearly so that min maps to 0 and
	 * max maps to 1, giving a continuous curve from 0 to 1.
	 */
	public static double bestVolumeForNoiseRev4(Context ctx, double noiseData) {
		double retVal = 1;
		
		int max = GetMaxNoiseThreshold(ctx);
		int min = GetMinNoiseThreshold(ctx);
		
		Log(Tag+" bestVolumeForNoiseRev4","max->"+max, 4);
		Log(Tag+" bestVolumeForNoiseRev4","min->"+min, 4);
		
		if (noiseData >= max) {	
			retVal = 1.0;
		} else if (noiseData <= min) {
			retVal = 0.0;
		} else {
			//It will be in between the range	
			// in -> the range min -> max
			// out -> the range 0 -> 1
			double fixedNoiseData = 1.0*(noiseData-min)/(max-min);
			
			Log(Tag+" bestVolumeForNoiseRev4","fixedNoiseData->"+fixedNoiseData, 4);
			
			// The cube root lifts quiet values. For example, min 200, max 10200, noise 1200 gives
			// 0.1, which becomes about 0.46.
			retVal = Math.pow(fixedNoiseData, 1.0/3.0);
			
			Log(Tag+" bestVolumeForNoiseRev4","ret->"+retVal, 4);
			
		}	
		
		return retVal;
	}
	
	
	/**
	 * Clamps into [0, 1]; for example, 3.5 becomes 1 and -0.2 becomes 0.
	 */
	public static double CutOffValues(double val) {
		double retVal = Math.max(0, val);
		return Math.min(1, retVal);
	}
	
	/**
	 * Each flag is committed on its own under the same keys SetVolumes reads, so this makes seven
	 * synchronous writes.
	 */
	public static void SaveVolumesStatusToSP(Context ctx, 
			boolean alarm,
			boolean dtmf,
			boolean music,
			boolean notification,
			boolean ring,
			boolean system,
			boolean voicecall) {

		WriteVolumeStatusToSP(ctx, alarm,"garrano.apps.chameleon.Alarm");
		WriteVolumeStatusToSP(ctx, dtmf,"garrano.apps.chameleon.DFTM");
		WriteVolumeStatusToSP(ctx, music,"garrano.apps.chameleon.Music");
		WriteVolumeStatusToSP(ctx, notification,"garrano.apps.chameleon.Notification");
		WriteVolumeStatusToSP(ctx, ring,"garrano.apps.chameleon.Ring");
		WriteVolumeStatusToSP(ctx, system,"garrano.apps.chameleon.System");
		WriteVolumeStatusToSP(ctx, voicecall,"garrano.apps.chameleon.VoiceCall");

	}
	
	/**
	 * All settings share the private file "garrano.apps.chameleon.sp"; commit writes
	 * synchronously, and its success result is ignored.
	 */
	public static void WriteVolumeStatusToSP(Context ctx, boolean val, String identifier) {
		SharedPreferences sp = ctx.getSharedPreferences("garrano.apps.chameleon.sp", Context.MODE_PRIVATE);

		SharedPreferences.Editor eSp = sp.edit();
		eSp.putBoolean(identifier, val);
		eSp.commit();
	}


	/**
	 * Unset keys read false except the ring key, which reads true; the Notification check keeps
	 * false explicitly. The widget also reads its service-active flag through this method.
	 */
	public static boolean ReadVolumeStatusFromSP(Context ctx, String identifier) {
		SharedPreferences sp = ctx.getSharedPreferences("garrano.apps.chameleon.sp", Context.MODE_PRIVATE);
	    
		boolean defaultRet = false;

		if (identifier.equals("garrano.apps.chameleon.Ring"))
				defaultRet = true;
		
		if (identifier.equals("garrano.apps.chameleon.Notification"))
			defaultRet = false;
		
		boolean ret = sp.getBoolean(identifier, defaultRet);
	    return ret;
	}
	

	
	/**
	 * Posts an ongoing notification, which a swipe cannot dismiss, that reopens the main activity.
	 * The fixed ID means repeated calls replace it, and EndNotification removes it.
	 */
	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void StartNotification(Context ctx){
		
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		Intent intent = new Intent(ctx, Chameleon_Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		
		Notification not = null;
		Log(Tag, "SDK_INT:"+Build.VERSION.SDK_INT, 2);
		// Before Honeycomb, Notification.Builder does not exist, so fields are set directly and
		// setLatestEventInfo supplies the title and text.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			not = new Notification();
			not.icon = R.drawable.ic_stat_notifiction;
			not.tickerText = "Chameleon is on";
			not.when = when;
			not.flags |= Notification.FLAG_ONGOING_EVENT;
			not.contentIntent = contentIntent;
			not.number = 0;
			not.contentView = null;
			
			not.setLatestEventInfo(ctx, "Chameleon is on", "Chameleon is on", contentIntent);  
		
		}
		else {	
			Notification.Builder builder = new Notification.Builder(ctx)
		        .setContentTitle("Chameleon")
				.setContentText("Chameleon is on, and auto adjust the volume")
				.setSmallIcon(R.drawable.ic_stat_notifiction)
				.setOngoing(true)
				.setWhen(when)
				.setContentIntent(contentIntent);
			
			// getNotification is the Builder method available on API levels 11 to 15, where build
			// is absent.
			not = builder.getNotification();
		}
		Log(Tag, not.toString(), 3);
		
		mNotificationManager.notify(Chameleon_Defs.NotificationId, not);
	}

	/**
	 * Cancels by the same ID StartNotification posts under; this does nothing if no notification
	 * is showing.
	 */
	public static void EndNotification(Context ctx) {
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Chameleon_Defs.NotificationId);
	}
	
	/**
	 * Clamps val into [Chameleon_Defs.MinNoiseValue, Chameleon_Defs.MaxNoiseValue] before storing;
	 * the local named min holds the upper-clamped value and max the final one. For example, a val
	 * above MaxNoiseValue stores MaxNoiseValue.
	 */
	public static void SetMaxNoiseThreshold(Context ctx, int val) {
		
		int min = Math.min(Chameleon_Defs.MaxNoiseValue, val);
		int max = Math.max(Chameleon_Defs.MinNoiseValue, min);
		
		SharedPreferences sp = ctx.getSharedPreferences("garrano.apps.chameleon.sp", Context.MODE_PRIVATE);

		SharedPreferences.Editor eSp = sp.edit();
		eSp.putInt("garrano.apps.chameleon.Max_Noise_Threshold", max);
		eSp.commit();
	}
	
	/**
	 * Same clamp for the lower threshold; it is not checked against the stored maximum, and the
	 * noise-to-volume methods handle min >= max through their branch order.
	 */
	public static void SetMinNoiseThreshold(Context ctx, int val) {
		
		int min = Math.min(Chameleon_Defs.MaxNoiseValue, val);
		int max = Math.max(Chameleon_Defs.MinNoiseValue, min);
		
		SharedPreferences sp = ctx.getSharedPreferences("garrano.apps.chameleon.sp", Context.MODE_PRIVATE);

		SharedPreferences.Editor eSp = sp.edit();
		eSp.putInt("garrano.apps.chameleon.Min_Noise_Threshold", max);
		eSp.commit();
	}
	
	/**
	 * Defaults come from Chameleon_DefaultValues, separate from the clamp bounds in
	 * Chameleon_Defs.
	 */
	public static int GetMaxNoiseThreshold(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("garrano.apps.chameleon.sp", Context.MODE_PRIVATE);
		return sp.getInt("garrano.apps.chameleon.Max_Noise_Threshold", Chameleon_DefaultValues.MaxNoiseValue);
	}
	
	public static int GetMinNoiseThreshold(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("garrano.apps.chameleon.sp", Context.MODE_PRIVATE);
		return sp.getInt("garrano.apps.chameleon.Min_Noise_Threshold", Chameleon_DefaultValues.MinNoiseValue);
	}
	
	public static void SetSilentMode(Context ctx, boolean silentModeActive) {

		SharedPreferences sp = ctx.getSharedPreferences("garrano.apps.chameleon.sp", Context.MODE_PRIVATE);

		SharedPreferences.Editor eSp = sp.edit();
		eSp.putBoolean("garrano.apps.chameleon.SilentMode", silentModeActive);
		eSp.commit();
	}
	
	/**
	 * Defaults to false, so SetVolume raises a computed 0 to 1 unless silent mode has been turned
	 * on.
	 */
	public static boolean GetSilentMode(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("garrano.apps.chameleon.sp", Context.MODE_PRIVATE);
		return sp.getBoolean("garrano.apps.chameleon.SilentMode", false);
	}
}
