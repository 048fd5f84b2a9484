/*
 * Runs the app's first-use paths under Robolectric. Each test starts MainActivity through AppHost,
 * then answers the document picker, touches the overlay or changes the configuration, and checks
 * what the emulator core was given. A start with no stored game opens the picker, while a start
 * with stored games boots one at once. Touch positions are fractions of the overlay, and the
 * core's buttons, analog8 and stick fields hold the pad state the overlay last sent.
 */
package com.syrivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 3: start, import the game, play by touch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startWithNoImageAsksForOne() {
    MainActivity activity = AppHost.start().get();
    // With no stored game, the first activity launched for a result must be the open-document
    // picker with the importer's request code, and the core stays without an image.
    var started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    assertEquals(GameImporter.REQUEST, started.requestCode);
    assertNull(AppHost.core(activity).image);
    // The window must be fullscreen, and the app must declare an icon, since a resource id of 0
    // means none.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertTrue(activity.getApplicationInfo().icon != 0);
  }

  @Test
  public void importedImageBoots() throws Exception {
    MainActivity activity = AppHost.start().get();
    AppHost.answer(activity, AppHost.image(AppHost.dir("picked"), "Game.iso", true));
    AlertDialog done = AppHost.message();
    assertEquals("Game imported", AppHost.title(done));
    AppHost.ok(done);
    // The picked file is copied into the games directory under its own name, and the core boots
    // that copy rather than the picked original.
    assertEquals(new File(AppHost.dir("games"), "Game.iso"), AppHost.core(activity).image);
  }

  @Test
  public void wrongFilesAreRefusedAndLeaveNothing() throws Exception {
    MainActivity activity = AppHost.start().get();
    AppHost.answer(activity, AppHost.image(AppHost.dir("picked"), "Game.bin", true));
    // The .bin file is built like the accepted .iso one but is still refused with guidance; an
    // .iso whose contents fail the check gets the invalid-image message instead, and neither
    // refusal may leave a copy in the games directory.
    assertTrue(AppHost.text(AppHost.message()).startsWith("Choose the game's Xbox disc image"));
    AppHost.menu(activity, 10);
    AppHost.answer(activity, AppHost.image(AppHost.dir("picked"), "Plain.iso", false));
    assertEquals("Plain.iso is not a valid original Xbox disc image.", AppHost.text(AppHost.message()));
    assertEquals(0, AppHost.dir("games").list().length);
    assertNull(AppHost.core(activity).image);
  }

  @Test
  public void cancelledPickerDoesNothing() {
    MainActivity activity = AppHost.start().get();
    // A null file stands for a cancelled picker, so no dialog appears and nothing boots.
    AppHost.answer(activity, (File) null);
    assertNull(AppHost.dialog());
    assertNull(AppHost.core(activity).image);
  }

  @Test
  public void touchesReachTheCore() {
    MainActivity activity = AppHost.start().get();
    TouchOverlayView overlay = AppHost.overlay(activity);
    EmulatorCore core = AppHost.core(activity);
    // 0.85, 0.82 is the A button's centre: pressing it reports the touch handled and drives
    // analog8[0] to full, and releasing it clears it.
    assertTrue(AppHost.touch(overlay, MotionEvent.ACTION_DOWN, 0.85f, 0.82f));
    assertEquals((byte) 0xFF, core.analog8[0]);
    AppHost.touch(overlay, MotionEvent.ACTION_UP, 0.85f, 0.82f);
    assertEquals(0, core.analog8[0]);
    // Half a radius right of the stick's centre: the stick's radius is 0.145 of the height.
    float right = 0.13f + 0.5f * 0.145f * overlay.getHeight() / overlay.getWidth();
    // The height-to-width ratio turns that distance into a width fraction, about 0.041 on a
    // 1280×720 view, and stickX should come out at half of full scale, 16384, within 2.
    AppHost.touch(overlay, MotionEvent.ACTION_DOWN, right, 0.72f);
    assertEquals(16384, core.stickX, 2);
    assertEquals(0, core.stickY);
    // Pausing must release held controls, so the stick returns to centre.
    activity.onPause();
    assertEquals(0, core.stickX);
  }

  @Test
  public void startWithImageBootsTheNewestWithoutAsking() throws Exception {
    File games = AppHost.dir("games");
    // The newest modification time wins, but the .iso.part file is newer still and is skipped, so
    // the unfinished copy does not boot.
    AppHost.image(games, "old.iso", true).setLastModified(1_000_000L);
    File newest = AppHost.image(games, "new.xiso", true);
    newest.setLastModified(2_000_000L);
    AppHost.image(games, "unfinished.iso.part", true).setLastModified(3_000_000L);
    MainActivity activity = AppHost.start().get();
    assertEquals(newest, AppHost.core(activity).image);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void padSwitchSurvivesRestart() {
    TouchOverlayView overlay = AppHost.overlay(AppHost.start().get());
    // 0.5, 0.09 is the pad switch at the top centre; tapping it hides the controls, and a freshly
    // started activity keeps them hidden, so its A touch is not handled.
    AppHost.touch(overlay, MotionEvent.ACTION_DOWN, 0.5f, 0.09f);
    assertFalse(overlay.isControlsVisible());
    assertFalse(AppHost.touch(AppHost.overlay(AppHost.start().get()), MotionEvent.ACTION_DOWN, 0.85f, 0.82f));
  }

  @Test
  public void turningTheScreenOrAGamepadKeepsTheGameRunning() throws Exception {
    AppHost.image(AppHost.dir("games"), "Game.iso", true);
    var controller = AppHost.start();
    EmulatorCore core = AppHost.core(controller.get());
    // Builds a rotated configuration by flipping the orientation and swapping the width and height
    // in dp.
    Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
    turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
        ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    int width = turned.screenWidthDp;
    turned.screenWidthDp = turned.screenHeightDp;
    turned.screenHeightDp = width;
    // Neither a rotation nor a gamepad appearing may replace the core object, so the running game
    // is kept.
    assertSame(core, AppHost.core(controller.configurationChange(turned).get()));
    Configuration gamepad = new Configuration(turned);
    gamepad.navigation = Configuration.NAVIGATION_DPAD;
    gamepad.keyboard = Configuration.KEYBOARD_QWERTY;
    gamepad.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
    assertSame(core, AppHost.core(controller.configurationChange(gamepad).get()));
  }
}
