/*
 * Plain holder for one quota's values, all kept as strings that start empty rather than null, so a
 * reader gets "" for any field whose setter has not run.
 */
package si.evvatec.komunikator.util;

/**
 * One quota of the account: its unit, the amount available and used, and a short description.
 */
public class Quota
{
	private String unit = "";
	private String available = "";
	private String used = "";
	private String shortDescription = "";

	public void setUnit(String unit)
	{
		// Setters store exactly what they are given, so a null passed in replaces the empty
		// default.
		this.unit = unit;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setAvailable(String available)
	{
		this.available = available;
	}

	public String getAvailable()
	{
		return available;
	}

	public void setUsed(String used)
	{
		this.used = used;
	}

	public String getUsed()
	{
		return used;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}
}
