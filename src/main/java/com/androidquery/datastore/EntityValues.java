package com.androidquery.datastore;

import android.content.ContentValues;

/**
 * Writes straight into the ContentValues it was given, which Datastore then saves. Values read
 * back from the database all arrive as strings, so the getAs methods do the conversion.
 */
public class EntityValues {
	
	private ContentValues cv;
	
	public EntityValues(ContentValues cv){
		this.cv = cv;
	}
	
	/** Adds a value to the set.
    *
    * @param key the name of the value to put.
    * @param value the data for the value to put.
    */
   public void put(String key, String value) {
       cv.put(key, value);
   }

   /** Adds a value to the set.
   *
   * @param key the name of the value to put.
   * @param value the data for the value to put
   */
   public void put(String key, Byte value) {
       // A Byte for a column the table does not yet have makes Datastore throw, since only String,
       // Integer, Long, Boolean, Float and Double can create a column.
       cv.put(key, value);
   }

   /** Adds a value to the set.
   *
   * @param key the name of the value to put.
   * @param value the data for the value to put
   */
   public void put(String key, Short value) {
       // A Short for a column the table does not yet have makes Datastore throw, as with Byte.
       cv.put(key, value);
   }

   /** Adds a value to the set.
    *
    * @param key the name of the value to put.
    * @param value the data for the value to put
    */
   public void put(String key, Integer value) {
       cv.put(key, value);
   }

   /** Adds a value to the set.
    *
    * @param key the name of the value to put.
    * @param value the data for the value to put.
    */
   public void put(String key, Long value) {
       cv.put(key, value);
   }

   /** Adds a value to the set.
    *
    * @param key the name of the value to put.
    * @param value the data for the value to put.
    */
   public void put(String key, Float value) {
       cv.put(key, value);
   }

   /** Adds a value to the set.
    *
    * @param key the name of the value to put.
    * @param value the data for the value to put.
    */
   public void put(String key, Double value) {
       cv.put(key, value);
   }

   /** Adds a value to the set.
    *
    * @param key the name of the value to put.
    * @param value the data for the value to put.
    */
   public void put(String key, Boolean value) {
       // Stored in an INTEGER column and read back as text, so read it with getAsBoolean(key,
       // defaultValue).
       cv.put(key, value);
   }

   /** Removes a value if it exists.
    *
    * @param key the name of the value to remove.
    */
   public void remove(String key) {
       cv.remove(key);
   }

   /** Removes all values.
    *
    */
   public void clear() {
       cv.clear();
   }

   /** Returns true if this object has the named value.
    *
    * @param key the value to check for.
    *
    * @return true if the value is present, else false.
    */
   public boolean containsKey(String key) {
       return cv.containsKey(key);
   }

   /** Gets a value.
    *
    * @param key the value to get.
    * @return the object if present or null.
    */
   public Object get(String key) {
       return cv.get(key);
   }

   /** Gets a value and converts it to a String.
    *
    * @param key the value to get.
    * @return the String for the value.
    */
   public String getAsString(String key) {
       return cv.getAsString(key);
   }

   /** Gets a value and converts it to a Long.
    *
    * @param key the value to get.
    * @return the Long value, or null if the value is missing or cannot be converted.
    */
   public Long getAsLong(String key) {
       return cv.getAsLong(key);
   }

   /** Gets a value and converts it to an Integer.
    *
    * @param key the value to get.
    * @return the Integer value, or null if the value is missing or cannot be converted.
    */
   public Integer getAsInteger(String key) {
       return cv.getAsInteger(key);
   }

   /** Gets a value and converts it to a Short.
    *
    * @param key the value to get.
    * @return the Short value, or null if the value is missing or cannot be converted.
    */
   public Short getAsShort(String key) {
       return cv.getAsShort(key);
   }

   /** Gets a value and converts it to a Byte.
    *
    * @param key the value to get.
    * @return the Byte value, or null if the value is missing or cannot be converted.
    */
   public Byte getAsByte(String key) {
       return cv.getAsByte(key);
   }


   /**
    * Converts the stored text, since values read back arrive as strings.
    */
   public Double getAsDouble(String key) {
       return cv.getAsDouble(key);
   }


   public Float getAsFloat(String key) {
       return cv.getAsFloat(key);
   }


   /**
    * Booleans come back from an INTEGER column as text. "1" gives true, a missing key gives
    * defaultValue, and any other text is left to ContentValues.getAsBoolean.
    */
   public Boolean getAsBoolean(String key, Boolean defaultValue) {		
		String str = cv.getAsString(key);
		if(str == null){
			return defaultValue;
		}else if("1".equals(str)){
			return true;
		}
		
		return cv.getAsBoolean(key);		
	}
	
	


   /** 
    * Returns a string containing a concise, human-readable description of this object.
    * @return a printable representation of this object.
    */
   @Override
   public String toString() {
       return cv.toString();
   }
	
}
