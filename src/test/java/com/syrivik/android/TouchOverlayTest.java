/*
 * Checks the touch overlay's rules by dispatching synthetic multi-pointer MotionEvents and reading
 * the pad state the overlay hands to the core. setUp starts a fresh activity before every test. at
 * and stick place pointers relative to a control's centre, send packs them into one event, and
 * apply feeds JSON through the skin importer. The qualifier fixes a 1280×720dp landscape screen so
 * that fractional positions land on stable pixels.
 */
package com.syrivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** TouchOverlayView's rules, seen where the app sends them: in the core's pad state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TouchOverlayTest {
  private MainActivity activity;
  private TouchOverlayView overlay;
  private EmulatorCore core;

  @Before
  public void setUp() {
    activity = AppHost.start().get();
    overlay = AppHost.overlay(activity);
    core = AppHost.core(activity);
  }

  /** A pointer {id, x, y} dx and dy radii from a control's centre, all as fractions of the view. */
  private float[] at(int id, float nx, float ny, float nr, float dx, float dy) {
    // The centre uses the width but both offsets scale by the height, so radii are fractions of
    // the view height; stick(0, 1, 0) lies 0.145·h to the right of a centre at 0.13·w.
    float h = overlay.getHeight();
    return new float[] {id, nx * overlay.getWidth() + dx * nr * h, ny * h + dy * nr * h};
  }

  private float[] stick(int id, float dx, float dy) {
    return at(id, 0.13f, 0.72f, 0.145f, dx, dy);
  }

  /** Sends an event carrying all the pointers; index names the one that acts. */
  private boolean send(int action, int index, float[]... pointers) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
    for (int i = 0; i < pointers.length; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = (int) pointers[i][0];
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = pointers[i][1];
      coords[i].y = pointers[i][2];
    }
    // The acting pointer's index goes into the ACTION_POINTER_INDEX bits; DOWN, UP and CANCEL pass
    // index 0, which leaves the action unchanged.
    MotionEvent event = MotionEvent.obtain(0, 0, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
        pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    return overlay.dispatchTouchEvent(event);
  }

  private void apply(String json) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    overlay.applyImportedSkin(TouchSkinManager.importFromStream(context, "t.json", new ByteArrayInputStream(json.getBytes())));
  }

  @Test
  public void stickDeadZoneRimAndYSign() {
    // Rows are {dx, dy, stickX, stickY} in radii: 0.1 falls in the dead zone; 2 right clamps to
    // the rim, 32767; half a radius up gives +16384, so Y grows upward; 2 down-left clamps onto
    // the circle, 32767/√2 ≈ 23170 per axis.
    float[][] cases = {{0.1f, 0, 0, 0}, {2f, 0, 32767, 0}, {0, -0.5f, 0, 16384}, {-2f, 2f, -23170, -23170}};
    for (float[] c : cases) {
      // Each row presses at the centre first, so it is the move that sets the axes.
      send(MotionEvent.ACTION_DOWN, 0, stick(0, 0, 0));
      send(MotionEvent.ACTION_MOVE, 0, stick(0, c[0], c[1]));
      assertEquals(c[2], core.stickX, 2);
      assertEquals(c[3], core.stickY, 2);
      send(MotionEvent.ACTION_UP, 0, stick(0, c[0], c[1]));
    }
  }

  @Test
  public void laterStickPointerInsideTheDeadZoneOverwritesTheAxes() {
    send(MotionEvent.ACTION_DOWN, 0, stick(0, 0.5f, 0));
    // A later stick pointer inside the dead zone zeroes the axes the first pointer set half a
    // radius out, so the latest pointer wins.
    send(MotionEvent.ACTION_POINTER_DOWN, 1, stick(0, 0.5f, 0), stick(1, 0.05f, 0));
    assertEquals(0, core.stickX);
  }

  @Test
  public void dpadDeadZoneDirectionsAndTie() {
    // Rows are {dx, dy, buttons} around the d-pad at 0.13, 0.34 with radius 0.105: 0.2 is dead,
    // right gives 8, left with a slight downward drift gives only 4, up gives 1, and an exact
    // diagonal gives the single bit 2.
    float[][] cases = {{0.2f, 0, 0}, {0.5f, 0, 8}, {-0.5f, 0.1f, 4}, {0, -0.5f, 1}, {0.4f, 0.4f, 2}};
    for (float[] c : cases) {
      float[] pointer = at(0, 0.13f, 0.34f, 0.105f, c[0], c[1]);
      send(MotionEvent.ACTION_DOWN, 0, pointer);
      assertEquals(c[2], core.buttons, 0);
      send(MotionEvent.ACTION_UP, 0, pointer);
    }
  }

  @Test
  public void fingersAddUpAndCancelReleasesAll() {
    // A radius of 0 puts each pointer on a control's exact centre.
    float[] back = at(0, 0.41f, 0.09f, 0, 0, 0);
    float[] start = at(1, 0.59f, 0.09f, 0, 0, 0);
    float[] a = at(2, 0.85f, 0.82f, 0, 0, 0);
    send(MotionEvent.ACTION_DOWN, 0, back);
    send(MotionEvent.ACTION_POINTER_DOWN, 1, back, start);
    send(MotionEvent.ACTION_POINTER_DOWN, 2, back, start, a);
    // Bits from several fingers are ORed; lifting back leaves 16, so back is 32 and start is 16.
    assertEquals(32 | 16, core.buttons);
    assertEquals((byte) 0xFF, core.analog8[0]);
    send(MotionEvent.ACTION_POINTER_UP, 0, back, start, a);
    assertEquals(16, core.buttons);
    // CANCEL releases every control, including A's analog value.
    send(MotionEvent.ACTION_CANCEL, 0, start, a);
    assertEquals(0, core.buttons);
    assertEquals(0, core.analog8[0]);
  }

  @Test
  public void padControlWhileAutoHiddenTurnsAutoHideOff() {
    overlay.setAutoHideOnGamepad(true);
    overlay.setPhysicalGamepadPresent(true);
    // With auto-hide on and a gamepad present, A touches pass through, yet the pad switch still
    // answers and turns auto-hide off.
    assertFalse(AppHost.touch(overlay, MotionEvent.ACTION_DOWN, 0.85f, 0.82f));
    AppHost.touch(overlay, MotionEvent.ACTION_DOWN, 0.5f, 0.09f);
    assertFalse(overlay.isAutoHideOnGamepad());
    assertTrue(overlay.isControlsVisible());
    assertTrue(AppHost.touch(overlay, MotionEvent.ACTION_DOWN, 0.85f, 0.82f));
  }

  @Test
  public void nearestShownControlIsHit() throws Exception {
    // A touch at 0.52 is 0.01 of the width from B and 0.02 from A, so B (analog8[1]) is pressed;
    // once B is hidden, the same touch falls to A.
    apply("{\"controls\":{\"A\":{\"x\":0.5,\"y\":0.5},\"B\":{\"x\":0.53,\"y\":0.5}}}");
    AppHost.touch(overlay, MotionEvent.ACTION_DOWN, 0.52f, 0.5f);
    assertEquals((byte) 0xFF, core.analog8[1]);
    AppHost.touch(overlay, MotionEvent.ACTION_UP, 0.52f, 0.5f);
    apply("{\"controls\":{\"B\":{\"hidden\":true}}}");
    AppHost.touch(overlay, MotionEvent.ACTION_DOWN, 0.52f, 0.5f);
    assertEquals((byte) 0xFF, core.analog8[0]);
  }

  @Test
  public void importedAndStoredValuesAreClamped() throws Exception {
    // Opacity 0 rises to MIN_OPACITY, globalScale 9 falls to MAX_GLOBAL_SCALE, A's x, y and scale
    // become 0.96, 0.04 and 1.8, and hiding PAD is ignored; the replaceAll cuts shape and what
    // follows before the comparison.
    apply("{\"opacity\":0,\"globalScale\":9,\"controls\":{\"A\":{\"x\":2,\"y\":-1,\"scale\":5},\"PAD\":{\"hidden\":true}}}");
    assertEquals(TouchOverlayView.MIN_OPACITY, overlay.getOverlayOpacity(), 1e-6);
    assertEquals(TouchOverlayView.MAX_GLOBAL_SCALE, overlay.getGlobalScale(), 1e-6);
    assertEquals("{\"x\":0.96,\"y\":0.04,\"scale\":1.8}", AppHost.control(overlay, "A").toString().replaceAll(",\"shape.*", "}"));
    assertFalse(AppHost.control(overlay, "PAD").getBoolean("hidden"));

    // Stored preferences get the same limits on the next start: scale 0.1 rises to
    // MIN_GLOBAL_SCALE, x −3 becomes 0.04, an unknown shape falls back to CIRCLE, and MENU stays
    // shown.
    activity.getSharedPreferences("genma_touch_layout", Context.MODE_PRIVATE).edit()
        .putFloat("global_scale", 0.1f).putFloat("nx_A", -3f).putString("sh_A", "STAR").putBoolean("hd_MENU", true).commit();
    overlay = AppHost.overlay(AppHost.start().get());
    assertEquals(TouchOverlayView.MIN_GLOBAL_SCALE, overlay.getGlobalScale(), 1e-6);
    assertEquals(0.04, AppHost.control(overlay, "A").getDouble("x"), 1e-6);
    assertEquals("CIRCLE", AppHost.control(overlay, "A").getString("shape"));
    assertFalse(AppHost.control(overlay, "MENU").getBoolean("hidden"));
  }

  @Test
  public void cancelledEditRollsBackDragsAndLook() throws Exception {
    overlay.enterEditMode();
    // In edit mode a touch drags A to the middle instead of pressing it.
    AppHost.touch(overlay, MotionEvent.ACTION_DOWN, 0.85f, 0.82f);
    AppHost.touch(overlay, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
    assertEquals(0.5, AppHost.control(overlay, "A").getDouble("x"), 1e-3);
    overlay.setGlobalScale(1.3f);
    overlay.setStylePreset(TouchOverlayView.StylePreset.MINIMAL_WIRE);
    // Leaving with false must restore the positions, scale and preset held on entry.
    overlay.exitEditMode(false);
    assertEquals(0.85, AppHost.control(overlay, "A").getDouble("x"), 1e-6);
    assertEquals(1f, overlay.getGlobalScale(), 0f);
    assertEquals(TouchOverlayView.StylePreset.CLASSIC, overlay.getStylePreset());
  }
}
