// Stands in for nothing outside: a JUnit RunListener (registered in surefire) that runs the stub servers once per
// test JVM, outside Robolectric's sandbox: started when the run starts, stopped when it ends.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServers.start();
    }

    @Override
    public void testRunFinished(Result result) {
        StubServers.stop();
    }
}
