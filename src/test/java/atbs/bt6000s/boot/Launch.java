/*
 * Reuses Bt6000sBootTest's setup to launch the app with no saved address. It idles the main looper
 * once, then prints the title, the progress text and the activity it started for a result.
 */
package atbs.bt6000s.boot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric, its host here, with the stand-in dongle paired: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Bt6000sBootTest host = new Bt6000sBootTest();
		// JUnit runs @Before only on instances it creates, so setUp is called by hand here.
		host.setUp();
		Bt6000sBoot activity = host.launch(null);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("title: " + activity.getTitle());
		System.out.println("progress: " + Bt6000sBootTest.text(activity, R.id.progressText));
		System.out.println("opened next: " + shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
