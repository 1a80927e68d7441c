/*
 * Turns a named GOST 28147 parameter set into its S-box, stored as key, given either the set name
 * or one of five registered OIDs; the OID form also keeps a copy of an IV. The OID constructor
 * translates the OID through the static table and then delegates to the name constructor, so the
 * S-box lookup runs before the IV is copied.
 */
package crypto.params;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;

import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;

import org.bouncycastle.util.Arrays;

import org.bouncycastle.crypto.engines.GOST28147Engine;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

/**
 * A parameter spec built from a named parameter set, looked up by name or by OID, with an optional IV.
 */

public class OidParameterSpec
  implements AlgorithmParameterSpec
  {
      // Known OIDs and the parameter set names they stand for
      private static Map oidNames = new HashMap();

      static
      {
          oidNames.put(CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet, "E-A");
          oidNames.put(CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_B_ParamSet, "E-B");
          oidNames.put(CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_C_ParamSet, "E-C");
          oidNames.put(CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_D_ParamSet, "E-D");

          oidNames.put(RosstandartObjectIdentifiers.id_tc26_gost_28147_param_Z, "Param-Z");
      }

      /**
       * Both stay null until a constructor sets them; the name-only constructor leaves iv null.
       */
      private byte[] iv = null;
      private byte[] key = null;

      public OidParameterSpec(ASN1ObjectIdentifier oid, byte[] iv)
      {
          this(nameForOid(oid));
          this.iv = Arrays.clone(iv);
      }

      private static String nameForOid(ASN1ObjectIdentifier oid)
      {
          String name = (String)oidNames.get(oid);
          if (name != null)
          {
              return name;
          }

          // A null or unregistered OID ends here with IllegalArgumentException, before any S-box
          // lookup.
          throw new IllegalArgumentException("unknown OID: " + oid);
      }

      public OidParameterSpec(String oidName)
      {
          key = GOST28147Engine.getSBox(oidName);
      }

  }
