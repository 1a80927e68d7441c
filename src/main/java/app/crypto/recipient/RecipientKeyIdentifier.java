/*
 * Parses and writes the CMS RecipientKeyIdentifier sequence. getInstance turns a sequence, or a
 * tagged object holding one, into a key identifier plus two optional fields. toASN1Primitive
 * writes the fields back in the same order and omits any that are null. Because either optional
 * field may be missing, the element count decides which fields are filled; with two elements, the
 * type of the second one decides.
 */
package app.crypto.recipient;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.OtherKeyAttribute;

/**
 * <code>
 *  RecipientKeyIdentifier ::= SEQUENCE {
 *      subjectKeyIdentifier SubjectKeyIdentifier,
 *      date GeneralizedTime OPTIONAL,
 *      other OtherKeyAttribute OPTIONAL
 *  }
 * </code>
 */

public class RecipientKeyIdentifier extends ASN1Object
{
    private ASN1OctetString subjectKeyIdentifier;
    private ASN1GeneralizedTime date;
    /**
     * Holds the OtherKeyAttribute element, not an issuer and serial pair; it is null when the
     * encoding has none.
     */
    private OtherKeyAttribute issuerAndSerial;

    private RecipientKeyIdentifier(
            ASN1Sequence seq)
    {
        subjectKeyIdentifier = ASN1OctetString.getInstance(seq.getObjectAt(0));

        // One element is the identifier alone, and three are identifier, time and attribute. Any
        // other count reaching the switch is rejected.
        switch (seq.size())
        {
            case 1:
                break;
            case 2:
                // A second element that is not already an ASN1GeneralizedTime object is parsed as
                // OtherKeyAttribute.
                if (seq.getObjectAt(1) instanceof ASN1GeneralizedTime)
                {
                    date = ASN1GeneralizedTime.getInstance(seq.getObjectAt(1));
                }
                else
                {
                    issuerAndSerial = OtherKeyAttribute.getInstance(seq.getObjectAt(1));
                }
                break;
            case 3:
                date = ASN1GeneralizedTime.getInstance(seq.getObjectAt(1));
                issuerAndSerial = OtherKeyAttribute.getInstance(seq.getObjectAt(2));
                break;
            default:
                throw new IllegalArgumentException("Invalid RecipientKeyIdentifier");
        }
    }

    /**
     * With explicit true, the tag wraps a whole SEQUENCE; with false, the tag replaces the
     * SEQUENCE tag.
     */
    public static RecipientKeyIdentifier getInstance(ASN1TaggedObject o, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(o, explicit));
    }

    public static RecipientKeyIdentifier getInstance(Object o)
    {
        // An existing instance comes back unchanged and null gives null; anything else is parsed
        // as a sequence.
        if (o instanceof RecipientKeyIdentifier)
        {
            return (RecipientKeyIdentifier)o;
        }
        else if (o != null)
        {
            return new RecipientKeyIdentifier(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    public ASN1OctetString getSubjectKeyIdentifier()
    {
        return subjectKeyIdentifier;
    }

    /**
     * <pre>
     *  RecipientKeyIdentifier ::= SEQUENCE {
     *      subjectKeyIdentifier SubjectKeyIdentifier,
     *      date GeneralizedTime OPTIONAL,
     *      other OtherKeyAttribute OPTIONAL
     *  }
     *
     *  SubjectKeyIdentifier ::= OCTET STRING
     * </pre>
     * @return a basic ASN.1 object representation.
     */
    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector(3);

        v.add(subjectKeyIdentifier);

        // Skipping null fields keeps a two-element input two elements long, so it decodes back
        // into the same field.
        if (date != null)
        {
            v.add(date);
        }

        if (issuerAndSerial != null)
        {
            v.add(issuerAndSerial);
        }

        return new DERSequence(v);
    }
}
