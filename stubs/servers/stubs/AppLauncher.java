package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranotia.dressn.Host;
import com.dranotia.dressn.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's launcher, doing the host's part: starts the stand-in servers, launches
 * MainActivity under Robolectric and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Stubs.start();
        MainActivity activity = Host.launch();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Shows: " + Host.texts(activity.findViewById(com.dranotia.dressn.R.id.container)));
    }
}
