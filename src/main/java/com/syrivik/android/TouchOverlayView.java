/*
 * Draws an on-screen gamepad over the app and turns multi-touch input into controller state.
 * Fourteen controls are placed as fractions of the view's width and height, and their layout is
 * loaded from and saved to SharedPreferences. onTouchEvent records which pointer holds which
 * control, and emitState folds every held pointer into a button mask, eight analog bytes and one
 * stick vector for the Listener. An edit mode snapshots the layout, lets the user drag, resize,
 * reshape and hide controls, and then either saves the changes or restores the snapshot on exit.
 * Imported skins can supply per-control bitmaps and layout values, and the current layout can be
 * exported as JSON.
 */
package com.syrivik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The listener may be null: every place that calls it checks for null first.
 */
final class TouchOverlayView extends View {

    interface Listener {
        /**
         * analog8 is the view's own 8-byte buffer, with each entry either 0 or 0xFF. It is
         * rewritten on the next emit. Stick axes run from -32767 to 32767, with Y positive when
         * the finger is above the stick centre.
         */
        void onTouchPadState(int buttons, byte[] analog8, short stickX, short stickY);

        /**
         * Fired when the MENU control is touched, after all held inputs have been released and a
         * zeroed state emitted.
         */
        void onOpenMenu();

        /**
         * Fired only while a control is selected, which is from enterEditMode until exitEditMode.
         * It fires on selection, scale, shape and hidden changes, and on reset or import if those
         * happen during editing.
         */
        void onSelectionChanged(String controlName,
                                float scale,
                                ButtonShape shape,
                                boolean hidden,
                                boolean canHide);
    }

    /**
     * SharedPreferences file shared by loadLayout, saveLayout and the setters that persist one
     * flag. Each control stores its values under keys prefixed nx_, ny_, sc_, hd_, sh_ and cl_
     * plus its id.
     */
    private static final String PREFS = "genma_touch_layout";
    /**
     * Control centres are clamped to 4%..96% of each dimension on load, import and drag, so a
     * centre never sits on the view edge.
     */
    private static final float MIN_POS = 0.04f;
    private static final float MAX_POS = 0.96f;
    /**
     * Global scale multiplies every control's radius. Together with the per-button range below,
     * the effective radius runs from 0.7 * 0.6 = 0.42 to 1.5 * 1.8 = 2.7 times the control's
     * default radius.
     */
    static final float MIN_GLOBAL_SCALE = 0.70f;
    static final float MAX_GLOBAL_SCALE = 1.50f;
    static final float MIN_BTN_SCALE = 0.60f;
    static final float MAX_BTN_SCALE = 1.80f;
    /**
     * Opacity multiplies every alpha in onDraw. The lower bound keeps controls faintly visible,
     * and per-element minimum alphas in onDraw add a further floor.
     */
    static final float MIN_OPACITY = 0.10f;
    static final float MAX_OPACITY = 1.00f;

    /**
     * Ordinal order matters because cycleSelectedShape steps through values() and wraps from
     * MINIMAL_RING back to CIRCLE. name() is what gets persisted and exported, and
     * parseButtonShape reads it back.
     */
    enum ButtonShape {
        CIRCLE("Circle", "Lingkaran"),
        ROUNDED_SQUARE("Rounded", "Kotak Tumpul"),
        PILL("Pill", "Kapsul"),
        HEXAGON("Hexagon", "Heksagon"),
        MINIMAL_RING("Ring", "Cincin");

        final String labelEn;
        final String labelId;

        ButtonShape(String labelEn, String labelId) {
            this.labelEn = labelEn;
            this.labelId = labelId;
        }
    }

    /**
     * The preset selects the alpha tables in onDraw, the thinner stroke for MINIMAL_WIRE, and the
     * glow pass in drawShape for XBOX_NEON. name() is persisted and parsed back by
     * parseStylePreset.
     */
    enum StylePreset {
        CLASSIC("Classic Dark", "Klasik Gelap"),
        XBOX_NEON("Xbox Neon Glow", "Neon Xbox"),
        PS_FLAT("Modern Flat Glass", "Modern Transparan"),
        MINIMAL_WIRE("Minimal Wireframe", "Garis Minimalis");

        final String labelEn;
        final String labelId;

        StylePreset(String labelEn, String labelId) {
            this.labelEn = labelEn;
            this.labelId = labelId;
        }
    }

    /**
     * STICK drives the stick axes, DPAD sets bits 1..8, and BTN sets its own bit and/or analog
     * byte. TOGGLE and MENU act on touch down and never become active pointers.
     */
    private enum Kind {
        STICK, DPAD, BTN, TOGGLE, MENU
    }

    /**
     * Mutable layout state for one on-screen control. The default fields keep the initial
     * position, radius and colour so resets and skin clearing can restore them.
     */
    private static final class Control {
        final String id;
        final String label;
        final float defaultNx;
        final float defaultNy;
        /**
         * Radius as a fraction of the view height, so size follows height only. For example, 0.068
         * on a 1080 px tall view gives 73.44 px before scaling.
         */
        final float defaultNr;
        final int defaultColor;
        /**
         * Current centre as fractions of the view width (nx) and height (ny), kept inside
         * MIN_POS..MAX_POS.
         */
        float nx;
        float ny;
        float scale = 1f;
        boolean hidden = false;
        ButtonShape shape = ButtonShape.CIRCLE;
        int color;
        final Kind kind;
        /**
         * Bit index into the emitted button mask, or -1 if the control sets no bit. BACK uses 5
         * (value 32) and START uses 4 (value 16).
         */
        final int btnBit;
        /**
         * Index into the 8-byte analog buffer, or -1 if none. Out-of-range indices are ignored by
         * emitState.
         */
        final int analogIdx;

        Control(String id, String label, float nx, float ny, float nr,
                Kind kind, int btnBit, int analogIdx, int color) {
            this.id = id;
            this.label = label;
            this.defaultNx = nx;
            this.defaultNy = ny;
            this.defaultNr = nr;
            this.defaultColor = color;
            this.nx = nx;
            this.ny = ny;
            this.color = color;
            this.kind = kind;
            this.btnBit = btnBit;
            this.analogIdx = analogIdx;
        }

        /**
         * TOGGLE and MENU can never be hidden: loadLayout, applyImportedSkin and
         * toggleSelectedHidden all check this.
         */
        boolean canHide() {
            return kind != Kind.TOGGLE && kind != Kind.MENU;
        }
    }

