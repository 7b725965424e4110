/*
 * Keeps the list of cities with their boundary points and a version number, persisted as XML in
 * the app's private file cities.dat. The constructor loads the file straight away. setCityRanges
 * replaces the list contents and writes the file. load reads it back, passing the text through
 * Utils.XorString before parsing. save writes the same layout that load reads: a root element with
 * a version, city elements with id and name, and p children holding lon and lat.
 */
package ru.zenrenix.www.service;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class CityRanges {
	private Context context = null;
	private ArrayList<City> citiesList = new ArrayList<>();
	/**
	 * Stays at its default 0 if the file is missing, and becomes -1 if the stored version
	 * attribute is not a number.
	 */
	private int version;
	
	public CityRanges(Context context){
		this.context = context;
		load();
	}
	
	/**
	 * Returns the live list, not a copy; setCityRanges and load clear this same list, so a caller
	 * holding it sees those changes.
	 */
	public ArrayList<City> getCityRanges() { return this.citiesList; }
	
	public int getVersion() {return this.version; }
	
	public void setCityRanges(ArrayList<City> cities, int version){
		this.version = version;
		// Clears and refills the existing list instead of replacing it, so references handed out
		// by getCityRanges stay valid.
		this.citiesList.clear();
		
		for (int i = 0; i < cities.size(); i++) {
			this.citiesList.add(cities.get(i));
		}
		
		save();
	}
	
	public void load(){
		// Clearing first means a missing or unreadable file leaves an empty list rather than stale
		// cities.
		if (this.citiesList != null)
			this.citiesList.clear();
		else
			this.citiesList = new ArrayList<>();
		
		InputStream streamReader = null;
		try {
			streamReader = this.context.openFileInput("cities.dat");
		} catch (FileNotFoundException e) {
			// A missing file is logged and load then returns with the list empty.
			Logger.error(e);
		} 
		if (streamReader == null) 
			return;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder = dbf.newDocumentBuilder();
		    // The whole file content is passed through Utils.XorString before the XML parser sees
		    // it.
		    String xmlString1 = Utils.XorString(Utils.convertStreamToString(streamReader), "");
		    InputStream strInput = new ByteArrayInputStream(xmlString1.getBytes());
		    Document doc = builder.parse(strInput);
		    strInput.close();
		    streamReader.close();
		    
		    if (doc == null) 
		    	return;
		    
		    Element rootelem = doc.getDocumentElement();
		    version = Utils.str2Int(rootelem.getAttribute("version"), -1);
		    NodeList cities = doc.getElementsByTagName("city");
		    for (int i = 0; i < cities.getLength(); i++) {
		    	Element citiesElement = (Element) cities.item(i);
		        City city = new City();
		        city.id = Utils.str2Int(citiesElement.getAttribute("id"), -1); 
		        city.name = citiesElement.getAttribute("name"); 
		        
		        NodeList cityPoints = citiesElement.getElementsByTagName("p");
		        for (int j = 0; j < cityPoints.getLength(); j++) {
					Element cityPoint = (Element) cityPoints.item(j);
					TMDriverClasses.MapPoint point = new TMDriverClasses.MapPoint();
					// A point whose coordinates fail to parse is still added, keeping any value
					// parsed before the failure and 0 for the rest.
					try {
						point.lon = Float.parseFloat(cityPoint.getAttribute("lon"));
						point.lat = Float.parseFloat(cityPoint.getAttribute("lat"));
					} catch (Exception e) {
						Logger.error(e);
					}
					city.points.add(point);
				}
		        
		        this.citiesList.add(city);
		        
		     }
			
		} catch (Exception e) {
			// An error partway through the city loop keeps the cities already added.
			Logger.error(e);
		}
	}
	
	private void save(){
		try{
			if (this.citiesList != null){
				StringBuilder writer = new StringBuilder();
				
				//сохраняем список городов
				writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				writer.append("<" + "citiesList" + " version=\"" + this.version + "\">");
				for(int i = 0; i < this.citiesList.size(); i++){
					City c = this.citiesList.get(i);
					// The id is written as it is, while the name is escaped so quotes or
					// ampersands in it cannot break the attribute.
					writer.append("<" +"city" + " id=\"" + c.id + "\" name=\"" + escapeXml(c.name) + "\">");
					for (int j = 0; j < this.citiesList.get(i).points.size(); j++) {
						writer.append("<" + "p" + " lon=\"" + this.citiesList.get(i).points.get(j).lon + 
								"\" lat=\"" + this.citiesList.get(i).points.get(j).lat  + "\"/>");
					}
					writer.append("</" +"city" + ">");
				}
				writer.append("</" + "citiesList" + ">");
				// Written under the same file name that load opens.
				Utils.saveDatFile(this.context, "cities.dat", writer);
			}
		}
		catch (Exception e) {
			Logger.error(e);
		}
	}
	
	// экранирует значение для записи в XML-атрибут
	private static String escapeXml(String value) {
		// A null name is written as the text "null", so it reloads as that string.
		if (value == null)
			return "null";
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
	
	/**
	 * True once load or setCityRanges has produced at least one city.
	 */
	public boolean hasCities() {
		return this.citiesList.size() > 0;
	}
	
	
}
