/*
 * Hashes the string's bytes, in the platform default charset, with MD5 and returns the digest as
 * Base64 text, or null if any step throws.
 */
package com.brivotra.beijingserv.decode;

import java.security.MessageDigest;

public class BJPortalMD5 {
    public String encrypt(String originData){
        String algorithm = null;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            algorithm = android.util.Base64.encodeToString(md.digest(originData.getBytes()), android.util.Base64.DEFAULT);
        }catch(Exception e){}
        return algorithm;
    }
}
