/*
 * Copies each key of a JSON object into a string table; the two clear methods have empty bodies.
 */
package us.brivitra.interaction;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushWrapper {
	

	// 设置推送通知参数
	public static void addNotify(JSONObject jo) {

		try {
			Iterator<String> it = jo.keys();
			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			while (it.hasNext()) {
				String key = it.next();
				// Non-string values are stored as their text form.
				hashtable.put(key, jo.getString(key));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static void clearNotify(int i) {
		

	}


	public static void clearAllNotifyAll() {
		
	}
}
