/*
 * Each call returns a new UniETSIImpl, typed only as UniETSI.
 */
package pl.pelritec.procertum.etsi;

public class UniETSIFactory {
	public static UniETSI getInstance() {
		return new UniETSIImpl();
	}
}
