/*
 * Holds a workspace's server URI, name, description and program list. The program list loads
 * lazily from Toolbox.listPrograms on the first getPrograms call. updateWorkspace then merges
 * another workspace's description and programs into this one, matching programs by name.
 */
package com.zalvazo.toolbox;

import java.util.ArrayList;
import java.util.List;

public class Workspace 
{
	public Workspace() { }

	public Workspace(String serverUri, String name) 
	{
		this.serverUri = serverUri;
		this.name = name;
	}

	public Workspace(String serverUri, String name, String description) 
	{
		this.serverUri = serverUri;
		this.name = name;
		this.description = description;
	}

	public void setServerUri(String serverUri) 
	{
		this.serverUri = serverUri;
	}

	public String getServerUri() 
	{
		return serverUri;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public String getName() 
	{
		return name;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public String getDecription() 
	{
		return description;
	}

	/**
	 * If listing throws, programs stays null and null is returned, so the next call tries the
	 * listing again.
	 */
	public List getPrograms() 
	{
		if (programs == null) {
			try {
				programs = Toolbox.listPrograms(this);
			} catch (Exception e) {
				// Leave programs unset if they cannot be listed
			}
		}
		
		return programs;
	}

	public void setPrograms(List programs) 
	{
		this.programs = programs;
	}

	/**
	 * Merges by name. For example, current {A,B} and ws {B,C} give {B,C}. Kept programs come first
	 * in current order, then new ones in ws order.
	 */
	public void updateWorkspace(Workspace ws) 
	{
		description = ws.getDecription();
		
		// Keep existing programs, drop removed ones.
		ArrayList resultPrograms = new ArrayList();
		// This walks getPrograms(), so programs never loaded are listed before merging.
		for (int i=0; i<getPrograms().size(); i++) 
        {
			Program prog = (Program)getPrograms().get(i);
			
			boolean found = false;
			
			for (int j=0; j<ws.getPrograms().size(); j++) 
	        {
				Program newProg = (Program)ws.getPrograms().get(j);
				
				if (prog.getName().equals(newProg.getName())) {
					found = true;
				}
	        }
			
			// The program still exists.
			if (found) {
				resultPrograms.add(prog);
			}
        }
		
		// Update kept programs and append new ones.
		for (int i=0; i<ws.getPrograms().size(); i++) 
        {
			Program prog = (Program)ws.getPrograms().get(i);
			
			boolean found = false;
			
			for (int j=0; j<resultPrograms.size(); j++) 
	        {
				Program resProg = (Program)resultPrograms.get(j);
				
				if (prog.getName().equals(resProg.getName())) {
					found = true;
					// Keeps this workspace's Program instance and copies ws's state into it,
					// rather than replacing it.
					resProg.updateProgram(prog);
				}
	        }
			
			// The program is new.
			if (!found) {
				resultPrograms.add(prog);
			}
        }
		
		this.programs = resultPrograms;		
	}
	
	protected String serverUri;
	protected String name;
	protected String description;
	protected List programs;
}
