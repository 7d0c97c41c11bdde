package org.melrarel.vip;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import portal.PortalStub;

/**
 * Robolectric with the portal stand-in: the one stub of this process is started before any app
 * class reads StoragePaths.baseUrl (the system property portal.url), and its classes stay out of
 * the sandbox, so the app and the tests talk to the same stub.
 */
public class PortalTestRunner extends RobolectricTestRunner {

    public PortalTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        System.setProperty("portal.url", PortalStub.shared().url());
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("portal.")
                .build();
    }
}
