/*
 * Persists a sign-in token encrypted with an AES-GCM key held in the Android Keystore under a
 * fixed alias, next to an unencrypted user id and email in private SharedPreferences. save writes
 * the token as Base64 "iv:ciphertext"; token splits and decrypts it. Any failure in token wipes
 * all stored values. key creates the Keystore key on first use, so save and token share it across
 * instances.
 */
package com.pridatec.savvykin;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionStore {
    private static final String ALIAS="savvykin.session.v1";
    private final SharedPreferences prefs;

    SessionStore(Context context){
        prefs=context.getSharedPreferences("savvykin_session",Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception{
        KeyStore store=KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore needs load(null) before use, and it has no file to load.
        store.load(null);
        if(!store.containsAlias(ALIAS)){
            KeyGenerator generator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // The Keystore password argument is null here.
        return(SecretKey)store.getKey(ALIAS,null);
    }

    void save(String token,String userId,String email) throws Exception{
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed when encrypting, so the cipher picks one; getIV returns it so it can be
        // stored for decryption.
        cipher.init(Cipher.ENCRYPT_MODE,key());
        String encrypted=Base64.encodeToString(cipher.getIV(),Base64.NO_WRAP)+":"
                +Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception so the caller sees it.
        if(!prefs.edit().putString("token",encrypted).putString("userId",userId)
                .putString("email",email).commit()) {
            throw new IllegalStateException(
                    "Could not securely save sign-in. Check available storage.");
        }
    }

    String token(){
        try{
            // An absent token reads as "", which splits into one part and returns empty; the -1
            // limit keeps empty trailing parts so the length check sees them.
            String[] parts=prefs.getString("token","").split(":",-1);
            if(parts.length!=2) return"";
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,key(),
                    new GCMParameterSpec(128,Base64.decode(parts[0],Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1],Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        }catch(Exception exception){
            // Any decrypt or decode failure clears the user id and email as well as the token.
            clear();
            return"";
        }
    }

    String userId(){return prefs.getString("userId","");}
    String email(){return prefs.getString("email","");}
    /**
     * Removes every key in this preference file and commits synchronously.
     */
    void clear(){prefs.edit().clear().commit();}
}
