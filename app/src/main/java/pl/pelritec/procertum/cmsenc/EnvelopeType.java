package pl.pelritec.procertum.cmsenc;

/**
 * Rodzaj koperty CMS: zaszyfrowana treść wewnątrz koperty (IMPLICIT) albo poza nią (EXPLICIT).
 */
public enum EnvelopeType {
	IMPLICIT,
	EXPLICIT
}
