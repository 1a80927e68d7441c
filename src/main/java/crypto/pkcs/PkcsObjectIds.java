/*
 * Builds a fixed set of Bouncy Castle ASN1ObjectIdentifier constants, grouped into arcs whose
 * strings all start with 1.2.840.113549. Each group declares a parent from a dotted string and
 * derives most children with branch, which appends the given arc text. A few children are spelled
 * out in full instead. Some constants pass through intern() and some do not, and several names
 * hold equal values, so comparisons should use equals. A constant built from another must be
 * declared after it.
 */
package crypto.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Interface fields are implicitly public, static and final, so the modifiers here are redundant,
 * and an implementing class can use every name unqualified. These values are objects, not
 * compile-time constants, so they are created in textual order when the interface is first
 * initialized.
 */
public interface PkcsObjectIds
{
    /**
     * The ASN1ObjectIdentifier constructor validates the dotted string and throws
     * IllegalArgumentException on a malformed one. Thrown here, that would fail interface
     * initialization with ExceptionInInitializerError and leave every constant unusable.
     */
    static final ASN1ObjectIdentifier rsaArc = new ASN1ObjectIdentifier("1.2.840.113549.1.1");

    /**
     * branch builds a new identifier from the parent's text, a dot and the argument; for example
     * rsaArc.branch("1") gives 1.2.840.113549.1.1.1.
     */
    static final ASN1ObjectIdentifier rsaOid1 = rsaArc.branch("1");
    static final ASN1ObjectIdentifier rsaOid2 = rsaArc.branch("2");
    static final ASN1ObjectIdentifier rsaOid3 = rsaArc.branch("3");
    static final ASN1ObjectIdentifier rsaOid4 = rsaArc.branch("4");
    static final ASN1ObjectIdentifier rsaOid5 = rsaArc.branch("5");
    static final ASN1ObjectIdentifier rsaOid6 = rsaArc.branch("6");
    static final ASN1ObjectIdentifier rsaOid7 = rsaArc.branch("7");
    static final ASN1ObjectIdentifier rsaOid8 = rsaArc.branch("8");
    static final ASN1ObjectIdentifier rsaOid9 = rsaArc.branch("9");
    static final ASN1ObjectIdentifier rsaOid10 = rsaArc.branch("10");
    static final ASN1ObjectIdentifier rsaOid11 = rsaArc.branch("11");
    static final ASN1ObjectIdentifier rsaOid12 = rsaArc.branch("12");
    static final ASN1ObjectIdentifier rsaOid13 = rsaArc.branch("13");
    static final ASN1ObjectIdentifier rsaOid14 = rsaArc.branch("14");
    static final ASN1ObjectIdentifier rsaOid15 = rsaArc.branch("15");
    static final ASN1ObjectIdentifier rsaOid16 = rsaArc.branch("16");

    /**
     * dhArc.branch("1") yields 1.2.840.113549.1.3.1. The parent must be declared first, because an
     * initializer that names a later field by its simple name is a compile error.
     */
    static final ASN1ObjectIdentifier dhArc = new ASN1ObjectIdentifier("1.2.840.113549.1.3");

    static final ASN1ObjectIdentifier dhOid1 = dhArc.branch("1");

    static final ASN1ObjectIdentifier pbeArc = new ASN1ObjectIdentifier("1.2.840.113549.1.5");

    static final ASN1ObjectIdentifier pbeOid1 = pbeArc.branch("1");
    /**
     * Declaration order here does not follow the arc numbers. That does no harm, because each
     * constant depends only on pbeArc, which is declared above.
     */
    static final ASN1ObjectIdentifier pbeOid4 = pbeArc.branch("4");
    static final ASN1ObjectIdentifier pbeOid3 = pbeArc.branch("3");
    static final ASN1ObjectIdentifier pbeOid6 = pbeArc.branch("6");
    static final ASN1ObjectIdentifier pbeOid10 = pbeArc.branch("10");
    static final ASN1ObjectIdentifier pbeOid11 = pbeArc.branch("11");
    static final ASN1ObjectIdentifier pbeOid12 = pbeArc.branch("12");
    static final ASN1ObjectIdentifier pbeOid13 = pbeArc.branch("13");
    static final ASN1ObjectIdentifier pbeOid14 = pbeArc.branch("14");

    static final ASN1ObjectIdentifier encArc = new ASN1ObjectIdentifier("1.2.840.113549.3");

    /**
     * Children appear in the order 7, 2, 4; the only constraint is that they come after encArc.
     */
    static final ASN1ObjectIdentifier encOid7 = encArc.branch("7");
    static final ASN1ObjectIdentifier encOid2 = encArc.branch("2");
    static final ASN1ObjectIdentifier encOid4 = encArc.branch("4");

    static final ASN1ObjectIdentifier digestArc = new ASN1ObjectIdentifier("1.2.840.113549.2");

