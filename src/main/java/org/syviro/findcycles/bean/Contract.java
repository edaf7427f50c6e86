package org.syviro.findcycles.bean;

import java.io.Serializable;

/**
 * A bike-sharing contract (a city's network), known by its name. Serializable like Station, which
 * holds one.
 */
public class Contract implements Serializable
{
	private String	name	= "";

	public Contract(final String name)
	{
		super();
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

}
