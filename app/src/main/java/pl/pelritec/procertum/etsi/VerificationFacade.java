/*
 * Verifies and inspects CMS/PKCS#7 SignedData read as a stream with the IAIK library. Both
 * verification methods parse the message and attach detached content when the mode is explicit.
 * They then install a VerifyListener as the encode listener and re-encode the message, so the
 * listener's hooks do the checking during that encoding. Any failure is mapped back to the
 * exception the listener recorded, when there is one. getSignatures instead numbers every
 * signature and countersignature depth-first into a SignatureInfoList, using the signatureIndex
 * field as a running counter shared by buildSignatureTree and buildCounterSignatureTree.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.ContentInfoStream;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateExpiredException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;

/**
 * Klasa udostępniająca mechanizmy weryfikacji danych podpisanych formatu PKCS#7
 *
 */
class VerificationFacade
{
	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(VerificationFacade.class);

	/**
	 * Index podpisu
	 */
	int signatureIndex = -1;

	/**
	 * Rozmiar bloku używany przy przetwarzaniu danych podpisanych
	 */
	private final int DEFAULT_BLOCK_SIZE = 2048;

	/**
	 * Weryfikacja danych podpisanych
	 *
	 * @param is
	 * @param explicitData - dane (w razie podpisu detached, odrębne)
	 * @param content - strumien w którym zostanie umieszczona treść sygnowana
	 * @param id
	 * @throws IOException
	 * @throws CMSException
	 * @throws CodingException
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 */
	public void validateSignedData(InputStream is, InputStream explicitData, OutputStream content, String id) throws
	IOException, CMSException, CodingException, NoSuchAlgorithmException, PKIException
	{
		// Parsing reads the ASN.1 structure, and the mode tells whether the signed content is
		// embedded (implicit) or must be supplied separately (explicit).
		SignedDataStream signedData = new SignedDataStream(new ASN1InputStream(is));

		// tryb 2 - podpis zewnętrzny (explicit)
		if (signedData.getMode() == SignedDataStream.EXPLICIT)
		{
			// A detached signature cannot be checked without its content, so a null explicitData
			// is rejected before any stream is consumed.
			if (null == explicitData)
			{
				throw new IllegalArgumentException("explicitData can't be null in explicit signature");
			}
			else
			{
				signedData.setInputStream(explicitData);
			}
		}
		// Only the first digest algorithm listed in the message is used to hash the supplied data,
		// while the listener compares that hash with the first SignerInfo's signed digest, so the
		// first signer is expected to use this algorithm.
		AlgorithmID digestAlgID = signedData.getDigestAlgorithms()[0];

		// Stays null when the signature is implicit and no explicitData is given; the listener
		// then skips the comparison of input data against the signed digest.
		byte[] nextDigest = null;

		// Created with qualified checking off and no verify properties or validation data format;
		// a blank id makes the listener check every signer.
		UniSDSEncodeListener encodeListener = new VerifyListener(false, null, null, id);

		//wyliczenie skrótu na danych podpisanych
		if (content != null)
		{
			// Without a content stream the listener keeps the null sink its constructor installed,
			// so the content still reaches its digest but is discarded.
			encodeListener.setOutputStream(content);
		}

		signedData.setSDSEncodeListener(encodeListener);
		signedData.setBlockSize(DEFAULT_BLOCK_SIZE);

		if (signedData.getMode() == SignedDataStream.EXPLICIT)
		{
			// Reading signedData's input stream to its end drains the detached content through the
			// SignedDataStream and hashes it at the same time, giving the value the listener
			// compares with the signed digest.
			signedData.setInputStream(explicitData);
			// The algorithm is looked up by its IAIK name; a name the JCA providers do not know
			// throws NoSuchAlgorithmException out of this method.
			MessageDigest digest = MessageDigest.getInstance(digestAlgID.getName());
			DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), digest);
			IOUtils.copy(signedData.getInputStream(), dos);
			nextDigest = digest.digest();
		}
		else
		{
			if (explicitData != null)
			{
				// For an embedded signature, extra data passed in is hashed on its own so the
				// listener can check that it matches what was signed.
				nextDigest = Digest.digest(explicitData, digestAlgID);
			}
		}
		encodeListener.setDataDigest(nextDigest);

		ContentInfoStream contentInfo = new ContentInfoStream(signedData);

		//weryfikacja sumy kontrolnej
		try
		{
			log.info("Sprawdzanie integralności podpisu");
			// Encoding into a null sink is done only for its side effects: it drives the content
			// and the signatures through the listener's checks, and the encoded bytes are thrown
			// away.
			contentInfo.writeTo(new NullOutputStream());
		}
		catch (Exception e)
		{
			// The listener's hooks can only throw CMSException, so the cause it recorded is
			// preferred over the exception caught here; the caught one is used only when nothing
			// was recorded.
			Exception e1 = encodeListener.getException();

			if (null == e1)
			{
				e1 = e;
			}

			log.error("Wyjątek podczas weryfikacji podpisu: " + e1.getClass().getSimpleName(), e1);

			// Known failure types are rethrown unchanged, tested in this order; UniETSIException
			// is tested before PKIException.
			if (e1 instanceof UniETSIException)
			{
				throw (UniETSIException) e1;
			}
			if (e1 instanceof PKIException)
			{
				throw (PKIException) e1;
			}
			if (e1 instanceof IOException)
			{
				throw (IOException) e1;
			}
			if (e1 instanceof CMSSignatureException)
			{
				CMSSignatureException e2 = (CMSSignatureException) e1;

				// A bad content hash or signature value reported by the library becomes the
				// integrity error, tagged with the requested id, or with * when every signature
				// was checked.
				if ((e2.getWrappedException() != null) &&
				((e2.getWrappedException() instanceof InvalidContentHashException) || (e2.getWrappedException() instanceof
				InvalidSignatureValueException)))
				{
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank
					(id) ? id : "*");
				}
			}
			// Any other failure is wrapped as an unexpected exception carrying its class name and
			// message.
			throw new PKIException(e1, PKIErrorCode.UNEXPECTED_EXCEPTION, e1.getClass().getSimpleName(), e1.getMessage());
		}
	}

	/**
	 * Weryfikacja danych podpisanych
	 *
	 * @param is
	 * @param explicitData              dane (w razie podpisu detached, odrębne)
	 * @param validationDataFormat
	 * @param verifyQualified
	 * @param verifyProperties
	 * @param os
	 * @param content
	 * @param id
	 * @throws IOException
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 * @throws CertificateExpiredException
	 */
	public void verifySignedData(InputStream is, InputStream explicitData, ValidationDataFormat validationDataFormat, boolean
	verifyQualified, VerifyProperties verifyProperties, OutputStream os, OutputStream content, String id) throws IOException,
	CMSException, NoSuchAlgorithmException, PKIException, CertificateExpiredException
	{
		// A validation data format is required here because the listener hands it to the verifier
		// factory for every signature it checks.
		if (null == validationDataFormat)
		{
			throw new IllegalArgumentException("validationDataFormat is null");
		}

		SignedDataStream signedData = new SignedDataStream(new ASN1InputStream(is));

		if (signedData.getMode() == SignedDataStream.EXPLICIT)
		{
			if (null == explicitData)
			{
				throw new IllegalArgumentException("explicitData can't be null in explicit signature");
			}
			else
			{

				signedData.setInputStream(explicitData);
			}
		}
		UniSDSEncodeListener encodeListener = new VerifyListener(verifyQualified, verifyProperties, validationDataFormat, id);

		//wyliczenie skrótu na danych podpisanych
		if (content != null)
		{
			encodeListener.setOutputStream(content);
		}
		else
		{
			// A sink is set even when no content stream is given, so the listener's digest stream
			// always wraps a real stream.
			encodeListener.setOutputStream(new NullOutputStream());
		}

		signedData.setSDSEncodeListener(encodeListener);
		signedData.setBlockSize(DEFAULT_BLOCK_SIZE);

		if (signedData.getMode() == SignedDataStream.EXPLICIT)
		{
			// Drains the detached content through signedData; setDataDigest is not called on this
			// path, so no input-data comparison is made.
			IOUtils.copy(signedData.getInputStream(), new NullOutputStream());
		}

		ContentInfoStream contentInfo = new ContentInfoStream(signedData);

		//weryfikacja podpisu bezpieczeństwa
		try
		{
			// Unlike validateSignedData, the re-encoded message goes to os, and the listener's
			// verification runs during this write.
			contentInfo.writeTo(os);
		}
		catch (Exception e)
		{
			Exception e1 = encodeListener.getException();

			if (null == e1)
			{
				e1 = e;
			}

			log.error("Błąd podczas weryfikacji podpisu: " + e1.getMessage());

			if (e1 instanceof PKIException)
			{
				throw (PKIException) e1;
			}
			if (e1 instanceof IOException)
			{
				throw (IOException) e1;
			}
			// Unchecked exceptions are rethrown as they are instead of being wrapped.
			if (e1 instanceof RuntimeException)
			{
				throw (RuntimeException) e1;
			}
			throw new PKIException(e1, PKIErrorCode.UNEXPECTED_EXCEPTION, e1.getClass().getSimpleName(), e1.getMessage());
		}
	}

	/**
	 * Pobiera listę podpisow z podpisu PKCS#7
	 *
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws UniETSIException
	 * @throws CodingException
	 * @throws CMSException
	 */
	SignatureInfoList getSignatures(InputStream is) throws IOException, UniETSIException, CodingException,
	CMSException
	{
		// Resetting the counter makes numbering start at 0 on every call, since each signature
		// increments it before taking its index.
		signatureIndex = -1;
		if (null == is)
		{
			throw new IllegalArgumentException("is is null");
		}

		// read CMS signed message
		SignedDataStream signedData = null;

		try
		{
			signedData = new SignedDataStream(new ASN1InputStream(is));
		}
		catch (Exception e)
		{
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}

		if (SignedDataStream.EXPLICIT == signedData.getMode())
		{
			// A detached signature's content is not needed to list the signers, so an empty stream
			// is attached instead of the real data.
			signedData.setInputStream(new ByteArrayInputStream(new byte[0]));
		}

		// skopiowaie danych do /dev/null
		IOUtils.copy(signedData.getInputStream(), new NullOutputStream());

		// The content has been read to its end above, which lets the SignerInfos that follow it in
		// the stream be taken.
		SignatureInfoList list = buildSignatureTree(signedData);
		return list;
	}

	/**
	 * Buduje drzewo podpisów
	 *
	 * @param signedData
	 * @return
	 * @throws CodingException
	 * @throws CMSException
	 * @throws UniETSIException
	 */
	private SignatureInfoList buildSignatureTree(SignedDataStream signedData) throws CodingException, CMSException, UniETSIException
	{
		// utworzenie listy podpisów
		SignatureInfoList list = new SignatureInfoList();

		// dla każdego podpisu
		SignerInfo[] signer_infos = signedData.getSignerInfos();

		// Numbering is depth-first pre-order: with two signers where the first has one
		// countersignature that itself has one, the indexes go signer 0, countersignature 1, its
		// child 2, second signer 3.
		for (int i = 0; i < signer_infos.length; i++)
		{
			// utworzenie podpisu
			SignerInfo signerInfo = signer_infos[i];
			signatureIndex++;
			SignatureInfo signatureInfo = new ETSISignatureInfo(signedData, signerInfo, signatureIndex);
			list.add(signatureInfo);

			// zbiór kontrasygnat
			Attribute[] counterSignatures = signer_infos[i].getUnsignedAttributes(ObjectID.countersignature);

			// dla każdego unsigned attribute zawierającego kontrasygnaturę
			if (counterSignatures != null)
			{
				// Each countersignature is attached to its signer's SignatureInfo, and its own
				// nested countersignatures are numbered before the next sibling.
				for (int j = 0; j < counterSignatures.length; j++)
				{
					// cms counter signature
					CounterSignature counterSignature = (CounterSignature) counterSignatures[j].getAttributeValue();

					// utworzenie kontrasygnatury
					signatureIndex++;
					SignatureInfo counterSignatureInfo = new ETSISignatureInfo(signedData, counterSignature, signatureIndex);
					((ETSISignatureInfo) signatureInfo).addCounterSignature(counterSignatureInfo);
					buildCounterSignatureTree(signedData, counterSignature, counterSignatureInfo);
				}
			}
		}
		return list;
	}

	/**
	 * Recursively attaches the countersignatures nested in counterSignature's unsigned attributes
	 * below counterSignatureInfo. Unlike the top level, it filters attributes by type itself, and
	 * recursion stops at a countersignature with no unsigned attributes.
	 */
	private void buildCounterSignatureTree(SignedDataStream signedData, CounterSignature counterSignature, SignatureInfo
	counterSignatureInfo) throws CodingException, CMSException, UniETSIException
	{
		Attribute[] childCounterSignatures = counterSignature.getUnsignedAttributes();

		// dla każdego unsigned attribute zawierającego kontrasygnaturę
		if (childCounterSignatures != null)
		{
			for (int j = 0; j < childCounterSignatures.length; j++)
			{
				if (childCounterSignatures[j].getType().equals(ObjectID.countersignature))
				{
					// cms counter signature
					CounterSignature childCounterSignature = (CounterSignature) childCounterSignatures[j].getAttributeValue();

					// utworzenie kontrasygnatury
					signatureIndex++;
					SignatureInfo i = new ETSISignatureInfo(signedData, childCounterSignature, signatureIndex);
					((ETSISignatureInfo) counterSignatureInfo).addCounterSignature(i);
					buildCounterSignatureTree(signedData, childCounterSignature, i);
				}
			}
		}
	}
}
