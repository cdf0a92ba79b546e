package org.valdelor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stub server, launches MainActivity under Robolectric,
 * prints what the screen shows and saves a screenshot as target/screenshots/main.png. Not part of
 * the test run: its name matches none of the test patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stub server: " + stubserver.IdentificationServer.ensureStarted());
        MainActivity main = AppTest.startWithProjects();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("Title:    " + toolbar.getTitle());
        System.out.println("Project:  " + toolbar.getSubtitle());
        System.out.println("Projects: " + AppTest.projectNames(main.findViewById(R.id.projects)));

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
