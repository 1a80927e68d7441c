package crypto.params;

import asn1.ObjectIdentifier;

import curves.CurveOids;

import paramsets.ParamOids;

import util.Bytes;

import tables.ParameterTables;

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
          oidNames.put(CurveOids.E_A, "E-A");
          oidNames.put(CurveOids.E_B, "E-B");
          oidNames.put(CurveOids.E_C, "E-C");
          oidNames.put(CurveOids.E_D, "E-D");

          oidNames.put(ParamOids.PARAM_Z, "Param-Z");
      }

      private byte[] iv = null;
      private byte[] key = null;

      public OidParameterSpec(ObjectIdentifier oid, byte[] iv)
      {
          // The OID is resolved to a set name before anything else, so an OID missing from
          // oidNames throws IllegalArgumentException and no spec is built.
          this(nameForOid(oid));
          this.iv = Bytes.copy(iv);
      }

      private static String nameForOid(ObjectIdentifier oid)
      {
          String name = (String)oidNames.get(oid);
          if (name != null)
          {
              return name;
          }

          throw new IllegalArgumentException("unknown OID: " + oid);
      }

      public OidParameterSpec(String oidName)
      {
          // Only this constructor sets key; iv stays null unless the OID constructor assigns it
          // afterwards.
          key = ParameterTables.forName(oidName);
      }

  }
