/*
 * Fetches an OAuth token from the load task's credential on its own thread, stores it on the
 * controller and saves it as entry 0 under the name "token".
 */
package com.valvorio.soundrecorder;

import java.util.HashMap;

class TokenFetchThread extends Thread 
{

	final DriveListLoadTask owner;
	
	TokenFetchThread(DriveListLoadTask driveListLoadTask, String name) 
	{
		super(name);
		this.owner = driveListLoadTask;
	}

	public void run()
	{
		try
		{
			// credential is null when the load skipped the Drive branch. The exception that
			// follows is caught and nothing is saved.
			owner.owner.token = owner.credential.getToken();
			
		    HashMap<Integer, String> map = new HashMap<Integer, String>();
		    map.put(0, owner.owner.token);
		    RecorderUtils.saveMap(map, owner.owner.activity, "token");
		}
		catch(Exception e){}
	}
	
}
