package org.callavik.HIPIE.dude;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Who may edit, run or view a contract or composition. A CUSTOM level names the users and
 * groups that are allowed.
 */
public class Permission {
	public enum PermissionType { EDIT, RUN, VIEW }
	public enum PermissionLevel { PRIVATE, PUBLIC, CUSTOM }

	private PermissionType permissionType = null;
	/**
	 * Null until a level is read; the readers use this to tell a custom level from a named one.
	 */
	private PermissionLevel permissionLevel = null;
	private HashSet<String> userIds = new HashSet<String>();
	private HashSet<String> groups = new HashSet<String>();

	public Permission() {
	}

	public Permission(PermissionType type, PermissionLevel level) {
		this.permissionType = type;
		this.permissionLevel = level;
	}

	public PermissionType getPermissionType() {
		return permissionType;
	}

	public void setPermissionType(PermissionType permissionType) {
		this.permissionType = permissionType;
	}

	public PermissionLevel getPermissionLevel() {
		return permissionLevel;
	}

	public void setPermissionLevel(PermissionLevel permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	/**
	 * The live set; callers add to it directly.
	 */
	public Set<String> getUserIds() {
		return userIds;
	}

	/**
	 * The live set; callers add to it directly.
	 */
	public Set<String> getGroups() {
		return groups;
	}

	/**
	 * One line of a PERMISSIONS section, for example "VIEW : PUBLIC;" or
	 * "EDIT : USER(alice,bob),GROUP(admins);". Names are sorted so the text is stable. A CUSTOM
	 * level with no users and no groups is written as CUSTOM.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t").append(permissionType).append(" : ");
		if (PermissionLevel.CUSTOM.equals(permissionLevel) && (userIds.size() > 0 || groups.size() > 0)) {
			String sep = "";
			if (userIds.size() > 0) {
				sb.append("USER(").append(String.join(",", new TreeSet<String>(userIds))).append(")");
				sep = ",";
			}
			if (groups.size() > 0) {
				sb.append(sep).append("GROUP(").append(String.join(",", new TreeSet<String>(groups))).append(")");
			}
		} else {
			sb.append(permissionLevel);
		}
		sb.append(";");
		return sb.toString();
	}
}
