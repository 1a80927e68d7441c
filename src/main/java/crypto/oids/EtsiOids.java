/*
 * Declares a tree of ASN.1 object identifiers, each built by appending arcs to a parent with
 * branch, so every constant shares the etsiRootOid prefix. Interface fields are implicitly public
 * static final and are initialized in declaration order, so each parent exists before its
 * children. Example: signaturePolicyIdOne is etsiRootOid followed by 2.2.1 and then 1.
 */
package crypto.oids;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface EtsiOids {
   ASN1ObjectIdentifier etsiRootOid = new ASN1ObjectIdentifier("0.4.0.127.0.7");
   ASN1ObjectIdentifier signaturePolicyRoot = etsiRootOid.branch("2.2.1");
   ASN1ObjectIdentifier signaturePolicyIdOne = signaturePolicyRoot.branch("1");
   ASN1ObjectIdentifier signaturePolicyIdTwo = signaturePolicyRoot.branch("2");
   ASN1ObjectIdentifier commitmentRoot = etsiRootOid.branch("2.2.3");
   ASN1ObjectIdentifier commitmentTypeOne = commitmentRoot.branch("1");
   ASN1ObjectIdentifier commitmentTypeQualifier = commitmentTypeOne.branch("1");
   ASN1ObjectIdentifier commitmentTypeSecond = commitmentRoot.branch("2");
   ASN1ObjectIdentifier commitmentTypeSecondOne = commitmentTypeSecond.branch("1");
   ASN1ObjectIdentifier attributeRoot = etsiRootOid.branch("2.2.2");
   ASN1ObjectIdentifier attributeOne = attributeRoot.branch("1");
   ASN1ObjectIdentifier attributeOneOne = attributeOne.branch("1");
   ASN1ObjectIdentifier attributeOneTwo = attributeOne.branch("2");
   ASN1ObjectIdentifier attributeOneThree = attributeOne.branch("3");
   ASN1ObjectIdentifier attributeOneFour = attributeOne.branch("4");
   ASN1ObjectIdentifier attributeOneFive = attributeOne.branch("5");
   ASN1ObjectIdentifier attributeOneSix = attributeOne.branch("6");
   ASN1ObjectIdentifier attributeTwo = attributeRoot.branch("2");
   ASN1ObjectIdentifier attributeTwoOne = attributeTwo.branch("1");
   ASN1ObjectIdentifier attributeTwoTwo = attributeTwo.branch("2");
   ASN1ObjectIdentifier attributeTwoThree = attributeTwo.branch("3");
   ASN1ObjectIdentifier attributeTwoFour = attributeTwo.branch("4");
   ASN1ObjectIdentifier attributeTwoFive = attributeTwo.branch("5");
   /**
    * Branches straight off the root with a four-arc suffix, unlike the three-arc groups above.
    */
   ASN1ObjectIdentifier attributeThreeRoot = etsiRootOid.branch("3.1.2.1");
}
