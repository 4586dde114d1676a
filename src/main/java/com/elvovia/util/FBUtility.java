/*
 * Builds avatar image URLs from a Facebook id or an email hash, and stores a Facebook profile's
 * JSON text in a map.
 */
package com.elvovia.util;

import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

public class FBUtility {

	public static String getProfilePic(String fbid){
		
		if(fbid == null) return null;
		
		return "https://graph.facebook.com/" + fbid + "/picture?type=square";
		
	}
	
	public static void addProfile(Map<String, Object> extra, JSONObject profile){
		
		if(profile != null){
			extra.put("fb", profile.toString());
		}		
	}
	
	public static String getGravtarPic(String email){
		
		if(email == null){
			email = "anon";
		}
		
		// The suffix is appended to every input; a null email hashes as anon plus the suffix.
		String hex = getMD5Hex(email + "@users.example");
		
		String pic = "http://www.gravatar.com/avatar/" + hex + "?d=identicon";
		
		return pic;
		
	}
	
	public static String hex(byte[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; ++i) {
			// OR 0x100 forces three hex digits so that substring keeps two; 0x0A becomes 10a, then
			// 0a.
			sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(
					1, 3));
		}
		return sb.toString();
	}

	public static String getMD5Hex(String message) {
		String digest = "205e460b479e2e5b48aec07710a08d50";

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Hashes the CP1252 bytes; on any failure, the fixed fallback hex string is returned.
			digest = hex(md.digest(message.getBytes("CP1252")));
		} catch (Exception e) {
		}
		return digest;

	}
	
	
}
