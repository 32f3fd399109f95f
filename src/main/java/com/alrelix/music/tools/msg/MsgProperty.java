/*
 * Mutable holder for three strings, name, type and fullName, each with a getter and setter and no
 * checks; every field starts null.
 */
package com.alrelix.music.tools.msg;

public class MsgProperty {
	private String name;
	private String type;
	private String fullName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
