package com.cyvarix.webcams.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import catalogstub.CatalogServer;

/**
 * The start command: starts the catalog stand-in, then the app's launcher activity on Robolectric
 * (see StartScreen), which prints what the screen shows and saves a PNG of it.
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        CatalogServer server = CatalogServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Catalog stand-in at " + server.base);
        // The app reaches the stand-in through HttpUtil's setting.
        System.setProperty("webcams.api", server.base);
        Result result = new JUnitCore().run(StartScreen.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
