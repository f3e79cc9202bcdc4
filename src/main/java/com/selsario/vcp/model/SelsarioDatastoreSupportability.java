package com.selsario.vcp.model;

/**
 * The no-arg constructor leaves every field null, so isProvisionedBySelsario can be null as well
 * as true or false.
 */
public class SelsarioDatastoreSupportability {
	
	/**
	 * This denotes if the datastore is created from Selsario Storage System or Not.
	 */
	public Boolean isProvisionedBySelsario;
	public String intelliflash;			// intelliflash array
	public String selsarioDatapath;		// selsario data path
	public String type;					// datastore type

	public SelsarioDatastoreSupportability(Boolean ProvisionedBySelsario, String IFA,
			String dataPath, String dsType) {
		
		isProvisionedBySelsario = ProvisionedBySelsario;
		intelliflash = IFA;
		selsarioDatapath = dataPath;
		type = dsType;
	}

	public SelsarioDatastoreSupportability() {
		//null constructor
	}
	
}
