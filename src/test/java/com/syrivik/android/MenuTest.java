/*
 * Drives the gear menu of a started MainActivity through AppHost: taps on the overlay at fixed
 * fractions, clicks on dialog items by index, and restarts that read the saved layout back. The
 * edit-bar helper presses children by index, which follows showEditBar's order: label, minus,
 * plus, shape, hide, save, cancel.
 */
package com.syrivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

/** Jobs 5 to 8, 13 and 14: the gear's settings menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

  private static ViewGroup editBar(Activity activity, int... presses) {
    AppHost.menu(activity, 0);
    // The bar is root's third child, after the core and the overlay.
    ViewGroup bar = (ViewGroup) AppHost.root(activity).getChildAt(2);
    for (int press : presses) bar.getChildAt(press).performClick();
    return bar;
  }

  @Test
  public void gearOpensTheMenu() {
    MainActivity activity = AppHost.start().get();
    // The same gear point AppHost.menu taps.
    AppHost.touch(AppHost.overlay(activity), MotionEvent.ACTION_DOWN, 0.69f, 0.09f);
    assertEquals("Settings", AppHost.title(AppHost.dialog()));
    assertEquals(11, AppHost.dialog().getListView().getCount());
  }

  @Test
  public void editSaveKeepsAndCancelRestores() throws Exception {
    MainActivity activity = AppHost.start().get();
    // Plus, Shape and Hide on the first selected control, L, whose scale rises a tenth to 1.1.
    ViewGroup bar = editBar(activity, 2, 3, 4);
    assertEquals("L  1.1x  Rounded", ((TextView) bar.getChildAt(0)).getText().toString());
    assertEquals("Show", ((TextView) bar.getChildAt(4)).getText().toString());
    // Save takes the bar away, leaving only the core and the overlay.
    bar.getChildAt(5).performClick();
    assertEquals(2, AppHost.root(activity).getChildCount());

    // A new activity reads the saved layout back.
    activity = AppHost.start().get();
    JSONObject saved = AppHost.control(AppHost.overlay(activity), "L");
    assertEquals(1.1, saved.getDouble("scale"), 1e-6);
    assertEquals("ROUNDED_SQUARE", saved.getString("shape"));
    assertTrue(saved.getBoolean("hidden"));
    // Minus, Shape and Hide, then Cancel; the exported entry must still equal the saved one.
    editBar(activity, 1, 3, 4, 6);
    assertEquals(saved.toString(), AppHost.control(AppHost.overlay(activity), "L").toString());
    assertFalse(AppHost.overlay(activity).isEditMode());
  }

  @Test
  public void styleAndOpacityAreKept() {
    MainActivity activity = AppHost.start().get();
    AppHost.menu(activity, 1);
    // Item 1 of the style list is XBOX_NEON.
    shadowOf(AppHost.dialog()).clickOnItem(1);
    AppHost.menu(activity, 2);
    ((SeekBar) shadowOf(AppHost.dialog()).getView()).setProgress(0);
    AppHost.dialog().dismiss();
    AppHost.idle();

    TouchOverlayView overlay = AppHost.overlay(AppHost.start().get());
    assertEquals(TouchOverlayView.StylePreset.XBOX_NEON, overlay.getStylePreset());
    assertEquals(TouchOverlayView.MIN_OPACITY, overlay.getOverlayOpacity(), 1e-6);
  }

  @Test
  public void autoHideFollowsAConnectedGamepad() {
    MainActivity activity = AppHost.start().get();
    shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(
        InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build());
    // Called directly so the overlay learns of the gamepad at once.
    activity.onInputDeviceAdded(7);
    AppHost.menu(activity, 4);
    // With auto-hide on and a gamepad present, the control at this point takes no touch; turning
    // auto-hide off again restores it.
    assertFalse(AppHost.touch(AppHost.overlay(activity), MotionEvent.ACTION_DOWN, 0.85f, 0.82f));
    AppHost.menu(activity, 4);
    assertTrue(AppHost.touch(AppHost.overlay(activity), MotionEvent.ACTION_DOWN, 0.85f, 0.82f));
  }

  @Test
  public void indonesianMenuAndImporter() throws Exception {
    MainActivity activity = AppHost.start().get();
    // Declines the game picker opened at start.
    AppHost.answer(activity, (File) null);
    // The language entry reopens the menu, now titled in Indonesian.
    AppHost.menu(activity, 9);
    assertEquals("Pengaturan", AppHost.title(AppHost.dialog()));
    assertEquals("Edit tata letak", AppHost.dialog().getListView().getAdapter().getItem(0));
    shadowOf(AppHost.dialog()).clickOnItem(10);
    // A .bin name is refused even with an Xbox header, and the refusal reads in Indonesian.
    AppHost.answer(activity, AppHost.image(AppHost.dir("picked"), "Game.bin", true));
    assertEquals("Pilih berkas citra cakram Xbox game (.iso atau .xiso).", AppHost.text(AppHost.message()));
  }
}
