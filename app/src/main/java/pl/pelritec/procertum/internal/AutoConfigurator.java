package pl.pelritec.procertum.internal;

import java.security.Provider;
import java.security.Security;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

/**
 * Konfiguracja biblioteki wykonywana przy pierwszym użyciu ustawień ({@code BaseProperties}):
 * instaluje dostawców kryptograficznych, z których korzysta biblioteka, o ile wywołujący
 * nie zainstalował ich wcześniej. Dostawca XML jest wstawiany przed dostawcą XMLDSig z JDK,
 * tak aby fabryki i transformaty XML pochodziły od niego.
 */
public class AutoConfigurator {

	public AutoConfigurator() {
		install(new IAIK(), null);
		install(new XSecProvider(), "XMLDSig");
	}

	private static void install(Provider provider, String before) {
		if (Security.getProvider(provider.getName()) != null) {
			return;
		}
		Provider[] providers = Security.getProviders();
		for (int i = 0; i < providers.length; i++) {
			if (providers[i].getName().equals(before)) {
				Security.insertProviderAt(provider, i + 1);
				return;
			}
		}
		Security.addProvider(provider);
	}
}
