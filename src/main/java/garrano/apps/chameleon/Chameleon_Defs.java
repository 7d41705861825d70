/*
 * Shared constants: the storage name, keys built by prefixing BaseUnique, and numeric limits. The
 * services write the ServiceActive key, and the activity reads it and the per-stream keys through
 * Chameleon_Tools.
 */
package garrano.apps.chameleon;

public class Chameleon_Defs 
{
//COMMON DEFINITIONS
	public final static String SP_NAME = "garrano.apps.chameleon.sp";	
	/**
	 * Concatenation gives ServiceActive, for example, the key
	 * garrano.apps.chameleon.ServiceActive, keeping every entry under one package-style prefix.
	 */
	public final static String BaseUnique = "garrano.apps.chameleon.";	//the base for all entries in SP
	
//MESSEGES
	public final static String SwitcherAction  = BaseUnique+"SWITCH_SERVICE_STATUS";
	
//MAIN SERVICE RELATED DEFINITIONS  
	public final static String ServiceActive  = BaseUnique+"ServiceActive";
	public final static String MinNoiseThreshold = BaseUnique+"Min_Noise_Threshold";
	public final static String MaxNoiseThreshold = BaseUnique+"Max_Noise_Threshold";
	
	public final static int	   NotificationId = 540666342;
	
	//PUBLIC
	public final static double MinValue = 0.0;
	public final static double MaxValue = 1.0;
	
	public final static int    MaxNoiseValue = 32768;
	public final static int    MinNoiseValue = 0;
	
	//sp keys
	public final static String VolumeAlarm      = BaseUnique+"Alarm";
	public final static String VolumeDTMF       = BaseUnique+"DFTM";
	public final static String VolumeMusic  	= BaseUnique+"Music";
	public final static String VolumeNotification 	= BaseUnique+"Notification";
	public final static String VolumeRing       = BaseUnique+"Ring";
	public final static String VolumeSystem     = BaseUnique+"System";
	public final static String VolumeVoiceCall  = BaseUnique+"VoiceCall";
	
	public final static String SilentModeActive  = BaseUnique+"SilentMode";

}
