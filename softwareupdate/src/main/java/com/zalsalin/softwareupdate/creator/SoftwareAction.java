/*
 * Holds a named action, its string value and the module files it applies to, kept in the order
 * added.
 */
package com.zalsalin.softwareupdate.creator;

import java.util.ArrayList;

public final class SoftwareAction {

	ArrayList modules;
	String name;
	String value;

	public SoftwareAction(String aName, String aValue){
		name = aName;
		value = aValue;
		modules = new ArrayList();
	}

	public void addModule(SoftwareModuleFile aModule){
		modules.add(aModule);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public ArrayList getModules() {
		return modules;
	}
}
