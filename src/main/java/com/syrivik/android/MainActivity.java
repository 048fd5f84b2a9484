/*
 * Runs the game screen: a FrameLayout stacks the emulator core's view under the touch overlay.
 * start() then boots the newest .iso or .xiso in the private games folder, or opens the importer's
 * picker, and onActivityResult routes each picker's answer by request code. The overlay reports
 * pad states, gear taps and selection changes through its Listener, and the pad states go straight
 * to the core. Input-device callbacks, registered only between onResume and onPause, keep the
 * overlay told whether a physical gamepad is attached. The gear's menu changes the overlay through
 * dialogs and an edit bar, and it imports skins or exports the layout through TouchSkinManager.
 */
package com.syrivik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * This starts the game: the emulator core's surface with the touch overlay on top, and the gear's
 * settings menu. The UI is built in code.
 */
public final class MainActivity extends Activity
    implements TouchOverlayView.Listener, InputManager.InputDeviceListener {
  /**
   * Request codes for the skin picker and the layout file creator; onActivityResult checks
   * GameImporter.REQUEST first, so a code equal to it would send the result to the game copy.
   */
  static final int REQUEST_SKIN = 35346;
  static final int REQUEST_EXPORT = 35347;

  /**
   * Copies picked games, and also shows the messages and picks each UI string through tr.
   */
  private GameImporter importer;
  /**
   * Folder under the app's private files that start() scans and that imports are copied into.
   */
  private File gamesDir;
  private FrameLayout root;
  private EmulatorCore core;
  private TouchOverlayView overlay;
  /**
   * Null whenever the edit bar is not on screen; onSelectionChanged relies on that to ignore
   * reports.
   */
  private LinearLayout editBar;
  private TextView editLabel;
  private Button hideButton;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    importer = new GameImporter(this);
    gamesDir = new File(getFilesDir(), "games");
    core = new EmulatorCore(this);
    // The activity is the overlay's Listener, so touches reach the core through onTouchPadState.
    overlay = new TouchOverlayView(this, this);
    root = new FrameLayout(this);
    // Added before the overlay so the overlay draws on top and receives touches first.
    root.addView(core);
    root.addView(overlay);
    setContentView(root);
    // Runs on each creation, so every new activity boots the newest image again or asks for one.
    start();
  }

  /**
   * Boots the newest finished image in the games folder, or asks for one. A .part file is an
   * unfinished copy and never matches.
   */
  private void start() {
    File newest = null;
    // listFiles gives null when the folder does not exist yet, as on a first run, and that case
    // falls through to asking for a game.
    File[] files = gamesDir.listFiles();
    if (files != null) {
      for (File file : files) {
        // Lower-cased with Locale.US so .ISO matches and no locale's case rules alter the suffix.
        String name = file.getName().toLowerCase(Locale.US);
        // Strict greater-than, so of two images with the same modification time the one listed
        // first stays.
        if (file.isFile() && (name.endsWith(".iso") || name.endsWith(".xiso"))
            && (newest == null || file.lastModified() > newest.lastModified())) {
          newest = file;
        }
      }
    }
    if (newest != null) {
      core.boot(newest);
    } else {
      importer.pick();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled or empty pick does nothing, so a declined first pick leaves nothing booted and
    // no new prompt until the menu's Import game.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (requestCode == GameImporter.REQUEST) {
      // On success start() rescans rather than booting the copy directly, so whichever image is
      // newest by modification time boots.
      importer.copy(uri, gamesDir, ok -> {
        if (ok) start();
      });
    } else if (requestCode == REQUEST_SKIN) {
      // A null file makes importSkin read the picked document.
      importSkin(null, uri);
    } else if (requestCode == REQUEST_EXPORT) {
      try {
        // Writes the overlay's current layout JSON into the created document; an IOException shows
        // its message instead.
        TouchSkinManager.exportToUri(this, uri, overlay.exportLayoutJson());
        importer.message(tr("Export layout", "Ekspor tata letak"), tr("The layout was exported.", "Tata letak berhasil diekspor."), null);
      } catch (IOException e) {
        importer.message(tr("Export failed", "Ekspor gagal"), e.getMessage(), null);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A null handler delivers callbacks on the calling thread's looper, here the main thread; the
    // matching unregister in onPause limits them to the resumed activity.
    getSystemService(InputManager.class).registerInputDeviceListener(this, null);
    // Devices may have come or gone while paused, so presence is read afresh.
    updateGamepadPresent();
  }

  @Override
  protected void onPause() {
    getSystemService(InputManager.class).unregisterInputDeviceListener(this);
    overlay.clearActiveInputs();
    super.onPause();
  }

  private void updateGamepadPresent() {
    boolean present = false;
    // Every device is checked and one gamepad or joystick source is enough; which device caused
    // the callback does not matter.
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice device = InputDevice.getDevice(id);
      // getDevice can give null for an id that vanished after getDeviceIds; that counts as no
      // gamepad.
      present |= device != null
          && (device.supportsSource(InputDevice.SOURCE_GAMEPAD) || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }
    overlay.setPhysicalGamepadPresent(present);
  }

  @Override
  public void onInputDeviceAdded(int deviceId) {
    // All three device callbacks ignore the id and rescan every device.
    updateGamepadPresent();
  }

  @Override
  public void onInputDeviceRemoved(int deviceId) {
    updateGamepadPresent();
  }

  @Override
  public void onInputDeviceChanged(int deviceId) {
    updateGamepadPresent();
  }

  @Override
  public void onTouchPadState(int buttons, byte[] analog8, short stickX, short stickY) {
    core.setPadState(buttons, analog8, stickX, stickY);
  }

  private String tr(String en, String id) {
    return importer.tr(en, id);
  }

  @Override
  public void onOpenMenu() {
    // Index order here must match the switch below; the eleventh entry, Import game, lands in the
    // default case.
    String[] labels = {
        tr("Edit layout", "Edit tata letak"),
        tr("Style", "Gaya"),
        tr("Opacity", "Transparansi"),
        tr("Size", "Ukuran"),
        tr("Auto-hide with a gamepad: ", "Sembunyikan otomatis dengan gamepad: ")
            + (overlay.isAutoHideOnGamepad() ? tr("on", "aktif") : tr("off", "mati")),
        tr("Import touch skin", "Impor skin sentuh"),
        tr("Export layout", "Ekspor tata letak"),
        tr("Clear custom skin", "Hapus skin kustom"),
        tr("Reset layout", "Atur ulang tata letak"),
        tr("Language: English", "Bahasa: Indonesia"),
        tr("Import game", "Impor game")
    };
    new AlertDialog.Builder(this)
        .setTitle(tr("Settings", "Pengaturan"))
        .setItems(labels, (shown, choice) -> {
          switch (choice) {
            case 0:
              showEditBar();
              break;
            case 1:
              showStyles();
              break;
            case 2:
              showSlider(labels[2], TouchOverlayView.MIN_OPACITY, TouchOverlayView.MAX_OPACITY,
                  overlay.getOverlayOpacity(), overlay::setOverlayOpacity);
              break;
            case 3:
              showSlider(labels[3], TouchOverlayView.MIN_GLOBAL_SCALE, TouchOverlayView.MAX_GLOBAL_SCALE,
                  overlay.getGlobalScale(), overlay::setGlobalScale);
              break;
            case 4:
              // Flips the setting; the new state shows in the label the next time the menu opens.
              overlay.setAutoHideOnGamepad(!overlay.isAutoHideOnGamepad());
              break;
            case 5:
              showSkins();
              break;
            case 6:
              // The answer returns as REQUEST_EXPORT with the created document's Uri; the file
              // name is only a suggestion to the picker.
              startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                  .addCategory(Intent.CATEGORY_OPENABLE)
                  .setType("application/json")
                  .putExtra(Intent.EXTRA_TITLE, "genma_touch_layout.json"), REQUEST_EXPORT);
              break;
            case 7:
              overlay.clearCustomSkinOnly();
              break;
            case 8:
              // A reset also drops an imported skin's sprite, as SkinTest checks.
              overlay.resetToDefaults(true);
              break;
            case 9:
              // tr gives the other language's code, so the entry switches between the two.
              getSharedPreferences("genma_graphics", Context.MODE_PRIVATE).edit()
                  .putString("ui_lang", tr("id", "en"))
                  .apply();
              // The reopened menu is built again through tr, so it shows at once in the language
              // just stored.
              onOpenMenu();
              break;
            default:
              importer.pick();
              break;
          }
        })
        .show();
  }

  private void showStyles() {
    // Names follow enum order, so the tapped index maps straight to presets[choice] and the
    // current ordinal marks the checked row.
    TouchOverlayView.StylePreset[] presets = TouchOverlayView.StylePreset.values();
    String[] names = new String[presets.length];
    for (int i = 0; i < presets.length; i++) names[i] = tr(presets[i].labelEn, presets[i].labelId);
    new AlertDialog.Builder(this)
        .setTitle(tr("Style", "Gaya"))
        .setSingleChoiceItems(names, overlay.getStylePreset().ordinal(), (shown, choice) -> {
          overlay.setStylePreset(presets[choice]);
          // Saved and closed on the first tap, so the dialog needs no OK button.
          overlay.saveLayout();
          shown.dismiss();
        })
        .show();
  }

  /**
   * The value is applied while the bar moves and saved when the dialog closes. The bar's 0 to 100
   * spans min to max.
   */
  private void showSlider(String title, float min, float max, float value, Consumer<Float> apply) {
    SeekBar bar = new SeekBar(this);
    bar.setMax(100);
    // Maps the value into 0..100 and rounds; for example 0.55 between 0.1 and 1.0 gives 0.45 / 0.9
    // * 100 = 50.
    bar.setProgress(Math.round((value - min) / (max - min) * 100));
    // Attached after the starting position is set, so opening the dialog does not apply the
    // rounded value.
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so a position set in code applies too; progress 50 between 0.1 and
        // 1.0 gives 0.1 + 0.9 * 0.5 = 0.55, and 100f keeps the division in floating point.
        apply.accept(min + (max - min) * progress / 100f);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    new AlertDialog.Builder(this)
        .setTitle(title)
        .setView(bar)
        .setPositiveButton("OK", null)
        .setOnDismissListener(ignored -> overlay.saveLayout())
        .show();
  }

  private void showEditBar() {
    // A fresh bar each time; closeEditBar removes it and clears the field.
    editBar = new LinearLayout(this);
    editBar.setBackgroundColor(0xCC0F172A);
    editLabel = new TextView(this);
    editLabel.setTextColor(0xFFFFFFFF);
    editBar.addView(editLabel);
    // Each press changes the selected control's scale by a tenth.
    addEditButton("-", () -> overlay.adjustSelectedScale(-0.1f));
    addEditButton("+", () -> overlay.adjustSelectedScale(0.1f));
    addEditButton(tr("Shape", "Bentuk"), overlay::cycleSelectedShape);
    // Starts without text; onSelectionChanged sets Show or Hide and whether it is enabled.
    hideButton = addEditButton("", overlay::toggleSelectedHidden);
    addEditButton(tr("Save", "Simpan"), () -> closeEditBar(true));
    addEditButton(tr("Cancel", "Batal"), () -> closeEditBar(false));
    // Becomes root's third child, above the overlay, centred on screen.
    root.addView(editBar, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    // Edit mode starts only after editBar is set, so selection reports from then on reach the bar.
    overlay.enterEditMode();
  }

  /**
   * Buttons are appended after the label in call order, which fixes each child index of the bar.
   */
  private Button addEditButton(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(ignored -> action.run());
    editBar.addView(button);
    return button;
  }

  private void closeEditBar(boolean save) {
    // The overlay keeps or rolls back the edits before the bar goes, and nulling editBar makes
    // later selection reports return early.
    overlay.exitEditMode(save);
    root.removeView(editBar);
    editBar = null;
  }

  @Override
  public void onSelectionChanged(String controlName, float scale, TouchOverlayView.ButtonShape shape, boolean hidden, boolean canHide) {
    if (editBar == null) return;
    // Locale.US keeps a dot in the scale; for L at 1.1 with the rounded shape this reads "L  1.1x
    // Rounded".
    editLabel.setText(String.format(Locale.US, "%s  %.1fx  %s", controlName, scale, tr(shape.labelEn, shape.labelId)));
    hideButton.setText(hidden ? tr("Show", "Tampilkan") : tr("Hide", "Sembunyikan"));
    hideButton.setEnabled(canHide);
  }

  private void showSkins() {
    // Local files come first and the picker entry last, so an index below the list size is a file.
    List<File> files = TouchSkinManager.findLocalSkinFiles();
    String[] names = new String[files.size() + 1];
    for (int i = 0; i < files.size(); i++) names[i] = files.get(i).getName();
    names[files.size()] = tr("Choose file…", "Pilih berkas…");
    new AlertDialog.Builder(this)
        .setTitle(tr("Import touch skin", "Impor skin sentuh"))
        .setItems(names, (shown, choice) -> {
          if (choice < files.size()) {
            importSkin(files.get(choice), null);
          } else {
            // Any type is offered; the import itself decides whether the document is a usable
            // skin.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), REQUEST_SKIN);
          }
        })
        .show();
  }

  /**
   * A failed import leaves the current skin in place; TouchSkinManager rejects a pack before it
   * touches the active one.
   */
  private void importSkin(File file, Uri uri) {
    try {
      TouchSkinManager.ImportedLayout layout = file != null
          ? TouchSkinManager.importFromFile(this, file)
          : TouchSkinManager.importFromUri(this, uri);
      // Applied only once the import returned, so an IOException skips it and the current skin
      // stays.
      overlay.applyImportedSkin(layout);
      importer.message(
          tr("Touch skin imported", "Skin sentuh diimpor"),
          String.format(Locale.US, tr("%s (%s): %d controls, %d sprites", "%s (%s): %d kontrol, %d sprite"),
              layout.packName, layout.sourceFormat, layout.controls.size(), layout.spriteCount),
          null);
    } catch (IOException e) {
      importer.message(tr("Import failed", "Impor gagal"), e.getMessage(), null);
    }
  }
}
