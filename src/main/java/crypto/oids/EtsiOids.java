package crypto.oids;

import asn1.ObjectIdentifier;

/**
 * Interface fields are implicitly public static final. Each constant is built from its parent via
 * branch, so editing a root such as etsiRootOid or attributeRoot changes every constant derived
 * beneath it. Keep the declaration order: each initializer reads a constant declared above it.
 */
public interface EtsiOids {
   ObjectIdentifier etsiRootOid = new ObjectIdentifier("0.4.0.127.0.7");
   ObjectIdentifier signaturePolicyRoot = etsiRootOid.branch("2.2.1");
   ObjectIdentifier signaturePolicyIdOne = signaturePolicyRoot.branch("1");
   ObjectIdentifier signaturePolicyIdTwo = signaturePolicyRoot.branch("2");
   ObjectIdentifier commitmentRoot = etsiRootOid.branch("2.2.3");
   ObjectIdentifier commitmentTypeOne = commitmentRoot.branch("1");
   ObjectIdentifier commitmentTypeQualifier = commitmentTypeOne.branch("1");
   ObjectIdentifier commitmentTypeSecond = commitmentRoot.branch("2");
   ObjectIdentifier commitmentTypeSecondOne = commitmentTypeSecond.branch("1");
   ObjectIdentifier attributeRoot = etsiRootOid.branch("2.2.2");
   ObjectIdentifier attributeOne = attributeRoot.branch("1");
   ObjectIdentifier attributeOneOne = attributeOne.branch("1");
   ObjectIdentifier attributeOneTwo = attributeOne.branch("2");
   ObjectIdentifier attributeOneThree = attributeOne.branch("3");
   ObjectIdentifier attributeOneFour = attributeOne.branch("4");
   ObjectIdentifier attributeOneFive = attributeOne.branch("5");
   ObjectIdentifier attributeOneSix = attributeOne.branch("6");
   ObjectIdentifier attributeTwo = attributeRoot.branch("2");
   ObjectIdentifier attributeTwoOne = attributeTwo.branch("1");
   ObjectIdentifier attributeTwoTwo = attributeTwo.branch("2");
   ObjectIdentifier attributeTwoThree = attributeTwo.branch("3");
   ObjectIdentifier attributeTwoFour = attributeTwo.branch("4");
   ObjectIdentifier attributeTwoFive = attributeTwo.branch("5");
   ObjectIdentifier attributeThreeRoot = etsiRootOid.branch("3.1.2.1");
}
