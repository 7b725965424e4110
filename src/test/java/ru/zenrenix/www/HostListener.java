/*
 * Installs the URL redirect once per JUnit run, through the run listener.
 */
package ru.zenrenix.www;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import ru.zenrenix.httpstub.Redirect;

/**
 * Host side, before any test or the start creates the app: every http and https URL the app opens
 * goes to the web-service stand-in on this machine (the port is set when AppHost starts it; until
 * then connections are refused), so nothing leaves the machine.
 */
public class HostListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Redirect.install(0);
    }
}
