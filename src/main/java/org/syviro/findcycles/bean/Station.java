/*
 * Carries one bike station's data: its number, name, address and contract, whether it is open, the
 * free stands and bikes, when it was last updated, payment and bonus flags, and whether the user
 * has selected it. The ten-argument constructor fills everything from web-service data, while the
 * four-argument one gives only identity and selection, so the rest keeps the field defaults. After
 * construction, only the name, open state and selection can change.
 */
package org.syviro.findcycles.bean;

import java.io.Serializable;
import java.util.Date;

public class Station implements Serializable
{
	/**
	 * These defaults remain in place for the no-argument constructor. A failed single-station
	 * lookup returns them too, with the contract asked for.
	 */
	private int				number				= 0;
	private String			name				= "";
	private String			adresse				= "";
	private boolean			open				= true;
	/**
	 * Free bike stands, while velos below holds the available bikes.
	 */
	private int				places				= 0;
	private int				velos				= 0;
	/**
	 * Set to the creation time unless a constructor supplies a date.
	 */
	private Date			lastUpdate			= new Date();
	private boolean			selectionnee		= false;
	private boolean			stationBonus		= false;
	private boolean			stationCB			= false;
	/**
	 * Has no default, so it stays null after the no-argument constructor.
	 */
	private Contract	contract;

	public Station()
	{
		super();
	}

	public Station(final int number, final String name, final String adresse, final Contract contract, final boolean open, final int places, final int velos, final Date lastUpdate,
			final boolean stationBonus, final boolean stationCB)
	{
		super();
		this.number = number;
		this.name = name;
		this.adresse = adresse;
		this.contract = contract;
		this.open = open;
		this.places = places;
		this.velos = velos;
		this.lastUpdate = lastUpdate;
		this.stationBonus = stationBonus;
		this.stationCB = stationCB;
	}

	public Station(final int number, final String name, final Contract contract, final boolean selectionnee)
	{
		super();
		this.number = number;
		this.name = name;
		this.contract = contract;
		this.selectionnee = selectionnee;
	}

	public int getNumber()
	{
		return number;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(final boolean open)
	{
		this.open = open;
	}

	public int getPlaces()
	{
		return places;
	}

	public int getVelos()
	{
		return velos;
	}

	public Date getLastUpdate()
	{
		return lastUpdate;
	}

	public boolean isSelectionnee()
	{
		return selectionnee;
	}

	public void setSelectionnee(final boolean selectionnee)
	{
		this.selectionnee = selectionnee;
	}

	public Contract getContract()
	{
		return contract;
	}

	public String getAdresse()
	{
		return adresse;
	}

	public boolean isStationBonus()
	{
		return stationBonus;
	}

	public boolean isStationCB()
	{
		return stationCB;
	}

}
