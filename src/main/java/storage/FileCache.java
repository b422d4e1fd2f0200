package storage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

import settings.AppSettings2;

/**
 * The downloaded copies of the exchange's large replies (exchange info, market lists), read from
 * the app's files folder under their cache names (see ExchangeInfoUrls) and kept in memory once
 * read. A file that is missing reads as null, so callers fall back to the copy in the assets.
 */
public class FileCache {

    private static FileCache instance;

    private final File directory;
    private final ConcurrentHashMap<String, String> contents = new ConcurrentHashMap<>();

    private FileCache(File directory) {
        this.directory = directory;
    }

    /** The cache of the files folder of the application AppSettings2 was started with. */
    public static synchronized FileCache getInstance() {
        File directory = AppSettings2.getInstance().getContext().getFilesDir();
        if (instance == null || !instance.directory.equals(directory)) {
            instance = new FileCache(directory);
        }
        return instance;
    }

    public String readFile(String fileName) {
        String cached = contents.get(fileName);
        if (cached != null) return cached;
        File file = new File(directory, fileName);
        if (!file.isFile()) return null;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            contents.put(fileName, text);
            return text;
        } catch (Exception e) {
            return null;
        }
    }
}
