/*
 * Holds the values parsed from a version reply, where -1 and null mean missing; Log prints them at
 * error level.
 */
package com.qualcomm.unityplayer;

public class VersionDesc
{
	int versionNumber = -1;
	String updateDescString = null;
	String comingSoonString = null;
	
	public void Log()
	{
		android.util.Log.e("vd", "version = " + versionNumber);
		android.util.Log.e("vd", "desc = " + updateDescString);
		android.util.Log.e("vd", "desc = " + comingSoonString);
	}
}
