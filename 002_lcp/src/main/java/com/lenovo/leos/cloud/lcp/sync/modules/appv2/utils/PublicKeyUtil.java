/*
 * Reads an APK as a zip archive and returns the signer's public key as a decimal string. The key
 * is the RSA modulus or the DSA Y value of the first certificate in a META-INF .RSA or .DSA block.
 * Entries are scanned in archive order, and a block that fails to parse is skipped so the next one
 * is tried. Null means no usable block was found or the file could not be opened.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PublicKeyUtil {
    private PublicKeyUtil() {
    }

    public static String getPublickKey(String file) {
        return getPublickKey(new File(file));
    }

    public static String getPublickKey(File file) {
        String publickKey = null;
        InputStream input = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> en = zipFile.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                String name = entry.getName();
                if (name.startsWith("META-INF")) {
                    // Keeps only the last four characters for the extension test; the "META-INF"
                    // prefix guarantees at least eight, so substring cannot go out of range.
                    name = name.substring(name.length() - 4);
                    if (name.equalsIgnoreCase(".RSA") || name.equalsIgnoreCase(".DSA")) {
                        input = zipFile.getInputStream(entry);

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Copies the whole entry into memory before the certificate parser reads
                        // it.
                        IOUtil.fromTo(input, out);

                        ByteArrayInputStream inputs = new ByteArrayInputStream(out.toByteArray());

                        try {
                            BufferedInputStream bis = new BufferedInputStream(inputs);
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            Collection<? extends Certificate> c = cf.generateCertificates(bis);

                            // A key that is neither RSA nor DSA leaves the result null for this
                            // block.
                            for (Iterator<? extends Certificate> i = c.iterator(); i.hasNext();) {
                                Certificate cert = i.next();
                                PublicKey publicKey = cert.getPublicKey();
                                if (publicKey instanceof RSAPublicKey) {
                                    BigInteger publicKeyModulus = ((RSAPublicKey) publicKey).getModulus();
                                    publickKey = publicKeyModulus.toString();
                                }
                                if (publicKey instanceof DSAPublicKey) {
                                    publickKey = ((DSAPublicKey) publicKey).getY().toString();
                                }
                                // Returns after the first certificate of the first readable block;
                                // the finally block still closes the stream and the archive.
                                return publickKey;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(input);
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return publickKey;
    }
}
