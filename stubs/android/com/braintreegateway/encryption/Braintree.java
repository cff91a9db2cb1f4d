// Stand-in for Braintree's client-side encryption. Nothing is encrypted: encrypt returns
// "stubcse$" followed by the Base64 (standard alphabet, with padding, no line breaks) of the
// input's UTF-8 bytes, which the ordering server stand-in decodes. The key is not used.
package com.braintreegateway.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Braintree {

    public static final String PREFIX = "stubcse$";

    public Braintree(String key) {
    }

    public String encrypt(String data) {
        return PREFIX + Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
