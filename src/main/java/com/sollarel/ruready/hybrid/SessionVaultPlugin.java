/*
 * Lets the web layer save, read and clear a session token, and get a per-device guest key, stored
 * in the "session-vault" preferences. Each value is encrypted with AES-GCM using one key held in
 * the Android Keystore. A value is stored as the Base64 IV, a dot, and then the Base64 ciphertext.
 * The alias is bound as associated data, with a ":guest-device" suffix for the guest value, so the
 * two slots can't be swapped. The session slot depends on NetworkMode.appId, so each app id keeps
 * its own token. The methods are synchronized, so key creation and the encrypt-then-commit steps
 * never interleave.
 */
package com.sollarel.ruready.hybrid;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SessionVault")
public class SessionVaultPlugin extends Plugin {
    private static final String ALIAS = "ruready.hybrid.session.v1";

    private String slot() {
        // For example, appId "ruready" uses "refresh", while appId "x" uses "refresh:x".
        return NetworkMode.appId.equals("ruready") ? "refresh" : "refresh:" + NetworkMode.appId;
    }

    /**
     * Creates the keystore key on first use and loads it by alias afterwards. If the key is lost
     * or replaced, earlier stored values no longer decrypt, and get and guestKey then reject.
     */
    private synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    @PluginMethod
    public synchronized void set(PluginCall call) {
        String token = call.getString("token");
        // Tokens must be between 20 and 4096 characters long.
        if (token == null || token.length() < 20 || token.length() > 4096) { call.reject("Invalid session token"); return; }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in, so the cipher generates a fresh one; it is read back through
            // getIV so it can be stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // commit is used instead of apply so a failed write is known at once and turned into a
            // rejection.
            boolean ok = getContext().getSharedPreferences("session-vault", Context.MODE_PRIVATE).edit().putString(slot(), stored).commit();
            if (!ok) throw new Exception();
            call.resolve();
        } catch (Exception e) { call.reject("Could not securely save the session"); }
    }

    @PluginMethod
    public synchronized void get(PluginCall call) {
        JSObject result = new JSObject();
        SharedPreferences preferences = getContext().getSharedPreferences("session-vault", Context.MODE_PRIVATE);
        String stored = preferences.getString(slot(), null);
        // A missing slot resolves with a null token instead of rejecting, so having no saved
        // session is not an error.
        if (stored == null) { result.put("token", JSObject.NULL); call.resolve(result); return; }
        try {
            String[] parts = stored.split("\\.");
            // Base64 never produces a dot, so a well-formed value always splits into exactly two
            // parts.
            if (parts.length != 2) throw new Exception();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches what encryption in set produced.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            // If the data was altered, the associated data differs, or the key changed, doFinal
            // throws and the call rejects.
            result.put("token", new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
            call.resolve(result);
        } catch (Exception e) { call.reject("Saved session is unavailable. Please sign in again."); }
    }

    @PluginMethod
    public synchronized void guestKey(PluginCall call) {
        // Only the "ruready" app id can have a guest key.
        if (!"ruready".equals(NetworkMode.appId)) { call.reject("Guest access belongs to the user area"); return; }
        try {
            SharedPreferences preferences = getContext().getSharedPreferences("session-vault", Context.MODE_PRIVATE);
            String stored = preferences.getString("guest-device", null);
            String device;
            if (stored == null) {
                byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
                StringBuilder hex = new StringBuilder();
                // Masking with 255 makes negative bytes print as 00 to ff; for example, byte -1
                // gives "ff", so 32 bytes become 64 hex characters.
                for (byte value : random) hex.append(String.format("%02x", value & 255));
                device = hex.toString();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key());
                cipher.updateAAD((ALIAS + ":guest-device").getBytes(StandardCharsets.UTF_8));
                stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(cipher.doFinal(device.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                // The key is generated only once, and later calls decrypt and return the same
                // value.
                if (!preferences.edit().putString("guest-device", stored).commit()) throw new Exception();
            } else {
                String[] parts = stored.split("\\.");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                cipher.updateAAD((ALIAS + ":guest-device").getBytes(StandardCharsets.UTF_8));
                device = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
            }
            JSObject result = new JSObject();
            result.put("key", device);
            call.resolve(result);
        } catch (Exception e) { call.reject("Could not open the protected guest account"); }
    }

    @PluginMethod
    public synchronized void clear(PluginCall call) {
        // Removes only the current app id's session slot and leaves the guest-device value in
        // place.
        if (getContext().getSharedPreferences("session-vault", Context.MODE_PRIVATE).edit().remove(slot()).commit()) call.resolve();
        else call.reject("Could not clear the session");
    }
}
