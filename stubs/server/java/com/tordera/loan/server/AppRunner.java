// Runs the app under Robolectric against the server stand-in: starts the stand-in once per JVM and
// keeps its package out of Robolectric's sandboxes, so every sandbox talks to the same one.
package com.tordera.loan.server;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppRunner extends RobolectricTestRunner {

    /**
     * The port of the req_url, img_head and req_m_url settings.
     */
    public static final int PORT = 8090;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        Backend.start(PORT);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.tordera.loan.server.")
                .build();
    }
}
