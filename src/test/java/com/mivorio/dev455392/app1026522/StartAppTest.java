/*
 * Runs StartApp in-process through JUnitCore with System.out redirected into a buffer, restoring
 * the real stream in finally even if the run throws, then checks that the run passed and that the
 * printout matches.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The README's start command, run as it is: the first start prints the consent form over the page list. */
public class StartAppTest {

    @Test
    public void firstStartPrintsTheConsentFormOverThePageList() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Result result;
        try {
            result = JUnitCore.runClasses(StartApp.class);
        } finally {
            System.setOut(out);
        }
        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        String screen = printed.toString();
        // (?s) lets .* span lines and \R matches any line break; the three page rows must print
        // right after the title, and both button labels consecutively after the dialog heading.
        assertTrue(screen, screen.matches("(?s).*Screen: Mivorio\\R  Audio\\R  Podcast\\R  Web page\\R.*"
                + "Dialog over it:\\R.*Personalised ads\\R  Non-personalised ads\\R.*"));
    }
}
