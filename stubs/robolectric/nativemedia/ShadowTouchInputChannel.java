// Stand-in for the device's input injection under Robolectric: an injected event is dispatched to
// this app's topmost window that takes it (Robolectric's UiAutomation injection) and recorded, so
// a test can read what the sharer injected.
package nativemedia;

import android.app.Application;
import android.view.InputEvent;

import com.priralio.rms.TouchInputChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(TouchInputChannel.class)
public class ShadowTouchInputChannel {
	private static final List<InputEvent> injected = new ArrayList<InputEvent>();
	// The test whose events the list holds; each test gets a new Application.
	private static Application stateOwner;

	/** The events injected so far in this test, oldest first. */
	public static synchronized List<InputEvent> getInjectedEvents() {
		resetForNewTest();
		return new ArrayList<InputEvent>(injected);
	}

	private static synchronized void resetForNewTest() {
		Application application = RuntimeEnvironment.getApplication();
		if (application != stateOwner) {
			stateOwner = application;
			injected.clear();
		}
	}

	@Implementation
	protected static boolean injectInputEvent(InputEvent event) {
		synchronized (ShadowTouchInputChannel.class) {
			resetForNewTest();
			injected.add(event);
		}
		return ShadowUiAutomation.injectInputEvent(event);
	}
}
