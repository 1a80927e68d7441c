package crypto.params;

import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.util.Arrays;

/**
 * A parameter spec holding copies of an IV and an optional key.
 */

public class ByteArrayParameterSpec
  implements AlgorithmParameterSpec
  {
      private final byte[] iv;
      private final byte[] key;

      public ByteArrayParameterSpec(byte[] iv)
      {
          // An IV-only spec passes null as the key.
          this(iv, null);
      }

      public ByteArrayParameterSpec(byte[] iv, byte[] key)
      {
          this.iv = Arrays.clone(iv);
          this.key = Arrays.clone(key);
      }

  }
