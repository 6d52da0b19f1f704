// Stand-in for the maker's certification library, which only the maker's players carry. It is a
// licence-type check, so this stand-in always refuses.
package com.gardenor.cwappcert;

public class CWAppCert {
    public static boolean isCertifiedDevice() {
        return false;
    }

    public static boolean isCertifiedApp(String packageName) {
        return false;
    }
}
