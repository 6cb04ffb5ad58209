// The host's set-up for every test run and for the start: before any test, it starts the local
// stand-in server, points the app's backend setting (the justmypick.backend system property, read
// by BuildConfig) at it, and installs the in-memory AndroidKeyStore. Registered as a JUnit run
// listener in pom.xml, so it runs once per JVM before the app's classes load.
package com.pridatec.savvykin.stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class StubHost extends RunListener {
    @Override public void testRunStarted(Description description) {
        System.setProperty("justmypick.backend", LocalServer.startOnce());
        AndroidKeyStoreProvider.install();
    }
}
