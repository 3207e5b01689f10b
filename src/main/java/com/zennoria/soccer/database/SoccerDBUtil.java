/*
 * Keeps the app's local state in a SQLite database reached through SoccerDBHelper: favourite and
 * hidden tournaments in their own tables, failed URLs, and a key/value table "configuraciones"
 * that also holds JSON documents for favourite season data and bookmarks. Each method opens the
 * database, does its work and closes it again, so no connection is held between calls. Bookmark
 * methods read the JSON array stored under CONFIG_BOOKMARKS, change it and write it back through
 * setConfig, then rebuild the static bookmarks cache. That cache is an eight-slot split of
 * getBookmarkToSync's output, and the status lookups at the end of the class read it. Most errors
 * are printed and turned into an empty, null or false result.
 */
package com.zennoria.soccer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.zennoria.Application;
import com.zennoria.soccer.Bookmarks;
import com.zennoria.soccer.Live;
import com.zennoria.soccer.Matches;
import com.zennoria.soccer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoccerDBUtil {

    /**
     * Helper that opens the database; every method below gets a new readable or writable handle
     * from it and closes that handle before returning.
     */
    private SoccerDBHelper dbh;

    //config settings
    public static final String CONFIG_TOP_SEASONS = "topseasonjson";
    /**
     * Keys of rows in the "configuraciones" key/value table, read with getConfig and written with
     * setConfig.
     */
    public static final String CONFIG_DEFAULT_SEASON = "defaultseason2";
    public static final String CONFIG_FAV_SEASONS = "favseasonjson";
    public static final String CONFIG_LASTDATA_SEASON = "season_data";
    public static final String CONFIG_BOOKMARKS = "bookmarks";
    public static final String CONFIG_TEAM_NOTIFICATIONS = "team_notifications";
    public static final String CONFIG_BOOKMARK_SYNC = "last_bookmark_sync";

    //bookmark types
    public static final String BOOKMARK_MATCH = "match";
    public static final String BOOKMARK_PLAYER = "player";
    public static final String BOOKMARK_TEAM = "team";
    public static final String BOOKMARK_SEASON = "season";

    /**
     * The helper is created once per instance; no database is opened until a method asks for one.
     */
    public SoccerDBUtil(Context context) {
        this.dbh = new SoccerDBHelper(context);
    }

    /**
     * Closes the helper when the garbage collector finalizes this object, and drops the reference
     * so a second call does nothing.
     */
    @Override
    public void finalize() {
        if (this.dbh!=null) {
        	this.dbh.close();
        }
        this.dbh = null;
    }

    /**
     * Builds a comma-wrapped list of favourite season ids with the default season first, then the
     * other table rows in "prio" order. For example, default "12" and rows 12 and 7 give ",12"
     * then ",12,7", and finally ",12,7,". The result always starts with a comma, so the trailing
     * comma is always added: with no default and no rows the result is ",,".
     */
    public String getFavouriteSeasons() {
        String result = "";
        String seasonDefault = getConfig(CONFIG_DEFAULT_SEASON);
        result = ","+(seasonDefault == null ? "" : seasonDefault);
        SQLiteDatabase db = null;
        try {
        	db = this.dbh.getWritableDatabase();
            Cursor cursor = db.query("torneos_favoritos", new String[]{"_id"}, null, new String[]{}, null, null, "prio");

            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            	// Skips the default season's row so that it appears only once, at the front.
            	if (seasonDefault==null || !cursor.getString(0).equals(seasonDefault)){
            		result += ","+cursor.getString(0);
            	}
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (db != null) {
        		db.close();
        	}
        }
        if (!result.equals("")) {
        	result = result + ",";
        }
        return result;
    }

    /**
     * Adds or removes one favourite season in both stores: the "torneos_favoritos" table row and
     * the JSON list under CONFIG_FAV_SEASONS. jsonResult must be a season object with an "idc"
     * key. The first favourite added while no default exists becomes the default. Removing the
     * current default clears it to "".
     */
    public void setFavoriteSeason(int id_season, int prio, boolean favorite, String jsonResult) {
    	SQLiteDatabase db = null;
        try {
            String seasonDefault = getConfig(CONFIG_DEFAULT_SEASON);
            if (seasonDefault == null) {
            	seasonDefault = "";
            }
            db = dbh.getWritableDatabase();

            // The insert is not checked, so a duplicate id leaves the table as it is, but
            // addDataFavSeason still runs and skips an idc it already has.
            if (favorite) {
                ContentValues values = new ContentValues();
                values.put("_id", id_season);
                values.put("prio", prio);
                db.insert("torneos_favoritos", null, values);
                addDataFavSeason(jsonResult);
                if (seasonDefault.equals("")) {
                    setConfig(CONFIG_DEFAULT_SEASON, id_season + "");
                }
            } else {
            	db.delete("torneos_favoritos", "_id = ?", new String[]{"" + id_season});        
                delDataFavSeason(jsonResult);
                if (seasonDefault.equals(id_season + "")) {
                    setConfig(CONFIG_DEFAULT_SEASON,"");
                }
            }
            // Set after either branch so that both screens' static flags record a change in the
            // visible tournaments.
            Matches.visibleTournamentsChanged = true;
            Live.visibleTournamentsChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (db != null) {
        		db.close();
        	}
        }
    }

    /**
     * Reports whether a row with this id exists in "torneos_favoritos". A query error gives false
     * after the finally block has closed everything.
     */
    public Boolean isFavorite(int id_season) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query("torneos_favoritos", new String[]{"_id"}, "_id = ? ", new String[]{"" + id_season}, null, null, null);

            cursor.moveToFirst();
            return !cursor.isAfterLast();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            } 
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Appends a season object to the CONFIG_FAV_SEASONS document, which holds "ids" (comma-joined
     * idc values) and "items" (the season objects). Starting from ids "", adding idc 4 gives ",4".
     * The membership test pads both sides, so ",4" + "," contains ",4,", and adding 4 again writes
     * nothing.
     */
    public void addDataFavSeason(String newSeason) {
    	String jsonfav = getConfig(CONFIG_FAV_SEASONS);
    	if (jsonfav == null) {
        	jsonfav = "{\"ids\": \"\", \"items\": []}";
        }
        try {
            JSONObject jsonFav = new JSONObject(jsonfav);
            JSONObject jsonSeason = new JSONObject(newSeason);
            String ids = jsonFav.getString("ids");
            if ((ids + ",").indexOf("," + jsonSeason.getString("idc") + ",") < 0) {
                jsonFav.put("ids", ids + "," + jsonSeason.getString("idc"));
                JSONArray items = jsonFav.getJSONArray("items");
                items.put(jsonSeason);
                jsonFav.put("items", items);
                setConfig(CONFIG_FAV_SEASONS,jsonFav.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes an idc from both parts of the favourite document. For ids ",4,8", removing 4 wraps
     * it to ",,4,8," and replaces ",4," with ",", which stores ",,8,". The extra commas do not
     * affect later padded membership tests.
     */
    public void delDataFavSeason(String newSeason) {
    	String jsonfav = getConfig(CONFIG_FAV_SEASONS);
        if (jsonfav==null) return;
        try {
        	
            JSONObject jsonFav = new JSONObject(jsonfav);
            JSONObject jsonSeason = new JSONObject(newSeason);
            String idc = jsonSeason.getString("idc");
            String ids = jsonFav.getString("ids");
            ids = ("," + ids + ",").replace("," + idc + ",", ",");
            jsonFav.put("ids", ids);
            JSONArray items = jsonFav.getJSONArray("items");
            JSONArray newItems = new JSONArray();
            // Rebuilds the items array without every object whose "idc" matches, so duplicate
            // entries are all removed.
            for (int k = 0; k < items.length(); k++) {
                if (!items.getJSONObject(k).getString("idc").equals(idc)) {
                    newItems.put(items.getJSONObject(k));
                }
            }
            jsonFav.put("items", newItems);
            setConfig(CONFIG_FAV_SEASONS,jsonFav.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes a stored favourite season in place from a newer season object. It copies rk, nw
     * and tipo, takes "newid" into "id" and "newperiodo" into "periodo". If the idc is not in ids,
     * or the document is missing, nothing is written. A missing key in newSeason throws
     * JSONException, which is caught, so the whole update is dropped.
     */
    public void updateDataFavSeason(String newSeason) {
    	String jsonfav = getConfig(CONFIG_FAV_SEASONS);
        if (jsonfav==null) return;
        try {
            JSONObject jsonFav = new JSONObject(jsonfav);
            JSONObject jsonSeason = new JSONObject(newSeason);
            int idc = jsonSeason.getInt("idc");
            String ids = jsonFav.getString("ids");
            ids = "," + ids + ",";

            if (ids.indexOf(","+idc+",") < 0) return;

            JSONArray items = jsonFav.getJSONArray("items");
            for (int k = 0; k < items.length(); k++) {
                // Here idc is compared as an int, while addDataFavSeason and delDataFavSeason
                // compare it as a string.
                if (items.getJSONObject(k).getInt("idc") == idc) {

                    items.getJSONObject(k).put("rk", jsonSeason.getString("rk"));
                    items.getJSONObject(k).put("nw", jsonSeason.getString("nw"));
                    items.getJSONObject(k).put("tipo", jsonSeason.getInt("tipo"));
                    items.getJSONObject(k).put("id", jsonSeason.getInt("newid"));
                    items.getJSONObject(k).put("periodo", jsonSeason.getString("newperiodo"));
                    jsonFav.put("items", items);
                }
            }
            setConfig(CONFIG_FAV_SEASONS,jsonFav.toString());
    	} catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * Returns hidden tournament ids in "prio" order, wrapped in commas: rows 3 and 9 give ",3,9,".
     * An empty table gives "", so callers can test membership with ",id,".
     */
    public String getHiddenSeasons() {
        String result = "";
        SQLiteDatabase db = null;
        try {
        	db = this.dbh.getWritableDatabase();
            Cursor cursor = db.query("torneos_ocultos", new String[]{"_id"}, null, new String[]{}, null, null, "prio");

            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            	result += ","+cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (db != null) db.close();
        }
        if (!result.equals("")) {
        	result = result + ",";
        }
        return result;

    }

    /**
     * Hides a tournament when deleted is false and unhides it when deleted is true. A duplicate
     * hide raises SQLiteConstraintException from insertOrThrow, which is caught on its own so that
     * the flags below are still set.
     */
    public void setHiddenSeason(int id_torneo, int prio, boolean deleted) {
    	SQLiteDatabase db = null;
    	try {
    		db = dbh.getWritableDatabase();

    		if (!deleted) {
    			ContentValues values = new ContentValues();
    			values.put("_id", id_torneo);
    			values.put("prio", prio);
    			try {
    				db.insertOrThrow("torneos_ocultos", null, values);
    			} catch (SQLiteConstraintException e) {
    				e.printStackTrace();
    			}
    		} else {
    			db.delete("torneos_ocultos", "_id = ?", new String[]{"" + id_torneo});
    		}
    		Live.visibleTournamentsChanged = true;
    		Matches.visibleTournamentsChanged = true;
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (db != null) db.close();
    	}
    }

    /**
     * Records a URL in "url_404". The handle is closed inside the try and closed again in finally.
     */
    public void setUrl404(String url) {
    	SQLiteDatabase db = null; 
    	try {
    		db = dbh.getWritableDatabase();

    		ContentValues values = new ContentValues();
    		values.put("url", url);
    		db.insert("url_404", null, values);
    		db.close();

    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (db != null) {
    			db.close();
    		}
    	} 
    }

    /**
     * Counts rows for the URL, so any number of duplicate inserts still gives true. Every error,
     * including errors while closing, is silently ignored and gives false.
     */
    public Boolean isUrl404(String url) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbh.getReadableDatabase();

            cursor = db.rawQuery("select count(1) from url_404 where url = ?", new String[]{url });
            cursor.moveToFirst();
            return cursor.getInt(0) > 0;
    	} catch (Exception e) {
        } finally {
        	try {
        		if (cursor != null) {
        			cursor.close();
        		}
        		if (db != null) {
        			db.close();
        		}
        	} catch (Exception e) {
        	}
        }
        return false;
    }

    /**
     * Deletes configuration rows whose key matches a SQL LIKE pattern. With null the pattern
     * "http%" removes every key that starts with "http". Other callers can pass narrower patterns,
     * or "%" to clear all keys.
     */
    public void deleteUrlsCache(String cmd) {
        if (cmd == null) cmd = "http%";
        SQLiteDatabase db = null;
    	try {
    		db = dbh.getWritableDatabase();
            db.delete("configuraciones", "_id like ? ", new String[]{cmd});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (db != null) {
        		db.close();
        	}
        }
    }

    /**
     * An empty where clause with no arguments removes every row of the named table. The table name
     * is put into the SQL as given.
     */
    public void clearTable(String table) {
    	SQLiteDatabase db = null;
        try {
        	db = dbh.getWritableDatabase();
        	db.delete(table, "", new String[]{});
        	db.close();
        	Log.d("debug", "debug: " + table + " deleted");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (db != null) db.close();
        }
    }

    /**
     * In-memory copy of the "noshield" setting, read by isNoShield without touching the database.
     * It is only filled by setNoShield, so it stays "" until that runs.
     */
    public static String noShieldTeams = "";

    /**
     * The static cache is updated before the database is written, so the in-memory value changes
     * even if the write then fails. The insert-then-update pattern matches setConfig, under the
     * fixed key "noshield".
     */
    public void setNoShield(String value) {
    	SQLiteDatabase db = null;
        try {
        	noShieldTeams = value;

        	db = dbh.getWritableDatabase();

        	ContentValues values = new ContentValues();
        	values.put("_id", "noshield");
        	values.put("value", value);
        	try {
        		db.insertOrThrow("configuraciones", null, values);
        	} catch (Exception e) {
        		values.remove("_id");
        		db.update("configuraciones", values, "_id = ?", new String[]{"noshield"});

        	}
        	db.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (db != null) {
        		db.close();
        	}
        }
    }
    /**
     * Expects noShieldTeams to be comma-wrapped: with ",5,9," the id 9 matches ",9,", while the id
     * 59 does not.
     */
    public Boolean isNoShield(int id_shield) {
        return noShieldTeams.contains("," + id_shield + ",");
    }


    /**
     * Upsert for a key/value pair: the insert fails when the key already exists, and the update
     * then rewrites only the value of that row. Any other insert error also falls through to the
     * update.
     */
    public void setConfig(String key, String value) {
        SQLiteDatabase db = null;
        try {
            db = dbh.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_id", key);
            values.put("value", value);
            try {
                db.insertOrThrow("configuraciones", null, values);
            } catch (Exception e) {
                values.remove("_id");
                db.update("configuraciones", values, "_id = ?", new String[]{key});
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the stored value, or null when the key is absent or the query fails, so callers
     * treat null as not configured.
     */
    public String getConfig(String key) {
        String value = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try { 
            db = dbh.getReadableDatabase();
            cursor = db.rawQuery("select value from configuraciones where " +
            		 " _id = ? ", new String[]{key });
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                value = cursor.getString(0);
    	} catch (Exception e) {
    		return null;
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        	if (db != null) {
        		db.close();
        	}
        }
        return value;
    }

    /**
     * Adds a bookmark unless one with the same tipo and id already exists. New bookmarks notify
     * ("1"), except player bookmarks in the non-pro version, which start as "0". A stored value
     * that is not valid JSON throws before anything is saved.
     */
    public void addBookmark(String tipo, int id, String nombre) {
        try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		values = "[]";
        	}

            JSONArray bookmarks = new JSONArray(values);
    		for(int i=0; i<bookmarks.length();i++) {
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			if (jsonObject.getString("tipo").equals(tipo) && jsonObject.getInt("id") == id) {
    				return;
    			}
    		}
    		JSONObject jsonObject = new JSONObject();
			jsonObject.put("tipo", tipo);
			jsonObject.put("id", id);
			jsonObject.put("nombre", nombre);
			jsonObject.put("notifica", (Application.proVersion || !tipo.equals(BOOKMARK_PLAYER)) ? "1" : "0");
            bookmarks.put(jsonObject);
            setConfig(CONFIG_BOOKMARKS,bookmarks.toString());
            refreshGlobalBookmarks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every entry except those matching both tipo and id, so duplicates are all removed.
     * Nothing is written when no bookmarks are stored.
     */
    public void delBookmark(String tipo, int id) {
        try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		return;
        	} 
        	JSONArray bookmarks = new JSONArray(values);
        	JSONArray newBookmarks = new JSONArray();
    		for(int i=0; i<bookmarks.length();i++) {
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			if (!jsonObject.getString("tipo").equals(tipo) || jsonObject.getInt("id") != id) {
    				newBookmarks.put(jsonObject);
    			} 
    		}
    		setConfig(CONFIG_BOOKMARKS,newBookmarks.toString());
    		refreshGlobalBookmarks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the "notifica" flag of the last matching bookmark; a missing or "0" flag counts as
     * off and becomes "1". In the non-pro version, switching a player bookmark on is refused, and
     * a message is shown only when the context is the Bookmarks screen. If no bookmark matches,
     * the unchanged array is still saved and the cache rebuilt.
     */
    public void switchNotificaBookmark(Context context, String tipo, int id) {
        try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		return;
        	} 
        	JSONArray bookmarks = new JSONArray(values);
    		for(int i=bookmarks.length() - 1; i >= 0 ;i--) {
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			if (jsonObject.getString("tipo").equals(tipo) && jsonObject.getInt("id") == id) {
    				String notifica = jsonObject.optString("notifica");
    				if ((notifica.equals("") || notifica.equals("0")) && tipo.equals(BOOKMARK_PLAYER) && !Application.proVersion) {
                    	if (context instanceof Bookmarks) Toast.makeText(context, context.getResources().getString(R.string.message_only_proversion), Toast.LENGTH_SHORT).show();
                    	return;
    				}
    				jsonObject.put("notifica", (notifica.equals("") || notifica.equals("0")) ? "1" : "0");
    				bookmarks.put(i, jsonObject);
    				break;
    			} 
    		}
    		setConfig(CONFIG_BOOKMARKS,bookmarks.toString());
    		refreshGlobalBookmarks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Scans from the end of the array and returns true on the first bookmark matching both tipo
     * and id. Missing or unreadable data gives false.
     */
    public Boolean isBookmarked(String tipo, int id) {
        try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		return false;
        	} 
        	JSONArray bookmarks = new JSONArray(values);
    		for(int i=bookmarks.length() - 1; i >= 0 ;i--) {
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			if (jsonObject.getString("tipo").equals(tipo) && jsonObject.getInt("id") == id) {
    				return true;
    			} 
    		}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Builds the filter string with each list seeded by "0", so no list is ever empty. For
     * example, season 3 and team 8 give "s:0,3|t:0,8|m:0". Player bookmarks are skipped. On a JSON
     * error the lists built so far are still returned.
     */
    public String getBookmarksToFilter() {
    	String s = "0";
    	String m = "0";
    	String t = "0";
      	try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		return "s:0|t:0|m:0";
        	} 
        	JSONArray bookmarks = new JSONArray(values);
    		for(int i=0; i < bookmarks.length();i++) {
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			String tipo = jsonObject.getString("tipo");
    			if (tipo.equals(BOOKMARK_PLAYER)) {
    				// players are not part of the filter
    			} else if (tipo.equals(BOOKMARK_MATCH)) {
    				m = m + "," + jsonObject.getString("id");
    			} else if (tipo.equals(BOOKMARK_TEAM)) {
    				t = t + "," + jsonObject.getString("id");
    			} else if (tipo.equals(BOOKMARK_SEASON)) {
    				s = s + "," + jsonObject.getString("id");
    			} 
    		}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "s:" + s + "|t:" + t + "|m:" + m;
    }


    /**
     * A matching bookmark with no "notifica" key counts as notifying, as in
     * switchNotificaBookmark. An unmatched bookmark gives false.
     */
    public boolean getBookmarkNotifica(String type, int id) {
        try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		return false;
        	} 
        	JSONArray bookmarks = new JSONArray(values);
    		for(int i=0; i < bookmarks.length() ;i++) {
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			if (jsonObject.getString("tipo").equals(type) && jsonObject.getInt("id") == id) {
    				String res = jsonObject.optString("notifica");
    				if (res.equals("1") || res.equals("")) {
    					return true;
    				}
    				return false;
    			} 
    		}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Produces one comma-separated slot per bookmark, in array order, with "0" for every bookmark
     * that is not a season: [season 5, team 8, season 2] gives "5,0,2". setSeasonsBookmarked
     * relies on this position-for-position layout.
     */
    public String getSeasonsBookmarked() {
        try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		return "";
        	} 
        	JSONArray bookmarks = new JSONArray(values);
        	String result = "";
        	for(int i=0; i < bookmarks.length() ;i++) {
        		result = result + (result.equals("") ? "" : ",");
        		JSONObject jsonObject = bookmarks.getJSONObject(i);
        		if (jsonObject.getString("tipo").equals(BOOKMARK_SEASON)) {
    				result = result + jsonObject.getString("id");
        		} else {
    				result = result + "0";
        		}
    		}
    		return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	return "";
    }
   
    /**
     * Replaces season ids by position from a list shaped like getSeasonsBookmarked's output, so
     * lids[i] belongs to the i-th bookmark. The list must have at least as many slots as the last
     * season bookmark's index. The result is stored under CONFIG_BOOKMARK_SYNC, and the
     * CONFIG_BOOKMARKS array is left unchanged.
     */
    public void setSeasonsBookmarked(String values) {
        try {
        	String bookmarksL = getConfig(CONFIG_BOOKMARKS);
        	if (bookmarksL == null) {
        		return;
        	} 

        	JSONArray bookmarks = new JSONArray(bookmarksL);
        	JSONArray newBookmarks = new JSONArray();
        	String[] lids = values.split(",");
    		for(int i=0; i < bookmarks.length();i++) {
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			if (jsonObject.getString("tipo").equals(BOOKMARK_SEASON)) {
    				jsonObject.put("id", Integer.parseInt(lids[i]));
    			} 
    			newBookmarks.put(jsonObject);
    		}
        	if (Application.debug) Log.d("debug", "debug: seasons updated="+newBookmarks.toString());
    		setConfig(CONFIG_BOOKMARK_SYNC,newBookmarks.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the static cache first, so a failed rebuild leaves it null and the next lookup tries
     * again. The local JSONArray declared below has the same name and hides the static field
     * inside the try.
     */
    public String getBookmarkToSync() {
        bookmarks = null;
      	try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		return "";
        	} 
        	JSONArray bookmarks = new JSONArray(values);
        	String m = "";
        	String p = "";
        	String t = "";
        	String s = "";
        	String m_no = "";
        	String p_no = "";
        	String t_no = "";
        	String s_no = "";
    		// Every bookmark must have a "notifica" key; if one lacks it, getString throws and the
    		// method returns "".
    		for(int i=0; i < bookmarks.length();i++) {
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			if (jsonObject.getString("notifica").equals("1")) {
    				if (jsonObject.getString("tipo").equals(BOOKMARK_MATCH)) {
    					m += ((m.equals("") ? "" : ",")+jsonObject.getString("id"));
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_PLAYER)) {
    					p += ((p.equals("") ? "" : ",")+jsonObject.getString("id"));
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_TEAM)) {
    					t += ((t.equals("") ? "" : ",")+jsonObject.getString("id"));
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_SEASON)) {
    					s += ((s.equals("") ? "" : ",")+jsonObject.getString("id"));
    				} 
    			} else {    			
    				if (jsonObject.getString("tipo").equals(BOOKMARK_MATCH)) {
    					m_no += ((m_no.equals("") ? "" : ",")+jsonObject.getString("id"));
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_PLAYER)) {
    					p_no += ((p_no.equals("") ? "" : ",")+jsonObject.getString("id"));
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_TEAM)) {
    					t_no += ((t_no.equals("") ? "" : ",")+jsonObject.getString("id"));
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_SEASON)) {
    					s_no += ((s_no.equals("") ? "" : ",")+jsonObject.getString("id"));
    				} 
    			}
    		}
    		// Eight id lists joined by "x": notifying match, player, team and season, then the
    		// same four types for non-notifying bookmarks. For example, notifying match 3 and
    		// silent team 8 give "3xxxxxx8x". Index type+4 is the silent list for the same type.
    		return m + "x" + p + "x" + t + "x" + s + "x" + m_no + "x" + p_no + "x" + t_no + "x" + s_no;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	return "";
    }

    /**
     * Builds a comma-separated list of subscription names such as "ws/match_3". Every bookmark
     * adds the "ws/" prefix, so a non-notifying one contributes just "ws/": [match 3 on, team 8
     * off] gives "ws/match_3,ws/". A missing "notifica" key makes the method return null.
     */
    public String getBookmarkPushSubcriptions(Context context) {
       	try {
        	String values = getConfig(CONFIG_BOOKMARKS);
        	if (values == null) {
        		return "";
        	} 
        	JSONArray bookmarks = new JSONArray(values);
        	String s = "";
    		for(int i=0; i < bookmarks.length();i++) {
    			if (!s.equals("")) s += ",";
    			s += "ws/";
    			JSONObject jsonObject = bookmarks.getJSONObject(i);
    			if (jsonObject.getString("notifica").equals("1")) {
    				if (jsonObject.getString("tipo").equals(BOOKMARK_MATCH)) {
    					s  += "match_"+jsonObject.getString("id");
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_PLAYER)) {
    					s  += "player_"+jsonObject.getString("id");
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_TEAM)) {
    					s  += "team_"+jsonObject.getString("id");
    				} else if (jsonObject.getString("tipo").equals(BOOKMARK_SEASON)) {
    					s  += "season_"+jsonObject.getString("id");
    				} 
    			}
    		}
    		return s;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	return null;
    }

    /**
     * Cache of getBookmarkToSync split on "x", indexed by type: 0 match, 1 player, 2 team, 3
     * season, plus 4 for the silent lists.
     */
    public static String[] bookmarks = null;
    
    public void refreshGlobalBookmarks() {
    	try {
    		// The limit -1 keeps trailing empty fields, so a valid sync string always gives eight
    		// slots. An empty sync string gives a single slot, and indexing beyond it is caught by
    		// the callers below.
    		bookmarks = getBookmarkToSync().split("x", -1);
    	} catch (Exception e) {
    		bookmarks = null;
    	}
    }
    
    /**
     * Pads the cached list with commas so that id 8 matches ",3,8," but not ",38,". A bad type
     * index or a missing cache gives false.
     */
    public boolean isBookmarkedAndNotifies(int type, int id) {
        try {
        	if (bookmarks==null) refreshGlobalBookmarks();
            return ("," + bookmarks[type] + ",").contains("," + id + ",");
        } catch (Exception e) {
        	return false;
        }
    }
    /**
     * Returns 1 when the id is bookmarked without notifications, -1 when it is bookmarked with
     * notifications, and 0 otherwise. The silent list is checked first.
     */
    public int bookmarkStatus(int type, int id) {
        try {
        	if (bookmarks==null) refreshGlobalBookmarks();
        	if (("," + bookmarks[type+4] + ",").contains("," + id + ",")) return 1;
        	if (isBookmarkedAndNotifies(type, id)) return -1;
        	return 0;
        } catch (Exception e) {
        	return 0;
        }
    }
    /**
     * Combines the statuses of a feed item: a player id decides alone, then the match. If the
     * match is 0, teams are checked: a notifying first team returns -1 at once, and a silent first
     * team keeps res at 1 but lets a non-zero second team override it. The season is consulted
     * only when everything else is 0.
     */
    public int bookmarksStatus(int p_id, int m_id, int t1_id, int t2_id, int s_id) {
    	int res = 0;
    	if (p_id > 0) return bookmarkStatus(1, p_id);
    	if (m_id > 0) res = bookmarkStatus(0, m_id);
    	if (res == 0) {
    		if (t1_id > 0) {
    			res = bookmarkStatus(2, t1_id);
    			if (res < 0) return res;
    		}
    		if (t2_id > 0) {
    			int res2 = bookmarkStatus(2, t2_id);
    			if (res2 != 0) return res2;
    		}
    		if (res == 0 && s_id > 0) {
    			res = bookmarkStatus(3, s_id);
    		}
    	}
    	return res;
    }
}
