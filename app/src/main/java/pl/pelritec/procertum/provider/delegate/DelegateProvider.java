package pl.pelritec.procertum.provider.delegate;

import java.security.Provider;

/**
 * Dostawca podpisów przekazujący operację dostawcy właściwemu dla klucza
 * (zob. {@link DelegateSignature}).
 */
public class DelegateProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public DelegateProvider() {
		super("Delegate", 1.0, "Dostawca podpisów delegujący do dostawcy klucza");
		put("Signature.SHA1withRSA", DelegateSignature.SHA1withRSA.class.getName());
	}
}
