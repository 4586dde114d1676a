/*
 * File helpers for paths relative to the external storage directory, except checkCreateFile, which
 * takes a File. They write text, check or delete sets of files, and read a file as bytes, as a
 * JSON object, or as a JSON array under a key. Most failures are logged and become a skipped write
 * or a null result; checkCreateFile instead throws IOException.
 */
package com.elvovia.util;

import android.os.Environment;

import com.androidquery.util.AQUtility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtility {

	
	/**
	 * Creates any missing parent directories and an empty file; an existing file is left
	 * untouched.
	 */
	public static void checkCreateFile(File f) throws IOException{	
		
		if(!f.exists()){
			File parent = f.getParentFile();
			if(!parent.exists()){
				parent.mkdirs();
			}
			f.createNewFile();
		} 
				
	}
	
	public static void save(String file, String text, boolean overwrite){
		
		File obj = new File(Environment.getExternalStorageDirectory() + "/" + file);
		
		// An existing file is kept unless overwrite is set; otherwise its contents are replaced.
		if(obj.exists() && !overwrite) return;
		
		try {
			checkCreateFile(obj);
		} catch (IOException e) {
			AQUtility.debug(e);
			return;
		}
		
		FileWriter fw = null;
		
		try {

			try {

				fw = new FileWriter(
						Environment.getExternalStorageDirectory() + "/" + file, false);

				fw.write(text);

			} finally {

				if (fw != null) {
					try {
						// Flush and close run even if write throws, and the nested finally still
						// closes if flush fails.
						fw.flush();
					} finally {
						fw.close();
					}
				}

			}

		} catch (IOException e) {

			AQUtility.debug(e);

		}
		
	}
	
	/**
	 * True only if every file exists; the loop stops at the first missing one, and an empty array
	 * gives false.
	 */
	public static boolean isExists(String basePath, String[] files){
		
		boolean result = false;
		
		for(String file: files){
			
			String target = Environment.getExternalStorageDirectory() + "/" + basePath + "/" + file;
			
			File f = new File(target);
			
			result = f.exists();
			
			if(!result) break;
						
		}
		
		return result;
		
	}
	
	public static void deleteFiles(String basePath, String[] files){
		
		for(String file: files){
			deleteFile(basePath, file);
		}
		
	}
	
	public static void deleteFile(String basePath, String file){
		
		String target = Environment.getExternalStorageDirectory() + "/" + basePath + "/" + file;
		
		File f = new File(target);
		
		if(f.exists()) {
			
			f.delete();
			
		}
		
		
	}
	
	
	public static byte[] toByteArray(String image){
		
		
		byte[] buffer = null;
		
		
		String fullPath = Environment.getExternalStorageDirectory() + "/" + image;
		File file = new File(fullPath);
		if(file.exists()){
			
			// The whole file is read at once into an array sized from its length cast to int.
			buffer = new byte[(int)file.length()];
			
			
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
				in.readFully(buffer);
				
			} catch (Exception e) {
				
				// A failed read returns null rather than a partly filled buffer.
				buffer = null;
				
				AQUtility.debug(e);
								
			} finally {
				
				AQUtility.close(in);
				
			}
			

		}
		
		return buffer;
		
	}
	
	public static JSONObject readJSON(String file){
		
		JSONObject result = null;
		
		try {
			
			String fullPath = Environment.getExternalStorageDirectory() + "/" + file;
			
			File obj = new File(fullPath);
			
			
			
			// Lines are rejoined with the platform line separator before parsing; a missing file
			// or invalid JSON yields null.
			StringBuilder text = new StringBuilder((int)obj.length());
			Scanner scanner = new Scanner(obj);
			String NL = System.getProperty("line.separator");
			try {
			  
				while (scanner.hasNextLine()){
			    	text.append(scanner.nextLine() + NL);
			    	
			    	
				}
				
			    result = new JSONObject(text.toString());
			    
			    AQUtility.debug("jo", result.toString());
			   
			    
			    
			}
			finally{
			    scanner.close();
			}
			
			
		} catch (FileNotFoundException fne) {
			
			
			AQUtility.debug(fne);
			
		} catch (JSONException e){
			
			AQUtility.debug(e);
			
		}
		
		return result;
		
	}
	
	public static JSONArray readJSON(String file, String key){
		
		JSONObject jo = readJSON(file);
		JSONArray array = null;
		
		// Null when the file can't be parsed, the key is absent, or its value isn't an array.
		if(jo != null && jo.has(key)){
			try {
				array = jo.getJSONArray(key);
			} catch (JSONException e) {
				
				AQUtility.debug(e);
				
			}
			
		}
		
		return array;
		
	}
	
	
}
