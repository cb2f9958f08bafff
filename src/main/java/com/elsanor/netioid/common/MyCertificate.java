/*
 * Wraps an X.509 certificate so it can be serialized, keeping both the DER-encoded bytes and the
 * parsed Certificate. The static generate methods build it from either form, returning null for
 * null input, and the static getters likewise accept null. getFingerprint computes a
 * colon-separated uppercase SHA-1 hex string over the encoded bytes. Parsing or digest failures
 * are reported through Messenger.error instead of being thrown, leaving the affected value null.
 */
package com.elsanor.netioid.common;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class MyCertificate implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * The encoded bytes are the serialized form; the parsed certificate is transient and is not
     * written.
     */
    private byte[] encoded;
    private transient Certificate certificate;
    
    /**
     * If the bytes cannot be parsed, certificate stays null while encoded keeps the bytes.
     */
    private MyCertificate(byte[] encoded) {
        this.encoded = encoded;
        certificate = getCertificate(encoded);
    }
    
    private MyCertificate(Certificate certificate) throws CertificateEncodingException {
        this.certificate = certificate;
        this.encoded = certificate.getEncoded();
    }
    
    public static MyCertificate generate(byte[] certificate) {
        return certificate == null ? null : new MyCertificate(certificate);
    }
    
    public static MyCertificate generate(Certificate certificate) throws CertificateEncodingException {
        return certificate == null ? null : new MyCertificate(certificate);
    }
    
    public static byte[] getEncoded(MyCertificate certificate) {
        return certificate == null ? null : certificate.encoded;
    }
    
    public static Certificate getCertificate (MyCertificate certificate) {
        return certificate == null ? null : certificate.certificate;
    }    

    /**
     * Returns null when no parsed certificate is held, even if encoded bytes exist.
     */
    public String getFingerprint() {
        String fingerprint = null;
        if(certificate != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(encoded);
                fingerprint = toHex(md.digest());
            } catch (NoSuchAlgorithmException e) {
                Messenger.error("MyCertificate:getFingerprint", "Unable to compute certificate fingerprint: " + e.getMessage());
            }
        }
        return fingerprint;
    }
    
    private static Certificate getCertificate (byte[] encoded) {
        Certificate result = null;
        
        if (encoded == null) {
            result = null;
        } else {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                result = cf.generateCertificate(new ByteArrayInputStream(encoded));
            } catch (CertificateException e) {
                Messenger.error("MyCertificate:getCertificate", "Error while creating certificate from encoded representation: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Each byte becomes two uppercase hex digits joined by colons, so the 20-byte SHA-1 digest
     * gives 59 characters.
     */
    private String toHex(byte[] bytes) {
        char[] hexDigits = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
                };
        StringBuffer buf = new StringBuffer(bytes.length * 3 - 1);
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift keeps the index in 0..15 for negative bytes: -2 (0xFE)
            // gives 0xF0 >> 4 = 15, 'F', then 0x0E = 14, 'E'.
            buf.append( hexDigits[(bytes[i] & 0xf0) >> 4] );
            buf.append( hexDigits[bytes[i] & 0x0f] );
            if (i < bytes.length -1) {
                buf.append(':');
            }
        }
        return buf.toString();
    }
}