    static final ASN1ObjectIdentifier digestOid2 = digestArc.branch("2");
    static final ASN1ObjectIdentifier digestOid4 = digestArc.branch("4");
    static final ASN1ObjectIdentifier digestOid5 = digestArc.branch("5");
    /**
     * From here intern() is applied, and Bouncy Castle returns a pooled canonical instance for the
     * value. Equal interned identifiers are therefore one object, while non-interned ones such as
     * digestOid2 are equal only by equals.
     */
    static final ASN1ObjectIdentifier digestOid7 = digestArc.branch("7").intern();
    static final ASN1ObjectIdentifier digestOid8 = digestArc.branch("8").intern();
    static final ASN1ObjectIdentifier digestOid9 = digestArc.branch("9").intern();
    static final ASN1ObjectIdentifier digestOid10 = digestArc.branch("10").intern();
    static final ASN1ObjectIdentifier digestOid11 = digestArc.branch("11").intern();
    static final ASN1ObjectIdentifier digestOid12 = digestArc.branch("12").intern();
    static final ASN1ObjectIdentifier digestOid13 = digestArc.branch("13").intern();

    /**
     * This arc and its six children are all interned. The children are written as full strings
     * rather than as branch calls.
     */
    static final ASN1ObjectIdentifier pkcs7Arc = new ASN1ObjectIdentifier("1.2.840.113549.1.7").intern();

    /**
     * The value equals pkcs7Arc.branch("1"), but these literals do not follow the parent if its
     * string changes.
     */
    static final ASN1ObjectIdentifier pkcs7Sub1 = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1").intern();
    static final ASN1ObjectIdentifier pkcs7Sub2 = new ASN1ObjectIdentifier("1.2.840.113549.1.7.2").intern();
    static final ASN1ObjectIdentifier pkcs7Sub3 = new ASN1ObjectIdentifier("1.2.840.113549.1.7.3").intern();
    static final ASN1ObjectIdentifier pkcs7Sub4 = new ASN1ObjectIdentifier("1.2.840.113549.1.7.4").intern();
    static final ASN1ObjectIdentifier pkcs7Sub5 = new ASN1ObjectIdentifier("1.2.840.113549.1.7.5").intern();
    static final ASN1ObjectIdentifier pkcs7Sub6 = new ASN1ObjectIdentifier("1.2.840.113549.1.7.6").intern();

    static final ASN1ObjectIdentifier pkcs9Arc = new ASN1ObjectIdentifier("1.2.840.113549.1.9");

    /**
     * Each child of this arc through pkcs9Oid21 is interned; the 22 and 23 parents and
     * pkcs9Oid22Sub1 are not.
     */
    static final ASN1ObjectIdentifier pkcs9Oid1 = pkcs9Arc.branch("1").intern();
    static final ASN1ObjectIdentifier pkcs9Oid2 = pkcs9Arc.branch("2").intern();
    static final ASN1ObjectIdentifier pkcs9Oid3 = pkcs9Arc.branch("3").intern();
    static final ASN1ObjectIdentifier pkcs9Oid4 = pkcs9Arc.branch("4").intern();
    static final ASN1ObjectIdentifier pkcs9Oid5 = pkcs9Arc.branch("5").intern();
    static final ASN1ObjectIdentifier pkcs9Oid6 = pkcs9Arc.branch("6").intern();
    static final ASN1ObjectIdentifier pkcs9Oid7 = pkcs9Arc.branch("7").intern();
    static final ASN1ObjectIdentifier pkcs9Oid8 = pkcs9Arc.branch("8").intern();
    static final ASN1ObjectIdentifier pkcs9Oid9 = pkcs9Arc.branch("9").intern();
    static final ASN1ObjectIdentifier pkcs9Oid13 = pkcs9Arc.branch("13").intern();
    static final ASN1ObjectIdentifier pkcs9Oid14 = pkcs9Arc.branch("14").intern();
    static final ASN1ObjectIdentifier pkcs9Oid15 = pkcs9Arc.branch("15").intern();
    static final ASN1ObjectIdentifier pkcs9Oid16 = pkcs9Arc.branch("16").intern();
    /**
     * branch accepts several arcs at once: appending "16.2.46" to pkcs9Arc gives
     * 1.2.840.113549.1.9.16.2.46.
     */
    static final ASN1ObjectIdentifier pkcs9Oid16Ext = pkcs9Arc.branch("16.2.46").intern();
    static final ASN1ObjectIdentifier pkcs9Oid20 = pkcs9Arc.branch("20").intern();
    static final ASN1ObjectIdentifier pkcs9Oid21 = pkcs9Arc.branch("21").intern();
    /**
     * Holds the same value, 1.2.840.113549.1.9.22.1, as pkcs9Oid22Sub1A below. It is built with a
     * two-arc branch and is not interned.
     */
    static final ASN1ObjectIdentifier pkcs9Oid22Sub1 = pkcs9Arc.branch("22.1");
    /**
     * Must stay above pkcs9Oid22Sub1A and pkcs9Oid22Sub2, which branch from it; moving it below
     * them is a forward reference the compiler rejects.
     */
    static final ASN1ObjectIdentifier pkcs9Oid22 = pkcs9Arc.branch("22");
    static final ASN1ObjectIdentifier pkcs9Oid22Sub1A = pkcs9Oid22.branch("1").intern();
    static final ASN1ObjectIdentifier pkcs9Oid22Sub2 = pkcs9Oid22.branch("2").intern();
    static final ASN1ObjectIdentifier pkcs9Oid23 = pkcs9Arc.branch("23");
    static final ASN1ObjectIdentifier pkcs9Oid23Sub1 = pkcs9Oid23.branch("1").intern();
    static final ASN1ObjectIdentifier pkcs9Oid52 = pkcs9Arc.branch("52").intern();

