/*
 * Builds an ASiC-E zip around a document and a detached XAdES signature of it, then checks UniASiC
 * end to end on those bytes. It lists exactly one signature with the signer's certificate,
 * validates the container and returns the document unchanged as content. It rejects a container
 * whose document differs from what was signed, and it writes a verified container whose first
 * entry is a stored mimetype. Each call is given a fresh ByteArrayInputStream over the same bytes,
 * so no call starts on a stream an earlier one has already read.
 */
package pl.pelritec.procertum.asic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;
import pl.pelritec.procertum.xades.ValidationDataFormat;

/**
 * An ASiC container holding a detached XAdES signature made by UniXAdESFactory, read through UniASiCFactory.
 */
public class UniASiCTest {

    /**
     * Lays out the container as the mimetype entry first, then the document under the given name,
     * then the signature at META-INF/signatures.xml. Entries use ZipOutputStream's default method,
     * so the mimetype here is compressed, which is what gives the STORED check on the verified
     * output its point.
     */
    private static byte[] container(String name, byte[] document, byte[] signature) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/vnd.etsi.asic-e+zip".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry(name));
            zip.write(document);
            zip.putNextEntry(new ZipEntry("META-INF/signatures.xml"));
            zip.write(signature);
        }
        // The try block must close the zip before toByteArray, because the central directory is
        // written only on close; bytes taken earlier would not read as a zip.
        return out.toByteArray();
    }

    @Test
    public void containerWithXAdESIsReadAndValidated() throws Exception {
        KeyStore.PrivateKeyEntry p12 = TestHosts.key("sign");
        X509Certificate certificate = (X509Certificate) p12.getCertificate();
        PrivateKey key = p12.getPrivateKey();
        File document = new File(Files.createTempDirectory("asic").toFile(), "umowa.txt");
        Files.write(document.toPath(), "Umowa nr 1/2026".getBytes(StandardCharsets.UTF_8));
        UniXAdES xades = UniXAdESFactory.getInstance();
        xades.setSignaturePolicy(UniASiCTest.class.getClassLoader().getResourceAsStream("policy/xades.xml"));
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        // DETACHED leaves the document out of the signature output, so the document bytes are put
        // into the container separately below.
        xades.signBinary(document.toURI(), certificate, key, SignatureType.DETACHED, signature);

        UniASiC asic = UniASiCFactory.getInstance();
        byte[] zip = container("umowa.txt", Files.readAllBytes(document.toPath()), signature.toByteArray());
        List<SignatureInfo> infos = asic.getSignatures(new ByteArrayInputStream(zip));
        assertEquals(1, infos.size());
        assertEquals(certificate, infos.get(0).getCertificate());
        // validate returns normally on success and signals a failed check with
        // UniXAdESVerifyException, which the changed-document case below relies on.
        asic.validate(new ByteArrayInputStream(zip));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        asic.getContent(new ByteArrayInputStream(zip), content);
        assertArrayEquals(Files.readAllBytes(document.toPath()), content.toByteArray());

        // The entry name and the signature bytes stay the same and only the document text changes,
        // so the failure can come only from the content no longer matching the signature.
        byte[] changed = container("umowa.txt", "Umowa nr 2/2026".getBytes(StandardCharsets.UTF_8), signature.toByteArray());
        try {
            asic.validate(new ByteArrayInputStream(changed));
            fail("a document changed in the container is reported invalid");
        } catch (UniXAdESVerifyException expected) {
        }

        // the verified container keeps its mimetype as the first, stored entry
        ByteArrayOutputStream verified = new ByteArrayOutputStream();
        // verify writes a whole new container to the output stream, and it is unpacked below to
        // inspect its first entry.
        asic.verify(new ByteArrayInputStream(zip), ValidationDataFormat.XADES, verified);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(verified.toByteArray()))) {
            ZipEntry first = in.getNextEntry();
            assertEquals("mimetype", first.getName());
            assertEquals(ZipEntry.STORED, first.getMethod());
        }
    }
}
