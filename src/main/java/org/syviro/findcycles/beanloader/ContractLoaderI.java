/*
 * Supplies the list of bike-rental contracts, which ContractLoader reads from the web service.
 */
package org.syviro.findcycles.beanloader;

import java.util.List;

import org.syviro.findcycles.bean.Contract;

public interface ContractLoaderI
{
	public List<Contract> getContracts();
	
}
