package com.pridalor.nm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B -q test -Dtest=Start`. Starts the stand-in backend, launches StartupActivity
 * under Robolectric, prints the texts of the visible views and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        try {
            app.launch();
            System.out.println("Stand-in backend: " + app.server.url());
            for (String text : app.texts()) {
                System.out.println(text);
            }
            app.screenshot("target/start.png");
            System.out.println("Screen written to target/start.png");
        } finally {
            app.close();
        }
    }
}
