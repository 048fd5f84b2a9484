package com.syrivik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Does the host's part for the tests and the start example: the document picker and touches. */
final class AppHost {
  static final String AUTHORITY = "com.syrivik.android.picked";

  /** Serves a picked file as a document provider does: its name, its size and its bytes. */
  public static final class Picked extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      File file = new File(uri.getPath());
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      // A "size" parameter stands for a provider that reports another size than the file's.
      String size = uri.getQueryParameter("size");
      for (int i = 0; i < projection.length; i++) {
        row[i] = OpenableColumns.SIZE.equals(projection[i])
            ? (Object) (size == null ? file.length() : Long.parseLong(size)) : file.getName();
      }
      cursor.addRow(row);
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private AppHost() {}

  static ActivityController<MainActivity> start() {
    Robolectric.setupContentProvider(Picked.class, AUTHORITY);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static File dir(String name) {
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    dir.mkdirs();
    return dir;
  }

  /** A disc image of 80 KiB, with the Xbox header 64 KiB in when header is true. */
  static File image(File dir, String name, boolean header) throws IOException {
    File file = new File(dir, name);
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.setLength(80 * 1024);
      if (header) {
        out.seek(65536);
        out.write("MICROSOFT*XBOX*MEDIA".getBytes());
      }
    }
    return file;
  }

  static Uri uri(File file) {
    return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
  }

  /** Answers the last picker the activity started; null cancels it. */
  static Intent answer(Activity activity, File file) {
    return answer(activity, file == null ? null : uri(file));
  }

  static Intent answer(Activity activity, Uri uri) {
    var started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent,
        uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        uri == null ? null : new Intent().setData(uri));
    idle();
    return started.intent;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the background imports to end, then runs what they posted. */
  static void joinImport() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("GenmaImport")) thread.join();
    }
    idle();
  }

  /** Lets a background import finish and returns the message that it shows. */
  static AlertDialog message() throws InterruptedException {
    joinImport();
    AlertDialog dialog = dialog();
    CharSequence message = dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
    if (message == null || message.length() == 0) throw new AssertionError("no message");
    return dialog;
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String title(AlertDialog dialog) {
    return String.valueOf(shadowOf(dialog).getTitle());
  }

  static String text(AlertDialog dialog) {
    return String.valueOf(shadowOf(dialog).getMessage());
  }

  /** Presses OK, which runs what waits on the message. */
  static void ok(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  static ViewGroup root(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static EmulatorCore core(Activity activity) {
    return (EmulatorCore) root(activity).getChildAt(0);
  }

  static TouchOverlayView overlay(Activity activity) {
    return (TouchOverlayView) root(activity).getChildAt(1);
  }

  /** One control's entry in the layout that the overlay exports. */
  static JSONObject control(TouchOverlayView overlay, String id) throws Exception {
    return new JSONObject(overlay.exportLayoutJson()).getJSONObject("controls").getJSONObject(id);
  }

  /** Taps the gear and chooses an entry of the settings menu. */
  static void menu(Activity activity, int entry) {
    touch(overlay(activity), MotionEvent.ACTION_DOWN, 0.69f, 0.09f);
    idle();
    shadowOf(dialog()).clickOnItem(entry);
    idle();
  }

  /** Sends one touch event at fractions of the view's size. */
  static boolean touch(View view, int action, float fx, float fy) {
    MotionEvent event = MotionEvent.obtain(0, 0, action, fx * view.getWidth(), fy * view.getHeight(), 0);
    boolean handled = view.dispatchTouchEvent(event);
    event.recycle();
    return handled;
  }
}
