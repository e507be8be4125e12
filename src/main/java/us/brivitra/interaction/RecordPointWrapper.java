/*
 * Declares static role and device point recording methods, both with empty bodies.
 */
package us.brivitra.interaction;

import us.brivitra.MainActivity;

public class RecordPointWrapper {

	public static void recordRolePoint(int id) {
		
	}

	public static void recordDevicePoint(int id, MainActivity me) {
		
	}


}
