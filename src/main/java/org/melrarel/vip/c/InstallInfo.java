/*
 * Gson-mapped pair of a file name and its install path.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

public class InstallInfo {
	@SerializedName("file")
	public String file;
	@SerializedName("install_path")
	public String installPath;
}
