/*
 * Keeps the ordered list of commitment types a rule applies to; each entry is either a
 * CommitmentType or null for the empty choice. decode maps NULL components to null and SEQUENCE
 * components to CommitmentType, and toASN1Object maps them back. For example, SEQUENCE { NULL,
 * SEQUENCE { oid } } decodes to [null, CommitmentType] and re-encodes in the same order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SelectedCommitmentTypes extends ParentStructure {
	public static final Object EMPTY = null;
	private Vector selectedCommitmentTypes = null;		/* <b>null</b> entries stand for the empty choice, encoded as NULL */
	
	public SelectedCommitmentTypes() {
		super();
		selectedCommitmentTypes = new Vector();
	}
	
	public SelectedCommitmentTypes(ASN1Object obj) throws CodingException {
		super();
		selectedCommitmentTypes = new Vector();
		decode(obj);
	}
	
	public void addEMPTY() {
		selectedCommitmentTypes.add(EMPTY);
	}
	
	public void addRecognizedComitmentType(CommitmentType commType) {
		selectedCommitmentTypes.add(commType);
	}
	
	/**
	 * Returns the live Vector. Entries that are neither null nor a CommitmentType are skipped when
	 * encoding or printing.
	 */
	public Vector getSelectedCommitmentTypes() {
		return selectedCommitmentTypes;
	}

	/**
	 * Components of any other ASN.1 type are dropped, and new entries are appended after those the
	 * list already holds.
	 */
	public void decode(ASN1Object obj) throws CodingException {
		int countComponents = obj.countComponents();
		if(countComponents > 0) {
			for(int i = 0; i < countComponents; i++) {
				if(obj.getComponentAt(i) instanceof NULL) {
					selectedCommitmentTypes.add(EMPTY);
				} else if(obj.getComponentAt(i) instanceof SEQUENCE) {
					selectedCommitmentTypes.add(new CommitmentType((ASN1Object)obj.getComponentAt(i)));
				}
			}
		}
	}


	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		for(Iterator it = selectedCommitmentTypes.iterator(); it.hasNext();) {
			Object obj = it.next();
			if(obj == null) {
				seq.addComponent(new NULL());	
			} else if (obj instanceof CommitmentType) {
				seq.addComponent(((CommitmentType)obj).toASN1Object());
			}
		}
		return seq;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("\nSelectedCommitmentTypes: ");
		
		for(Iterator it = selectedCommitmentTypes.iterator(); it.hasNext();) {
			Object obj = it.next();
			if(obj == null) {
				buff.append("\nnull");
			}else if (obj instanceof CommitmentType) {
				buff.append("\n" + ((CommitmentType)obj).toString());
			}
		}
		return buff.toString();
	}
}