    /**
     * Two-arc branches under arc 15, e.g. 1.2.840.113549.1.9.15.1. They are objects separate from
     * pkcs9Oid15 and do not reference it.
     */
    static final ASN1ObjectIdentifier pkcs9Oid15Sub1 = pkcs9Arc.branch("15.1");
    static final ASN1ObjectIdentifier pkcs9Oid15Sub2 = pkcs9Arc.branch("15.2");
    static final ASN1ObjectIdentifier pkcs9Oid15Sub3 = pkcs9Arc.branch("15.3");

    /**
     * The value equals pkcs9Oid16.branch("1"), but it is parsed from a full string, so it does not
     * follow pkcs9Oid16 if that changes.
     */
    static final ASN1ObjectIdentifier smimeArc = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.1");

    static final ASN1ObjectIdentifier smimeOid2 = smimeArc.branch("2");
    static final ASN1ObjectIdentifier smimeOid4 = smimeArc.branch("4");
    static final ASN1ObjectIdentifier smimeOid9 = smimeArc.branch("9");
    static final ASN1ObjectIdentifier smimeOid23 = smimeArc.branch("23");
    static final ASN1ObjectIdentifier smimeOid31 = smimeArc.branch("31");

    /**
     * This arc, 1.2.840.113549.1.9.16.3, depends on pkcs9Oid16 and must stay below that
     * declaration. Its children append single arcs such as 9 or 30.
     */
    static final ASN1ObjectIdentifier smimeAlgArc = pkcs9Oid16.branch("3");

    static final ASN1ObjectIdentifier smimeAlgOid9 = smimeAlgArc.branch("9");
    static final ASN1ObjectIdentifier smimeAlgOid14 = smimeAlgArc.branch("14");
    static final ASN1ObjectIdentifier smimeAlgOid17 = smimeAlgArc.branch("17");
    static final ASN1ObjectIdentifier smimeAlgOid18 = smimeAlgArc.branch("18");
    static final ASN1ObjectIdentifier smimeAlgOid28 = smimeAlgArc.branch("28");
    static final ASN1ObjectIdentifier smimeAlgOid29 = smimeAlgArc.branch("29");
    static final ASN1ObjectIdentifier smimeAlgOid30 = smimeAlgArc.branch("30");

    static final ASN1ObjectIdentifier esArc = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.6");

    static final ASN1ObjectIdentifier esOid1 = esArc.branch("1");
    static final ASN1ObjectIdentifier esOid2 = esArc.branch("2");
    static final ASN1ObjectIdentifier esOid3 = esArc.branch("3");
    static final ASN1ObjectIdentifier esOid4 = esArc.branch("4");
    static final ASN1ObjectIdentifier esOid5 = esArc.branch("5");
    static final ASN1ObjectIdentifier esOid6 = esArc.branch("6");

    /**
     * Children are not in numeric order (54 comes before 43 and 40); the only requirement is that
     * they follow attrArc.
     */
    static final ASN1ObjectIdentifier attrArc = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2");

