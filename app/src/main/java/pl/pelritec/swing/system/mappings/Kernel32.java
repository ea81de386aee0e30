package pl.pelritec.swing.system.mappings;

import java.lang.reflect.Method;
import java.util.Collections;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Funkcje kernel32.dll (tylko Windows); wersje ANSI funkcji (z koncowka A).
 */
public interface Kernel32 extends StdCallLibrary {

    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, Collections.singletonMap(Library.OPTION_FUNCTION_MAPPER,
            new FunctionMapper() {
                public String getFunctionName(NativeLibrary library, Method method) {
                    return method.getName() + "A";
                }
            }));

    /** Dodaje katalog do sciezki wyszukiwania bibliotek DLL. */
    boolean SetDllDirectory(String pathName);
}