    /**
     * One finger that went down on a control. The control stays bound for the pointer's whole
     * life, so sliding onto another control does not switch it. x and y follow every ACTION_MOVE.
     */
    private static final class ActivePointer {
        final Control control;
        float x;
        float y;

        ActivePointer(Control control, float x, float y) {
            this.control = control;
            this.x = x;
            this.y = y;
        }
    }

    private final Listener listener;
    private final Control[] controls;
    /**
     * Keyed by MotionEvent pointer id. A control is pressed exactly when some entry references it.
     */
    private final SparseArray<ActivePointer> active = new SparseArray<>();

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint gearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects reused on every draw. drawShape and drawGearIcon both reset tmpPath before
     * use, and drawGearIcon runs after drawShape for the MENU control.
     */
    private final RectF tmpRect = new RectF();
    private final Path tmpPath = new Path();
    private final Path gearInnerPath = new Path();
    /**
     * Bitmaps keyed by control id. Every place that replaces or drops them recycles the old ones
     * first, and onDraw skips any recycled bitmap.
     */
    private final Map<String, Bitmap> skinBitmaps = new HashMap<>();

    /**
     * When false, only TOGGLE and MENU are shown (faded) and only they take touches. Other
     * controls reappear when the flag turns true.
     */
    private boolean controlsVisible = true;
    private boolean autoHideOnGamepad = false;
    private boolean physicalGamepadPresent = false;
    private float globalScale = 1.0f;
    private float opacity = 1.0f;
    private StylePreset stylePreset = StylePreset.CLASSIC;
    private boolean editMode = false;
    /**
     * Non-null only in edit mode. It is set to controls[0] on entry and changed by touching a
     * control.
     */
    private Control selectedControl = null;
    /**
     * Pointer id that is dragging the selected control, or -1 when no drag is in progress.
     */
    private int dragPointerId = -1;
    /**
     * Pixel offset from the finger to the control centre at touch down, so the control keeps its
     * grab point while it moves.
     */
    private float dragOffsetX = 0f;
    private float dragOffsetY = 0f;
    /**
     * Snapshots parallel to controls, indexed the same way. They exist only between enterEditMode
     * and exitEditMode.
     */
    private float[] savedNx;
    private float[] savedNy;
    private float[] savedScale;
    private boolean[] savedHidden;
    private ButtonShape[] savedShapes;
    private float savedGlobalScale = 1.0f;
    private float savedOpacity = 1.0f;
    private StylePreset savedPreset = StylePreset.CLASSIC;

    /**
     * Last state sent to the listener. clearActiveInputs uses it to skip redundant emits, and
     * onDraw uses the stick values to offset the knob.
     */
    private int lastButtons = 0;
    private final byte[] analogBuf = new byte[8];
    private short stickX = 0;
    private short stickY = 0;

    TouchOverlayView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // The view takes no focus and no click handling; touches are handled only through
        // onTouchEvent.
        setFocusable(false);
        setClickable(false);

