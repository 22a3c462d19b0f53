/*
 * Splits the reply into lines: the first is the version number, the second the update text, the
 * third the coming-soon text.
 */
package com.qualcomm.unityplayer;

public class VersionDescParser
{
	public static VersionDesc Parse(String data)
	{
		VersionDesc versionDesc = new VersionDesc();
		
		try
		{
			String [] splitResult = data.split("\r?\n");
			
			// grab the information
			if(splitResult.length >= 2)
			{
				versionDesc.versionNumber = Integer.parseInt(splitResult[0]);
				versionDesc.updateDescString = splitResult[1];
				// Any exception leaves later fields at their defaults while those already set
				// stay; two lines set the first two.
				versionDesc.comingSoonString = splitResult[2];
			}			
		}
		catch(Exception e)
		{
			// ignore any conversion exceptions
		}		
	
		return versionDesc;
	}

}
