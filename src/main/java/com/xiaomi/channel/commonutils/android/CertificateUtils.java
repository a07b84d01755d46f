/*
 * Compares Android package signatures as unordered sets and checks a signature array against one
 * certificate embedded as a hex string. The check builds a single-element array from the constant
 * and relies on the set comparison returning 0 for equality.
 */
package com.xiaomi.channel.commonutils.android;

import android.content.pm.Signature;

import java.util.HashSet;

public class CertificateUtils {
  /**
   * Returns 0 when both arrays hold the same distinct signatures, 1 when both are null, -1 when
   * only the first is null, -2 when only the second is null, and -3 otherwise.
   */
  public static int compareSignatures(Signature[] signatures1,
      Signature[] signatures2) {
    if (signatures1 == null) {
      return signatures2 == null ? 1 : -1;
    }
    if (signatures2 == null) {
      return -2;
    }
    HashSet<Signature> set1 = new HashSet<>();
    int length1 = signatures1.length;
    int index1 = 0;
    while (index1 < length1) {
      set1.add(signatures1[index1]);
      index1++;
    }
    HashSet<Signature> set2 = new HashSet<>();
    int length2 = signatures2.length;
    int index2 = 0;

    while (index2 < length2) {
      set2.add(signatures2[index2]);
      index2++;
    }
    // Set equality ignores order and duplicates: [A, A, B] against [B, A] gives 0, while [A]
    // against [A, B] gives -3.
    return set1.equals(set2) ? 0 : -3;
  }

  // mipush证书
  private static final String MIPUSH_PUBLIC_KEY = "3082028b308201f4a00302010202044baf2eea300d06092a864886f70d0101050500308189310b300906035504061302434e310f300d06035504080c06e58c97e4baac3112301006035504070c09e58c97e4baace5b882312d302b060355040a0c24e58c97e4baace5b08fe7b1b3e7a791e68a80e69c89e99990e8b4a3e4bbbbe585ace58fb831123010060355040b0c09e8bdafe4bbb6e983a83112301006035504030c09e7aea1e79086e59198301e170d3130303332383130323635305a170d3335303332323130323635305a308189310b300906035504061302434e310f300d06035504080c06e58c97e4baac3112301006035504070c09e58c97e4baace5b882312d302b060355040a0c24e58c97e4baace5b08fe7b1b3e7a791e68a80e69c89e99990e8b4a3e4bbbbe585ace58fb831123010060355040b0c09e8bdafe4bbb6e983a83112301006035504030c09e7aea1e79086e5919830819f300d06092a864886f70d010101050003818d00308189028181008b0a35791ef2ed5107f6e8cbe3b74ee308a98b4f777b1c7dd7f63578f0bf788bff1c4e3900a8eed13b5b4763c22bbf6f9404e7bf91c555171756cce2cced01b99e265d74ffa77bd58a6a87f442c766758953282d6868a700f34bfc07c4389d6da3ab4cb2b8219c7f7d65837f69559dec82981472b9c57560edf693a510ebfcbf0203010001300d06092a864886f70d0101050500038181008b0562dee241538b22b53e12e5a0adcf5ade76470591256a41bde1bf6d5bcf3ed125114cb509df6d747a291a73093bd7068dc3640d2ab18a9b44626484a7b10020e0a59df1535983b582b3230d422cdea1feeedb16e9c838e2e1957ffc72e84bc83febbb97706ae2e190dab9d6483a353abcedd531398742ebdac12661f447ab";

  public static boolean isMiPushCertificate(Signature[] signatures) {
    try {
      Signature[] publicSignatures = new Signature[1];
      // The hex constructor throws on malformed input; that is caught below and reported as false,
      // as is a null argument, which compares as -1.
      publicSignatures[0] = new Signature(MIPUSH_PUBLIC_KEY);

      if (compareSignatures(signatures, publicSignatures) == 0) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
    }

    return false;
  }
}
