/*
 * Converts Latin text to Cyrillic and back through a fixed list of letter pairs, caching
 * Latin-to-Cyrillic results in a map that is stored with Java serialization. The constructor
 * builds the two lists and then loads the map from cyrillic.dic in the given directory. New
 * conversions are added to the map and flag it as unsaved, so saveDictionary only writes after a
 * change. Cyrillic-to-Latin results are not cached.
 */
package com.cyvitia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class CyrillicConverter {
	public static final int LAT2CYR = 1;
	public static final int CYR2LAT = 2;
	private String[] listLat = null;
	private String[] listCyr = null;
	HashMap<String, String> dictionary;
	/**
	 * Set to false when convertText adds an entry, and back to true after a successful load or
	 * save.
	 */
	private Boolean dictionarySaved = true;
	private String dictionaryPath;
	/**
	 * Last Latin input and its Cyrillic result, so repeating the same text skips the map lookup.
	 */
	private String oldLat = null;
	private String oldCyr = null;
	
	public CyrillicConverter(String path) {
		initList();
		dictionaryPath = path;
		loadDictionary();
	}
	
	public void saveDictionary() {
		if (dictionarySaved) return;
		File f = new File(dictionaryPath,"cyrillic.dic");
		ObjectOutputStream dictionaryOutput;
		FileOutputStream fileOutput = null;
		try {
			fileOutput = new FileOutputStream(f);
			dictionaryOutput = new ObjectOutputStream(fileOutput);
			dictionaryOutput.writeObject(dictionary);
			dictionaryOutput.flush();  dictionaryOutput.close();
			dictionarySaved = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			try { if (fileOutput != null) fileOutput.close(); } catch (Exception ignored) { }
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadDictionary() {
		File f = new File(dictionaryPath,"cyrillic.dic");
		ObjectInputStream dictionaryIn;
		FileInputStream fileIn = null;

		try {
			fileIn = new FileInputStream(f);
			dictionaryIn = new ObjectInputStream(fileIn);
			// If the file is missing or unreadable, the map stays null and convertText creates an
			// empty one.
			dictionary = (HashMap<String, String>) dictionaryIn.readObject();
			dictionaryIn.close();
			dictionarySaved = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			try { if (fileIn != null) fileIn.close(); } catch (Exception ignored) { }
		}
	}

	private void initList() {
		//The title-case digraphs first, then uppercase letters, then lowercase.
		String lat = "D\u017d LJ NJ A B C \u010c \u0106 D \u0110 E F G H I J K L M N O P R S \u0160 T U V Z \u017d";
		// Digraphs come before single letters so that "Ljuba" turns into "Љуба" rather than
		// "Лјуба". Both lists must keep the same length and order, because index c pairs them.
		String list = "D\u017e Lj Nj " + lat + " " + lat.toLowerCase();
		String cyr = "\u040f \u0409 \u040a \u0410 \u0411 \u0426 \u0427 \u040b \u0414 \u0402 \u0415 \u0424 \u0413 \u0425 \u0418 \u0408 \u041a \u041b \u041c \u041d \u041e \u041f \u0420 \u0421 \u0428 \u0422 \u0423 \u0412 \u0417 \u0416";
		String cyrlist = "\u040f \u0409 \u040a " + cyr + " " + cyr.toLowerCase();
		listLat = list.split(" ");
		listCyr = cyrlist.split(" ");

	}
	
	public String toCyrillic(String text) {
		return convertText(text, LAT2CYR);
	}
	
	public String convertText(String text, int mode) {
		
		if (text.equals("")) return text;
		if (dictionary == null) dictionary = new HashMap<String, String>();
		int c = 0;
		
		if (mode == LAT2CYR) {
			if (text.equals(oldLat)) return oldCyr;
			oldLat = text;
			oldCyr = dictionary.get(text);
			if (oldCyr != null) return oldCyr;
			for(String str:listLat) { text=text.replaceAll(str, listCyr[c++]); };
			oldCyr = text;
			dictionary.put(oldLat, text);
			dictionarySaved = false;
		}
		else if (mode == CYR2LAT) {
			// Џ, Љ and Њ appear twice, and the first pair wins, so "ЉУБА" becomes "LjUBA".
			for(String str:listCyr) { text=text.replaceAll(str, listLat[c++]); };
		}
		
		return text;
	}

}
