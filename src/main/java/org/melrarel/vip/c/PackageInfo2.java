/*
 * Holder for a package's name, version string, version code and MD5, all set together by the
 * constructor and mapped to snake_case JSON keys; versionCode is a long here.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

public class PackageInfo2 {
	@SerializedName("package_name")
	public String packageName;
	@SerializedName("version_string")
	public String versionString;
	@SerializedName("version_code")
	public long versionCode;
	@SerializedName("package_md5")
	public String packageMd5;
	
	public PackageInfo2(String packageName, String versionString, long versionCode, String packageMd5){
		this.packageName = packageName;
		this.versionString = versionString;
		this.versionCode = versionCode;
		this.packageMd5 = packageMd5;
		
	}
}
