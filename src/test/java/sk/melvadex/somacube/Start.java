package sk.melvadex.somacube;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start in the host: Robolectric creates SomaCubeApplication and launches MainActivity through its first
 * start, prints the main menu's visible texts and draws it into target/start.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        System.out.println("Main menu shows: " + Host.visibleTexts(activity.getWindow().getDecorView()));
        System.out.println("Drawn into " + Host.png(activity.getWindow().getDecorView(), "start"));
    }
}
