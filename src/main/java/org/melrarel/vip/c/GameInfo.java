/*
 * Gson-mapped record for one listed game, with catalogue data such as name, ids, rating, icon and
 * download link, plus a nested ManifestData. GamesAdapter reads it to build each row.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

public class GameInfo {
	@SerializedName("name")
	public String name;
	@SerializedName("resource_id")
	public int resourceId; 
	@SerializedName("package_name")
	public String packageName;
	@SerializedName("current_version_id")
	public int currentVersionId;
	@SerializedName("resource_category_id")
	public int resourceCategoryId;
	@SerializedName("rating_count")
	public int ratingCount; 
	/**
	 * GamesAdapter sets this to 0 before display whenever ratingCount is 0.
	 */
	@SerializedName("rating_weighted")
	public float ratingWeighted;
	@SerializedName("icon_link")
	public String iconLink;
	@SerializedName("hack_details")
	public String hackDetails;
	@SerializedName("download_link")
	public String downloadLink; 
	@SerializedName("download_count")
	public String downloadCount; 
	@SerializedName("version_code")
	public String versionCode;
	@SerializedName("version_string")
	public String versionString;
	@SerializedName("last_update")
	public int lastUpdate;  
	/**
	 * Must be present for GamesAdapter, which reads its zipSize for the size label.
	 */
	@SerializedName("manifest_data")
	public ManifestData manifestData;
	/**
	 * When true, GamesAdapter hides the row's menu icon.
	 */
	@SerializedName("game_installed")
	public boolean gameInstalled;
	/**
	 * When true, GamesAdapter shows the row's update card.
	 */
	@SerializedName("update_needed")
	public boolean updateNeeded;
}
