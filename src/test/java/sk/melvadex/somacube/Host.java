package sk.melvadex.somacube;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

import sk.melvadex.playgames.SnapshotCoordinator;
import sk.melvadex.somacube.model.caches.PuzzlesCache;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.db.SomaCubeDatabase;

/** What the tests and the start share: running the main looper, reading and drawing what is shown. */
public final class Host {

    private Host() {
    }

    /**
     * Forgets what the app and the stand-ins keep in static fields (the database, the DAOs, the puzzle cache,
     * the signed-in account and the games data), since Robolectric keeps them from one test to the next.
     */
    public static void reset() {
        SomaCubeDatabase database = ReflectionHelpers.getStaticField(SomaCubeDatabase.class, "Instance");
        if (database != null) {
            database.close();
        }
        ReflectionHelpers.setStaticField(SomaCubeDatabase.class, "Instance", null);
        ReflectionHelpers.setStaticField(SomaCubeDatabase.class, "AppContext", null);
        for (String field : new String[] {"s_PuzzleSolvedTimesDao", "s_AppMetaDataDao", "s_PuzzlesDao"}) {
            ReflectionHelpers.setStaticField(DaoFactory.class, field, null);
        }
        ReflectionHelpers.setStaticField(PuzzlesCache.class, "PUZZLES_CACHE", null);
        ReflectionHelpers.setStaticField(GoogleSignIn.class, "account", null);
        AchievementsClient.UNLOCKED.clear();
        AchievementsClient.STEPS.clear();
        LeaderboardsClient.SCORES.clear();
        SnapshotsClient.SAVED.clear();
        SnapshotsClient.CONFLICTS.clear();
        // a name a test left open (its close was still queued) would keep later opens waiting
        ReflectionHelpers.<Map<?, ?>>getField(SnapshotCoordinator.getInstance(), "m_OpenNames").clear();
    }

    /** Runs what was posted to the main looper, a few times, so that worker threads can post back. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts and content descriptions of the views that are shown, in drawing order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the view into target/NAME.png (under native graphics mode) and returns the file. */
    public static File png(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
