/*
 * Maps JSON objects onto the fields of Java classes by reflection and writes those fields back out
 * as JSON. transform() walks the keys of a JSONObject and turns nested images, links, number
 * arrays and string arrays into typed values. Other nested objects and arrays go to the
 * per-instance transform hooks. Each result is assigned through setField(), which converts numbers
 * to dates, booleans, longs and floats. Field lookups are cached per class in a static map,
 * including names that have no field. toJSONObject() reverses the mapping and stores the simple
 * class name under "cls", which transform(Package, ...) uses to pick the class to instantiate.
 */
package com.elvovia.base.data;

import com.androidquery.util.AQUtility;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Data  implements Serializable{

	/**
	 * Maps each class to its field names and Field objects; a name mapped to null means the lookup
	 * already failed and will not be repeated.
	 */
	private static Map<Class<?>, Map<String, Field>> mmap = new HashMap<Class<?>, Map<String,Field>>();
	
	protected String pic;
	
	public void setPic(String pic) {
		this.pic = pic;
	}
	
	public String getPic() {
		return pic;
	}
	
	
	public Image getImage(){
		Map<String, Image> images = getImages();
		if(images == null) return null;
		return images.get("default");
	}
	
	public Image getImage(String type){
		Map<String, Image> images = getImages();
		if(images == null) return null;
		return images.get(type);
	}
	
	/**
	 * The base returns null, so getImage() and everything built on it return null unless a
	 * subclass overrides this.
	 */
	public Map<String, Image> getImages(){
		return null;
	}
	
	public String getIcon(int maxSize){
		
		Image image = getImage();
		if(image == null) return null;
		
		return image.getIcon(maxSize);
		
	}
	
	public String getHero(int maxSize){
		
		Image image = getImage();
		if(image == null) return null;
		
		return image.getHero(maxSize);
		
	}
	
	/**
	 * Asks for a hero at the image's own width, capped at 2000; a width of 0 yields the url
	 * unpatched, unless a hero was already cached.
	 */
	public String getImageSrc() {
		
		Image image = getImage();
		if(image == null) return null;
		
		return image.getHero(image.getWidth());
		
	}
	
	
	@SuppressWarnings("unchecked")
	public static <T> T transform(T obj, JSONObject jo){
		
		// Uses the runtime class of obj, so a subclass instance gets its own fields looked up and
		// cached.
		Class<T> cls = (Class<T>) obj.getClass();
		return transform(cls, obj, jo);
		
	}
	
	public static <T> T transform(Class<T> cls, JSONObject jo){
		
		return transform(cls, null, jo);
		
	}
	
	public static <T> T transformFirst(Class<T> cls, JSONArray ja){
		
		// Only the first element is used; a null or empty array gives null.
		if(ja != null && ja.length() > 0){
			
			return transform(cls, ja.optJSONObject(0));
			
		}
		
		return null;
		
	}
	
	
	/**
	 * If obj is not provided, a clazz instance will be created
	 */
	public static <T> T transform(Class<T> clazz, T obj, JSONObject jo){
		
		Iterator<String> it = jo.keys();
				
		// Creating a fresh instance needs an accessible no-arg constructor; if creation fails, the
		// whole transform returns null.
		if(obj == null){
			try {
				obj = clazz.newInstance();
			} catch (Exception e) {
				AQUtility.debug(e);
				return null;
			} 
		}
			
		//cache fields
		Map<String, Field> fields = mmap.get(clazz);
		if(fields == null){
			fields = new HashMap<String, Field>();
			mmap.put(clazz, fields);
		}
		

		while(it.hasNext()){
			
			String key = it.next();
			// Keys holding JSON null are skipped, so the field keeps its current value rather than
			// being cleared.
			if(jo.isNull(key)) continue;
					
			Object value = jo.opt(key);
			
			// "cls" only names the class for transform(Package, ...) and is never assigned to a
			// field.
			if("cls".equals(key)){
				// do nothing
			}else if("image".equals(key) && value instanceof JSONObject){

				setField(clazz, fields, obj, key, new Image((JSONObject) value));

			} else if("images".equals(key) && value instanceof JSONObject){

				setField(clazz, fields, obj, key, Image.parseImages((JSONObject) value));

			} else if ("links".equals(key) && value instanceof JSONObject) {
				setField(clazz, fields, obj, key, Link.parseLinks((JSONObject) value));
			} else if(value instanceof JSONObject){
				
				JSONObject inner = (JSONObject) value;
				
				// Other nested objects are stored only when obj is a Data whose transform(key,
				// JSONObject) hook returns non-null; with the default hook they are dropped.
				if(obj instanceof Data){
					Object result = ((Data) obj).transform(key, inner);
					if(result != null){
						setField(clazz, fields, obj, key, result);
					}				
				}
						
			}else if(value instanceof JSONArray){
				
				JSONArray ja = (JSONArray) value;

				// An empty array becomes an empty ArrayList, whatever the field's element type.
				if(ja.length() == 0){
					setField(clazz, fields, obj, key, new ArrayList<Object>());
					continue;
				}
				
				Object ve = ja.opt(0);

				// Only the first element decides the list type; for [3, true] the result is [3,
				// 0], because optLong falls back to 0 for the boolean.
				if((ve instanceof Integer) || (ve instanceof Long)){

					List<Long> list = new ArrayList<Long>();
					
					for (int i = 0; i < ja.length(); i++) {
						
						list.add(ja.optLong(i, 0));
	
					}

					setField(clazz, fields, obj, key, list);
										
				}else if(ve instanceof String){

					List<String> list = new ArrayList<String>();
					
					for (int i = 0; i < ja.length(); i++) {
						
						list.add(ja.optString(i));
	
					}
						
					setField(clazz, fields, obj, key, list);
					
				} else if(obj instanceof Data){
					
					Object result = ((Data) obj).transform(key, ja);

					if(result != null){
						setField(clazz, fields, obj, key, result);
					}	
					
				}
				
			}else{				
				setField(clazz, fields, obj, key, value);
			}
			
		}
		
		return obj;
		
	}
	
	/**
	 * A cached null separates names already known to be missing from names not yet looked up, so
	 * an unknown key is searched once per class and then ignored.
	 */
	private static Field getField(Class<?> clazz, Map<String, Field> fields, String name){
		Field f = fields.get(name);
		
		if(f == null){
			try {
				if(fields.containsKey(name)){
					return null;
				}else{
					f = getField(clazz, name);
				}
			} catch (NoSuchFieldException e) {
			}
			fields.put(name, f);
		}
		
		return f;
	}
	
	private static void setField(Class<?> clazz, Map<String, Field> fields, Object obj, String key, Object value){
		      
		Field f = getField(clazz, fields, key);
			        
		try {
			if(f != null){
				 
				Class<?> fc = f.getType();
				
				if (value instanceof JSONArray) {
					// raw JSONArray values are never assigned
				} else if (fc.equals(Date.class)) {
					if (value instanceof Long) {
						f.set(obj, new Date((Long) value));
					} else if (value instanceof Integer) {
						f.set(obj, new Date((long)(Integer) value));
					}
				} else if (fc.equals(boolean.class) || fc.equals(Boolean.class)) {
					// A number maps to true only when it is exactly 1, so both 0 and 2 give false.
					if (value instanceof Long) {
						f.set(obj, ((Long) value) == 1 ? true : false);
					} else if (value instanceof Integer) {						
						f.set(obj, ((Integer) value) == 1 ? true : false);
					} else {
						f.set(obj, value);
					}
				} else if (value instanceof Number && fc.equals(Long.class)) {
					f.set(obj, ((Number) value).longValue());
				} else if (value instanceof Number && (fc.equals(Float.class) || fc.equals(float.class))) {
					f.set(obj, ((Number) value).floatValue());
				} else {
					f.set(obj, value);
				}
				
			}            
        } catch (Exception e) {
        	
        	// A failed assignment, such as a value the field's type cannot hold, is only logged;
        	// the remaining keys are still applied.
        	AQUtility.debug(key, value.getClass());
        	AQUtility.debug(e);
        	
        }  
		
	}
	
	/**
	 * A null array gives an empty list, and each element becomes a new instance; an instance that
	 * cannot be created is added as null.
	 */
	public static <T> List<T> transform(Class<T> clazz, JSONArray ja) {

		List<T> res = new ArrayList<T>();
		
		if(ja != null){
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				res.add(transform(clazz, null, jo));
			}
		}
		
		return res;
	}

	
	
	public static List<?> transform(Package pkg, JSONArray ja){
		
		List<Object> res = new ArrayList<Object>();
		for(int i = 0; i < ja.length(); i++){
			JSONObject jo = ja.optJSONObject(i);
			res.add(transform(pkg, jo));
		}
		return res;		
	}
	
	/**
	 * A missing "cls" yields an empty name, so the class lookup fails and an IllegalStateException
	 * is thrown rather than null being returned.
	 */
	public static Object transform(Package pkg, JSONObject jo){
		
		//get class name
		String clsName = jo.optString("cls");	
		
		try {
			
			// For example, pkg com.elvovia.base.data with cls "Image" loads
			// com.elvovia.base.data.Image.
			Class<?> clazz = Class.forName(pkg.getName() + '.' + clsName);
			return transform(clazz, jo);
			
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e.getMessage());
		}		
		
	}
	
	
	/**
	 * Called when transforming a JSONObject.
	 */
	protected Object transform(String key, JSONObject jo){
		// The default hooks return null, which makes transform() skip nested objects and object
		// arrays; subclasses override them per key.
		return null;
	}
	
	/**
	 * Called when transforming a JSONArray
	 */
	protected Object transform(String key, JSONArray ja){
		return null;
	}
	
	public static JSONArray toJSONArray(List<? extends Data> list){
		
		JSONArray ja = new JSONArray();
		
		for(Data each: list){
			ja.put(each.toJSONObject());
		}
		
		return ja;
		
	}
	
	
	/**
	 * Returns null when any field read or JSON put fails, and toString() then falls back to
	 * Object.toString().
	 */
	public JSONObject toJSONObject() {
		
		JSONObject jo = new JSONObject();
		
		Class<? extends Data> cls = this.getClass();
		List<Field> fields = getAllFields(cls);
		
		try {
						
			// Written first so that transform(Package, JSONObject) can recreate the same class
			// from this output.
			jo.put("cls", cls.getSimpleName());
			
			List<String> nonFields = Arrays.asList(getNonSerializableFields());
			
			for(Field field: fields){
				
				field.setAccessible(true);
				
				String key = field.getName();
				
				if(!nonFields.contains(key)){
					
					Object value = field.get(this);				
					// putOpt skips null values, so null fields are left out of the output rather
					// than written as JSON null.
					jo.putOpt(key, toJSONValue(key, value));
					
				}				
				
			}
			
			
		} catch (Exception e) {
			AQUtility.debug(e);
			return null;
		}
		
		return jo;
		
	}
	
	
	

	
	private static List<Field> getAllFields(Class<? extends Data> cls){
		
		List<Field> result = new ArrayList<Field>();
		
		getAllFields(cls, result);
				
		return result;
		
	}
	
	
	/**
	 * Collects non-static, non-transient fields up the hierarchy but stops before Data, so fields
	 * declared on Data itself, such as pic, are not written.
	 */
	private static void getAllFields(Class cls, List<Field> result){
				
		for(Field each: cls.getDeclaredFields()){
			
			if(!(Modifier.isTransient(each.getModifiers()) || Modifier.isStatic(each.getModifiers()) )){				
				result.add(each);
			}
			
		}
		
		Class sup = cls.getSuperclass();
		if(sup != null && !Data.class.equals(sup)){
			getAllFields(sup, result);
		}
		
	}
	
	
	
	
	
	/**
	 * Get non serializable fields 
	 */
	protected String[] getNonSerializableFields(){		
		return new String[]{};	
	}
	
	
	
	/**
	 * converting the value to a supported json value like string, number, object, array, true , false or null.
	 * 
	 * @param value the value to be converted
	 * @param key the key for the value. The value might be selected differently based on the key.
	 */
	protected Object toJSONValue(String key, Object value){
		// A Date becomes epoch milliseconds, matching how setField reads a Long into a Date. Lists
		// and maps are converted element by element, with the same key passed down.
		if(value instanceof Date) return ((Date) value).getTime();
		if(value instanceof Data) return ((Data) value).toJSONObject();
		if(value instanceof List){
			JSONArray ja = new JSONArray();
			for(Object each: (List<?>) value){
				ja.put(toJSONValue(key, each));
			}
			return ja;
		}
		if(value instanceof Map){
			JSONObject jo = new JSONObject();
			try {
				for(Map.Entry<?, ?> each: ((Map<?, ?>) value).entrySet()){
					jo.putOpt(String.valueOf(each.getKey()), toJSONValue(key, each.getValue()));
				}
			} catch (JSONException e) {
				AQUtility.debug(e);
			}
			return jo;
		}
		return value;		
	}
	
	
	
	
	/**
	 * Returns null after logging when no such field exists, since get on a null field throws
	 * inside the try.
	 */
	public Object getFieldValue(String key){
		
		Class<?> cls = this.getClass();
		
		try {
			
			Field field = Data.getField(cls, key);	
			Object value = field.get(this);
			return value;
			
		} catch (Exception e) {
			AQUtility.debug(e);
			return null;
		} 
	
	}
	
	
	
	/**
	 * Searches the class and then its superclasses, stopping before Data. Returns null instead of
	 * throwing when nothing is found, and makes a found field accessible so private fields can be
	 * read and set.
	 */
	public static Field getField(Class cls, String key) throws NoSuchFieldException{
		
		Field field = null;
		
		try {
			field = cls.getDeclaredField(key);
		} catch (Exception e) {
		}
		
		if(field == null){
			Class sup = cls.getSuperclass();
			if(sup != null && !Data.class.equals(sup)){
				field = getField(sup, key);
			}
		}
		
		if(field != null){
			field.setAccessible(true);
		}
		
		return field;
	}
	
	 @Override
	 public String toString() {
		 JSONObject jo = toJSONObject();
		 return jo != null? jo.toString() : super.toString();
	 }
	
}
