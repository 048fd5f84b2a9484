/*
 * Imports touch skins through the running app: a zip pack written here, a bad JSON file, a
 * RetroArch .cfg placed in the external skins folder, and a layout exported and read back. Results
 * are checked through the exported layout JSON, the import dialog's text and a pixel drawn at the
 * overlay's centre. That pixel check needs Robolectric's native graphics mode so drawing yields
 * real pixels.
 */
package com.syrivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 9 to 12: touch skins and layout files, from the settings menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinTest {

  /** A pack whose layout.json puts A at the centre with a red sprite. */
  static File neonPack() throws Exception {
    File file = new File(AppHost.dir("picked"), "neon.zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("layout.json"));
      // A sits at 0.5, 0.5 and names the sprite entry written next.
      zip.write("{\"name\":\"Neon\",\"controls\":{\"A\":{\"x\":0.5,\"y\":0.5,\"image\":\"img/a.png\"}}}".getBytes());
      zip.putNextEntry(new ZipEntry("img/a.png"));
      Bitmap sprite = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
      sprite.eraseColor(Color.RED);
      // An 8 by 8 solid red PNG, which spriteShows looks for.
      sprite.compress(Bitmap.CompressFormat.PNG, 100, zip);
    }
    return file;
  }

  /** Starts the app, declines the game picker and imports a file through "Choose file…". */
  private static MainActivity importPicked(MainActivity activity, File file) {
    if (activity == null) {
      activity = AppHost.start().get();
      // Declines the game picker opened at start so the menu can be reached.
      AppHost.answer(activity, (File) null);
    }
    AppHost.menu(activity, 5);
    // The last list entry is Choose file…, however many local skins exist.
    shadowOf(AppHost.dialog()).clickOnItem(AppHost.dialog().getListView().getCount() - 1);
    AppHost.answer(activity, file);
    return activity;
  }

  private static double ax(Activity activity) throws Exception {
    return AppHost.control(AppHost.overlay(activity), "A").getDouble("x");
  }

  /** Whether the sprite's red shows at the centre of the overlay. */
  private static boolean spriteShows(Activity activity) {
    TouchOverlayView overlay = AppHost.overlay(activity);
    Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(screen));
    // Samples the centre pixel, where A's sprite is drawn; strong red with little green counts as
    // the sprite.
    int pixel = screen.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2);
    return Color.red(pixel) > 200 && Color.green(pixel) < 60;
  }

  @Test
  public void pickedPackAppliesAndSurvivesRestartAndABadOneKeepsIt() throws Exception {
    MainActivity activity = importPicked(null, neonPack());
    assertEquals("Neon (Genma JSON): 1 controls, 1 sprites", AppHost.text(AppHost.dialog()));
    assertEquals(0.5, ax(activity), 1e-6);
    assertTrue(spriteShows(activity));

    File bad = new File(AppHost.dir("picked"), "bad.json");
    // FOO maps to no control, so the import fails.
    Files.writeString(bad.toPath(), "{\"controls\":{\"FOO\":{\"x\":0.2}}}");
    // A fresh activity first, so the kept skin also proves it survived a restart.
    activity = importPicked(AppHost.start().get(), bad);
    assertEquals("Import failed", AppHost.title(AppHost.dialog()));
    assertEquals("No mappable touch controls found in 'bad.json'", AppHost.text(AppHost.dialog()));
    // The failed import left A and its sprite as the neon pack set them.
    assertEquals(0.5, ax(activity), 1e-6);
    assertTrue(spriteShows(activity));
  }

  @Test
  public void localCfgImportsThroughTheList() throws Exception {
    // Local skins are listed from this folder on external storage.
    File skins = new File(Environment.getExternalStorageDirectory(), "GenmaOnimusha/skins");
    skins.mkdirs();
    // One RetroArch overlay entry for a; its second field, 0.3, becomes A's x.
    Files.writeString(new File(skins, "pad.cfg").toPath(), "overlay0_desc0 = \"a,0.3,0.4,radial,0.05,0.1\"\n");
    MainActivity activity = AppHost.start().get();
    AppHost.menu(activity, 5);
    assertEquals("pad.cfg", AppHost.dialog().getListView().getAdapter().getItem(0));
    shadowOf(AppHost.dialog()).clickOnItem(0);
    // The pack name is the file name without .cfg, and a .cfg brings no sprites.
    assertEquals("pad (RetroArch .cfg): 1 controls, 0 sprites", AppHost.text(AppHost.dialog()));
    assertEquals(0.3, ax(activity), 1e-6);
  }

  @Test
  public void exportedLayoutImportsBackAfterReset() throws Exception {
    MainActivity activity = importPicked(null, neonPack());
    AppHost.menu(activity, 6);
    File exported = new File(AppHost.dir("picked"), "layout.json");
    // The provider opens the target file for writing, so the export lands in exported.
    Intent creator = AppHost.answer(activity, exported);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, creator.getAction());
    assertEquals("application/json", creator.getType());
    assertEquals("The layout was exported.", AppHost.text(AppHost.dialog()));
    assertEquals(0.5, new JSONObject(Files.readString(exported.toPath()))
        .getJSONObject("controls").getJSONObject("A").getDouble("x"), 1e-6);

    AppHost.menu(activity, 8);
    // Reset moves A back to 0.85 and drops the sprite.
    assertEquals(0.85, ax(activity), 1e-6);
    assertFalse(spriteShows(activity));
    // Importing the exported file restores the neon position.
    importPicked(activity, exported);
    assertEquals(0.5, ax(activity), 1e-6);
  }

  @Test
  public void clearDropsOnlyTheSkin() throws Exception {
    MainActivity activity = importPicked(null, neonPack());
    AppHost.menu(activity, 7);
    // Clear removes the sprite yet keeps A where the pack put it.
    assertFalse(spriteShows(activity));
    assertEquals(0.5, ax(activity), 1e-6);
  }
}
