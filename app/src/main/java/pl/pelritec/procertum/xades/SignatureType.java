package pl.pelritec.procertum.xades;

/**
 * Rodzaj podpisu XAdES: zewnętrzny (DETACHED), otoczony (ENVELOPED) albo otaczający (ENVELOPING).
 */
public enum SignatureType {
	DETACHED,
	ENVELOPED,
	ENVELOPING
}
