/*
 * Imports touch-control skin packs (a ZIP archive, a JSON or .icp layout, or a .cfg overlay file)
 * into an ImportedLayout, and installs the pack's sprites under the app's files directory.
 * importFromStream picks a parser from the name and content. For ZIP input, parseZipPack extracts
 * the entries into a staging directory and hands the chosen layout to parseJsonOrIcp or
 * parseRetroArchCfg. Every parser turns foreign control names into internal ids through
 * mapControlToken. After a successful parse, the active directory is wiped and refilled with the
 * referenced sprites plus a manifest.json, which getActiveSkinName and loadActiveBitmaps later
 * read back. The staging directory is a single fixed path that is deleted before and after each
 * import, so two overlapping imports would delete each other's files.
 */
package com.syrivik.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class TouchSkinManager {

    private static final String SKIN_DIR_NAME = "touch_skins";
    private static final String ACTIVE_SUBDIR = "active";
    private static final String MANIFEST_FILE = "manifest.json";

    /**
     * Counts every entry, including directories and skipped entries, so an archive of many tiny
     * entries still stops at this limit.
     */
    private static final int MAX_ZIP_ENTRIES = 128;
    /**
     * Per-entry extracted size limit (4 MiB). It is checked while streaming, so an oversized entry
     * aborts partway through its copy.
     */
    private static final long MAX_ENTRY_BYTES = 4L * 1024 * 1024;
    /**
     * Byte limit (2 MiB) for every text read through readBoundedBytes: raw non-ZIP input,
     * extracted layout files and the manifest.
     */
    private static final int MAX_CFG_BYTES = 2 * 1024 * 1024;
    /**
     * Target longest side for decoded sprites; decodeSampledBitmap halves the resolution in powers
     * of two until both sides fit.
     */
    private static final int MAX_SPRITE_DIM = 512;

    private TouchSkinManager() {}

    /**
     * Parser result. NaN floats and null references mean the pack did not specify that value,
     * which lets a consumer tell "unset" apart from a real value.
     */
    static final class ImportedLayout {
        String sourceFormat = "";
        String packName = "";
        TouchOverlayView.StylePreset preset = null;
        float opacity = Float.NaN;
        float globalScale = Float.NaN;
        /**
         * Keyed by normalized id from mapControlToken, such as "A", "DPAD" or "L". A later spec
         * for the same id replaces the earlier one, except in parseWinlatorIcp, which merges into
         * the existing spec.
         */
        final Map<String, ControlSpec> controls = new HashMap<>();
        /**
         * Incremented when a control gets a bitmap name. The JSON path counts as soon as the
         * reference resolves in the ZIP index, while the .cfg path also requires the extracted
         * file to exist.
         */
        int spriteCount = 0;
    }

    /**
     * Per-control overrides, with the same NaN/null-means-unset rule. The .icp and .cfg parsers
     * store only normalized coordinates. bitmapFile is a flattened file name inside staging, and
     * later inside the active directory.
     */
    static final class ControlSpec {
        float nx = Float.NaN;
        float ny = Float.NaN;
        float scale = Float.NaN;
        TouchOverlayView.ButtonShape shape = null;
        Boolean hidden = null;
        Integer color = null;
        String bitmapFile = null;
    }

    /**
     * Resolves to files/touch_skins/active. The directory may not exist; readers check for the
     * manifest file instead.
     */
    static File getActiveSkinDir(Context context) {
        return new File(new File(context.getFilesDir(), SKIN_DIR_NAME), ACTIVE_SUBDIR);
    }

    /**
     * Returns null when the manifest is missing, unreadable, larger than the text limit or not
     * valid JSON, or when its name is empty.
     */
    static String getActiveSkinName(Context context) {
        File manifest = new File(getActiveSkinDir(context), MANIFEST_FILE);
        if (!manifest.isFile()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(readFileText(manifest));
            String name = root.optString("name", "");
            return name.isEmpty() ? null : name;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The manifest's "bitmaps" object maps control id to file name. Any exception ends the loop,
     * and the bitmaps decoded up to that point are still returned.
     */
    static Map<String, Bitmap> loadActiveBitmaps(Context context) {
        Map<String, Bitmap> out = new HashMap<>();
        File dir = getActiveSkinDir(context);
        File manifest = new File(dir, MANIFEST_FILE);
        if (!manifest.isFile()) {
            return out;
        }
        try {
            JSONObject root = new JSONObject(readFileText(manifest));
            JSONObject bitmaps = root.optJSONObject("bitmaps");
            if (bitmaps == null) {
                return out;
            }
            Iterator<String> keys = bitmaps.keys();
            while (keys.hasNext()) {
                String controlId = keys.next();
                // Re-sanitizing turns path separators into underscores, so the name resolves to a
                // file directly inside dir. A name that sanitizes to empty is skipped.
                String fileName = sanitizeFileName(bitmaps.optString(controlId, ""));
                if (fileName.isEmpty()) {
                    continue;
                }
                File file = new File(dir, fileName);
                if (!file.isFile()) {
                    continue;
                }
                Bitmap bitmap = decodeSampledBitmap(file);
                if (bitmap != null) {
                    out.put(controlId, bitmap);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    static void clearActiveSkin(Context context) {
        deleteRecursive(getActiveSkinDir(context));
    }

    /**
     * A missing or unreadable folder yields an empty list, because listFiles then returns null.
     * Extensions are matched case-insensitively.
     */
    static List<File> findLocalSkinFiles() {
        List<File> out = new ArrayList<>();
        File dir = new File(Environment.getExternalStorageDirectory(), "GenmaOnimusha/skins");
        File[] files = dir.listFiles();
        if (files == null) {
            return out;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            String name = file.getName().toLowerCase(Locale.US);
            if (name.endsWith(".zip") || name.endsWith(".cfg")
                || name.endsWith(".icp") || name.endsWith(".json")) {
                out.add(file);
            }
        }
        return out;
    }

    /**
     * The file's own name decides which parser runs; try-with-resources closes the stream whether
     * the import succeeds or fails.
     */
    static ImportedLayout importFromFile(Context context, File source) throws IOException {
        try (FileInputStream in = new FileInputStream(source)) {
            return importFromStream(context, source.getName(), in);
        }
    }

    /**
     * The provider's display name decides the parser, so a ZIP picked under a name without ".zip"
     * is read as text. openInputStream returning null becomes an IOException.
     */
    static ImportedLayout importFromUri(Context context, Uri uri) throws IOException {
        String displayName = queryDisplayName(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open selected file");
            }
            return importFromStream(context, displayName, in);
        }
    }

    /**
     * Parse first, then install. Any parse error, or a pack with no mappable controls, throws
     * before the active directory is deleted, so the previous skin stays in place.
     */
    static ImportedLayout importFromStream(
        Context context,
        String displayName,
        InputStream input
    ) throws IOException {
        // A missing or blank name falls back to "pack.json", so a nameless stream is treated as
        // text (JSON or .cfg), never as a ZIP.
        String name = displayName == null || displayName.trim().isEmpty()
            ? "pack.json" : displayName.trim();
        String lower = name.toLowerCase(Locale.US);
        // Fixed staging path shared by every import; it is cleared first so leftovers from a
        // crashed import cannot be picked up as sprites.
        File staging = new File(new File(context.getFilesDir(), SKIN_DIR_NAME), "staging");
        deleteRecursive(staging);
        //noinspection ResultOfMethodCallIgnored
        staging.mkdirs();
        try {
            ImportedLayout parsed;
            if (lower.endsWith(".zip")) {
                parsed = parseZipPack(input, staging, name);
            } else {
                // Content sniffing, not the extension, decides between JSON and .cfg for plain
                // files. Passing null refs means standalone files never get sprites.
                String text = new String(readBoundedBytes(input, MAX_CFG_BYTES), StandardCharsets.UTF_8);
                if (looksLikeJson(text)) {
                    parsed = parseJsonOrIcp(text, name, null);
                } else {
                    parsed = parseRetroArchCfg(text, name, null, staging);
                }
            }
            // Also catches a layout whose names all failed to map, for example a JSON "controls"
            // object whose keys are all unknown.
            if (parsed.controls.isEmpty()) {
                throw new IOException("No mappable touch controls found in '" + name + "'");
            }

            File activeDir = getActiveSkinDir(context);
            // Deleting first removes sprites of the previous skin that the new manifest would not
            // list.
            deleteRecursive(activeDir);
            //noinspection ResultOfMethodCallIgnored
            activeDir.mkdirs();
            JSONObject manifest = new JSONObject();
            manifest.put("name", parsed.packName);
            manifest.put("format", parsed.sourceFormat);
            JSONObject bitmaps = new JSONObject();
            // Only controls whose bitmap exists in staging are copied. The manifest records
            // control id to the same flat file name, which is the pairing loadActiveBitmaps reads
            // back.
            for (Map.Entry<String, ControlSpec> entry : parsed.controls.entrySet()) {
                String fileName = entry.getValue().bitmapFile;
                if (fileName == null || fileName.isEmpty()) {
                    continue;
                }
                File src = new File(staging, fileName);
                if (!src.isFile()) {
                    continue;
                }
                copyFile(src, new File(activeDir, fileName));
                bitmaps.put(entry.getKey(), fileName);
            }
            manifest.put("bitmaps", bitmaps);
            writeFileText(new File(activeDir, MANIFEST_FILE), manifest.toString(2));
            return parsed;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage() == null ? "Invalid skin pack" : e.getMessage(), e);
        } finally {
            // Runs on success and failure. After a successful return, the layout's bitmapFile
            // names refer only to the copies in the active directory.
            deleteRecursive(staging);
        }
    }

    static void exportToUri(Context context, Uri uri, String json) throws IOException {
        // Mode "wt" truncates the destination, so a shorter export does not leave stale trailing
        // bytes from an older file.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) {
                throw new IOException("Cannot write destination file");
            }
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /**
     * Extracts each accepted entry into staging under a flattened name and builds a lowercase
     * lookup index for image references. It then parses one layout file, preferring JSON/.icp over
     * .cfg.
     */
    private static ImportedLayout parseZipPack(
        InputStream input,
        File staging,
        String packName
    ) throws Exception {
        Map<String, String> fileMap = new HashMap<>();
        List<String> cfgNames = new ArrayList<>();
        List<String> jsonNames = new ArrayList<>();
        byte[] buffer = new byte[8192];
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Incremented before the directory check, so directory entries count toward the
                // limit too.
                if (++entries > MAX_ZIP_ENTRIES) {
                    throw new IOException("ZIP archive exceeds maximum entry limit (" + MAX_ZIP_ENTRIES + ")");
                }
                if (entry.isDirectory()) {
                    continue;
                }
                String rawName = entry.getName().replace('\\', '/');
                // An absolute name, or a name containing ".." anywhere (even "a..b.png"), fails
                // the whole import rather than just skipping the entry.
                if (rawName.startsWith("/") || rawName.contains("..")) {
                    throw new IOException("Unsafe path in ZIP: " + rawName);
                }
                String lower = rawName.toLowerCase(Locale.US);
                // Entries under a "__macosx/" folder are neither extracted nor indexed.
                if (lower.startsWith("__macosx/")) {
                    continue;
                }
                // For example, "skins/A b.png" becomes "skins_A_b.png". Two entries that flatten
                // to the same name overwrite each other's extracted file.
                String flatName = flattenSafeZipName(rawName);
                File outFile = new File(staging, flatName);
                long total = 0;
                try (FileOutputStream out = new FileOutputStream(outFile)) {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        total += read;
                        if (total > MAX_ENTRY_BYTES) {
                            throw new IOException("ZIP entry too large: " + rawName);
                        }
                        out.write(buffer, 0, read);
                    }
                }
                // Each entry gets two index keys: its full lowercased path and its bare lowercased
                // base name. putIfAbsent keeps the first entry for a repeated base name, so later
                // duplicates can only be found by full path.
                String baseName = new File(rawName).getName().toLowerCase(Locale.US);
                fileMap.put(lower, flatName);
                fileMap.putIfAbsent(baseName, flatName);
                if (baseName.endsWith(".json") || baseName.endsWith(".icp")) {
                    jsonNames.add(flatName);
                } else if (baseName.endsWith(".cfg")) {
                    cfgNames.add(flatName);
                }
            }
        }
        // The match uses the flattened name, so "mylayout.json" also wins. Without such a match,
        // the first JSON/.icp entry in archive order is used.
        if (!jsonNames.isEmpty()) {
            String best = jsonNames.get(0);
            for (String candidate : jsonNames) {
                if (candidate.endsWith("layout.json") || candidate.endsWith("skin.json")) {
                    best = candidate;
                    break;
                }
            }
            File json = new File(staging, best);
            return parseJsonOrIcp(readFileText(json), packName, fileMap);
        }
        // Only the first .cfg in archive order is parsed; any others are only available as
        // extracted files.
        if (!cfgNames.isEmpty()) {
            String cfgName = cfgNames.get(0);
            File cfg = new File(staging, cfgName);
            return parseRetroArchCfg(readFileText(cfg), packName, fileMap, staging);
        }
        throw new IOException("ZIP pack contains neither .json/.icp nor RetroArch .cfg");
    }

    /**
     * An object with an "elements" key goes to the .icp parser, which receives no refs, so .icp
     * layouts inside a ZIP get no sprites. Otherwise the object is read as this app's own schema.
     */
    private static ImportedLayout parseJsonOrIcp(
        String text,
        String packName,
        Map<String, String> refs
    ) throws Exception {
        JSONObject root = new JSONObject(text);
        if (root.has("elements")) {
            return parseWinlatorIcp(root, packName);
        }
        ImportedLayout out = new ImportedLayout();
        out.sourceFormat = "Genma JSON";
        // The default name is the pack's file name minus its extension, for example "Neon.zip"
        // becomes "Neon".
        out.packName = root.optString("name", stripExt(packName));
        // Each has() guard leaves an absent field at its unset value (NaN or null) instead of
        // writing the optDouble default.
        if (root.has("preset")) {
            out.preset = TouchOverlayView.parseStylePreset(root.optString("preset", ""));
        }
        if (root.has("opacity")) {
            out.opacity = (float) root.optDouble("opacity", 1.0);
        }
        if (root.has("globalScale")) {
            out.globalScale = (float) root.optDouble("globalScale", 1.0);
        }
        JSONObject controls = root.optJSONObject("controls");
        if (controls == null) {
            return out;
        }
        Iterator<String> keys = controls.keys();
        while (keys.hasNext()) {
            String rawId = keys.next();
            // Unknown control names are dropped silently. Two keys that map to the same id, such
            // as "A" and "cross", end with whichever the key iterator yields last.
            String normalizedId = mapControlToken(rawId);
            if (normalizedId == null) {
                continue;
            }
            JSONObject spec = controls.optJSONObject(rawId);
            if (spec == null) {
                continue;
            }
            ControlSpec cs = new ControlSpec();
            // A present but non-numeric value still ends up NaN, that is, unset.
            if (spec.has("x")) cs.nx = (float) spec.optDouble("x", Double.NaN);
            if (spec.has("y")) cs.ny = (float) spec.optDouble("y", Double.NaN);
            if (spec.has("scale")) cs.scale = (float) spec.optDouble("scale", Double.NaN);
            // optBoolean yields false for a value that is neither a boolean nor a "true"/"false"
            // string.
            if (spec.has("hidden")) cs.hidden = spec.optBoolean("hidden");
            if (spec.has("shape")) {
                cs.shape = TouchOverlayView.parseButtonShape(spec.optString("shape", ""));
            }
            if (spec.has("color")) {
                // An unparseable color becomes null, the same as leaving the color out.
                cs.color = parseHexColorOrNull(spec.optString("color", ""));
            }
            // Image references resolve only for ZIP imports, where refs holds the extracted-file
            // index. A reference that does not resolve leaves the control without a sprite.
            if (spec.has("image") && refs != null) {
                String imageRef = resolveZipRef(refs, spec.optString("image", ""));
                if (imageRef != null) {
                    cs.bitmapFile = imageRef;
                    out.spriteCount++;
                }
            }
            out.controls.put(normalizedId, cs);
        }
        return out;
    }

    /**
     * Each element's control id comes from its type first, then its text label, then its first
     * binding that maps to a control.
     */
    private static ImportedLayout parseWinlatorIcp(JSONObject root, String packName) {
        ImportedLayout out = new ImportedLayout();
        out.sourceFormat = "Winlator .icp";
        out.packName = root.optString("name", stripExt(packName));
        JSONArray elements = root.optJSONArray("elements");
        if (elements == null) {
            return out;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) {
                continue;
            }
            String type = element.optString("type", "BUTTON").toUpperCase(Locale.US);
            String controlId;
            // Every STICK element maps to "L" and every D-pad type maps to "DPAD", whatever its
            // label says.
            if ("STICK".equals(type)) {
                controlId = "L";
            } else if ("D_PAD".equals(type) || "DPAD".equals(type)) {
                controlId = "DPAD";
            } else {
                controlId = mapControlToken(element.optString("text", ""));
                if (controlId == null) {
                    JSONArray bindings = element.optJSONArray("bindings");
                    if (bindings != null) {
                        for (int b = 0; b < bindings.length(); b++) {
                            String mapped = mapWinlatorBinding(bindings.optString(b, ""));
                            if (mapped != null) {
                                controlId = mapped;
                                break;
                            }
                        }
                    }
                }
            }
            if (controlId == null) {
                continue;
            }
            // Elements resolving to the same id merge. A later element overwrites only the fields
            // it supplies with valid values.
            ControlSpec cs = out.controls.containsKey(controlId)
                ? out.controls.get(controlId) : new ControlSpec();
            double x = element.optDouble("x", Double.NaN);
            double y = element.optDouble("y", Double.NaN);
            // Coordinates outside [0, 1] are ignored, keeping any earlier value or NaN. For
            // example, x = 1.2 leaves nx unchanged.
            if (!Double.isNaN(x) && x >= 0.0 && x <= 1.0) {
                cs.nx = (float) x;
            }
            if (!Double.isNaN(y) && y >= 0.0 && y <= 1.0) {
                cs.ny = (float) y;
            }
            double scale = element.optDouble("scale", Double.NaN);
            // Scales of 0.1 or below are ignored as unusable.
            if (!Double.isNaN(scale) && scale > 0.1) {
                cs.scale = (float) scale;
            }
            // Unrecognized shape names leave the existing shape (or null) untouched.
            String shape = element.optString("shape", "").toUpperCase(Locale.US);
            if ("CIRCLE".equals(shape)) {
                cs.shape = TouchOverlayView.ButtonShape.CIRCLE;
            } else if ("ROUND_RECT".equals(shape)) {
                cs.shape = TouchOverlayView.ButtonShape.ROUNDED_SQUARE;
            } else if ("RECTANGLE".equals(shape)) {
                cs.shape = TouchOverlayView.ButtonShape.PILL;
            }
            out.controls.put(controlId, cs);
        }
        return out;
    }

    /**
     * Parses key=value lines and reads only overlay index 0, turning each desc line into a
     * ControlSpec. Direction descs are gathered and merged into a single DPAD control at the end.
     */
    private static ImportedLayout parseRetroArchCfg(
        String cfgText,
        String sourceName,
        Map<String, String> refs,
        File extractDir
    ) {
        ImportedLayout out = new ImportedLayout();
        out.sourceFormat = "RetroArch .cfg";
        out.packName = stripExt(sourceName);

        Map<String, String> cfg = new HashMap<>();
        // Splitting on "\n" works for CRLF files too, because trim() removes the trailing "\r".
        for (String rawLine : cfgText.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            // A line without '=', or one starting with '=', has no key and is skipped.
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = line.substring(eq + 1).trim();
            // Strips one pair of surrounding quotes. A lone '"' has length 1 and is kept as is.
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            // When a key repeats, the later line overrides the earlier one.
            cfg.put(key, value);
        }

        boolean normalized = parseBool(cfg.get("overlay0_normalized"), true);
        int descCount = parseIntSafe(cfg.get("overlay0_descs"), 0);
        // When the desc count is absent or not positive, it is inferred from the highest index
        // present among desc0 to desc63. For example, desc0 and desc3 give 4, and the gaps are
        // skipped by the null check below.
        if (descCount <= 0) {
            for (int i = 0; i < 64; i++) {
                if (cfg.containsKey("overlay0_desc" + i)) {
                    descCount = i + 1;
                }
            }
        }

        List<float[]> dpadRects = new ArrayList<>();
        String dirBitmap = null;
        for (int i = 0; i < descCount; i++) {
            String key = "overlay0_desc" + i;
            String line = cfg.get(key);
            if (line == null || line.isEmpty()) {
                continue;
            }
            // A per-desc "_normalized" key overrides the overlay-wide flag; an unparseable value
            // falls back to that flag.
            boolean itemNormalized = cfg.containsKey(key + "_normalized")
                ? parseBool(cfg.get(key + "_normalized"), normalized)
                : normalized;
            // Expects at least "button,x,y,shape,w,h"; shorter lines are skipped.
            String[] parts = line.split(",");
            if (parts.length < 6) {
                continue;
            }
            String buttonToken = parts[0].trim();
            float x = parseFloatSafe(parts[1].trim(), Float.NaN);
            float y = parseFloatSafe(parts[2].trim(), Float.NaN);
            String shapeToken = parts[3].trim().toLowerCase(Locale.US);
            float w = parseFloatSafe(parts[4].trim(), Float.NaN);
            float h = parseFloatSafe(parts[5].trim(), Float.NaN);
            // Descs in non-normalized coordinates are skipped entirely. Only normalized positions
            // are stored.
            if (!itemNormalized || Float.isNaN(x) || Float.isNaN(y)) {
                continue;
            }
            String imageToken = cfg.get(key + "_overlay");
            String imageRef = refs == null || imageToken == null
                ? null : resolveZipRef(refs, imageToken);
            // A combined token such as "a|b" keeps only the part before '|'.
            int modifier = buttonToken.indexOf('|');
            if (modifier >= 0) {
                buttonToken = buttonToken.substring(0, modifier).trim();
            }
            String token = buttonToken.toLowerCase(Locale.US);
            // Missing sizes default to 0.05 so the D-pad extent below can still be computed. Only
            // the first direction's image becomes the D-pad sprite.
            if ("up".equals(token) || "down".equals(token)
                || "left".equals(token) || "right".equals(token)
                || "dpad".equals(token) || "d-pad".equals(token)) {
                if (Float.isNaN(w)) w = 0.05f;
                if (Float.isNaN(h)) h = 0.05f;
                dpadRects.add(new float[]{x, y, w, h});
                if (dirBitmap == null) {
                    dirBitmap = imageRef;
                }
                continue;
            }
            String mapped = mapControlToken(buttonToken);
            if (mapped == null) {
                continue;
            }
            ControlSpec spec = new ControlSpec();
            spec.nx = x;
            spec.ny = y;
            // Scale comes from height. For example, h = 0.102 gives 0.102 / 0.068 = 1.5 before
            // clamping to the overlay's limits. Heights outside (0.01, 0.35] leave the scale
            // unset.
            if (!Float.isNaN(h) && h > 0.01f && h <= 0.35f) {
                spec.scale = Math.max(TouchOverlayView.MIN_BTN_SCALE, Math.min(TouchOverlayView.MAX_BTN_SCALE, h / 0.068f));
            }
            // A rect more than 1.35 times wider than tall becomes a PILL, otherwise a
            // ROUNDED_SQUARE; for example, w = 0.2 and h = 0.1 gives 0.2 > 0.135, so PILL. Every
            // non-rect shape token becomes CIRCLE.
            if ("rect".equals(shapeToken)) {
                spec.shape = (!Float.isNaN(w) && !Float.isNaN(h) && w > h * 1.35f)
                    ? TouchOverlayView.ButtonShape.PILL
                    : TouchOverlayView.ButtonShape.ROUNDED_SQUARE;
            } else {
                spec.shape = TouchOverlayView.ButtonShape.CIRCLE;
            }
            // The sprite is kept only if the extracted file exists, so spriteCount matches the
            // files that can actually be copied.
            if (imageRef != null && new File(extractDir, imageRef).isFile()) {
                spec.bitmapFile = imageRef;
                out.spriteCount++;
            }
            out.controls.put(mapped, spec);
        }
        // No D-pad is synthesized when some desc already mapped straight to DPAD, for example the
        // token "D_PAD".
        if (!dpadRects.isEmpty() && !out.controls.containsKey("DPAD")) {
            float minX = 1f;
            float minY = 1f;
            float maxX = 0f;
            float maxY = 0f;
            float centerX = 0f;
            float centerY = 0f;
            // The center is the mean of the direction centers. Extents treat w and h as half-sizes
            // (x ± w). Starting min at 1 and max at 0 keeps the extent within what the pads
            // actually cover.
            for (float[] rect : dpadRects) {
                centerX += rect[0];
                centerY += rect[1];
                minX = Math.min(minX, rect[0] - rect[2]);
                maxX = Math.max(maxX, rect[0] + rect[2]);
                minY = Math.min(minY, rect[1] - rect[3]);
                maxY = Math.max(maxY, rect[1] + rect[3]);
            }
            ControlSpec dpad = new ControlSpec();
            dpad.nx = centerX / dpadRects.size();
            dpad.ny = centerY / dpadRects.size();
            // Size is derived from the vertical extent of the direction pads only.
            float radius = Math.max(0.08f, maxY - minY) * 0.5f;
            // For example, up at y = 0.6 and down at y = 0.8, each with h = 0.05, give an extent
            // of 0.85 − 0.55 = 0.3. That makes radius 0.15 and scale 0.15 / 0.105 ≈ 1.43, which
            // lies inside the clamp to 1.6. An extent under 0.08 is raised to 0.08.
            dpad.scale = Math.max(TouchOverlayView.MIN_BTN_SCALE, Math.min(1.6f, radius / 0.105f));
            if (dirBitmap != null && new File(extractDir, dirBitmap).isFile()) {
                dpad.bitmapFile = dirBitmap;
                out.spriteCount++;
            }
            out.controls.put("DPAD", dpad);
        }
        return out;
    }

    /**
     * Case-insensitive alias table from external names to internal ids, for example "triangle"
     * gives "Y" and "select" gives "BACK". Every caller treats null as "skip this control".
     */
    private static String mapControlToken(String raw) {
        if (raw == null) {
            return null;
        }
        String t = raw.trim().toUpperCase(Locale.US);
        switch (t) {
            case "A":
            case "CROSS":
            case "SOUTH":
                return "A";
            case "B":
            case "CIRCLE":
            case "EAST":
                return "B";
            case "X":
            case "SQUARE":
            case "WEST":
                return "X";
            case "Y":
            case "TRIANGLE":
            case "NORTH":
                return "Y";
            case "D_PAD":
            case "D-PAD":
            case "DPAD":
                return "DPAD";
            case "L":
            case "L_X_PLUS":
            case "STICK":
            case "LEFT_STICK":
            case "ANALOG_LEFT":
                return "L";
            case "START":
            case "OPTIONS":
                return "START";
            case "BACK":
            case "SHARE":
            case "SELECT":
                return "BACK";
            case "MENU":
            case "MENU_TOGGLE":
            case "CFG":
            case "SETTINGS":
                return "MENU";
            case "PAD":
            case "TOGGLE":
                return "PAD";
            case "R1":
            case "RB":
            case "BLACK":
                return "RB";
            case "L1":
            case "LB":
            case "WHITE":
                return "LB";
            case "R2":
            case "RT":
                return "RT";
            case "L2":
            case "LT":
                return "LT";
            default:
                return null;
        }
    }

    /**
     * Bindings with the GAMEPAD_BUTTON_ prefix are mapped by their suffix, so "GAMEPAD_BUTTON_L1"
     * gives "LB". A fixed set of keyboard keys maps to buttons, and anything else falls back to
     * the control-name aliases.
     */
    private static String mapWinlatorBinding(String raw) {
        if (raw == null) {
            return null;
        }
        String t = raw.trim().toUpperCase(Locale.US);
        if ("NONE".equals(t) || t.isEmpty()) {
            return null;
        }
        if (t.startsWith("GAMEPAD_BUTTON_")) {
            return mapControlToken(t.substring("GAMEPAD_BUTTON_".length()));
        }
        if ("KEY_SPACE".equals(t) || "KEY_ENTER".equals(t) || "KEY_RETURN".equals(t) || "KEY_Z".equals(t)) {
            return "A";
        }
        if ("KEY_X".equals(t) || "KEY_SHIFT_L".equals(t)) {
            return "X";
        }
        if ("KEY_C".equals(t) || "KEY_E".equals(t)) {
            return "Y";
        }
        if ("KEY_BACKSPACE".equals(t) || "KEY_Q".equals(t)) {
            return "B";
        }
        if ("KEY_ESC".equals(t) || "KEY_P".equals(t)) {
            return "START";
        }
        if ("KEY_TAB".equals(t) || "KEY_M".equals(t)) {
            return "BACK";
        }
        if ("KEY_F".equals(t) || "KEY_L".equals(t)) {
            return "LB";
        }
        if ("KEY_R".equals(t)) {
            return "RB";
        }
        return mapControlToken(t);
    }

    /**
     * Normalizes the reference the way the index was built: lowercased, forward slashes, leading
     * "./" dropped. It tries the full path first, then the base name, so "./Img\A.PNG" tries
     * "img/a.png" and then "a.png". Returns the flat staging name, or null.
     */
    private static String resolveZipRef(Map<String, String> refs, String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.trim().replace('\\', '/').toLowerCase(Locale.US);
        if (key.startsWith("./")) {
            key = key.substring(2);
        }
        if (refs.containsKey(key)) {
            return refs.get(key);
        }
        String baseName = new File(key).getName();
        return refs.get(baseName);
    }

    private static String flattenSafeZipName(String entryName) {
        return sanitizeFileName(entryName.replace('/', '_').replace('\\', '_'));
    }

    /**
     * Every character other than a letter, digit, '.', '_' or '-' becomes '_'. isLetterOrDigit
     * also accepts non-ASCII letters. Null input, or a result starting with "..", yields "" and
     * callers skip it.
     */
    private static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        String result = out.toString();
        if (result.equals(".") || result.equals("..") || result.startsWith("..")) {
            return "";
        }
        return result;
    }

    /**
     * The bounds-only pass reads just the header, so non-images give non-positive sizes and return
     * null. For example, 1500×800 needs sample 4, because 1500/2 = 750 is still above 512 and
     * 1500/4 = 375 fits.
     */
    private static Bitmap decodeSampledBitmap(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (bounds.outWidth / sample > MAX_SPRITE_DIM
            || bounds.outHeight / sample > MAX_SPRITE_DIM) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getPath(), decode);
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and some color names; anything it
     * rejects becomes null, meaning no color.
     */
    private static Integer parseHexColorOrNull(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            return Color.parseColor(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Only the first non-whitespace character decides. Empty or all-whitespace text returns false
     * and goes to the .cfg parser.
     */
    private static boolean looksLikeJson(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isWhitespace(ch)) {
                continue;
            }
            return ch == '{' || ch == '[';
        }
        return false;
    }

    /**
     * Recognizes true/1/yes and false/0/no, case-insensitively; any other value returns the
     * fallback.
     */
    private static boolean parseBool(String raw, boolean fallback) {
        if (raw == null) {
            return fallback;
        }
        String t = raw.trim().toLowerCase(Locale.US);
        if ("true".equals(t) || "1".equals(t) || "yes".equals(t)) {
            return true;
        }
        if ("false".equals(t) || "0".equals(t) || "no".equals(t)) {
            return false;
        }
        return fallback;
    }

    private static int parseIntSafe(String raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static float parseFloatSafe(String raw, float fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * When there is no dot, or only a leading dot, the name is returned unchanged, so ".cfg" stays
     * ".cfg". "pack.v2.zip" becomes "pack.v2".
     */
    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return name;
        }
        return name.substring(0, dot);
    }

    /**
     * File.getName strips any path parts from the provider's name. If the query fails or returns
     * nothing, the URI's last segment is used, and then "pack.json".
     */
    private static String queryDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
            uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception ignored) {
        }
        String seg = uri.getLastPathSegment();
        return seg == null ? "pack.json" : new File(seg).getName();
    }

    /**
     * Reads until end of stream. The running total is checked before writing, so input of exactly
     * maxBytes passes and one byte more throws.
     */
    private static byte[] readBoundedBytes(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) > 0) {
            total += read;
            if (total > maxBytes) {
                throw new IOException("Config file too large");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Applies the same text size limit to files on disk, including the manifest.
     */
    private static String readFileText(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return new String(readBoundedBytes(in, MAX_CFG_BYTES), StandardCharsets.UTF_8);
        }
    }

    private static void writeFileText(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        byte[] buffer = new byte[8192];
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Depth-first: children go before their parent, because File.delete removes only empty
     * directories. Deletion failures are ignored.
     */
    private static void deleteRecursive(File fileOrDir) {
        if (fileOrDir == null || !fileOrDir.exists()) {
            return;
        }
        File[] children = fileOrDir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        fileOrDir.delete();
    }
}
