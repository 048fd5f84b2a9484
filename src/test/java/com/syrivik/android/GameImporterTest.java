/*
 * Exercises GameImporter through the running activity and AppHost's provider. The header check is
 * called by reflection on sparse files. A named pipe gives a source with no size that cannot be
 * seeked, and a query parameter makes the provider report a false size. Imports run on a
 * background thread that the tests join before reading the dialog it leaves.
 */
package com.syrivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GameImporter's rules: where the header sits, unchecked sources, space, cancel, short copies. */
@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {

  @Test
  public void headerIsFound64KiBIntoEachPartition() throws Exception {
    // isXboxImage is private and static, so it is reached by reflection and invoked with a null
    // receiver.
    Method check = GameImporter.class.getDeclaredMethod("isXboxImage", FileChannel.class);
    check.setAccessible(true);
    File file = new File(AppHost.dir("picked"), "sparse.iso");
    // Four partition starts are tried, each with the header exactly 64 KiB in and then one byte
    // later; only the exact spot must match.
    for (long partition : new long[] {0L, 405798912L, 265879552L, 34078720L}) {
      for (long offset : new long[] {1, 0}) {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
          // Truncating clears the previous round's header, and seeking past the end leaves a
          // sparse file.
          out.setLength(0);
          out.seek(partition + 65536 + offset);
          out.write("MICROSOFT*XBOX*MEDIA".getBytes());
        }
        try (FileChannel channel = FileChannel.open(file.toPath())) {
          assertEquals(partition + "+" + offset, offset == 0, check.invoke(null, channel));
        }
      }
    }
  }

  /** A named pipe that the provider serves: no size, and it cannot be seeked. */
  private static File pipe(CountDownLatch hold) throws Exception {
    File fifo = new File(AppHost.dir("picked"), "Stream.iso");
    // Needs a host mkfifo command; opening the pipe blocks each side until the other opens it.
    new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
    new Thread(() -> {
      try (FileOutputStream out = new FileOutputStream(fifo)) {
        out.write(new byte[80 * 1024]);
        // After 80 KiB of zeros the writer holds the pipe open until the latch opens, so the
        // reader sees no end of data before then.
        hold.await();
      } catch (Exception ignored) {
      }
    }).start();
    return fifo;
  }

  @Test
  public void nonSeekableSourceIsCopiedUnchecked() throws Exception {
    MainActivity activity = AppHost.start().get();
    AppHost.answer(activity, pipe(new CountDownLatch(0)));
    AppHost.ok(AppHost.message());
    // The zeros carry no header, yet the whole copy is kept and booted.
    assertEquals(80 * 1024, AppHost.core(activity).image.length());
  }

  @Test
  public void cancelLeavesNoFileAndNoMessage() throws Exception {
    MainActivity activity = AppHost.start().get();
    CountDownLatch hold = new CountDownLatch(1);
    AppHost.answer(activity, pipe(hold));
    AlertDialog progress = AppHost.dialog();
    progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    AppHost.idle();
    // Releases the writer so the import thread can end and be joined.
    hold.countDown();
    AppHost.joinImport();
    assertEquals(0, AppHost.dir("games").list().length);
    // The latest dialog is still the hidden progress one, so no message followed the cancel.
    assertSame(progress, AppHost.dialog());
    assertFalse(progress.isShowing());
  }

  @Test
  public void reportedSizeGuardsSpaceAndLength() throws Exception {
    MainActivity activity = AppHost.start().get();
    File image = AppHost.image(AppHost.dir("picked"), "Game.iso", true);
    Uri uri = AppHost.uri(image);
    // A reported size of 2^50 bytes is refused for space before any copying.
    AppHost.answer(activity, uri.buildUpon().appendQueryParameter("size", "" + (1L << 50)).build());
    AlertDialog refused = AppHost.message();
    assertEquals("Not enough space", AppHost.title(refused));
    AppHost.ok(refused);

    AppHost.menu(activity, 10);
    // One byte more is reported than the file holds, so the copy ends short and nothing is kept or
    // booted.
    AppHost.answer(activity, uri.buildUpon().appendQueryParameter("size", "" + (image.length() + 1)).build());
    AlertDialog shortCopy = AppHost.message();
    assertEquals("The copy stopped early.", AppHost.text(shortCopy));
    assertEquals(0, AppHost.dir("games").list().length);
    assertTrue(AppHost.core(activity).image == null);
  }
}
