package com.obrenor.minirtcsdk;

/**
 * Loads the SDK's native library.
 */
public interface MiniRTCNativeLibraryLoader {
    /**
     * @param name The library name, as System.loadLibrary takes it.
     * @return true when the library was loaded.
     */
    boolean load(String name);
}
