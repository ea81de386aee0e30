/*
 * Reads a DLL's file version on Windows through JNA calls into version.dll. It asks for the size
 * of the version resource, copies the resource into native memory of that size, then queries its
 * root block for the fixed file info. When any of the three calls fails, or the system is not
 * Windows, it returns an error DLLVersion instead of throwing.
 */
package pl.pelritec.swing.system;

import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Odczyt wersji pliku biblioteki DLL z jej zasobu wersji (version.dll, tylko Windows).
 */
public class VersionChecker {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * StdCallLibrary selects the Windows stdcall calling convention. The W functions take UTF-16
     * strings, which is why the names are passed as WString.
     */
    interface Version extends StdCallLibrary {
        int GetFileVersionInfoSizeW(WString fileName, IntByReference handle);

        boolean GetFileVersionInfoW(WString fileName, int handle, int length, Pointer data);

        boolean VerQueryValueW(Pointer block, WString subBlock, PointerByReference buffer, IntByReference length);
    }

    /** Wersja biblioteki o podanej nazwie (bez rozszerzenia .dll) albo wersja z opisem bledu. */
    public static DLLVersion getVersion(String library) {
        if (SystemUtils.IS_OS_WINDOWS == false) {
            return new DLLVersion(-1, bundle.getString("VersionChecker.unsupportedSystem"));
        }
        // The library binding is loaded again on every call.
        Version version = Native.load("version", Version.class);
        WString file = new WString(library.toLowerCase().endsWith(".dll") ? library : library + ".dll");
        int size = version.GetFileVersionInfoSizeW(file, new IntByReference());
        // A size of zero means no version resource could be read for the file.
        if (size <= 0) {
            return error();
        }
        Memory data = new Memory(size);
        PointerByReference buffer = new PointerByReference();
        IntByReference length = new IntByReference();
        if (version.GetFileVersionInfoW(file, 0, size, data) == false
                || version.VerQueryValueW(data, new WString("\\"), buffer, length) == false || length.getValue() < 16) {
            return error();
        }
        // VS_FIXEDFILEINFO: dwFileVersionMS pod przesunieciem 8, dwFileVersionLS pod 12
        int ms = buffer.getValue().getInt(8);
        int ls = buffer.getValue().getInt(12);
        // Each 32-bit word holds two 16-bit parts, high half first. The shift and mask keep them
        // unsigned, so ms 0x00020005 gives 2 and 5.
        return new DLLVersion(ms >>> 16, ms & 0xffff, ls >>> 16, ls & 0xffff);
    }

    private static DLLVersion error() {
        // The numeric code is kept for getError, while the text is the same generic message for
        // every failure.
        int code = Native.getLastError();
        return new DLLVersion(code, bundle.getString("VersionChecker.versionUnavailable"));
    }
}
