package pl.pelritec.util;

/**
 * Operacje na klasach (przekazywane do commons-lang).
 */
public class ClassUtils {

    /** Klasa o podanej nazwie, ladowana przez loader watku albo tej klasy. */
    public static Class<?> getClass(String className) throws ClassNotFoundException {
        return org.apache.commons.lang.ClassUtils.getClass(className);
    }
}
