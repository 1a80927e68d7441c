/*
 * Groups object identifier constants. Fields of an interface are implicitly public, static and
 * final, so each ASN1ObjectIdentifier is built once from its dotted string when the interface is
 * initialized and then shared by every user.
 */
package crypto.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Набор OID-констант.
 */
public interface PkiOids {

    /**
     * 1.2.410.200004.1.4
     */
    static final ASN1ObjectIdentifier SUBTREE_1_4 = new ASN1ObjectIdentifier("1.2.410.200004.1.4");

    /**
     * 1.2.410.200004.1.7
     */
    static final ASN1ObjectIdentifier SUBTREE_1_7 = new ASN1ObjectIdentifier("1.2.410.200004.1.7");

    /**
     * 1.2.410.200004.1.15
     */
    static final ASN1ObjectIdentifier SUBTREE_1_15 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");

    static final ASN1ObjectIdentifier SUBTREE_7_1_1_1 = new ASN1ObjectIdentifier("1.2.410.200004.7.1.1.1");

    /**
     * 1.2.840.113549.1.9.16.0.24
     */
    static final ASN1ObjectIdentifier SIGNING_CERT_OID = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.0.24");
    
}
