/*
 * Lets the user pick an Xbox disc image through the system document picker, then copies it into a
 * directory on a background thread while a modal progress dialog runs on the main thread. pick
 * starts the picker with REQUEST, and the caller passes the returned Uri to copy. copy checks the
 * name suffix and free space, probes for the Xbox header, streams the bytes into a ".part" file
 * and renames it only on success. The worker and the dialog share the volatile cancelled flag, and
 * UI updates are posted back through the main-thread handler. Outcomes reach done as true or
 * false, in most cases after a message dialog is dismissed.
 */
package com.syrivik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.function.Consumer;

final class GameImporter {
  /**
   * Request code passed to startActivityForResult; the activity's result handler must match it to
   * recognise the picker's answer.
   */
  static final int REQUEST = 35345;

  private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes();
  // The header is found 64 KiB into one of these partitions, depending on the image.
  private static final long[] PARTITIONS = {0L, 405798912L, 265879552L, 34078720L};
  /**
   * A 4 MiB direct buffer is used for each read and write round of the copy.
   */
  private static final int BUFFER = 4 * 1024 * 1024;
  private static final String TAG = "GenmaImport";

  private final Activity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Volatile because the dialog's Cancel button sets it on the main thread while the copy loop
   * reads it on the worker thread.
   */
  private volatile boolean cancelled;

  GameImporter(Activity activity) {
    this.activity = activity;
  }

  /**
   * Reads the preference on every call, so a change of ui_lang applies to the next string; a
   * missing key falls back to English.
   */
  private boolean isId() {
    return "id".equals(activity.getSharedPreferences("genma_graphics", Context.MODE_PRIVATE).getString("ui_lang", "en"));
  }

  String tr(String en, String id) {
    return isId() ? id : en;
  }

