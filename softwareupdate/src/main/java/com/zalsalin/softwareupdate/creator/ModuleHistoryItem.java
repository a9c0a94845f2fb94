package com.zalsalin.softwareupdate.creator;

/**
 * Contains the information about a module in the update chain.
 *
 */
public class ModuleHistoryItem {
	public final static String FILE_MODULE_NAME = "NAME";
	public final static String FILE_MODULE_DIGEST = "DIGEST";
	public final static String FILE_MODULE_UUID = "UUID";
	
	/**
	 * This is the header line of the history file. createModuleDatabase finds its columns by these
	 * names, in the same order toString writes them.
	 */
	public final static String FIELD_NAMES = FILE_MODULE_NAME + "\t" + FILE_MODULE_DIGEST + "\t" + FILE_MODULE_UUID;

	private String name = "";
	private int [] digest = new int[0];
	private UpdateUUID uuid = new UpdateUUID(0);
	/**
	 * @return Returns the digest.
	 */
	public int[] getDigest() {
		return digest;
	}
	/**
	 * @param digest The digest to set.
	 */
	public void setDigest(int [] digest) {
		this.digest = digest;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the uuid.
	 */
	public UpdateUUID getUuid() {
		return uuid;
	}
	/**
	 * @param uuid The uuid to set.
	 */
	public void setUuid(UpdateUUID uuid) {
		this.uuid = uuid;
	}
	/**
	 * Writes the name, then the digest as two lowercase hex digits per byte, then the uuid, all
	 * tab-separated. For example {10, 255} gives "0aff" and -1 gives "ff". The zero padding lets
	 * createModuleDatabase read two characters per byte.
	 */
	public String toString() {
		String returnval = name + "\t";
		for(int i = 0; i < digest.length; i++) {
			if((digest[i]&0xFF) <= 15) //0xf
					returnval += "0";
			returnval += Integer.toHexString(digest[i] & 0xFF);
		}
		returnval += "\t" + uuid;
		return returnval;
	}
	
}
