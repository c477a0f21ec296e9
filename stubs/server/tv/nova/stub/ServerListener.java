/*
 * Starts the NOVA stand-in server (NovaServer) before a test run; surefire registers it as a
 * JUnit listener (pom.xml), so every test finds https://nova-tv.example answering.
 */
package tv.nova.stub;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {
    @Override public void testRunStarted(Description description) throws Exception { NovaServer.start(); }
}
