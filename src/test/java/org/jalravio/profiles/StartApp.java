package org.jalravio.profiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=StartApp): launches the app against the stand-in server,
 * prints the texts on screen and writes a picture of the window to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends HostTest {

    @Test
    public void start() throws Exception {
        ActivityMain activity = start(null);
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " / " + activity.getSupportActionBar().getSubtitle());
        for (String text : texts(window))
            System.out.println(text);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
