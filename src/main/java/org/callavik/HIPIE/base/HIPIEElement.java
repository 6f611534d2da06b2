/*
 * Base for repository items: holds identifying data (repository name and location, modification
 * time), descriptive data (version, author, label, description, category) and a permission per
 * permission type. Name and absolute file path are set through the Parsable setters in the
 * constructor, and the rest through setters. getCanonicalName joins location and name, and
 * toString writes every field, one per line.
 */
package org.callavik.HIPIE.base;

import java.io.File;
import java.util.HashMap;

import org.callavik.HIPIE.dude.Permission;

public abstract class HIPIEElement extends Parsable {
	// identification
	protected String                  repositoryName;
	/**
	 * Null until set; getRepositoryLocation returns "" in that case.
	 */
	protected String                  repositoryLocation;
	protected long                    lastModified;       // last mod time as
																											// epoch
	// info
	protected String                  version = null;
	protected String                  author;             // contract author
	protected String                  label;              // contract display
																											// label
	protected String                  description;        // contract description
	protected String                  category;           //The name of the category
																											//that this belongs to
	public HashMap <Permission.PermissionType, Permission> permissions = 
			new HashMap <Permission.PermissionType, Permission> () {
		// An anonymous HashMap subclass whose instance initializer fills EDIT, RUN and VIEW, each
		// at PRIVATE level, so every new element starts with all three types present. The field is
		// public and mutable.
		private static final long serialVersionUID = 1L;
		{put(Permission.PermissionType.EDIT,
				 new Permission(Permission.PermissionType.EDIT,
						 					Permission.PermissionLevel.PRIVATE));
		 put(Permission.PermissionType.RUN,
				 new Permission(Permission.PermissionType.RUN,
					 								Permission.PermissionLevel.PRIVATE));
		 put(Permission.PermissionType.VIEW,
				 new Permission(Permission.PermissionType.VIEW,
				  							 Permission.PermissionLevel.PRIVATE));
		}
	};
  
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param file
	 * @param repo
	 */
	protected HIPIEElement(String name, File file, String repo) {
		// file must be non-null; storing the absolute path keeps it independent of the working
		// directory.
		setName(name);
		setFileName(file.getAbsolutePath());
		this.repositoryName = repo;
	}

	/**
	 * Subclasses override this to read their content.
	 */
	protected void load() throws Exception {} // no-op by default

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getLabel() {
		return label;
	}

	public String getVersion() {
		return version;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long date) {
		lastModified = date;
	}

	public String getRepositoryLocation() {
		if (repositoryLocation == null) {
			return "";
		}
		return repositoryLocation;
	}
	public String getRepositoryName() {
		return repositoryName;
	}
	
	/**
	 * @return the canonicalName
	 */
	public String getCanonicalName() {
			// Location "a.b" and name "X" give "a.b.X"; with no location the result is ".X".
			return new StringBuilder().append(this.getRepositoryLocation())
																.append(".")
																.append(this.getName())
																.toString();
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param newVersion
	 */
	public void setVersion(String newVersion) {
		this.version = newVersion;
	}
	
	public String getCategory() throws Exception {
		return  category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	@Override
	public String toString() {
		// Fields are appended raw, so unset ones print as "null" here, and repositoryLocation is
		// not defaulted to "" as its getter does; the fileName line appears only when a file name
		// is set.
		StringBuffer sb = new StringBuffer();
		sb.append("canonicalName:")
			.append(getCanonicalName())
			.append("\n");
		sb.append("name:")
			.append(getName())
			.append("\n");
		sb.append("category:")
			.append(category)
			.append("\n");
		sb.append("repositoryName:")
			.append(repositoryName)
			.append("\n");
		sb.append("repositoryLocation:")
			.append(repositoryLocation)
			.append("\n");
		sb.append("lastModified:")
			.append(lastModified)
			.append("\n");
		sb.append("version:")
			.append(version)
			.append("\n");
		sb.append("author:")
			.append(author).append("\n");
		sb.append("label:")
			.append(label)
			.append("\n");
		sb.append("description:")
			.append(description)
			.append("\n");
		if (getFileName() != null) {
			sb.append("fileName:")
				.append(getFileName()).append("\n");
		}
		return sb.toString();
	}
	/**
	 * Returns the element's own map, so changes made by callers alter this element's permissions.
	 */
	public HashMap <Permission.PermissionType, Permission> getPermissions () {
		return permissions;
	}

}
