/*
 * Produces a one-time attestation proof for a caller-supplied challenge. It generates a fresh EC
 * signing key in the Android Keystore with the challenge embedded in its attestation, then signs
 * the same challenge with that key. It returns JSON holding whether the key sits in secure
 * hardware, the challenge, the signature and the Base64 certificate chain. The key is deleted in a
 * finally block, so no keystore entry outlives the call, even when a step throws.
 */
package com.lorrilio.genel2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceKeyProof {
    static JSONObject createProof(byte[] challenge) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before any alias lookup or deletion works; it takes
        // no stream or password, hence null.
        keyStore.load(null);
        // A random alias per call keeps overlapping calls from overwriting each other's key.
        String alias = "verification-" + UUID.randomUUID();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
            );
            // SHA-256 here must match the SHA256withECDSA signature below, or signing with this
            // key fails.
            generator.initialize(
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build()
            );
            KeyPair pair = generator.generateKeyPair();
            KeyInfo keyInfo = KeyFactory
                .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                .getKeySpec(pair.getPrivate(), KeyInfo.class);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(pair.getPrivate());
            signature.update(challenge);
            JSONArray chain = new JSONArray();
            for (Certificate certificate : keyStore.getCertificateChain(alias)) {
                chain.put(encode(certificate.getEncoded()));
            }
            return new JSONObject()
                .put("hardware", keyInfo.isInsideSecureHardware())
                .put("challenge", encode(challenge))
                .put("signature", encode(signature.sign()))
                .put("chain", chain);
        } finally {
            keyStore.deleteEntry(alias);
        }
    }

    /**
     * NO_WRAP keeps each encoded value free of line breaks inside its JSON string.
     */
    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }
}
