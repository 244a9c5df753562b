/*
 * Holds the display strings for one Drive file, plus its download URL and the Drive File itself.
 */
package com.valvorio.soundrecorder;

import com.google.api.services.drive.model.File;

public class AudioFileItem 
{
	
	protected String title;
	protected String date;
	protected String duration;
	protected String size;	
	protected String downloadUrl;
	protected File driveFile;
	
	protected AudioFileItem()
	{
	}

}
