/*
 * Writes each value as JSON to cache/<key>.json under the files folder and reads it back with the
 * JsonUtils mapper, building the generic type for lists, sets and maps from the element classes.
 * save and the loaders are synchronized on the class, so a save and a load never overlap.
 * Stream-to-file and asset-copy helpers work on any folder.
 */
package com.talrizo.core.util;

import android.content.Context;

import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.map.type.TypeFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values kept as JSON files under the app's files folder, one file a key. Loaders give null when
 * the key was never saved.
 */
public class FileCache {

    private static File file(Context context, String key) {
        File dir = new File(context.getFilesDir(), "cache");
        // Made on every call, so a deleted folder comes back; the key is used as the file name, so
        // it must be a valid one.
        dir.mkdirs();
        return new File(dir, key + ".json");
    }

    private static String read(Context context, String key) {
        File f = file(context, key);
        if (!f.exists()) {
            return null;
        }
        try {
            // A read failure ends as null, the same as a missing file.
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static TypeFactory types() {
        // Uses the JsonUtils mapper's own type factory, so the built types match the mapper that
        // parses them.
        return JsonUtils.getMapper().getTypeFactory();
    }

    public static synchronized void save(Context context, String key, Object value) {
        String json = JsonUtils.toJson(value);
        // Nothing is written when the value gives no JSON, and any earlier file stays.
        if (json == null) {
            return;
        }
        try {
            // Overwrites any earlier file; write errors are swallowed, so the caller cannot tell
            // it failed.
            OutputStream out = new FileOutputStream(file(context, key));
            out.write(json.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
        }
    }

    public static synchronized <T> T load(Context context, String key, Class<T> type) {
        return JsonUtils.fromJson(read(context, key), type);
    }

    public static synchronized <T> List<T> loadList(Context context, String key, Class<T> type) {
        // constructCollectionType keeps the element class, so a list of Program comes back as
        // Program objects, not maps.
        return JsonUtils.fromJson(read(context, key), types().constructCollectionType(List.class, type));
    }

    public static synchronized <T> Set<T> loadSet(Context context, String key, Class<T> type) {
        return JsonUtils.fromJson(read(context, key), types().constructCollectionType(HashSet.class, type));
    }

    public static synchronized <K, V> Map<K, V> loadMap(Context context, String key, Class<K> keyType, Class<V> valueType) {
        // JSON object keys are text, so keyType is read from that text: loadMap(ctx, key,
        // Integer.class, Long.class) turns {"7": 5} into key 7 with value 5.
        JavaType type = types().constructMapType(Map.class, keyType, valueType);
        return JsonUtils.fromJson(read(context, key), type);
    }

    /** A content URI that other apps may read, for a file URI of this app's (the manifest's FileProvider). */
    public static android.net.Uri toProviderUri(Context context, android.net.Uri fileUri) {
        // The authority is the package name plus ".files" and must match the FileProvider in the
        // manifest; the file must lie in a folder that provider shares.
        return android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(fileUri.getPath()));
    }

    public static boolean exists(String path) {
        // A null path gives false.
        return path != null && new File(path).exists();
    }

    /** Writes the stream into the file, then closes it. */
    public static void write(InputStream in, File target) throws java.io.IOException {
        OutputStream out = new FileOutputStream(target);
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KB chunks until the stream ends; both streams are closed only when the copy
        // succeeds.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        out.close();
    }

    /** Copies an asset into the folder, once; gives the copy, or null when the asset is missing. */
    public static File copyAsset(Context context, File dir, String assetPath) {
        File target = new File(dir, assetPath);
        // An existing copy is returned as it is, without being compared to the asset.
        if (target.exists()) {
            return target;
        }
        try {
            // Keeps the asset's subfolders, so "a/b.png" goes to dir/a/b.png.
            target.getParentFile().mkdirs();
            write(context.getAssets().open(assetPath), target);
            return target;
        } catch (Exception e) {
            // Deletes any partial copy, so a later call tries again instead of returning a broken
            // file.
            target.delete();
            return null;
        }
    }
}
