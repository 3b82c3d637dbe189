/*
 * Builds test archives and manifests, and writes them into the downloads folder under the
 * assets.root system property. required() gathers the placeholder Data as ordered zip entries.
 * base() and patch() hand those entries to zip(), which writes the archive and returns its
 * manifest fields, and manifest() writes the JSON that ImportActivity fetches. Files of the same
 * name are overwritten, so each test publishes what it needs before it launches.
 */
package com.torrirel.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Publishes archives and manifests in the folder that the stand-in asset server serves. */
final class Assets {
    static final File DOWNLOADS = new File(System.getProperty("assets.root"), "downloads");
    /** The placeholder Data that the README's start publishes: each file holds its own path. */
    static final File PLACEHOLDER = new File("stubs/assets/Data");

    private Assets() {}

    /** The files ImportActivity requires (the placeholder Data), as zip entries under Data/. */
    static Map<String, byte[]> required() throws Exception {
        // Insertion order is kept so that archive entries follow the sorted walk, and the map
        // stays mutable so that tests can add entries before publishing.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(PLACEHOLDER.toPath())) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                // Each key is the path below the placeholder folder prefixed with Data/, for
                // example Data/Player/player.bmd.
                entries.put("Data/" + PLACEHOLDER.toPath().relativize(file), Files.readAllBytes(file));
            }
        }
        return entries;
    }

    /** Writes the entries as files under root. */
    static void write(File root, Map<String, byte[]> entries) throws Exception {
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            File file = new File(root, entry.getKey());
            // Creates the folders that a nested key such as Interface/Back1.ozj needs; existing
            // files are overwritten.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), entry.getValue());
        }
    }

    /** An OZJ picture: a 24-byte header, then an image (the 240x80 logo). */
    static byte[] ozj() throws Exception {
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/login_logo.png"));
        // The first 24 bytes keep Java's default value, and the PNG is copied after them
        // unchanged.
        byte[] ozj = new byte[24 + image.length];
        System.arraycopy(image, 0, ozj, 24, image.length);
        return ozj;
    }

    /**
     * Full-archive fields plus schema 1; renames are passed on so that a test can produce repeated
     * entry names.
     */
    static JSONObject base(String version, Map<String, byte[]> entries, String... renames) throws Exception {
        return zip("Game-Android-Data-" + version + ".zip", version, entries, renames).put("schema", 1);
    }

    static JSONObject patch(String version, String base, Map<String, byte[]> entries) throws Exception {
        return zip("Game-Android-Patch-" + version + ".zip", version, entries).put("base", base);
    }

    static void manifest(JSONObject manifest) throws Exception {
        Files.write(new File(DOWNLOADS, "android-manifest.json").toPath(),
                manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Publishes the entries as downloads/name and gives its manifest fields. renames are pairs of
     * entry names changed in the written archive, as ZipOutputStream refuses a repeated name.
     */
    private static JSONObject zip(String name, String version, Map<String, byte[]> entries,
            String... renames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long expanded = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                expanded += entry.getValue().length;
            }
        }
        // ISO-8859-1 maps every byte to one char and back, so the replace below edits entry names
        // in the local and central headers while other bytes round-trip unchanged. Each pair must
        // keep its length, as Data/Enc1.daX to Data/Enc1.dat does, because the headers store name
        // lengths and offsets.
        String archive = bytes.toString("ISO-8859-1");
        for (int i = 0; i < renames.length; i += 2) archive = archive.replace(renames[i], renames[i + 1]);
        byte[] published = archive.getBytes(StandardCharsets.ISO_8859_1);
        DOWNLOADS.mkdirs();
        Files.write(new File(DOWNLOADS, name).toPath(), published);
        StringBuilder sha256 = new StringBuilder();
        // The digest covers the published bytes after renaming, so it matches the file on disk;
        // masking with 0xff and %02x give two lowercase hex digits per byte.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(published)) {
            sha256.append(String.format("%02x", value & 0xff));
        }
        // size is the archive length, expandedSize is the total of the entry bytes (2 for a patch
        // holding "p1"), and fileCount is the entry count, which counts renamed duplicates
        // separately.
        return new JSONObject().put("version", version)
                .put("url", "https://assets.example/downloads/" + name)
                .put("sha256", sha256.toString()).put("size", published.length)
                .put("expandedSize", expanded).put("fileCount", entries.size());
    }
}
