/*
 * Helpers that read values out of org.json structures: a string found by a key path, a typed list
 * from an array, and maps filled from an object's entries.
 */
package com.elvovia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtility {

    /**
     * Every key but the last is one step down the path. An object value becomes the current
     * object, an array value gives its first element as an object, and any other value leaves the
     * current object unchanged. For keys a, b, c on {a:{b:[{c:x}]}} the result is x. A missing
     * last key, or an array whose first element is not an object, gives null.
     */
    public static String getString(JSONObject obj, String... keys){
        String res = null;
        for(int i=0; i < keys.length-1; i++){
            Object o = obj.opt(keys[i]);
            if(o instanceof JSONObject){
                obj = (JSONObject) o;
            } else if(o instanceof JSONArray) {
                obj = ((JSONArray)o).optJSONObject(0);
            }
            if(obj == null){
                return res;
            }
        }
        res = obj.optString(keys[keys.length-1], null);
        return res;
    }
    
    /**
     * A null or empty array yields the shared immutable empty list. Otherwise elements are cast
     * unchecked, so a wrong T only fails when an element is used.
     */
    public static <T> List<T> getList(Class<T> c, JSONArray array) {
        if(array == null || array.length() == 0){
            return Collections.emptyList();
        }

        List<T> list = new ArrayList<T>();
        if(array != null){
            for(int i=0; i < array.length(); i++){
                list.add((T) array.opt(i));
            }
        }
        return list;
    }
    
    /**
     * Copies every entry of obj into map with unchecked casts on both key and value.
     */
    public static <T, K> void getMap(Map<T, K> map, JSONObject obj) throws JSONException {
        
        Iterator<String> it = obj.keys();
        while(it.hasNext()){
            T key = (T) it.next();
            K val = (K) obj.get(String.valueOf(key));
            map.put(key, val);
        }
    }
    
    /**
     * Copies every key into map but keeps only string values; numbers, booleans, nested objects
     * and JSON null are all stored as null, so 5 becomes null.
     */
    public static void getStringMap(Map<String, String> map, JSONObject obj) throws JSONException {
        
        Iterator<String> it = obj.keys();
        while(it.hasNext()){
            String key = it.next();
            Object val = obj.get(String.valueOf(key));
            String val2 = null;
            if(val instanceof String){
                val2 = (String) val;
            }
            map.put(key, val2);
        }
    }

}
