package com.syrivik.android;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person would, with Robolectric as the host: mvn -B -ntp test -Dtest=StartApp
 * [-Dimage=PATH]. The given disc image answers the app's request for one; the window is written to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void run() throws Exception {
    MainActivity activity = AppHost.start().get();
    String image = System.getProperty("image", "");
    if (!image.isEmpty() && AppHost.answer(activity, new File(image).getAbsoluteFile()) != null) {
      AlertDialog shown = AppHost.message();
      System.out.println("dialog: " + AppHost.title(shown) + ": " + AppHost.text(shown));
      AppHost.ok(shown);
    } else if (AppHost.dialog() == null) {
      System.out.println("the app asks for a disc image (document picker)");
    }
    File booted = AppHost.core(activity).image;
    System.out.println("booted: " + (booted == null ? "nothing" : booted.getName()));
    View window = activity.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: target/screen.png");
  }
}
