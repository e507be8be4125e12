/*
 * Declares a class holding only a private log tag constant.
 */
package us.brivitra.interaction;

public class TrackWrapper {
	private static final String TAG = "TrackWrapper";

}
