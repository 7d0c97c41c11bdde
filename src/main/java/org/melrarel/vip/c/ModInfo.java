/*
 * Gson-mapped mod entry: a name with its MD5 checksum string.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

public class ModInfo {
	@SerializedName("name")
	public String name;
	@SerializedName("md5")
	public String md5;
}
