/*
 * Holds the values read from the usage XML: consumption and moneta text, plus a list of Quota
 * entries that addQuota appends in document order.
 */
package si.evvatec.komunikator.util;

import java.util.ArrayList;

public class XmlToObjectMapper
{
	private String consumption = "";
	private String moneta = "";
	private ArrayList<Quota> quotas = new ArrayList<Quota>();


	public void setConsumption(String consumption)
	{
		this.consumption = consumption;
	}
	
	public String getConsumption()
	{
		return consumption;
	}

	public void setMoneta(String moneta)
	{
		this.moneta = moneta;
	}
	
	public String getMoneta()
	{
		return moneta;
	}
	

	public void addQuota(String unit, String available, String used, String shortDescription)
	{
		Quota quota = new Quota();

		quota.setAvailable(available);
		quota.setShortDescription(shortDescription);
		quota.setUnit(unit);
		quota.setUsed(used);

		quotas.add(quota);

	}
	
	/**
	 * Returns the mapper's own list, so a caller that changes it changes the stored quotas.
	 */
	public ArrayList<Quota> getQuotas()
	{
		return quotas;
	}
}
