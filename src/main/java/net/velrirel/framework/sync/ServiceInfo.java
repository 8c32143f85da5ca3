/*
 * Describes a service by type, name and version, together with its keyword entries. Clone copies
 * the key, sync type and strings, and clones each KeywordInfo so the keyword list itself is not
 * shared.
 */
package net.velrirel.framework.sync;

import app.util.FolderKey;
import app.util.SyncRecord;

import java.util.ArrayList;

public class ServiceInfo extends SyncRecord 
{
	public String szServiceType = null;
	public String szService = null;
	public String szVersion = null;
	
	public ArrayList<KeywordInfo> Keywords = null;
	
	public ServiceInfo() 
	{
		m_key = new FolderKey();
		Keywords = new ArrayList<KeywordInfo>();
	}
	
	
	public ServiceInfo Clone()
	{
		
		ServiceInfo info = new ServiceInfo();

		info.m_key.copyFrom(m_key);  
		info.nSyncType = nSyncType;
		
		info.szServiceType = szServiceType;
		info.szService = szService;
		info.szVersion = szVersion;
		
		for(int i=0; i < Keywords.size(); ++i)
		{
			info.Keywords.add(Keywords.get(i).Clone());
		}
		
		
		return info;
	}
	
};