        // Array order is significant. Later entries draw on top, an earlier entry wins a hit-test
        // tie at equal distance, edit mode starts on index 0, and the saved snapshot arrays use
        // the same indices.
        controls = new Control[] {
                new Control("L", "L", 0.130f, 0.720f, 0.145f, Kind.STICK, -1, -1, 0xFFFFFFFF),
                new Control("DPAD", "DPAD", 0.130f, 0.340f, 0.105f, Kind.DPAD, -1, -1, 0xFFFFFFFF),
                new Control("LB", "LB", 0.080f, 0.110f, 0.062f, Kind.BTN, -1, 5, 0xFFCCCCCC),
                new Control("LT", "LT", 0.180f, 0.110f, 0.062f, Kind.BTN, -1, 6, 0xFFCCCCCC),
                new Control("RT", "RT", 0.820f, 0.110f, 0.062f, Kind.BTN, -1, 7, 0xFFCCCCCC),
                new Control("RB", "RB", 0.920f, 0.110f, 0.062f, Kind.BTN, -1, 4, 0xFFCCCCCC),
                new Control("BACK", "BACK", 0.410f, 0.090f, 0.052f, Kind.BTN, 5, -1, 0xFFCCCCCC),
                new Control("PAD", "PAD", 0.500f, 0.090f, 0.044f, Kind.TOGGLE, -1, -1, 0xFF93C5FD),
                new Control("START", "START", 0.590f, 0.090f, 0.052f, Kind.BTN, 4, -1, 0xFFFBBF24),
                new Control("MENU", "Settings", 0.690f, 0.090f, 0.046f, Kind.MENU, -1, -1, 0xFFE2E8F0),
                new Control("Y", "Y", 0.850f, 0.520f, 0.068f, Kind.BTN, -1, 3, 0xFFFACC15),
                new Control("X", "X", 0.760f, 0.670f, 0.068f, Kind.BTN, -1, 2, 0xFF60A5FA),
                new Control("B", "B", 0.930f, 0.670f, 0.068f, Kind.BTN, -1, 1, 0xFFF87171),
                new Control("A", "A", 0.850f, 0.820f, 0.068f, Kind.BTN, -1, 0, 0xFF4ADE80)
        };

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.5f);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(8.5f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(1.5f);
        guidePaint.setColor(0x4194A3B8);
        selPaint.setStyle(Paint.Style.STROKE);
        selPaint.setStrokeWidth(5.5f);
        selPaint.setColor(0xFFFBBF24);
        gearPaint.setStyle(Paint.Style.FILL);

        // Stored values override the constructor defaults before the first draw. The skin is
        // loaded afterwards so its bitmaps attach to the loaded controls.
        loadLayout();
        reloadSkinBitmaps();
    }

    /**
     * Parses trimmed, case-insensitive text into a shape. Exact enum names come first, then
     * aliases. For example " hex " becomes HEXAGON and "rect" becomes PILL. Null or unknown text
     * returns null, and callers fall back to CIRCLE.
     */
    static ButtonShape parseButtonShape(String raw) {
        if (raw == null) return null;
        String clean = raw.trim().toUpperCase(Locale.US);
        for (ButtonShape shape : ButtonShape.values()) {
            if (shape.name().equals(clean)) return shape;
        }
        if ("ROUND_RECT".equals(clean) || "ROUNDED".equals(clean)) {
            return ButtonShape.ROUNDED_SQUARE;
        }
        if ("RECTANGLE".equals(clean) || "RECT".equals(clean)) {
            return ButtonShape.PILL;
        }
        if ("HEX".equals(clean)) {
            return ButtonShape.HEXAGON;
        }
        if ("RING".equals(clean) || "MINIMAL".equals(clean)) {
            return ButtonShape.MINIMAL_RING;
        }
        return null;
    }

    /**
     * Accepts only the enum names, trimmed and case-insensitive. For example "ps_flat" becomes
     * PS_FLAT, while null or any other text returns null.
     */
    static StylePreset parseStylePreset(String raw) {
        if (raw == null) return null;
        String clean = raw.trim().toUpperCase(Locale.US);
        for (StylePreset preset : StylePreset.values()) {
            if (preset.name().equals(clean)) return preset;
        }
        return null;
    }

    /**
     * If value is NaN, both Math calls return NaN, so NaN passes through unclamped.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reads every setting with a default for missing keys and clamps numeric values, so
     * out-of-range stored data cannot push a control off screen or make it too small.
     */
    private void loadLayout() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        controlsVisible = prefs.getBoolean("controls_visible", true);
        autoHideOnGamepad = prefs.getBoolean("auto_hide_gamepad", false);
        globalScale = clamp(prefs.getFloat("global_scale", 1.0f), MIN_GLOBAL_SCALE, MAX_GLOBAL_SCALE);
        opacity = clamp(prefs.getFloat("opacity", 1.0f), MIN_OPACITY, MAX_OPACITY);
        StylePreset preset = parseStylePreset(prefs.getString("style_preset", StylePreset.CLASSIC.name()));
        stylePreset = preset == null ? StylePreset.CLASSIC : preset;

        for (Control control : controls) {
            control.nx = clamp(prefs.getFloat("nx_" + control.id, control.defaultNx), MIN_POS, MAX_POS);
            control.ny = clamp(prefs.getFloat("ny_" + control.id, control.defaultNy), MIN_POS, MAX_POS);
            control.scale = clamp(prefs.getFloat("sc_" + control.id, 1f), MIN_BTN_SCALE, MAX_BTN_SCALE);
            // A stored hidden flag is ignored for TOGGLE and MENU, so those controls always load
            // visible.
            control.hidden = control.canHide() && prefs.getBoolean("hd_" + control.id, false);
            // An unknown stored shape name parses to null and falls back to CIRCLE.
            ButtonShape shape = parseButtonShape(prefs.getString("sh_" + control.id, ButtonShape.CIRCLE.name()));
            control.shape = shape == null ? ButtonShape.CIRCLE : shape;
            control.color = prefs.getInt("cl_" + control.id, control.defaultColor);
        }
    }

    /**
     * Recycles the current bitmaps before clearing the map, then loads the active skin's set and
     * redraws. The map ends up empty when the skin manager returns none.
     */
    void reloadSkinBitmaps() {
        for (Bitmap bitmap : skinBitmaps.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        skinBitmaps.clear();
        skinBitmaps.putAll(TouchSkinManager.loadActiveBitmaps(getContext()));
        invalidate();
    }

    /**
     * Detaching releases all skin bitmaps. If the view is attached again, reloadSkinBitmaps must
     * run before they are drawn again.
     */
    @Override
    protected void onDetachedFromWindow() {
        for (Bitmap bitmap : skinBitmaps.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        skinBitmaps.clear();
        super.onDetachedFromWindow();
    }

    /**
     * Writes the full layout, including the per-control colour that the edit-mode snapshot does
     * not cover. apply() commits to memory at once and writes to disk in the background.
     */
    void saveLayout() {
        SharedPreferences.Editor editor = getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean("controls_visible", controlsVisible);
        editor.putBoolean("auto_hide_gamepad", autoHideOnGamepad);
        editor.putFloat("global_scale", globalScale);
        editor.putFloat("opacity", opacity);
        editor.putString("style_preset", stylePreset.name());
        for (Control control : controls) {
            editor.putFloat("nx_" + control.id, control.nx);
            editor.putFloat("ny_" + control.id, control.ny);
            editor.putFloat("sc_" + control.id, control.scale);
            editor.putBoolean("hd_" + control.id, control.hidden);
            editor.putString("sh_" + control.id, control.shape.name());
            editor.putInt("cl_" + control.id, control.color);
        }
        editor.apply();
    }

    /**
     * Restores default positions, scales, shapes, colours, visibility, opacity and preset, and
     * clears the active skin. The map is left empty rather than reloaded. With persist false, the
     * defaults stay in memory until the next saveLayout.
     */
    void resetToDefaults(boolean persist) {
        globalScale = 1.0f;
        opacity = 1.0f;
        controlsVisible = true;
        stylePreset = StylePreset.CLASSIC;
        TouchSkinManager.clearActiveSkin(getContext());
        for (Bitmap bitmap : skinBitmaps.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        skinBitmaps.clear();
        for (Control control : controls) {
            control.nx = control.defaultNx;
            control.ny = control.defaultNy;
            control.scale = 1f;
            control.hidden = false;
            control.shape = ButtonShape.CIRCLE;
            control.color = control.defaultColor;
        }
        if (persist) saveLayout();
        // notifySelection does nothing outside edit mode, because selectedControl is null there.
        notifySelection();
        invalidate();
    }

    /**
     * Drops the active skin bitmaps and custom colours but keeps positions, scales, shapes and
     * hidden flags, then saves at once.
     */
    void clearCustomSkinOnly() {
        TouchSkinManager.clearActiveSkin(getContext());
        reloadSkinBitmaps();
        for (Control control : controls) {
            control.color = control.defaultColor;
        }
        saveLayout();
        invalidate();
    }

    /**
     * NaN marks an absent float field and null marks an absent object field. Only present fields
     * overwrite current values, and each one is clamped like loaded values. Controls without a
     * spec keep their layout.
     */
    void applyImportedSkin(TouchSkinManager.ImportedLayout layout) {
        if (layout.preset != null) stylePreset = layout.preset;
        if (!Float.isNaN(layout.opacity)) {
            opacity = clamp(layout.opacity, MIN_OPACITY, MAX_OPACITY);
        }
        if (!Float.isNaN(layout.globalScale)) {
            globalScale = clamp(layout.globalScale, MIN_GLOBAL_SCALE, MAX_GLOBAL_SCALE);
        }
        for (Control control : controls) {
            TouchSkinManager.ControlSpec spec = layout.controls.get(control.id);
            if (spec == null) continue;
            if (!Float.isNaN(spec.nx)) control.nx = clamp(spec.nx, MIN_POS, MAX_POS);
            if (!Float.isNaN(spec.ny)) control.ny = clamp(spec.ny, MIN_POS, MAX_POS);
            if (!Float.isNaN(spec.scale)) control.scale = clamp(spec.scale, MIN_BTN_SCALE, MAX_BTN_SCALE);
            // The hidden flag is applied only to controls that can hide.
            if (spec.hidden != null && control.canHide()) control.hidden = spec.hidden;
            if (spec.shape != null) control.shape = spec.shape;
            if (spec.color != null) control.color = spec.color;
        }
        // Bitmaps are reloaded from the skin manager's active skin, and the merged layout is saved
        // before listeners and the view refresh.
        reloadSkinBitmaps();
        saveLayout();
        notifySelection();
        invalidate();
    }

    /**
     * Builds the layout as pretty-printed JSON. Positions are rounded to four decimals, opacity
     * and scales to two.
     */
    String exportLayoutJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("format", "genma-touch-v1");
            String activeName = TouchSkinManager.getActiveSkinName(getContext());
            root.put("name", activeName != null ? activeName : "Genma Custom Layout");
            root.put("preset", stylePreset.name());
            // Example: an opacity of 0.856 gives round(85.6) = 86, then 86 / 100.0 = 0.86.
            root.put("opacity", Math.round(opacity * 100f) / 100.0);
            root.put("globalScale", Math.round(globalScale * 100f) / 100.0);
            JSONObject controlsJson = new JSONObject();
            for (Control control : controls) {
                JSONObject item = new JSONObject();
                item.put("x", Math.round(control.nx * 10000f) / 10000.0);
                item.put("y", Math.round(control.ny * 10000f) / 10000.0);
                item.put("scale", Math.round(control.scale * 100f) / 100.0);
                item.put("shape", control.shape.name());
                item.put("hidden", control.hidden);
                // The alpha byte is masked off, so a colour of 0xFF4ADE80 is written as six hex
                // digits, "#4ADE80".
                item.put("color", String.format(Locale.US, "#%06X", (0xFFFFFF & control.color)));
                controlsJson.put(control.id, item);
            }
            root.put("controls", controlsJson);
            return root.toString(2);
        } catch (Exception ignored) {
            return "{}";
        }
    }

    boolean isEditMode() {
        return editMode;
    }

    boolean isControlsVisible() {
        return controlsVisible;
    }

    boolean isAutoHideOnGamepad() {
        return autoHideOnGamepad;
    }

    /**
     * Persists only this flag right away. If the setting now hides the gamepad controls, held
     * inputs are released so nothing stays pressed while invisible.
     */
    void setAutoHideOnGamepad(boolean enabled) {
        autoHideOnGamepad = enabled;
        getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("auto_hide_gamepad", enabled)
                .apply();
        if (areGamepadControlsAutoHidden()) {
            clearActiveInputs();
        }
        invalidate();
    }

    /**
     * Repeating the same presence value returns early, with no release or redraw.
     */
    void setPhysicalGamepadPresent(boolean present) {
        if (physicalGamepadPresent == present) return;
        physicalGamepadPresent = present;
        if (areGamepadControlsAutoHidden()) {
            clearActiveInputs();
        }
        invalidate();
    }

    /**
     * Edit mode overrides auto-hide, so every control stays reachable while the layout is edited.
     */
    private boolean areGamepadControlsAutoHidden() {
        return autoHideOnGamepad && physicalGamepadPresent && !editMode;
    }

    float getGlobalScale() {
        return globalScale;
    }

    float getOverlayOpacity() {
        return opacity;
    }

    StylePreset getStylePreset() {
        return stylePreset;
    }

    /**
     * A null preset is ignored. Unlike setControlsVisible, this does not persist; saveLayout
     * writes the value later.
     */
    void setStylePreset(StylePreset preset) {
        if (preset == null) return;
        stylePreset = preset;
        invalidate();
    }

    /**
     * The value is clamped to 0.70..1.50; it is written to storage only by saveLayout.
     */
    void setGlobalScale(float scaleValue) {
        globalScale = clamp(scaleValue, MIN_GLOBAL_SCALE, MAX_GLOBAL_SCALE);
        invalidate();
    }

    void setOverlayOpacity(float value) {
        opacity = clamp(value, MIN_OPACITY, MAX_OPACITY);
        invalidate();
    }

    /**
     * Hiding the controls first releases held inputs, so the listener receives a zeroed state
     * before they disappear. The flag is persisted on its own.
     */
    public void setControlsVisible(boolean visible) {
        if (controlsVisible == visible) return;
        controlsVisible = visible;
        if (!visible) clearActiveInputs();
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("controls_visible", controlsVisible)
                .apply();
        invalidate();
    }

    /**
     * Emits only when something is held or the last emitted state was non-zero. Because active is
     * cleared first, the emit sends buttons 0, all analog bytes 0 and a centred stick.
     */
    void clearActiveInputs() {
        if (active.size() > 0 || lastButtons != 0 || stickX != 0 || stickY != 0) {
            active.clear();
            emitState();
            invalidate();
        }
    }

    /**
     * Releases held inputs before editing starts, then snapshots positions, scales, hidden flags,
     * shapes, global scale, opacity and preset so cancelling can restore them.
     */
    void enterEditMode() {
        if (editMode) return;
        clearActiveInputs();
        savedNx = new float[controls.length];
        savedNy = new float[controls.length];
        savedScale = new float[controls.length];
        savedHidden = new boolean[controls.length];
        savedShapes = new ButtonShape[controls.length];
        for (int i = 0; i < controls.length; i++) {
            savedNx[i] = controls[i].nx;
            savedNy[i] = controls[i].ny;
            savedScale[i] = controls[i].scale;
            savedHidden[i] = controls[i].hidden;
            savedShapes[i] = controls[i].shape;
        }
        savedGlobalScale = globalScale;
        savedOpacity = opacity;
        savedPreset = stylePreset;
        editMode = true;
        // Selects the first control so the listener has something to report straight away.
        selectedControl = controls[0];
        dragPointerId = -1;
        notifySelection();
        invalidate();
    }

    /**
     * Saving persists the edited layout. Cancelling copies the snapshot back into memory. Either
     * way the snapshot, selection and drag are cleared.
     */
    void exitEditMode(boolean saveChanges) {
        if (!editMode) return;
        if (saveChanges) {
            saveLayout();
        } else if (savedNx != null) {
            for (int i = 0; i < controls.length; i++) {
                controls[i].nx = savedNx[i];
                controls[i].ny = savedNy[i];
                controls[i].scale = savedScale[i];
                controls[i].hidden = savedHidden[i];
                if (savedShapes != null) controls[i].shape = savedShapes[i];
            }
            globalScale = savedGlobalScale;
            opacity = savedOpacity;
            stylePreset = savedPreset;
        }
        editMode = false;
        selectedControl = null;
        dragPointerId = -1;
        savedNx = savedNy = null;
        savedScale = null;
        savedHidden = null;
        savedShapes = null;
        invalidate();
    }

    /**
     * Example: a scale of 1.75 with delta 0.1 becomes 1.80; a further +0.1 stays at 1.80.
     */
    void adjustSelectedScale(float delta) {
        if (selectedControl == null) return;
        selectedControl.scale = clamp(selectedControl.scale + delta, MIN_BTN_SCALE, MAX_BTN_SCALE);
        notifySelection();
        invalidate();
    }

    /**
     * Steps through shapes by ordinal, wrapping around: CIRCLE (0) goes to ROUNDED_SQUARE (1), and
     * MINIMAL_RING (4) goes back to CIRCLE as (4 + 1) % 5 = 0.
     */
    void cycleSelectedShape() {
        if (selectedControl == null) return;
        ButtonShape[] shapes = ButtonShape.values();
        int index = selectedControl.shape.ordinal();
        int next = (index + 1) % shapes.length;
        selectedControl.shape = shapes[next];
        notifySelection();
        invalidate();
    }

    /**
     * Does nothing with no selection or for TOGGLE and MENU. Hidden controls stay selectable and
     * draw dimmed with an OFF label while editing.
     */
    void toggleSelectedHidden() {
        if (selectedControl == null || !selectedControl.canHide()) return;
        selectedControl.hidden = !selectedControl.hidden;
        notifySelection();
        invalidate();
    }

    /**
     * Reports the selected control's label, not its id, along with its current values.
     */
    private void notifySelection() {
        if (listener != null && selectedControl != null) {
            listener.onSelectionChanged(
                    selectedControl.label,
                    selectedControl.scale,
                    selectedControl.shape,
                    selectedControl.hidden,
                    selectedControl.canHide()
            );
        }
    }

    /**
     * A hidden control is never shown. Otherwise, gamepad controls are shown only when visibility
     * is on and auto-hide is not active. TOGGLE and MENU are always shown so the user can bring
     * the rest back or open settings.
     */
    private boolean isControlShown(Control control) {
        boolean utilityControl = control.kind == Kind.TOGGLE || control.kind == Kind.MENU;
        if (control.hidden && !utilityControl) return false;
        return (controlsVisible && !areGamepadControlsAutoHidden()) || utilityControl;
    }

    /**
     * Edit mode draws every control, including hidden ones, over a dark tint with quarter and half
     * guide lines. Play mode draws only shown controls, pressed ones brighter.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Nothing is drawn before the view has a size.
        if (w <= 0f || h <= 0f) return;

        if (editMode) {
            canvas.drawColor(Color.argb(85, 0, 0, 0));
            canvas.drawLine(w * 0.5f, 0f, w * 0.5f, h, guidePaint);
            canvas.drawLine(0f, h * 0.5f, w, h * 0.5f, guidePaint);
            canvas.drawLine(w * 0.25f, 0f, w * 0.25f, h, guidePaint);
            canvas.drawLine(w * 0.75f, 0f, w * 0.75f, h, guidePaint);
            canvas.drawLine(0f, h * 0.25f, w, h * 0.25f, guidePaint);
            canvas.drawLine(0f, h * 0.75f, w, h * 0.75f, guidePaint);
        }

        for (Control control : controls) {
            boolean utilityControl = control.kind == Kind.TOGGLE || control.kind == Kind.MENU;
            if (!editMode && !isControlShown(control)) continue;

            float cx = control.nx * w;
            float cy = control.ny * h;
            // Radius is default fraction × button scale × global scale × height. Example: A at
            // scale 1.2, global 1.0, height 1080 gives 0.068 * 1.2 * 1080 ≈ 88.1 px.
            float radius = control.defaultNr * control.scale * globalScale * h;
            boolean activePressed = !editMode && isControlActive(control);
            // Utility controls fade when the other controls are hidden, and any hidden control
            // fades while editing.
            boolean faded = (!controlsVisible || areGamepadControlsAutoHidden()) && utilityControl;
            if (editMode && control.hidden) faded = true;

            int fillAlpha;
            int strokeAlpha;
            int textAlpha;
            // Alpha tables per preset. Faded wins over pressed, and XBOX_NEON keeps the same
            // stroke alpha whether pressed or not.
            switch (stylePreset) {
                case XBOX_NEON:
                    fillAlpha = faded ? 32 : (activePressed ? 165 : 58);
                    strokeAlpha = faded ? 115 : 245;
                    textAlpha = faded ? 150 : 255;
                    break;
                case PS_FLAT:
                    fillAlpha = faded ? 36 : (activePressed ? 170 : 105);
                    strokeAlpha = faded ? 80 : (activePressed ? 240 : 120);
                    textAlpha = faded ? 150 : 245;
                    break;
                case MINIMAL_WIRE:
                    fillAlpha = faded ? 10 : (activePressed ? 95 : 18);
                    strokeAlpha = faded ? 95 : (activePressed ? 250 : 195);
                    textAlpha = faded ? 140 : 235;
                    break;
                case CLASSIC:
                default:
                    fillAlpha = faded ? 48 : (activePressed ? 150 : 72);
                    strokeAlpha = faded ? 105 : (activePressed ? 235 : 155);
                    textAlpha = faded ? 140 : (activePressed ? 255 : 215);
                    break;
            }
            // Hidden controls are drawn dimmed while editing
            float alphaScale = editMode && control.hidden ? opacity * 0.4f : opacity;
            // Example: CLASSIC idle fill 72 at opacity 0.1 gives round(7.2) = 7, raised to the
            // floor of 8. Hidden controls in edit mode use 0.4 × opacity.
            int appliedFillAlpha = Math.max(8, Math.round(fillAlpha * alphaScale));
            int appliedStrokeAlpha = Math.max(18, Math.round(strokeAlpha * alphaScale));
            int appliedTextAlpha = Math.max(24, Math.round(textAlpha * alphaScale));

            int red = Color.red(control.color);
            int green = Color.green(control.color);
            int blue = Color.blue(control.color);
            fillPaint.setColor(Color.argb(appliedFillAlpha, red, green, blue));
            strokePaint.setColor(Color.argb(appliedStrokeAlpha, red, green, blue));
            // Stroke width is set on every iteration because the shared paint keeps whatever the
            // previous control set.
            strokePaint.setStrokeWidth(stylePreset == StylePreset.MINIMAL_WIRE ? 2.8f : 3.5f);

            // A skin bitmap replaces all vector drawing for its control, including the stick knob
            // and label, and grows 7% while pressed.
            Bitmap skinBitmap = skinBitmaps.get(control.id);
            if (skinBitmap != null && !skinBitmap.isRecycled()) {
                float skinRadius = activePressed ? radius * 1.07f : radius;
                tmpRect.set(cx - skinRadius, cy - skinRadius, cx + skinRadius, cy + skinRadius);
                int bitmapAlpha = faded ? 140 : (activePressed ? 255 : 235);
                bitmapPaint.setAlpha(Math.max(25, Math.min(255, Math.round(bitmapAlpha * alphaScale))));
                canvas.drawBitmap(skinBitmap, null, tmpRect, bitmapPaint);
            } else if (control.kind == Kind.STICK) {
                drawShape(canvas, cx, cy, radius, control.shape, red, green, blue, alphaScale, fillPaint, strokePaint);
                // The knob moves up to 0.55 radius toward the stick vector. Y is subtracted
                // because positive stickY means up, while canvas Y grows downward. The knob stays
                // centred while editing.
                float knobX = cx + (editMode ? 0f : (stickX / 32767f) * (radius * 0.55f));
                float knobY = cy - (editMode ? 0f : (stickY / 32767f) * (radius * 0.55f));
                int knobAlpha = Math.max(20, Math.round((activePressed ? 210 : 125) * alphaScale));
                fillPaint.setColor(Color.argb(knobAlpha, 255, 255, 255));
                canvas.drawCircle(knobX, knobY, radius * 0.42f, fillPaint);
            } else if (control.kind == Kind.DPAD) {
                // Circle and ring shapes draw the D-pad as a plus made of two rounded bars. Other
                // shapes draw their outline with a cross inside.
                if (control.shape == ButtonShape.CIRCLE || control.shape == ButtonShape.MINIMAL_RING) {
                    float bar = radius * 0.36f;
                    tmpRect.set(cx - bar, cy - radius, cx + bar, cy + radius);
                    canvas.drawRoundRect(tmpRect, 12f, 12f, fillPaint);
                    canvas.drawRoundRect(tmpRect, 12f, 12f, strokePaint);
                    tmpRect.set(cx - radius, cy - bar, cx + radius, cy + bar);
                    canvas.drawRoundRect(tmpRect, 12f, 12f, fillPaint);
                    canvas.drawRoundRect(tmpRect, 12f, 12f, strokePaint);
                } else {
                    drawShape(canvas, cx, cy, radius, control.shape, red, green, blue, alphaScale, fillPaint, strokePaint);
                    canvas.drawLine(cx - radius * 0.52f, cy, cx + radius * 0.52f, cy, strokePaint);
                    canvas.drawLine(cx, cy - radius * 0.52f, cx, cy + radius * 0.52f, strokePaint);
                }
            } else if (control.kind == Kind.MENU) {
                drawShape(canvas, cx, cy, radius, control.shape, red, green, blue, alphaScale, fillPaint, strokePaint);
                drawGearIcon(canvas, cx, cy, radius * 0.62f, Color.argb(appliedTextAlpha, 255, 255, 255));
            } else {
                drawShape(canvas, cx, cy, radius, control.shape, red, green, blue, alphaScale, fillPaint, strokePaint);
                textPaint.setColor(Color.argb(appliedTextAlpha, 255, 255, 255));
                // Labels longer than two characters, such as BACK, get a smaller font so they fit
                // inside the radius.
                textPaint.setTextSize(control.label.length() > 2 ? radius * 0.48f : radius * 0.78f);
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                // Shifts the baseline by half of ascent plus descent, so the text is centred
                // vertically on cy.
                float textY = cy - (metrics.ascent + metrics.descent) * 0.5f;
                canvas.drawText(control.label, cx, textY, textPaint);
            }

            if (editMode) {
                // The OFF marker sits one text height below the control's bottom edge, with a
                // minimum size of 18 px.
                if (control.hidden) {
                    textPaint.setColor(Color.argb(220, 248, 113, 113));
                    textPaint.setTextSize(Math.max(18f, radius * 0.35f));
                    canvas.drawText("OFF", cx, cy + radius + textPaint.getTextSize(), textPaint);
                }
                // The selection ring is drawn 8 px outside the control radius.
                if (control == selectedControl) {
                    canvas.drawCircle(cx, cy, radius + 8f, selPaint);
                }
            }
        }
    }

    /**
     * alphaScale is the per-control alpha factor. In XBOX_NEON the glow stroke is drawn under the
     * fill and outline.
     */
    private void drawShape(Canvas canvas,
                           float cx,
                           float cy,
                           float radius,
                           ButtonShape shape,
                           int red,
                           int green,
                           int blue,
                           float alphaScale,
                           Paint fillPaint,
                           Paint strokePaint) {
        // Glow colour is set only for the preset that draws a glow pass. Example: alphaScale 1.0
        // gives alpha 70, and 0.1 gives max(12, 7) = 12.
        if (stylePreset == StylePreset.XBOX_NEON) {
            glowPaint.setColor(Color.argb(Math.max(12, Math.round(alphaScale * 70f)), red, green, blue));
        }

        switch (shape) {
            case ROUNDED_SQUARE: {
                float corner = radius * 0.36f;
                tmpRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
                if (stylePreset == StylePreset.XBOX_NEON) {
                    canvas.drawRoundRect(tmpRect, corner, corner, glowPaint);
                }
                canvas.drawRoundRect(tmpRect, corner, corner, fillPaint);
                canvas.drawRoundRect(tmpRect, corner, corner, strokePaint);
                break;
            }
            case PILL: {
                // The pill is wider than the radius (1.18) and shorter (0.76). Its corner radius
                // equals the half-height, which rounds the ends fully.
                float halfW = radius * 1.18f;
                float halfH = radius * 0.76f;
                float corner = halfH;
                tmpRect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
                if (stylePreset == StylePreset.XBOX_NEON) {
                    canvas.drawRoundRect(tmpRect, corner, corner, glowPaint);
                }
                canvas.drawRoundRect(tmpRect, corner, corner, fillPaint);
                canvas.drawRoundRect(tmpRect, corner, corner, strokePaint);
                break;
            }
            case HEXAGON: {
                tmpPath.reset();
                for (int i = 0; i < 6; i++) {
                    // Vertices start at -30° and step by 60°, so with canvas Y pointing down the
                    // hexagon has points straight up and straight down.
                    double angle = Math.toRadians(-30 + i * 60);
                    float xx = cx + (float) (Math.cos(angle) * radius);
                    float yy = cy + (float) (Math.sin(angle) * radius);
                    if (i == 0) tmpPath.moveTo(xx, yy);
                    else tmpPath.lineTo(xx, yy);
                }
                tmpPath.close();
                if (stylePreset == StylePreset.XBOX_NEON) {
                    canvas.drawPath(tmpPath, glowPaint);
                }
                canvas.drawPath(tmpPath, fillPaint);
                canvas.drawPath(tmpPath, strokePaint);
                break;
            }
            // The ring draws only an outline, so its fill alpha has no effect.
            case MINIMAL_RING:
                if (stylePreset == StylePreset.XBOX_NEON) {
                    canvas.drawCircle(cx, cy, radius, glowPaint);
                }
                canvas.drawCircle(cx, cy, radius, strokePaint);
                break;
            case CIRCLE:
            default:
                if (stylePreset == StylePreset.XBOX_NEON) {
                    canvas.drawCircle(cx, cy, radius, glowPaint);
                }
                canvas.drawCircle(cx, cy, radius, fillPaint);
                canvas.drawCircle(cx, cy, radius, strokePaint);
                break;
        }
    }

    /**
     * Builds an 8-tooth gear as one polygon with four vertices per tooth. Phases 0 and 3 lie on
     * the inner radius at ±0.14 rad, and phases 1 and 2 on the outer radius at ±0.07 rad, giving
     * tapered teeth. The hub circle, added with EVEN_ODD fill, cuts a hole in the middle.
     */
    private void drawGearIcon(Canvas canvas, float cx, float cy, float radius, int color) {
        int teeth = 8;
        float innerRadius = radius * 0.72f;
        float hubRadius = radius * 0.30f;
        tmpPath.reset();
        int vertices = teeth * 4;
        for (int i = 0; i < vertices; i++) {
            int phase = i % 4;
            float r = (phase == 1 || phase == 2) ? radius : innerRadius;
            // Integer division groups the 32 vertices into teeth. For example, i = 5 is tooth 1,
            // centred at 2π/8 = 45°.
            double a = (i / 4) * 2.0 * Math.PI / teeth;
            a += (phase == 0) ? -0.14 : (phase == 1) ? -0.07 : (phase == 2) ? 0.07 : 0.14;
            float xx = cx + (float) (Math.cos(a) * r);
            float yy = cy + (float) (Math.sin(a) * r);
            if (i == 0) tmpPath.moveTo(xx, yy);
            else tmpPath.lineTo(xx, yy);
        }
        tmpPath.close();
        gearInnerPath.reset();
        gearInnerPath.addCircle(cx, cy, hubRadius, Path.Direction.CCW);
        tmpPath.addPath(gearInnerPath);
        tmpPath.setFillType(Path.FillType.EVEN_ODD);
        gearPaint.setColor(color);
        canvas.drawPath(tmpPath, gearPaint);
    }

    /**
     * A linear scan over held pointers. A control counts as active while at least one pointer
     * still holds it.
     */
    private boolean isControlActive(Control control) {
        for (int i = 0; i < active.size(); i++) {
            if (active.valueAt(i).control == control) return true;
        }
        return false;
    }

    /**
     * Picks the nearest control whose centre lies within 1.25 × its radius of the touch. Ties keep
     * the earlier control because the comparison is strict. Play touches skip controls that are
     * not shown, while edit touches can reach hidden ones.
     */
    private Control hitTest(float x, float y, boolean editTouch) {
        float w = getWidth();
        float h = getHeight();
        Control best = null;
        float bestDist = Float.MAX_VALUE;
        for (Control control : controls) {
            if (!editTouch && !isControlShown(control)) continue;
            float cx = control.nx * w;
            float cy = control.ny * h;
            float radius = control.defaultNr * control.scale * globalScale * h;
            // Example: a 73.44 px radius accepts touches up to 91.8 px from the centre. The test
            // is circular even for pill shapes.
            float hitRadius = radius * 1.25f;
            float dist = (float) Math.hypot(x - cx, y - cy);
            if (dist <= hitRadius && dist < bestDist) {
                best = control;
                bestDist = dist;
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While editing, all touches go to layout editing and no controller state is emitted.
        if (editMode) return handleEditTouch(event);

        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = event.getX(index);
                float y = event.getY(index);
                Control control = hitTest(x, y, false);
                // Returning false for a touch that misses every control declines that pointer's
                // down event.
                if (control == null) return false;
                // When auto-hide is active, the toggle turns auto-hide off and forces the controls
                // visible, persisting both. Otherwise it flips visibility through
                // setControlsVisible. The pointer is never tracked, so nothing is emitted for its
                // later moves.
                if (control.kind == Kind.TOGGLE) {
                    if (areGamepadControlsAutoHidden()) {
                        autoHideOnGamepad = false;
                        controlsVisible = true;
                        getContext()
                                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("auto_hide_gamepad", false)
                                .putBoolean("controls_visible", true)
                                .apply();
                        invalidate();
                    } else {
                        setControlsVisible(!controlsVisible);
                    }
                    return true;
                }
                if (control.kind == Kind.MENU) {
                    clearActiveInputs();
                    if (listener != null) listener.onOpenMenu();
                    return true;
                }
                // Re-using an id replaces its entry. The new press is emitted at once so the
                // listener sees the button before any move.
                active.put(pointerId, new ActivePointer(control, x, y));
                emitState();
                invalidate();
                return true;
            }

            // Only pointers tracked in active update; others are ignored. The return value tells
            // whether any tracked pointer moved.
            case MotionEvent.ACTION_MOVE: {
                boolean changed = false;
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    ActivePointer pointer = active.get(id);
                    if (pointer == null) continue;
                    pointer.x = event.getX(i);
                    pointer.y = event.getY(i);
                    changed = true;
                }
                if (changed) {
                    emitState();
                    invalidate();
                }
                return changed;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel drops every held pointer at once and reports true even when nothing was
                // held.
                if (action == MotionEvent.ACTION_CANCEL) {
                    if (active.size() > 0) {
                        active.clear();
                        emitState();
                        invalidate();
                    }
                    return true;
                }
                // Only a tracked pointer's release emits. Untracked pointers, such as a finger
                // that hit the toggle, return false.
                if (active.get(pointerId) != null) {
                    active.remove(pointerId);
                    emitState();
                    invalidate();
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Only the first finger of a gesture can select and drag a control. A down event on empty
     * space keeps the current selection. Every event is consumed so nothing reaches the game while
     * editing.
     */
    private boolean handleEditTouch(MotionEvent event) {
        // Width and height are floored at 1 so the position division below never divides by zero.
        float w = Math.max(1f, getWidth());
        float h = Math.max(1f, getHeight());
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX(index);
                float y = event.getY(index);
                Control hit = hitTest(x, y, true);
                if (hit != null) {
                    selectedControl = hit;
                    dragPointerId = pointerId;
                    // Example: a control centre at 500 px touched at x = 520 stores an offset of
                    // -20, so dragging to 620 puts the centre at 600.
                    dragOffsetX = selectedControl.nx * w - x;
                    dragOffsetY = selectedControl.ny * h - y;
                    notifySelection();
                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (selectedControl != null && dragPointerId != -1) {
                    // The drag pointer's index can change as other fingers come and go, so it is
                    // looked up by id on every move.
                    int srcIndex = event.findPointerIndex(dragPointerId);
                    if (srcIndex >= 0) {
                        float nx = clamp((event.getX(srcIndex) + dragOffsetX) / w, MIN_POS, MAX_POS);
                        float ny = clamp((event.getY(srcIndex) + dragOffsetY) / h, MIN_POS, MAX_POS);
                        selectedControl.nx = nx;
                        selectedControl.ny = ny;
                        invalidate();
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Lifting the dragging finger ends the drag; other fingers lifting leave it
                // running.
                if (pointerId == dragPointerId) dragPointerId = -1;
                if (action == MotionEvent.ACTION_CANCEL) dragPointerId = -1;
                return true;
            }
        }
        return true;
    }

    /**
     * Rebuilds the whole state from the currently held pointers on each call rather than applying
     * changes step by step. It then stores it as the last state and hands the same analog buffer
     * to the listener.
     */
    private void emitState() {
        float w = Math.max(1f, getWidth());
        float h = Math.max(1f, getHeight());
        // The analog buffer is cleared first, so only buttons held right now report 0xFF.
        for (int i = 0; i < analogBuf.length; i++) analogBuf[i] = 0;
        int buttons = 0;
        short sx = 0;
        short sy = 0;

        for (int i = 0; i < active.size(); i++) {
            ActivePointer pointer = active.valueAt(i);
            Control control = pointer.control;
            float cx = control.nx * w;
            float cy = control.ny * h;
            // The radius is floored at 1 px, so the stick's division by radius cannot divide by
            // zero.
            float radius = Math.max(1f, control.defaultNr * control.scale * globalScale * h);

            if (control.kind == Kind.STICK) {
                // Offsets are expressed in radii. Example: a finger 40 px right of the centre of a
                // 80 px stick gives nxv = 0.5.
                float nxv = (pointer.x - cx) / radius;
                float nyv = (pointer.y - cy) / radius;
                float mag = (float) Math.hypot(nxv, nyv);
                if (mag > 1f) {
                    nxv /= mag;
                    nyv /= mag;
                }
                // Stick dead zone is 14% of the radius. Past the rim the vector is normalised to
                // length 1, so axes stay in -32767..32767 and never reach -32768. Example: a
                // finger 0.5 radius to the right gives sx = round(0.5 * 32767) = 16384, sy = 0.
                // Inside the dead zone the axes are centred, so a later pointer there overwrites
                // an earlier one's axes too.
                sx = 0;
                sy = 0;
                if (mag >= 0.14f) {
                    sx = (short) Math.max(-32767, Math.min(32767, Math.round(nxv * 32767f)));
                    sy = (short) Math.max(-32767, Math.min(32767, Math.round(-nyv * 32767f)));
                }
            } else if (control.kind == Kind.DPAD) {
                float vx = pointer.x - cx;
                float vy = pointer.y - cy;
                // The D-pad ignores moves within 22% of its radius of the centre. Example: at
                // radius 77 px, offsets up to about 16.9 px press nothing.
                float deadZone = radius * 0.22f;
                if (Math.abs(vx) > deadZone || Math.abs(vy) > deadZone) {
                    // D-pad bits: up 1, down 2, left 4, right 8
                    if (Math.abs(vx) > Math.abs(vy)) {
                        buttons |= vx < 0f ? 4 : 8;
                    } else {
                        buttons |= vy < 0f ? 1 : 2;
                    }
                }
            } else if (control.kind == Kind.BTN) {
                // Example: START has bit 4, adding 16 to the mask. A button with both a bit and an
                // analog index would set both.
                if (control.btnBit >= 0) buttons |= (1 << control.btnBit);
                if (control.analogIdx >= 0 && control.analogIdx < analogBuf.length) {
                    analogBuf[control.analogIdx] = (byte) 0xFF;
                }
            }
        }

        // These fields are updated before the callback, so clearActiveInputs and onDraw see the
        // state just sent.
        lastButtons = buttons;
        stickX = sx;
        stickY = sy;
        if (listener != null) {
            // analogBuf is the view's own array, reused and overwritten on every emit, so a
            // listener that keeps it sees later values change.
            listener.onTouchPadState(buttons, analogBuf, sx, sy);
        }
    }
}
