package stub.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The device parts that Robolectric lacks, set up on the host before the tests run (surefire's
 * listener), as the start does in its main(): the AndroidKeyStore.
 */
public class HostTestListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        SoftwareAndroidKeyStore.install();
    }
}
