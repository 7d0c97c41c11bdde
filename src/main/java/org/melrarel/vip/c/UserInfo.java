/*
 * Gson-mapped account record: user id, name, email, a token, device count, licence status, reset
 * and key, avatar, an expiry value held as a long, and a device id.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
	@SerializedName("userId")
	public int userId;
	@SerializedName("userName")
	public String userName;
	@SerializedName("email")
	public String email;
	@SerializedName("tokenA")
	public String tokenA;
	@SerializedName("device_count")
	public int deviceCount;
	@SerializedName("license_status")
	public int licenseStatus;
	@SerializedName("license_reset")
	public int licenseReset;
	@SerializedName("license_key")
	public String licenseKey; 
	@SerializedName("avatar")
	public String avatar;
	@SerializedName("expire_date")
	public long expireDate;
	@SerializedName("device_id")
	public String deviceId;
}
