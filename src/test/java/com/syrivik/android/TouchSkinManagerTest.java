/*
 * Exercises the skin importer on in-memory input. The file name picks the format (Genma JSON,
 * Winlator .icp, RetroArch .cfg or a zip pack) and, without its extension, the pack name. load
 * wraps bytes or a string, fails expects an IOException with an exact message, and zip and png
 * build archives and real PNG images. A zip import becomes the active skin, whose bitmaps and name
 * are then read back, and native graphics mode makes Bitmap encoding produce real pixels.
 */
package com.syrivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.syrivik.android.TouchOverlayView.ButtonShape;
import com.syrivik.android.TouchSkinManager.ControlSpec;
import com.syrivik.android.TouchSkinManager.ImportedLayout;

/** TouchSkinManager's rules: the three text formats, zip packs, limits and the active skin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchSkinManagerTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private ImportedLayout load(String name, Object data) throws IOException {
    byte[] bytes = data instanceof byte[] ? (byte[]) data : ((String) data).getBytes();
    return TouchSkinManager.importFromStream(context, name, new ByteArrayInputStream(bytes));
  }

  /**
   * fail throws an AssertionError rather than an IOException, so an import that succeeds escapes
   * the catch and fails the test.
   */
  private void fails(String message, String name, Object data) {
    try {
      load(name, data);
      fail(message);
    } catch (IOException e) {
      assertEquals(message, e.getMessage());
    }
  }

  /** A zip of name and content pairs. */
  private static byte[] zip(Object... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Arguments alternate name and content, each content a String or byte[]; a name ending in /
      // makes a directory entry.
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) entries[i]));
        zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes());
      }
    }
    return bytes.toByteArray();
  }

  private static byte[] png(int width, int height) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
    return bytes.toByteArray();
  }

  @Test
  public void genmaJsonAliasesAndUnknownIds() throws Exception {
    // CROSS maps to A and lb to LB, while FOO is dropped; the missing y stays NaN, hex becomes
    // HEXAGON, #FF0000 gains full alpha, and an unreadable colour is left null.
    ImportedLayout layout = load("my pack.json", "{\"preset\":\"xbox_neon\",\"opacity\":0.5,\"controls\":{"
        + "\"CROSS\":{\"x\":0.2,\"shape\":\"hex\",\"hidden\":true,\"color\":\"#FF0000\"},\"FOO\":{\"x\":0.1},"
        + "\"lb\":{\"y\":0.3,\"color\":\"nope\"}}}");
    assertEquals("Genma JSON my pack", layout.sourceFormat + " " + layout.packName);
    assertEquals(TouchOverlayView.StylePreset.XBOX_NEON, layout.preset);
    assertEquals(0.5f, layout.opacity, 0f);
    assertEquals(Set.of("A", "LB"), layout.controls.keySet());
    ControlSpec a = layout.controls.get("A");
    assertEquals(0.2f, a.nx, 0f);
    assertEquals(Float.NaN, a.ny, 0f);
    assertEquals(ButtonShape.HEXAGON, a.shape);
    assertEquals(Boolean.TRUE, a.hidden);
    assertEquals(Integer.valueOf(0xFFFF0000), a.color);
    assertNull(layout.controls.get("LB").color);
  }

  @Test
  public void icpElementsByTypeTextAndBindingsMerge() throws Exception {
    // KEY_SPACE maps the untitled element to A, and the titled A element merges into it: y 0.7
    // overrides, while x 1.5 and scale 0.05 are out of range and leave 0.9 and NaN. R1 in the
    // bindings gives RB, and F12 maps to nothing.
    ImportedLayout layout = load("w.icp", "{\"elements\":[{\"type\":\"STICK\",\"x\":0.1,\"y\":0.8},"
        + "{\"text\":\"\",\"bindings\":[\"KEY_SPACE\"],\"x\":0.9,\"y\":0.9,\"shape\":\"ROUND_RECT\"},"
        + "{\"text\":\"A\",\"x\":1.5,\"y\":0.7,\"scale\":0.05},"
        + "{\"text\":\"?\",\"bindings\":[\"NONE\",\"GAMEPAD_BUTTON_R1\"],\"shape\":\"RECTANGLE\",\"scale\":1.2},"
        + "{\"text\":\"?\",\"bindings\":[\"KEY_F12\"]}]}");
    assertEquals("Winlator .icp w", layout.sourceFormat + " " + layout.packName);
    assertEquals(Set.of("L", "A", "RB"), layout.controls.keySet());
    assertEquals(0.8f, layout.controls.get("L").ny, 0f);
    ControlSpec a = layout.controls.get("A");
    assertEquals("0.9 0.7 NaN ROUNDED_SQUARE", a.nx + " " + a.ny + " " + a.scale + " " + a.shape);
    assertEquals(ButtonShape.PILL, layout.controls.get("RB").shape);
    assertEquals(1.2f, layout.controls.get("RB").scale, 0f);
  }

  @Test
  public void cfgItemsScalesShapesAndOneDpad() throws Exception {
    // Comments, CRLF, upper-case keys and unquoted values are all read; a|b takes its first name,
    // start is dropped because _normalized = false puts it in pixels, and desc10 is read despite
    // the gap at desc9.
    ImportedLayout layout = load("pad.cfg", "# touch\n"
        + "overlay0_desc0 = \"a|b,0.8,0.8,radial,0.05,0.1\"\r\n"
        + "overlay0_desc1 = \"b,0.9,0.7,rect,0.15,0.10\"\n"
        + "overlay0_desc2 = \"x,0.7,0.7,rect,0.1,0.1\"\n"
        + "overlay0_desc3 = \"y,0.6,0.6,radial,0.05,0.02\"\n"
        + "OVERLAY0_DESC4 = lb,0.1,0.1,radial,0.05,0.5\n"
        + "overlay0_desc5 = \"start,100,200,radial,10,10\"\n"
        + "overlay0_desc5_normalized = false\n"
        + "overlay0_desc6 = \"up,0.2,0.3,rect,0.04,0.05\"\n"
        + "overlay0_desc7 = \"down,0.2,0.5,rect,0.04,0.05\"\n"
        + "overlay0_desc8 = \"left,0.1,0.4,rect,0.04,0.05\"\n"
        + "overlay0_desc10 = \"right,0.3,0.4,rect,0.04,0.05\"\n");
    assertEquals("RetroArch .cfg pad", layout.sourceFormat + " " + layout.packName);
    assertEquals(Set.of("A", "B", "X", "Y", "LB", "DPAD"), layout.controls.keySet());
    // A's scale is the larger size, 0.1, over 0.068; Y's small sizes are raised to 0.6, while LB's
    // 0.5 leaves the scale unset.
    assertEquals(0.1f / 0.068f, layout.controls.get("A").scale, 1e-4f);
    assertEquals(ButtonShape.CIRCLE, layout.controls.get("A").shape);
    // A wider-than-tall rect (0.15 by 0.10) becomes PILL, a square one becomes ROUNDED_SQUARE, and
    // radial becomes CIRCLE.
    assertEquals(ButtonShape.PILL, layout.controls.get("B").shape);
    assertEquals(ButtonShape.ROUNDED_SQUARE, layout.controls.get("X").shape);
    assertEquals(0.6f, layout.controls.get("Y").scale, 0f);
    assertEquals(Float.NaN, layout.controls.get("LB").scale, 0f);
    // The four direction rects merge into one DPAD at their mean, x (0.2+0.2+0.1+0.3)/4 = 0.2 and
    // y 0.4; the scale is half the vertical extent, 0.25 to 0.55, over the 0.105 d-pad radius.
    ControlSpec dpad = layout.controls.get("DPAD");
    assertEquals(0.2f, dpad.nx, 1e-6f);
    assertEquals(0.4f, dpad.ny, 1e-6f);
    assertEquals(0.15f / 0.105f, dpad.scale, 1e-4f);
  }

  @Test
  public void zipPackPrefersLayoutJsonAndResolvesSprites() throws Exception {
    // skin/layout.json is chosen over other.json and pad.cfg, and the __MACOSX copy is ignored;
    // image names match regardless of case and ./ prefixes, and a missing image keeps its control
    // without a sprite.
    ImportedLayout layout = load("z.zip", zip(
        "__MACOSX/layout.json", "{\"controls\":{\"B\":{}}}",
        "other.json", "{\"controls\":{\"X\":{}}}",
        "pad.cfg", "overlay0_desc0 = \"y,0.5,0.5,radial,0.05,0.1\"",
        "skin/layout.json", "{\"name\":\"Z\",\"controls\":{\"A\":{\"image\":\"A.PNG\"},"
            + "\"B\":{\"image\":\"./IMG/b.png\"},\"X\":{\"image\":\"missing.png\"}}}",
        "img/a.png", png(1500, 800),
        "img/b.png", png(8, 8)));
    assertEquals(Set.of("A", "B", "X"), layout.controls.keySet());
    assertEquals(2, layout.spriteCount);
    // Stored sprite names flatten the zip path with underscores.
    assertEquals("img_a.png", layout.controls.get("A").bitmapFile);
    assertEquals("img_b.png", layout.controls.get("B").bitmapFile);
    Map<String, Bitmap> bitmaps = TouchSkinManager.loadActiveBitmaps(context);
    assertEquals(Set.of("A", "B"), bitmaps.keySet());
    // The 1500×800 sprite is stored at a quarter size, 375×200, keeping its aspect.
    assertEquals(375 + "x" + 200, bitmaps.get("A").getWidth() + "x" + bitmaps.get("A").getHeight());
    assertEquals("Z", TouchSkinManager.getActiveSkinName(context));
  }

  @Test
  public void unsafeOrOversizedInputIsRefused() throws Exception {
    // The backslash path is reported as ../x.json, so separators are normalised before the check;
    // a leading / is refused too.
    fails("Unsafe path in ZIP: ../x.json", "p.zip", zip("..\\x.json", "{}"));
    fails("Unsafe path in ZIP: /x.json", "p.zip", zip("/x.json", "{}"));
    // 129 empty directory entries exceed the 128-entry limit, so directories count toward it.
    Object[] many = new Object[2 * 129];
    for (int i = 0; i < 129; i++) {
      many[2 * i] = "d" + i + "/";
      many[2 * i + 1] = "";
    }
    fails("ZIP archive exceeds maximum entry limit (128)", "p.zip", zip(many));
    fails("ZIP entry too large: big.bin", "p.zip", zip("big.bin", new byte[4 * 1024 * 1024 + 1]));
    fails("ZIP pack contains neither .json/.icp nor RetroArch .cfg", "p.zip", zip("a.png", "x"));
    // One byte over 2 MiB is refused by size, while exactly 2 MiB of spaces passes the size check
    // and fails only for holding no controls.
    fails("Config file too large", "big.cfg", new byte[2 * 1024 * 1024 + 1]);
    fails("No mappable touch controls found in 'big.cfg'", "big.cfg", " ".repeat(2 * 1024 * 1024));
  }

  @Test
  public void manifestNamesAreSanitised() throws Exception {
    File dir = TouchSkinManager.getActiveSkinDir(context);
    dir.mkdirs();
    Files.write(new File(dir, "sub_b.png").toPath(), png(8, 8));
    Files.write(new File(context.getFilesDir(), "x.png").toPath(), png(8, 8));
    // ../../x.png would leave the skin folder and .. names no file, so only B's sub/b.png
    // survives, read as the flattened sub_b.png.
    Files.writeString(new File(dir, "manifest.json").toPath(),
        "{\"bitmaps\":{\"A\":\"../../x.png\",\"B\":\"sub/b.png\",\"X\":\"..\"}}");
    assertEquals(Set.of("B"), TouchSkinManager.loadActiveBitmaps(context).keySet());
  }
}
