/*
 * Gson-mapped holder for a single file name under the "file" key.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

public class FileInfo {
	@SerializedName("file")
	public String file;
}
