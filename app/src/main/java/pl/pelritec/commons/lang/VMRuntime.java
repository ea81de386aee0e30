/*
 * On IBM Java only, this defines a class named org.apache.xerces.impl.Version in the system class
 * loader from class-file bytes stored as Base64 text. It reaches protected ClassLoader methods
 * through reflection. installAllFixes is the entry point and calls only this fix. The call must
 * come before the system class loader loads that class name, because a loader defines each name
 * once. A second definition fails inside invoke and ends in the wrapped RuntimeException.
 */
package pl.pelritec.commons.lang;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.Base64;

public class VMRuntime {

	private static final Logger log = LoggerFactory
			.getLogger(VMRuntime.class);

	/**
	 * Base64 text of the class-file bytes passed to defineClass below. It is decoded again on each
	 * call.
	 */
	private static String ORG_APACHE_XERCES_IMPL_VERSION_CLASS = "yv66vgAAADEAFAcAAgEAHm9yZy9hcGFjaGUveGVyY2VzL2ltcGwvVmVyc2lvbgcABAEAEGphdmEvbGFuZy9PYmplY3QBAAY8aW5pdD4BAAMoKVYBAARDb2RlCgADAAkMAAUABgEAD0xpbmVOdW1iZXJUYWJsZQEAEkxvY2FsVmFyaWFibGVUYWJsZQEABHRoaXMBACBMb3JnL2FwYWNoZS94ZXJjZXMvaW1wbC9WZXJzaW9uOwEACmdldFZlcnNpb24BABQoKUxqYXZhL2xhbmcvU3RyaW5nOwgAEQEADlhlcmNlcy1KIDIuNy4wAQAKU291cmNlRmlsZQEADFZlcnNpb24uamF2YQAhAAEAAwAAAAAAAgABAAUABgABAAcAAAAvAAEAAQAAAAUqtwAIsQAAAAIACgAAAAYAAQAAAAYACwAAAAwAAQAAAAUADAANAAAACQAOAA8AAQAHAAAAIwABAAAAAAADEhCwAAAAAgAKAAAABgABAAAADwALAAAAAgAAAAEAEgAAAAIAEw==";


	public static void fixIBMRuntimeForIAIK() throws RuntimeException {
		if ((SystemUtils.IS_JAVA_VENDOR_IBM)) {

			try {

				log.debug("Pobieranie SystemClassLoader'a");
				ClassLoader systemClassLoader = ClassLoader
						.getSystemClassLoader();

				if (systemClassLoader == null) {
					throw new RuntimeException("systemClassLoader is null");
				}
				log.debug("Pobieranie klasy ClassLoader");
				// Climbs exactly three superclass levels from the system loader's runtime class,
				// expecting to reach java.lang.ClassLoader. getDeclaredMethod finds only methods
				// declared on that exact class, so landing on any other class makes the lookups
				// below fail.
				Class<?> classLoaderClass = systemClassLoader.getClass()
						.getSuperclass().getSuperclass().getSuperclass();
				if (classLoaderClass == null) {
					throw new RuntimeException("classLoaderClass is null");
				}
				log.debug("Pobieranie metody ClassLoader.getDefaultProtectionDomain()");
				Method getDefaultProtectionDomainMethod = classLoaderClass
						.getDeclaredMethod("getDefaultProtectionDomain",
								(Class[]) null);
				// Both reflected methods are not public, so setAccessible is required before
				// invoke.
				getDefaultProtectionDomainMethod.setAccessible(true);
				log.debug("Pobieranie obiektu ProtectionDomain");
				ProtectionDomain protectionDomain = (ProtectionDomain) getDefaultProtectionDomainMethod
						.invoke(systemClassLoader, (Object[]) null);

				if (protectionDomain == null) {
					throw new RuntimeException("protectionDomain is null");
				}
				log.debug("Pobieranie metody defineClass");
				Method defineClassMethod = classLoaderClass.getDeclaredMethod(
						"defineClass", new Class[] { String.class,
								ByteBuffer.class, ProtectionDomain.class });
				if (defineClassMethod == null) {
					throw new RuntimeException("defineClassMethod is null");
				}
				defineClassMethod.setAccessible(true);

				byte[] bytes = Base64
						.decode(ORG_APACHE_XERCES_IMPL_VERSION_CLASS);

				ByteBuffer buff = ByteBuffer.wrap(bytes);
				log.debug("Podmienianie klasy org.apache.xerces.impl.Version");
				// Once defined here, the name resolves in the system loader to these bytes rather
				// than to any copy on the class path.
				defineClassMethod.invoke(systemClassLoader,
						"org.apache.xerces.impl.Version", buff,
						protectionDomain);

			} catch (Exception e) {
				// Every failure, including exceptions raised inside invoke and wrapped by it,
				// leaves as an unchecked RuntimeException that keeps the original as its cause.
				throw new RuntimeException(
						"Nie udało się zamienić implementacji klasy org.apache.xerces.impl.Version",
						e);
			}
		}
	}

	public static void installAllFixes() {
		fixIBMRuntimeForIAIK();
	}

}
