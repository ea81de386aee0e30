/*
 * Turns the QC statements of a certificate extension into readable text, one block per statement.
 * parseQcStatementInfo picks a formatter by statement ID. EU compliance gives a fixed message, a
 * limit value gives amount and currency, and the subject signature type gives a localized role
 * name. Any other ID falls back to the statement's own toString. Labels come from the Messages
 * bundle, which uses Polish phrases as keys.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.CodingException;
import iaik.utils.Util;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;

import java.util.ResourceBundle;

import org.slf4j.LoggerFactory;

import pl.pelritec.x509.extensions.qualified.structures.SubjectSignatureTypeQCStatement;

/**
 * Parser definicji QC Statements z certyfikatów
 */
public class QCStatementsParser 
{
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	public static String parse(QCStatements qcStatements)
	{
		StringBuffer res = new StringBuffer();
		// Each block is followed by a newline, so the result ends with one, and no statements give
		// an empty string.
		for (QCStatement qcs : qcStatements.getQCStatements()) 
			res.append( parseQcStatementInfo(qcs)+"\n");
		return res.toString();
	}
	
	private static String parseQcEuCompliance(QCStatement qcs)
	{
		return bundle.getString("Certyfikat został wydany jako certyfikat kwalifikowany zgodnie z wymaganiami ustawy o podpisie elektronicznym oraz towarzyszącymi jej rozporządzeniami");
	}
	
	private static String parseQcEuLimitValue(QCStatement qcs)
	{
		StringBuffer res = new StringBuffer();
		res.append(bundle.getString("Limit kwoty transakcji")+":\n");
		// The cast relies on the ID check in parseQcStatementInfo having matched QcEuLimitValue.
		QcEuLimitValue qcEuLimitValue = (QcEuLimitValue)qcs.getStatementInfo();
		res.append(bundle.getString("Kwota")+": "+qcEuLimitValue.getValue().toString()+"\n");
		res.append(bundle.getString("Symbol waluty")+": "+qcEuLimitValue.getCurrency());
		return Util.printIndented(res.toString(), false, "  ");
	}
	
	private static String parseSubjectSignatureType(QCStatement qcs)
	{
		StringBuffer res = new StringBuffer();
		res.append(bundle.getString("Typ podpisu")+":\n");
		String valueStr = null;
		try
		{
			SubjectSignatureTypeQCStatement value = new SubjectSignatureTypeQCStatement();
			// The statement info is encoded to ASN.1 and decoded into
			// SubjectSignatureTypeQCStatement so its numeric type can be read.
			value.decode(qcs.getStatementInfo().toASN1Object());
			// Codes 1 to 4 map to fixed labels; for example code 3 shows the "Członek organu"
			// entry, and any other code shows the "error" entry.
			switch(value.getSubjectSignatureType())
			{
				case 1:
					valueStr = bundle.getString("We własnym imieniu"); 
					break;
				case 2:
					valueStr = bundle.getString("Upoważniony przedstawiciel");
					break;
				case 3:
					valueStr = bundle.getString("Członek organu");
					break;
				case 4:
					valueStr = bundle.getString("Organ władzy publicznej");
					break;
				default:
					valueStr = bundle.getString("error");
					break;
			}
		}
		catch (CodingException ex) {
			LoggerFactory.getLogger(QCStatementsParser.class).error("", ex);
			// When decoding fails, the exception message is shown in place of the label.
			valueStr = ex.getMessage();
		}		
		res.append(Util.printIndented(valueStr, true, "  "));
		return res.toString();
	}
	
	private static String parseQcStatementInfo(QCStatement qcs)
	{
		if(qcs.getStatementID().equals(QcEuCompliance.statementID))
			return parseQcEuCompliance(qcs);
		else if (qcs.getStatementID().equals(QcEuLimitValue.statementID))
			return parseQcEuLimitValue(qcs);
		else if(qcs.getStatementID().equals(SubjectSignatureTypeQCStatement.statementID))
			return parseSubjectSignatureType(qcs);
		else
			return qcs.toString();
	}
}
