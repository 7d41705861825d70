/*
 * Default choices written by the settings dialog's Default button: only the ring stream enabled
 * and silent mode off, plus a pair of noise bounds.
 */
package garrano.apps.chameleon;

public class Chameleon_DefaultValues {

	public final static int     MaxNoiseValue = 10000;
	public final static int     MinNoiseValue = 200;
	
	public final static boolean AlarmActive = false;
	public final static boolean DTMFActive = false;
	public final static boolean MusicActive = false;
	public final static boolean NotificationActive = false;
	public final static boolean RingActive = true;
	public final static boolean SystemActive = false;
	public final static boolean VoiceCallActive = false;
	
	public final static boolean SilentModeActive = false;

}
