package app.collections;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtilsKt {
   public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
   public static final int[] EMPTY_INT_ARRAY = new int[0];
   public static final long[] EMPTY_LONG_ARRAY = new long[0];

   public static final boolean areEqual(Object first, Object second) {
      return Intrinsics.areEqual(first, second);
   }

   // Smallest value of the form 2^n - 12 (4 <= n < 32) that fits need, or need itself.
   public static final int idealByteArraySize(int need) {
      // need 20 returns 2^5 - 12 = 20. need 100 returns 116.
      for(int i = 4; i < 32; ++i) {
         int limit = (1 << i) - 12;
         if (need <= limit) {
            return limit;
         }
      }

      // Needs above 2^31 - 12 are returned unchanged.
      return need;
   }

   public static final int idealIntArraySize(int need) {
      // Example: 10 ints need 40 bytes, which rounds up to 52 bytes, giving 13 ints.
      return idealByteArraySize(need * 4) / 4;
   }

   public static final int idealLongArraySize(int need) {
      return idealByteArraySize(need * 8) / 8;
   }

   // Returns the index of value, or the bitwise complement of its insertion point.
   public static final int binarySearchInt(int[] array, int size, int value) {
      Intrinsics.checkNotNullParameter(array, "array");
      int lo = 0;
      int hi = size - 1;

      while(lo <= hi) {
         // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
         int mid = lo + hi >>> 1;
         int midVal = array[mid];
         if (midVal < value) {
            lo = mid + 1;
         } else {
            // Reached only when midVal equals value.
            if (midVal <= value) {
               return mid;
            }

            hi = mid - 1;
         }
      }

      return ~lo;
   }

   // Returns the index of value, or the bitwise complement of its insertion point.
   public static final int binarySearchLong(long[] array, int size, long value) {
      Intrinsics.checkNotNullParameter(array, "array");
      int lo = 0;
      int hi = size - 1;

      while(lo <= hi) {
         int mid = lo + hi >>> 1;
         long midVal = array[mid];
         if (midVal < value) {
            lo = mid + 1;
         } else {
            if (midVal <= value) {
               return mid;
            }

            hi = mid - 1;
         }
      }

      return ~lo;
   }
}
