/*
 * Holds four public string fields that can be read and written by name, and an unknown name falls
 * back to the name field.
 */
package com.soldenix.clickmobile.marsupials;

public class TestObject
{

	public String id;
	public String type;
	public String description;
	public String name;

	public TestObject(String type, String id)
	{
		this.id = id;
		this.type = type;
	}

	public String getPropertyByName(String name)
	{
		// A null name throws NullPointerException from the string switch.
		switch (name)
		{
			case "id":
				return this.id;
			case "type":
				return this.type;
			case "name":
				return this.name;
			case "description":
				return this.description;
		}
		// Unknown names return name, so getPropertyByName("color") gives the name field.
		return this.name;
	}

	public void setPropertyByName(String name, String propValue)
	{
		switch (name)
		{
			case "id":
				this.id = propValue;
				break;
			case "type":
				this.type = propValue;
				break;
			case "name":
				this.name = propValue;
				break;
			case "description":
				this.description = propValue;
				break;
			// Unknown names overwrite name, the same fallback the getter uses.
			default:
				this.name = propValue;
				break;
		}
	}
}
