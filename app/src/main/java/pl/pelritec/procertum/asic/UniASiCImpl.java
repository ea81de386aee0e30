/*
 * Handles ASiC containers supplied as ZIP streams. Every public operation first unpacks the whole
 * archive into memory as a map from entry name to bytes. It then takes META-INF/signatures.xml
 * from that map and hands it to a fresh UniXAdES instance. The files referenced by the first
 * signature are looked up in the same map by content file name and passed to XAdES as reference
 * data sources. Verification replaces the signatures entry with the XAdES output and zips the map
 * back into the caller's stream, with mimetype written first. No state is kept between calls.
 */
package pl.pelritec.procertum.asic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.InputStreamReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESException;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;
import pl.pelritec.procertum.xades.ValidationDataFormat;

/**
 * Implementacja interfejsu {@link UniASiC}
 */
class UniASiCImpl implements UniASiC {

	/**
	 * Map key for the XAdES document. getSignaturesContainer fails when it is absent, and
	 * verifyInternal overwrites it.
	 */
	private static final String META_INF_SIGNATURES_XML = "META-INF/signatures.xml";
	/**
	 * zipFiles writes this entry first, uncompressed, and skips it in its general loop.
	 */
	private static final String MIMETYPE = "mimetype";
	private static final Logger log = LoggerFactory.getLogger(UniASiCImpl.class);

	UniASiCImpl() {

	}

	/**{@inheritDoc}*/
	@Override
	public List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException {
		if(null == signature) {
			throw new IllegalArgumentException("signature is null");
		}

		// The cast requires the XAdES layer to return a SignatureInfoList. Any other List
		// implementation would raise ClassCastException here.
		SignatureInfoList list = (SignatureInfoList) getSignaturesInternal(signature);
		return list;
	}

	/**{@inheritDoc}*/
	@Override
	public byte[] getXAdESSignature(InputStream signature) throws IOException, UniASiCException, PKIException {
		if(null == signature) {
			throw new IllegalArgumentException("signature is null");
		}
		Map<String, byte[]> documents = getUnzippedFiles(signature);
		byte[] signaturesContainer = getSignaturesContainer(documents);
		return signaturesContainer;
	}

	/** {@inheritDoc} */
	@Override
	public void validate(InputStream signature) throws IOException, UniASiCException, PKIException {
		if(null == signature) {
			throw new IllegalArgumentException("signature is null");
		}

		Map<String, byte[]> documents = getUnzippedFiles(signature);
		byte[] signaturesContainer = getSignaturesContainer(documents);

		UniXAdES xades = UniXAdESFactory.getInstance();
		// The sources follow the order of the first signature's references, and the array passed
		// on keeps that order.
		List<ReferenceDataSource> dataSources = getReferenceDataSources(signaturesContainer, documents);
		xades.validate(new ByteArrayInputStream(signaturesContainer), dataSources.toArray(new ReferenceDataSource[0]));
	}

	/**{@inheritDoc}*/
	@Override
	public void verify(InputStream signature, ValidationDataFormat vdf, OutputStream os) throws IOException, UniASiCException, PKIException {
		// Runs the non-qualified path. verifyQualified differs only by passing true.
		verifyInternal(signature, false, vdf, os);
	}

	@Override
	public void verifyQualified(InputStream signature, ValidationDataFormat vdf, OutputStream os) throws IOException, UniASiCException,
			PKIException {
		verifyInternal(signature, true, vdf, os);
	}

