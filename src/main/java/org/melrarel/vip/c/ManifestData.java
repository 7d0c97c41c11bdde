/*
 * Gson-mapped manifest of a game package: version name and code, package name, archive MD5 and
 * size, and lists of mods, expansion files and config files.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ManifestData {
	@SerializedName("version_name")
	public String versionName;
	@SerializedName("version_code")
	public String versionCode;
	@SerializedName("package_name")
	public String packageName;
	@SerializedName("zip_md5")
	public String zipMd5;
	@SerializedName("zip_size")
	public long zipSize;
	@SerializedName("mods")
	public List<ModInfo> mods;
	@SerializedName("expansion")
	public List<InstallInfo> expansion;
	@SerializedName("config")
	public List<FileInfo> config;
}
