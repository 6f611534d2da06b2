package org.callavik.HIPIE.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.dude.Permission;

public class PermissionsManager {

	public static HashMap<String, HashSet<String>> usergroups = new HashMap<String, HashSet<String>>();

	public static Boolean hasPermission(String username, HIPIEElement ce, Permission.PermissionType permType){
		if (username.equalsIgnoreCase(ce.getAuthor())){
			//If the user is the author of the element, they are allowed to do anything
			return true;
		}
		if (ce.getPermissions().containsKey(permType) && ce.getPermissions().get(permType) != null){
			return hasPermission(username, ce.getAuthor(), ce.getPermissions().get(permType), false);
		}
		//If there are no permissions of this type set, then they don't have permission to do it
		return false;
	}

	public static Boolean hasPermission(String username, Contract ce, Permission.PermissionType permType){
		if (username.equalsIgnoreCase(ce.getAuthor())){
			//If the user is the author of the element, they are allowed to do anything
			return true;
		}
		if (ce.getPermissions().containsKey(permType) && ce.getPermissions().get(permType) != null){
			return hasPermission(username, ce.getAuthor(), ce.getPermissions().get(permType), false);
		}
		//If there are no permissions of this type set, then they don't have permission to do it
		return false;
	}

	public static Boolean hasPermission(String username, String author, Permission perm, boolean refreshGroups) {
		username = username.toLowerCase();
		if (author != null && author.equalsIgnoreCase(username)){
			//If the user is the author of the element, they are allowed to do anything
			return true;
		}
		if (Permission.PermissionLevel.PUBLIC.equals(perm.getPermissionLevel())){
			return true;
		} else if (Permission.PermissionLevel.CUSTOM.equals(perm.getPermissionLevel())){
			if (perm.getUserIds() != null && perm.getUserIds().contains(username.toLowerCase())){
				return true; //If the username they are logged in as is in the userIds then they are good
			}
			if (perm.getGroups() != null){
				HashSet<String> currentUsersGroups = GetCurrentUserGroups(username, refreshGroups);
				for (String group: perm.getGroups()){
					if (currentUsersGroups.contains(group.toLowerCase())){
						return true;
					}
				}
			}
		}
		return false;
	}


	public static Boolean userCanView(String username, HIPIEElement ce){
		if (ce == null){
			return false; //Nothing you could ever see
		}
		return hasPermission(username, ce, Permission.PermissionType.VIEW);
	}

	public static Boolean userCanEdit(String username, HIPIEElement ce){
		if (ce == null){
			return false; //Nothing you could ever see
		}
		return hasPermission(username, ce, Permission.PermissionType.EDIT);
	}

	public static Boolean userCanRun(String username, HIPIEElement ce){
		if (ce == null){
			return false; //Nothing you could ever see
		}
		return hasPermission(username, ce, Permission.PermissionType.RUN);
	}

	public static boolean userCanEdit(String username, Contract contract) {
		if (contract == null){
			return false; //Nothing you could ever see
		}
		return hasPermission(username, contract, Permission.PermissionType.EDIT);
	}

	public static boolean userCanView(String username, Contract contract) {
		if (contract == null){
			return false; //Nothing you could ever see
		}
		return hasPermission(username, contract, Permission.PermissionType.VIEW);
	}

	public static boolean userCanRun(String username, Contract contract) {
		if (contract == null){
			return false; //Nothing you could ever see
		}
		return hasPermission(username, contract, Permission.PermissionType.RUN);
	}

	public static boolean userCanEdit(String username, Composition cmp) {
		if (cmp == null){
			return false; //Nothing you could ever see
		}
		boolean base = hasPermission(username, cmp, Permission.PermissionType.EDIT);
		if (base == true){
			for(ContractInstance ci: cmp.getContractInstances().values()){
				Contract c = ci.getContract();
				if (!userCanView(username, c)){
					//If the user can't view a contract, the composition should not be changed
					return false;
				}
			}
		}
		return base;
	}

	public static boolean userCanView(String username, Composition cmp) {
		if (cmp == null){
			return false; //Nothing you could ever see
		}
		boolean base = hasPermission(username, cmp, Permission.PermissionType.VIEW);
		if (base == true){
			for(ContractInstance ci: cmp.getContractInstances().values()){
				Contract c = ci.getContract();
				if (!userCanView(username, c)){
					//If the user can't view a contract in the composition, the user can't view the composition
					return false;
				}
			}
		}
		return base;
	}

	public static boolean userCanRun(String username, Composition cmp) {
		if (cmp == null){
			return false; //Nothing you could ever run
		}
		boolean base = hasPermission(username, cmp, Permission.PermissionType.RUN);
		if (base == true){
			for(ContractInstance ci: cmp.getContractInstances().values()){
				Contract c = ci.getContract();
				if (!userCanRun(username, c)){
					//If the user can't run a contract in the composition, the user can't run the composition
					return false;
				}
			}
		}
		return base;
	}

	public static boolean userCanCreateTemplate(String username, Composition cmp) {
		return true; //anyone can create a template
	}

	private static HashSet<String> GetCurrentUserGroups(String username, boolean refresh) {
		username = username.toLowerCase();
		if (refresh || !usergroups.containsKey(username.toLowerCase())){
			//for now just empty set
			usergroups.put(username, new HashSet<String>());
		}
		return usergroups.get(username);
	}








}
