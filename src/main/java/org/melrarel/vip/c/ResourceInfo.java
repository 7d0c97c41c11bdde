/*
 * Gson-mapped resource entry whose equality depends only on resourceId and resourceVer, ignoring
 * name and updateType.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

public class ResourceInfo {
	@SerializedName("name")
	public String name;
	@SerializedName("resource_id")
	public int resourceId;
	@SerializedName("resource_ver")
	public int resourceVer;
	@SerializedName("update_type")
	public int updateType;

	public ResourceInfo() {
	}

	@Override
	public boolean equals(Object a){
		// For example, id 5 version 2 equals id 5 version 2 whatever their names.
		if(a != null && a instanceof ResourceInfo)
			return (resourceId == ((ResourceInfo)a).resourceId && resourceVer == ((ResourceInfo)a).resourceVer);
		return false;
	}
}
