package evnelia.com.evnelia;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's httpclient 4.5 instead of android-all's old org.apache.http, and the
 * activities a test started destroyed after it, so that no dialog of one test lives on in the
 * app's static instance lists during the next.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under org.apache.http are left to the test classpath instead of being loaded by
        // Robolectric's own loader, so the app's calls reach httpclient 4.5 and not the copy
        // inside android-all.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        // Robolectric uses this in place of DefaultTestLifecycle for every test run by this
        // runner.
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            App.destroyStarted();
            super.afterTest(method);
        }
    }
}
