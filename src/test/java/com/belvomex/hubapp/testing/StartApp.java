package com.belvomex.hubapp.testing;

import static org.junit.Assume.assumeTrue;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belvomex.hubapp.dataaccess.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command (stubs/server/start-app.sh) runs this: the launcher activity opened
 * as a user opening the app would, under Robolectric against the stand-ins; it prints which screen
 * opened and saves a screenshot of it (-Dhub.start.screenshot, default target/start-app.png).
 * With -Dhub.start.user=new a new user first signs up through the app's own screens, and the app
 * is then opened again. Not a test: surefire's name patterns leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        assumeTrue("run by stubs/server/start-app.sh", System.getProperty("hub.start") != null);
        StandIn.assumeRunning();
        App app = new App();
        if ("new".equals(System.getProperty("hub.start.user"))) {
            String email = StandIn.uniqueEmail("new.user");
            Accounts.signUpThroughApp(app, email, "New User", "First Hub");
            System.out.println("signed up " + email + " (password " + Accounts.PASSWORD + ")");
            app.close();
        }

        Activity screen = app.launch();
        // let the screen's first loads and network answers come in
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            app.idle();
            Thread.sleep(50);
        }
        screen = app.top();
        File file = Screenshots.save(screen,
                new File(System.getProperty("hub.start.screenshot", "target/start-app.png")));
        CharSequence title = screen instanceof SherlockFragmentActivity
                ? ((SherlockFragmentActivity) screen).getSupportActionBar().getTitle()
                : screen.getTitle();
        System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + title + "\"");
        System.out.println("screenshot: " + file.getAbsolutePath());
        app.close();
    }
}
