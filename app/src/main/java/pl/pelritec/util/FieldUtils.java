package pl.pelritec.util;

/**
 * Operacje na polach obiektow (przekazywane do commons-lang).
 */
public class FieldUtils {

    /** Zapisuje pole obiektu (szukane takze w nadklasach); forceAccess pozwala pisac pola prywatne. */
    public static void writeField(Object target, String fieldName, Object value, boolean forceAccess) throws IllegalAccessException {
        org.apache.commons.lang.reflect.FieldUtils.writeField(target, fieldName, value, forceAccess);
    }
}