	/**{@inheritDoc}*/
	@Override
	public void getContent(InputStream signature, OutputStream destination) throws IOException, PKIException {
		if(null == signature) {
			throw new IllegalArgumentException("signature is null");
		}

		Map<String, byte[]> documents = getUnzippedFiles(signature);
		byte[] signaturesContainer = getSignaturesContainer(documents);

		List<SignatureInfo> xadesSignatures = getXAdESSignatures(signaturesContainer);
		// Only the first signature is read. An empty list throws IndexOutOfBoundsException here.
		SignatureInfo signatureInfo = xadesSignatures.get(0);
		List<SignedDataReference> signedDataReferences = signatureInfo.getSignedDataReferences();
		// Extraction supports exactly one referenced file. Both zero and several references are
		// rejected here.
		if(signedDataReferences.size() != 1) {
			throw new UniASiCException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "Multiple reference ASiC signature");
		}
		SignedDataReference signedDataReference = signedDataReferences.get(0);
		String contentFileName = signedDataReference.getContentFileName();
		// The lookup uses the exact entry name. For example, a reference to doc.pdf matches only
		// an entry named doc.pdf at the archive root, not sub/doc.pdf.
		byte[] content = documents.get(contentFileName);
		if(content == null) {
			throw new IllegalArgumentException("File: " + contentFileName +" not found in ASiC archive");
		}
		IOUtils.write(content, destination);
	}

	public List<SignatureInfo> getXAdESSignatures(byte[] signaturesContainer) throws IOException, PKIException {
		UniXAdES xades = UniXAdESFactory.getInstance();
		List<SignatureInfo> signatures = xades.getSignatures(new ByteArrayInputStream(signaturesContainer));
		return signatures;
	}

	/**
	 * Holds the whole archive in memory and verifies into a buffer before writing any output.
	 * Directory entries, which are dropped while unzipping, are not written back.
	 */
	public void verifyInternal(InputStream signature, boolean qualified, ValidationDataFormat vdf, OutputStream os)
			throws IOException, PKIException, UniXAdESException, UniXAdESVerifyException {
		if(null == signature) {
			throw new IllegalArgumentException("signature is null");
		}

		Map<String, byte[]> documents = getUnzippedFiles(signature);
		byte[] signaturesContainer = getSignaturesContainer(documents);

		UniXAdES xades = UniXAdESFactory.getInstance();
		List<ReferenceDataSource> dataSources = getReferenceDataSources(signaturesContainer, documents);
		// Collects the complete XAdES output so it can become the new signatures entry before the
		// archive is rebuilt.
		ByteArrayOutputStream verifiedXAdES = new ByteArrayOutputStream();
		if(qualified) {
			xades.verifyQualified(new ByteArrayInputStream(signaturesContainer), vdf, verifiedXAdES,
					dataSources.toArray(new ReferenceDataSource[0]));
		} else {
			xades.verify(new ByteArrayInputStream(signaturesContainer), vdf, verifiedXAdES,
					dataSources.toArray(new ReferenceDataSource[0]));
		}

		// Replacing the value under the same key keeps the entry set unchanged; only the
		// signatures content differs in the rebuilt archive.
		documents.put(META_INF_SIGNATURES_XML, verifiedXAdES.toByteArray());
		zipFiles(documents, os);
	}

	/**
	 * Shared by every read path. A missing entry is reported as IllegalArgumentException rather
	 * than a PKIException.
	 */
	public byte[] getSignaturesContainer(Map<String, byte[]> documents) {
		byte[] signaturesContainer = documents.get(META_INF_SIGNATURES_XML);
		if(signaturesContainer == null) {
			throw new IllegalArgumentException("File: " + META_INF_SIGNATURES_XML + " not found in ASiC archive");
		}
		return signaturesContainer;
	}

	private List<ReferenceDataSource> getReferenceDataSources(byte[] signaturesContainer, Map<String, byte[]> documents) throws IOException,
			PKIException {
		List<SignatureInfo> xadesSignatures = getXAdESSignatures(signaturesContainer);
		// Only the first signature's references are resolved; references belonging to later
		// signatures are never checked against the archive.
		SignatureInfo signatureInfo = xadesSignatures.get(0);
		List<SignedDataReference> signedDataReferences = signatureInfo.getSignedDataReferences();
		List<ReferenceDataSource> dataSources = new ArrayList<ReferenceDataSource>();
		for (SignedDataReference signedDataReference : signedDataReferences) {
			String contentFileName = signedDataReference.getContentFileName();
			byte[] documentBytes = documents.get(contentFileName);
			if(documentBytes == null) {
				throw new IllegalArgumentException("File: " + contentFileName + " not found in ASiC archive");
			}
			// Each source gets its own stream over the stored bytes, so two references to one file
			// get independent readers.
			dataSources.add(new InputStreamReferenceDataSource(new ByteArrayInputStream(documentBytes)));
		}
		return dataSources;
	}

	private List<SignatureInfo> getSignaturesInternal(InputStream signature) throws IOException, PKIException {
		Map<String, byte[]> documents = getUnzippedFiles(signature);
		byte[] signaturesContainer = getSignaturesContainer(documents);
		return getXAdESSignatures(signaturesContainer);
	}

	/**
	 * Closing the ZipInputStream also closes the caller's stream.
	 */
	private Map<String, byte[]> getUnzippedFiles(InputStream signature) throws IOException {
		ZipInputStream zipDecompressedStream = null;
		try {
			zipDecompressedStream = new ZipInputStream(signature);
			Map<String, byte[]> documents = new HashMap<String, byte[]>();
			ZipEntry zipDecompressedEntry;
			while ((zipDecompressedEntry = zipDecompressedStream.getNextEntry()) != null) {
				String entryFileName = zipDecompressedEntry.getName();
				// Directory entries carry no data and are skipped. If a name repeats, the last
				// entry's bytes win, because put overwrites.
				if(!zipDecompressedEntry.isDirectory()) {
					// Reads only up to the end of the current entry, because ZipInputStream
					// signals end of stream at each entry boundary.
					byte [] zipEntryBytes = IOUtils.toByteArray(zipDecompressedStream);
					documents.put(entryFileName, zipEntryBytes);
				}
			}
			return documents;
		} finally {
			IOUtils.closeQuietly(zipDecompressedStream);
		}
	}

	/**
	 * HashMap iteration order is unspecified, so apart from mimetype the entries come out in no
	 * fixed order.
	 */
	private void zipFiles(Map<String, byte[]> documents, OutputStream os) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(os);
		Iterator<Map.Entry<String, byte[]>> it = documents.entrySet().iterator();
		try{
			byte[] mimetype = documents.get(MIMETYPE);
			if(mimetype != null) {
				ZipEntry mimetypeEntry = new ZipEntry(MIMETYPE);
				// A STORED entry must have its size, compressed size and CRC set before
				// putNextEntry, or ZipOutputStream throws ZipException.
				mimetypeEntry.setMethod(ZipEntry.STORED);
				mimetypeEntry.setSize(mimetype.length);
				mimetypeEntry.setCompressedSize(mimetype.length);
				CRC32 crc = new CRC32();
				crc.update(mimetype);
				mimetypeEntry.setCrc(crc.getValue());
				zip.putNextEntry(mimetypeEntry);
				zip.write(mimetype);
				zip.closeEntry();
			}
			while (it.hasNext()) {
				Map.Entry<String, byte[]> entry = it.next();
				if(MIMETYPE.equals(entry.getKey())) {
					continue;
				}
				ZipEntry zipEntry = new ZipEntry(entry.getKey());
				zip.putNextEntry(zipEntry);
				zip.write(entry.getValue());
				zip.closeEntry();
			}
			// This explicit close writes the central directory and lets write errors propagate;
			// closeQuietly then covers only the failure path. Closing also closes the caller's
			// output stream.
			zip.close();
		} finally {
			IOUtils.closeQuietly(zip);
		}
	}
}
