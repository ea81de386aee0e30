package pl.pelritec.procertum.etsi;

/**
 * Rodzaj podpisu CAdES: podpisana treść wewnątrz podpisu (IMPLICIT) albo osobno (EXPLICIT).
 */
public enum SignatureType {
	IMPLICIT,
	EXPLICIT
}
