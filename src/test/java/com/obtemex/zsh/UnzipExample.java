/*
 * Runs unzip once on the paths given as the system properties "zip" and "dest". It prints the
 * module's name, its constants and the Promise call that ends the run.
 */
package com.obtemex.zsh;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for a React Native app, whose JavaScript engine can't run here; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnzipExample {
    @Test
    public void run() throws InterruptedException {
        // Sends Android log output to standard output, so the module's log lines show beside the
        // printed calls.
        ShadowLog.stream = System.out;
        final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Each module the package returns is cast to RNUnzipperModule, so any other module type
        // would throw.
        for (final NativeModule module : new RNUnzipperPackage().createNativeModules(context)) {
            final RNUnzipperModule unzipper = (RNUnzipperModule) module;
            System.out.println(unzipper.getName() + " " + unzipper.getConstants());
            final CountDownLatch settled = new CountDownLatch(1);
            final Promise promise = mock(Promise.class, invocation -> {
                // Prints the call, such as promise.resolve(null); or promise.reject("CODE", "message");.
                System.out.println(invocation);
                settled.countDown();
                return null;
            });
            // An unset property is passed as null.
            unzipper.unzip(System.getProperty("zip"), System.getProperty("dest"), promise);
            // Waits up to sixty seconds and checks only that the Promise was settled, so a reject
            // also passes.
            assertTrue("The Promise was not settled", settled.await(60, TimeUnit.SECONDS));
        }
    }
}
