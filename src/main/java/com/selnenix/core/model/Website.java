/*
 * Holds a company's site settings: standard and mobile site URLs, folder paths, a scheme and the
 * owning Company. The two static root URLs are derived from the folder paths each time they are
 * read.
 */
package com.selnenix.core.model;

public class Website extends Persistable {
	
	private String standardWebsiteURL;
	
	private String mobileWebsiteURL;
	
	private String standardFolderPath;
	
	private String mobileFolderPath;
	
	private Company company;
	
	private String rootStaticUrl;
	
	private String rootStaticMobileUrl;
	
	private String scheme;

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getStandardWebsiteURL() {
		return standardWebsiteURL;
	}

	public void setStandardWebsiteURL(String standardWebsiteURL) {
		this.standardWebsiteURL = standardWebsiteURL;
	}

	public String getMobileWebsiteURL() {
		return mobileWebsiteURL;
	}

	public void setMobileWebsiteURL(String mobileWebsiteURL) {
		this.mobileWebsiteURL = mobileWebsiteURL;
	}
	
	public String getStandardFolderPath() {
		return standardFolderPath;
	}

	public void setStandardFolderPath(String standardFolderPath) {
		this.standardFolderPath = standardFolderPath;
	}

	public String getMobileFolderPath() {
		return mobileFolderPath;
	}

	public void setMobileFolderPath(String mobileFolderPath) {
		this.mobileFolderPath = mobileFolderPath;
	}
	
	public String getRootStaticUrl() {
		// Recomputed on every read, so a value passed to setRootStaticUrl is overwritten. The
		// folder path is appended as it is, so "/shop" gives "/static/shop".
		rootStaticUrl = "/static" + getStandardFolderPath();
		return rootStaticUrl;
	}

	public void setRootStaticUrl(String rootStaticUrl) {
		this.rootStaticUrl = rootStaticUrl;
	}

	public String getRootStaticMobileUrl() {
		// Uses the same derivation from the mobile folder path, so "/m" yields "/static/m", and
		// the setter's value likewise does not survive a read.
		rootStaticMobileUrl = "/static" + getMobileFolderPath();
		return rootStaticMobileUrl;
	}

	public void setRootStaticMobileUrl(String rootStaticMobileUrl) {
		this.rootStaticMobileUrl = rootStaticMobileUrl;
	}
	
	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	@Override
	public boolean equals(Object obj) {
		
		// Equality uses only the id, not the company or URLs, so two Website objects with the same
		// id compare equal even when their settings differ.
		return obj instanceof Website && getId() != null && getId().equals(((Website)obj).getId());
		
	}

	@Override
	public int hashCode() {

		return getId() != null ? this.getClass().hashCode() + getId().hashCode() : super.hashCode();
	}

}
