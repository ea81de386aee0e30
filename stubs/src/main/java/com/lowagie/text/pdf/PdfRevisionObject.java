/* Stand-in for com.lowagie.text.pdf.PdfRevisionObject of the patched iText 2.1.7 the project was written against
   (stock iText 2.1.7 lacks it): one object an incremental revision changed after a signature (see PdfSignatureChanges). */
package com.lowagie.text.pdf;

public class PdfRevisionObject {
    private final PdfName type;
    private final String parentSignature;
    private final int signaturePosition;

    PdfRevisionObject(PdfName type, String parentSignature, int signaturePosition) {
        this.type = type;
        this.parentSignature = parentSignature;
        this.signaturePosition = signaturePosition;
    }

    /** PdfName.SIG for objects written by a signing revision, else the object's /Type (PdfName.OBJ without one). */
    public PdfName getType() {
        return type;
    }

    /** Name of the last signature before the revision that changed the object. */
    public String getParentSignature() {
        return parentSignature;
    }

    /** Revision number (AcroFields.getRevision) of that signature. */
    public int getSignaturePosition() {
        return signaturePosition;
    }
}
