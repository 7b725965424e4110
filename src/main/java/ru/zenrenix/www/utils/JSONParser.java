/*
 * Wraps a single JSONObject and reads typed values from it, either directly by key or from a
 * nested object named by a category key. Parse failures and missing or mistyped keys are logged
 * and turned into null or the caller's default, so none of the getters throws.
 */
package ru.zenrenix.www.utils;

import org.json.JSONObject;

public class JSONParser{

	private JSONObject jsonObject = null;

	public JSONParser(){
		jsonObject = null;
	}

	public JSONParser(String data){
		parse(data);
	}

	public JSONParser(JSONObject obj){
		setJSON(obj);
	}

	public JSONObject getJSON(){
		return jsonObject;
	}

	public void setJSON(JSONObject obj){
		jsonObject = obj;
	}

	/**
	 * The object is nulled first, so after a failed parse it stays null and every keyed getter
	 * returns its default.
	 */
	public boolean parse(String data){
		try{
			jsonObject = null;
			jsonObject = new JSONObject(data);
		}
		catch(Exception ex){
			Logger.error(ex);
			return false;
		}
		return true;
	}

	/**
	 * Reads the value as a string and parses it again, so both a nested object and a string
	 * holding JSON work; on failure it returns null, which the category getters catch as an
	 * exception and answer with their default.
	 */
	public JSONObject getCatJSON(JSONObject main, String key){
		JSONObject ret = null;
		try{
			ret = new JSONObject(main.getString(key));
		}
		catch(Exception ex){
			Logger.error(ex);
		}
		return ret;
	}
	
	public String getString(String key, String defValue){
		try
		{
			defValue = Utils.StrDef(jsonObject.getString(key), defValue);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getString: key: " + key + " error: " + e.toString());
		}
		return defValue;
	}
	public int getInt(String key, int defValue){
		try
		{
			// org.json converts numeric values, e.g. "42" gives 42 and 4.7 gives 4; a missing key
			// or a null jsonObject keeps defValue.
			defValue = jsonObject.getInt(key);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getInt: key: " + key + " error: " + e.toString());
		}
		return defValue;
	}
	
	public Double getDouble(String key, Double defValue){
		try
		{
			defValue = jsonObject.getDouble(key);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getFloat: key: " + key + " error: " + e.toString());
		}
		return defValue;
	}

	public String getString(String catKey, String key, String defValue){
		try
		{
			defValue = Utils.StrDef(getCatJSON(jsonObject, catKey).getString(key), defValue);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getString: arrayKey: " + catKey + " key: " + key + " error: " + e.toString());
		}
		return defValue;
	}
	public int getInt(String catKey, String key, int defValue){
		try
		{
			defValue = getCatJSON(jsonObject, catKey).getInt(key);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getInt: arrayKey: " + catKey + " key: " + key + " error: " + e.toString());
		}
		return defValue;
	}
	public Double getDouble(String catKey, String key, Double defValue){
		try
		{
			defValue = getCatJSON(jsonObject, catKey).getDouble(key);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getFloat: arrayKey: " + catKey + " key: " + key + " error: " + e.toString());
		}
		return defValue;
	}

}
