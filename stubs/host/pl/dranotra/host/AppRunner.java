/*
 * Part of the host: the Robolectric runner for the app. OpenCV's native library can be loaded by
 * one class loader only, so its classes and JavaCPP's loader are shared with the JVM instead of
 * being loaded again in each sandbox.
 */
package pl.dranotra.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
        // The JVM's class loader loads these packages once, so every sandbox shares their classes
        // and static state, where Robolectric would otherwise load them again in each sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.bytedeco.")
                .doNotAcquirePackage("org.opencv.")
                .doNotAcquireClass("org.bytedeco.javacpp.Loader")
                .build();
    }
}