  /**
   * Any MIME type is offered, so the extension is only checked later in copy; false is returned
   * only when no activity handles the picker intent.
   */
  boolean pick() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*");
    try {
      activity.startActivityForResult(intent, REQUEST);
      return true;
    } catch (ActivityNotFoundException error) {
      message(tr("Import game", "Impor game"),
          tr("This device has no file picker to select the disc image.", "Perangkat ini tidak memiliki pemilih berkas untuk memilih ISO."),
          null);
      return false;
    }
  }

  void copy(Uri uri, File directory, Consumer<Boolean> done) {
    String name = displayName(uri);
    long size = size(uri);
    String lower = name == null ? "" : name.toLowerCase();
    // A null name, from no display name and no path segment, is rejected along with wrong
    // suffixes; the test ignores case, so GAME.ISO passes.
    if (name == null || !(lower.endsWith(".iso") || lower.endsWith(".xiso"))) {
      message(
          tr("Import game", "Impor game"),
          tr("Choose the game's Xbox disc image (.iso or .xiso).", "Pilih berkas citra cakram Xbox game (.iso atau .xiso)."),
          () -> done.accept(false));
      return;
    }
    directory.mkdirs();
    // An unknown size of -1 skips this check; otherwise 64 MiB of headroom is required, so a
    // 7,000,000,000-byte image needs about 7.07 GB usable.
    if (size > 0L && directory.getUsableSpace() < size + 64L * 1024 * 1024) {
      message(
          tr("Not enough space", "Ruang penyimpanan tidak cukup"),
          String.format(
              tr("The disc image needs %.1f GB free, only %.1f GB available.", "Berkas ISO membutuhkan %.1f GB kosong, hanya tersedia %.1f GB."),
              size / 1e9, directory.getUsableSpace() / 1e9),
          () -> done.accept(false));
      return;
    }

    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    // Progress is scaled to 0..1000, giving tenths of a percent; the bar is indeterminate when the
    // size is unknown or zero.
    bar.setMax(1000);
    bar.setIndeterminate(size <= 0);
    TextView label = new TextView(activity);
    label.setText(tr("Starting…", "Memulai…"));
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
    body.setPadding(pad, pad / 2, pad, 0);
    body.addView(bar);
    body.addView(label);
    // Reset before the dialog appears so a cancel from an earlier import does not stop this one.
    cancelled = false;
    var dialog = new AlertDialog.Builder(activity)
        .setTitle(tr("Importing ", "Mengimpor ") + name)
        .setView(body)
        .setCancelable(false)
        .setNegativeButton(
            tr("Cancel", "Batal"),
            (shown, choice) -> cancelled = true)
        .show();
    if (dialog.getWindow() != null) {
      dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Writing to a ".part" file and renaming at the end means the final name only appears after a
    // complete, synced copy.
    File part = new File(directory, name + ".part");
    File output = new File(directory, name);
    new Thread(() -> {
      String error = null;
      try (var descriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
          var input = new FileInputStream(descriptor.getFileDescriptor());
          var source = input.getChannel()) {
        // Only a definite false rejects; null, meaning the source could not be probed, lets the
        // copy go ahead unchecked.
        if (isXboxImage(source) == Boolean.FALSE) {
          error = name + tr(" is not a valid original Xbox disc image.", " bukan berkas ISO Xbox asli yang valid.");
        } else try (var out = new FileOutputStream(part); var sink = out.getChannel()) {
          var buffer = ByteBuffer.allocateDirect(BUFFER);
          long copied = 0;
          long shown = 0;
          // The loop stops on cancel, end of stream (-1) or a read that returns no bytes.
          while (!cancelled && source.read(buffer) > 0) {
            buffer.flip();
            while (buffer.hasRemaining()) copied += sink.write(buffer);
            buffer.clear();
            // Updates are posted every 16 MiB, about 417 times for a 7 GB image; progress is
            // copied to a final local for the lambda.
            if (copied - shown >= 16L * 1024 * 1024) {
              shown = copied;
              long progress = copied;
              main.post(() -> show(bar, label, progress, size));
            }
          }
          // Forces the data to storage before any rename; it also runs after a cancel.
          out.getFD().sync();
          // With a known size, a short copy counts as an error, but a cancelled one does not.
          if (!cancelled && size > 0 && copied != size) {
            error = tr("The copy stopped early.", "Penyalinan berhenti sebelum selesai.");
          }
        }
      } catch (Exception e) {
        Log.w(TAG, "import failed", e);
        error = tr("The copy failed: ", "Gagal menyalin: ") + e.getMessage();
      }
      // A cancel leaves error null, so the part file is deleted and done gets false without a
      // message.
      boolean ok = error == null && !cancelled && part.renameTo(output);
      if (!ok) {
        part.delete();
        if (error == null && !cancelled) error = tr("The image could not be finalized.", "Berkas ISO gagal diselesaikan.");
      }
      String finalError = error;
      main.post(() -> {
        dialog.dismiss();
        if (ok) {
          Log.i(TAG, "imported " + output);
          message(
              tr("Game imported", "Game berhasil diimpor"),
              name + tr(" is ready. Genma Onimusha will start in a moment.", " siap. Genma Onimusha akan segera dimulai."),
              () -> done.accept(true));
        } else if (finalError != null) {
          message(tr("Import failed", "Impor gagal"), finalError, () -> done.accept(false));
        } else {
          done.accept(false);
        }
      });
    }, TAG).start();
  }

  private static void show(ProgressBar bar, TextView label, long done, long size) {
    if (size > 0) {
      // Long arithmetic keeps 1000 * done from overflowing int; 3.5e9 of 7e9 bytes gives 500.
      bar.setProgress((int) (1000 * done / size));
      label.setText(String.format("%.2f of %.2f GB", done / 1e9, size / 1e9));
    } else {
      label.setText(String.format("%.2f GB", done / 1e9));
    }
  }

  private static Boolean isXboxImage(FileChannel channel) {
    var probe = ByteBuffer.allocate(MAGIC.length);
    try {
      for (long partition : PARTITIONS) {
        probe.clear();
        // A positional read does not move the channel position, so the copy still starts at byte
        // 0; a short read counts as no match.
        if (channel.read(probe, partition + 65536L) == MAGIC.length && Arrays.equals(probe.array(), MAGIC)) return true;
      }
    } catch (Exception e) {
      // Positional reads throw on non-seekable descriptors such as pipes; null tells the caller
      // the image is unverified.
      Log.i(TAG, "image not checked, non-seekable source: " + e);
      return null;
    }
    return false;
  }

  private String displayName(Uri uri) {
    try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // getName keeps only the last path component, so a display name like a/b.iso becomes b.iso
      // inside the target directory.
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return new File(cursor.getString(0)).getName();
    } catch (Exception ignored) {
    }
    String last = uri.getLastPathSegment();
    return last == null ? null : new File(last).getName();
  }

  private long size(Uri uri) {
    try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
    } catch (Exception ignored) {
    }
    // -1 marks an unknown size, which turns off the space check, the progress fraction and the
    // length check.
    return -1L;
  }

  /**
   * dismissed may be null; otherwise it runs on any dismissal, including the OK button.
   */
  void message(String title, String body, Runnable dismissed) {
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(body)
        .setPositiveButton("OK", null)
        .setOnDismissListener(ignored -> {
          if (dismissed != null) dismissed.run();
        })
        .show();
  }
}
