/*
 * Builds MainActivity from the manifest's launcher intent and prints its visible view tree, one
 * line per view indented two spaces per level. It then renders the decor view into a bitmap and
 * writes that bitmap as a PNG. Native graphics mode makes the drawing produce real pixels. The
 * only assertion is on the activity's class, so a run fails mainly when setup or the file write
 * throws.
 */
package ralvalio.ssleep;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric from the manifest's launcher intent, prints the first screen's
 * views and draws it to target/main-screen.png. Not a test: mvn -B test -Dtest=ShowScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    /**
     * An invisible or gone view is skipped together with its children. A CompoundButton is also a
     * TextView, so a checked radio button with text "A" prints as RadioButton "A" [x].
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = view.getClass().getSimpleName();
        if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof CompoundButton) line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
        if (view instanceof ProgressBar) line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void show() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, ScreensTest.launcherIntent(context)).setup().get();
        View root = main.getWindow().getDecorView();
        print(root, "");
        // The size comes from the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and its folder must already exist;
        // try-with-resources closes the file even when compress fails.
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        assertEquals(MainActivity.class, main.getClass());
    }
}
