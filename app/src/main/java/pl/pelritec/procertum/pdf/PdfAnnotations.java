/*
 * Mutable holder that pairs a signature name with an integer position; until set, the position is
 * 0 and the name is null.
 */
package pl.pelritec.procertum.pdf;

public class PdfAnnotations {
	private int signaturePosition;
	private String signatureName;

	public int getSignaturePosition() {
		return this.signaturePosition;
	}

	public void setSignaturePosition(int signaturePosition) {
		this.signaturePosition = signaturePosition;
	}

	public String getSignatureName() {
		return this.signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}
}
