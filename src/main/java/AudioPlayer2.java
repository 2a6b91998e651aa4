/*
 * Switches light 0 to full brightness through the device control API.
 */
import com.nokia.mid.ui.DeviceControl;

public class AudioPlayer2 {
	public static void flashLights() {
		DeviceControl.setLights(0, 100);
	}
}
