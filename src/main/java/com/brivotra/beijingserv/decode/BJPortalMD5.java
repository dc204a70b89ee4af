package com.brivotra.beijingserv.decode;

import java.security.MessageDigest;

public class BJPortalMD5 {
    public String encrypt(String originData){
        String algorithm = null;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            BASE64Encoder base64en = new BASE64Encoder();
            algorithm = base64en.encodeBuffer(md.digest(originData.getBytes()));
        }catch(Exception e){}
        return algorithm;
    }
}
