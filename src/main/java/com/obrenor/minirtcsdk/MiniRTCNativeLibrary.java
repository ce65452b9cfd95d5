/*
 * Loads the native library at most once per process through a pluggable loader and remembers
 * whether that worked. Both static methods synchronize on the class, so two first calls at the
 * same time cannot load twice. The default loader turns a link failure into false instead of
 * letting the error escape.
 */
package com.obrenor.minirtcsdk;

import android.util.Log;

/**
 * Loads the SDK's native library once, for all MRTCMedia objects.
 */
public class MiniRTCNativeLibrary {
    private static final String TAG = "MiniRTCNativeLibrary";
    private static final String LIBRARY_NAME = "minirtcsdk";
    private static boolean libraryLoaded = false;

    /**
     * Loads the native library through the loader, unless it is loaded already.
     *
     * @param loader The loader
     */
    public static synchronized void initialize(MiniRTCNativeLibraryLoader loader) {
        if (libraryLoaded) {
            return;
        }
        // A failed load leaves the flag false, so a later initialize call tries again, possibly
        // with another loader.
        libraryLoaded = loader.load(LIBRARY_NAME);
    }

    /**
     * @return true when the native library was loaded.
     */
    public static synchronized boolean isLoaded() {
        return libraryLoaded;
    }

    /**
     * Loads the library with System.loadLibrary. A load that fails is logged and reported as false.
     */
    public static class DefaultLoader implements MiniRTCNativeLibraryLoader {
        @Override
        public boolean load(String name) {
            try {
                System.loadLibrary(name);
                return true;
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Failed to load native library: " + name, e);
                return false;
            }
        }
    }
}
