/*
 * Each getInstance call returns a new UniPDFImpl, typed as UniPDF.
 */
package pl.pelritec.procertum.pdf;

public class UniPDFFactory {

	public static UniPDF getInstance() {
		return new UniPDFImpl();
	}
}
