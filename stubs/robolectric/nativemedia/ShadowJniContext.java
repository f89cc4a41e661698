// Stand-in for the device's native media library: the JniContext natives under Robolectric.
// The screen is the emulated display; this stand-in has no system-audio hook unless a test turns
// it on. isQualcommIOMX and getHardwareBase are left to Robolectric's default for a native
// without a shadow, false and 0: no hardware codec.
package nativemedia;

import android.app.Application;
import android.graphics.Point;

import com.priralio.rms.JniContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;

@Implements(JniContext.class)
public class ShadowJniContext {
	private static boolean audioHookAvailable;
	// The test whose state the fields hold; each test gets a new Application.
	private static Application stateOwner;

	/** Only a test's own call turns the system-audio hook on. */
	public static void setAudioHookAvailable(boolean available) {
		resetForNewTest();
		synchronized (ShadowJniContext.class) {
			audioHookAvailable = available;
		}
	}

	// A custom shadow's statics outlive the test, so they start again when the test changes.
	static void resetForNewTest() {
		Application application = RuntimeEnvironment.getApplication();
		synchronized (ShadowJniContext.class) {
			if (application == stateOwner)
				return;
			stateOwner = application;
			audioHookAvailable = false;
		}
		ShadowAudioTxChannel.reset();
	}

	static boolean hookAvailable() {
		resetForNewTest();
		synchronized (ShadowJniContext.class) {
			return audioHookAvailable;
		}
	}

	@Implementation
	protected static int getScreenWidth() {
		return realSize().x;
	}

	@Implementation
	protected static int getScreenHeight() {
		return realSize().y;
	}

	@Implementation
	protected static int getScreenFormat() {
		return ShadowDisplay.getDefaultDisplay().getPixelFormat();
	}

	@Implementation
	protected static boolean isAudioHookAvailable() {
		return hookAvailable();
	}

	private static Point realSize() {
		Point size = new Point();
		ShadowDisplay.getDefaultDisplay().getRealSize(size);
		return size;
	}
}
