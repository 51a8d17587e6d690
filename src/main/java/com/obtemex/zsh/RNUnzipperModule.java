package com.obtemex.zsh;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RNUnzipperModule extends ReactContextBaseJavaModule {
    /**
     * Copy chunk for each entry; a 10,000-byte entry is written in three reads of 4096, 4096 and
     * 1808 bytes.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final String MODULE_NAME = "RNUnzipper";
    private static final String TAG = "RNUnzipper";

    public RNUnzipperModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("name", MODULE_NAME);
        constants.put("version", "1.0.0");
        constants.put("platform", "android");
        return constants;
    }

    @ReactMethod
    public void unzip(final String srcPath, final String destPath, final Promise promise) {
        // Run in background thread
        new Thread(() -> {
            try {
                // Validate input parameters
                if (srcPath == null || srcPath.trim().isEmpty()) {
                    promise.reject("INVALID_PARAMS", "srcPath cannot be empty");
                    return;
                }

                if (destPath == null || destPath.trim().isEmpty()) {
                    promise.reject("INVALID_PARAMS", "destPath cannot be empty");
                    return;
                }

                // The existence check runs before the extension check, so a missing file is
                // reported as FILE_NOT_FOUND even without a .zip suffix.
                File srcFile = new File(srcPath);
                if (!srcFile.exists()) {
                    promise.reject("FILE_NOT_FOUND", "Source ZIP file does not exist: " + srcPath);
                    return;
                }

                if (!srcPath.toLowerCase().endsWith(".zip")) {
                    promise.reject("INVALID_FORMAT", "Source file is not a ZIP file: " + srcPath);
                    return;
                }

                File destDir = new File(destPath);
                // mkdirs returns false when the directory already exists, so it is only called
                // when the directory is absent.
                if (!destDir.exists()) {
                    if (!destDir.mkdirs()) {
                        promise.reject("CREATE_DIR_FAILED", "Failed to create destination directory: " + destPath);
                        return;
                    }
                    Log.d(TAG, "Created destination directory: " + destPath);
                }

                Log.d(TAG, "Starting unzip from " + srcPath + " to " + destPath);
                unzipFile(srcFile, destDir, promise);

            } catch (Exception e) {
                Log.e(TAG, "Exception during unzip: " + e.getMessage(), e);
                promise.reject("UNZIP_ERROR", e.getMessage(), e);
            }
        }).start();
    }

    private void unzipFile(final File zipFile, final File destDir, final Promise promise) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

            ZipEntry entry;
            int entryCount = 0;

            while ((entry = zis.getNextEntry()) != null) {
                // Skipped entries are counted too, so the logged total includes them.
                entryCount++;
                String entryName = entry.getName();
                
                // Security check: prevent directory traversal attacks
                if (entryName.contains("..") || entryName.startsWith("/")) {
                    Log.w(TAG, "Skipping potentially dangerous entry: " + entryName);
                    zis.closeEntry();
                    continue;
                }

                File entryFile = new File(destDir, entryName);
                
                // Create parent directories if needed
                File parentDir = entryFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    if (!parentDir.mkdirs()) {
                        // Extraction goes on after this failure; writing the file then throws and
                        // the whole call is rejected.
                        Log.w(TAG, "Failed to create parent directory: " + parentDir.getAbsolutePath());
                    }
                }

                if (entry.isDirectory()) {
                    if (!entryFile.exists()) {
                        if (!entryFile.mkdirs()) {
                            Log.w(TAG, "Failed to create directory: " + entryFile.getAbsolutePath());
                        }
                    }
                    Log.d(TAG, "Created directory: " + entryName);
                } else {
                    // Extract file
                    extractFile(zis, entryFile);
                    // getSize returns -1 when the size is not recorded in the local header, so -1
                    // can appear here.
                    Log.d(TAG, "Extracted file: " + entryName + " (" + entry.getSize() + " bytes)");
                }

                zis.closeEntry();
            }

            Log.d(TAG, "Successfully unzipped " + entryCount + " entries to: " + destDir.getAbsolutePath());
            promise.resolve(null);

        } catch (IOException e) {
            Log.e(TAG, "IOException during unzip: " + e.getMessage(), e);
            promise.reject("UNZIP_FAILED", "Failed to unzip file: " + e.getMessage(), e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close ZipInputStream: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads only the current entry: read returns -1 at the end of that entry, not of the archive.
     * An existing file at the path is overwritten.
     */
    private void extractFile(final ZipInputStream zis, final File file) throws IOException {
        BufferedOutputStream bos = null;
        
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            
            final byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = zis.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            bos.flush();
            
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close output stream: " + e.getMessage());
                }
            }
        }
    }
}