    static final ASN1ObjectIdentifier attrOid1 = attrArc.branch("1");
    static final ASN1ObjectIdentifier attrOid4 = attrArc.branch("4");
    static final ASN1ObjectIdentifier attrOid5 = attrArc.branch("5");
    static final ASN1ObjectIdentifier attrOid10 = attrArc.branch("10");
    static final ASN1ObjectIdentifier attrOid11 = attrArc.branch("11");
    static final ASN1ObjectIdentifier attrOid12 = attrArc.branch("12");
    static final ASN1ObjectIdentifier attrOid47 = attrArc.branch("47");
    static final ASN1ObjectIdentifier attrOid7 = attrArc.branch("7");
    static final ASN1ObjectIdentifier attrOid14 = attrArc.branch("14");
    static final ASN1ObjectIdentifier attrOid15 = attrArc.branch("15");
    static final ASN1ObjectIdentifier attrOid16 = attrArc.branch("16");
    static final ASN1ObjectIdentifier attrOid17 = attrArc.branch("17");
    static final ASN1ObjectIdentifier attrOid18 = attrArc.branch("18");
    static final ASN1ObjectIdentifier attrOid19 = attrArc.branch("19");
    static final ASN1ObjectIdentifier attrOid20 = attrArc.branch("20");
    static final ASN1ObjectIdentifier attrOid21 = attrArc.branch("21");
    static final ASN1ObjectIdentifier attrOid22 = attrArc.branch("22");
    static final ASN1ObjectIdentifier attrOid23 = attrArc.branch("23");
    static final ASN1ObjectIdentifier attrOid24 = attrArc.branch("24");
    static final ASN1ObjectIdentifier attrOid25 = attrArc.branch("25");
    static final ASN1ObjectIdentifier attrOid26 = attrArc.branch("26");
    static final ASN1ObjectIdentifier attrOid27 = attrArc.branch("27");
    static final ASN1ObjectIdentifier attrOid37 = attrArc.branch("37");
    static final ASN1ObjectIdentifier attrOid38 = attrArc.branch("38");
    static final ASN1ObjectIdentifier attrOid54 = attrArc.branch("54");
    static final ASN1ObjectIdentifier attrOid43 = attrArc.branch("43");
    static final ASN1ObjectIdentifier attrOid40 = attrArc.branch("40");
    /**
     * These four names are assigned existing fields, so each pair is one object and == holds
     * between them as well as equals.
     */
    static final ASN1ObjectIdentifier attrOid15Copy =  attrOid15;
    static final ASN1ObjectIdentifier attrOid16Copy =  attrOid16;
    static final ASN1ObjectIdentifier attrOid17Copy =  attrOid17;
    static final ASN1ObjectIdentifier attrOid19Copy =  attrOid19;

    static final ASN1ObjectIdentifier smimeCtArc1 = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.5.1");
    static final ASN1ObjectIdentifier smimeCtArc2 = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.5.2");

    static final ASN1ObjectIdentifier pkcs12Arc = new ASN1ObjectIdentifier("1.2.840.113549.1.12");

    /**
     * A two-arc branch giving 1.2.840.113549.1.12.10.1, which then serves as the parent of the six
     * children below.
     */
    static final ASN1ObjectIdentifier pkcs12Sub10_1 = pkcs12Arc.branch("10.1");

    static final ASN1ObjectIdentifier pkcs12Bag1 = pkcs12Sub10_1.branch("1");
    static final ASN1ObjectIdentifier pkcs12Bag2 = pkcs12Sub10_1.branch("2");
    static final ASN1ObjectIdentifier pkcs12Bag3 = pkcs12Sub10_1.branch("3");
    static final ASN1ObjectIdentifier pkcs12Bag4 = pkcs12Sub10_1.branch("4");
    static final ASN1ObjectIdentifier pkcs12Bag5 = pkcs12Sub10_1.branch("5");
    static final ASN1ObjectIdentifier pkcs12Bag6 = pkcs12Sub10_1.branch("6");

    static final ASN1ObjectIdentifier pkcs12Sub1 =  pkcs12Arc.branch("1");

    static final ASN1ObjectIdentifier pkcs12Sub1Oid1 = pkcs12Sub1.branch("1");
    static final ASN1ObjectIdentifier pkcs12Sub1Oid2 = pkcs12Sub1.branch("2");
    static final ASN1ObjectIdentifier pkcs12Sub1Oid3 = pkcs12Sub1.branch("3");
    static final ASN1ObjectIdentifier pkcs12Sub1Oid4 = pkcs12Sub1.branch("4");
    static final ASN1ObjectIdentifier pkcs12Sub1Oid5 = pkcs12Sub1.branch("5");
    static final ASN1ObjectIdentifier pkcs12Sub1Oid6 = pkcs12Sub1.branch("6");
    /**
     * Same value as pkcs12Sub1Oid6, but from a separate branch call and not interned, so equals
     * holds while == between the two should not be relied on.
     */
    static final ASN1ObjectIdentifier pkcs12Sub1Oid6Alias = pkcs12Sub1.branch("6");

    /**
     * By value these equal smimeAlgArc.branch("6"), ("7"), ("5") and ("10"). They are parsed from
     * full strings and declared apart from smimeAlgOid9 and its siblings.
     */
    static final ASN1ObjectIdentifier smimeAlgRoot6  = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.3.6");
    static final ASN1ObjectIdentifier smimeAlgRoot7  = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.3.7");
    static final ASN1ObjectIdentifier smimeAlgRoot5  = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.3.5");
    static final ASN1ObjectIdentifier smimeAlgRoot10 = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.3.10");

}
