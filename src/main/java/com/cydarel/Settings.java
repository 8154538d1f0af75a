/*
 * Holds the integration's configuration as plain strings and moves it to and from the portal
 * extra-info record named "cydaRelConfig". The constructor supplies the defaults. getInstance
 * builds a fresh object on every call and overlays the stored values on those defaults. persist
 * writes every property back to the record and saves it, and resetAll empties the record. Util
 * reads logging level and role lists through getInstance on each use, so a saved change takes
 * effect on the next call.
 */
package com.cydarel;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.servlet.PortalUtil;

public class Settings {
	private String _institution;
	private String _service;
	private String _customerId;
	private String _key;
	private String _secret;
	private String _loggingLevel;
	private String _instructorRoles;
	private String _studentRoles;
	/**
	 * Yes/no options such as this one and the whitelist flag stay strings (the default is "true"),
	 * and nothing in this class parses or checks them.
	 */
	private String _useCompoundCourseTitles;
	private String _includeCoursesAndOrganizations;
	private String _sharing;
	private String _registrationLink;
	private String _isWhiteListEnabled;

	/**
	 * Util.appendToLogFile compares the logging level against these same three literals; any other
	 * value still prints to the console but writes no log file.
	 */
	public static final String LOGGING_NONE = "none";
	public static final String LOGGING_BASIC = "basic";
	public static final String LOGGING_DETAILED = "detailed";
	
	/**
	 * These are the intended values for includeCoursesAndOrganizations, but the setter accepts any
	 * string without checking.
	 */
	public static final String INCLUDE_COURSES = "courses";
	public static final String INCLUDE_ORGANIZATIONS = "organizations";
	public static final String INCLUDE_COURSES_AND_ORGANIZATIONS = "both";
	
	/**
	 * These are the values for sharing; the constructor starts it at NO_SHARE.
	 */
	public static final String SHARE = "share";
	public static final String NO_SHARE = "noshare";
	
	
	public String getUseCompoundCourseTitles() {
		return _useCompoundCourseTitles;
	}
	public void setUseCompoundCourseTitles(String useCompoundCourseTitles) {
		this._useCompoundCourseTitles = useCompoundCourseTitles;
	}
	public String getIncludeCoursesAndOrganizations() {
		return _includeCoursesAndOrganizations;
	}
	public void setIncludeCoursesAndOrganizations(
			String includeCoursesAndOrganizations) {
		this._includeCoursesAndOrganizations = includeCoursesAndOrganizations;
	}
	public String getInstitution() {
		return _institution;
	}
	public void setInstitution(String institution) {
		this._institution = institution;
	}
	public String getCustomerId() {
		return _customerId;
	}
	public void setCustomerId(String customerId) {
		this._customerId = customerId;
	}
	public String getService() {
		return _service;
	}
	/**
	 * Normalizes the service to end with exactly one added slash, and null becomes an empty
	 * string. For example, "abc" becomes "abc/" and "abc/" is kept as is. An empty input becomes
	 * "/", because "" does not end with a slash.
	 */
	public void setService(String service) {
		this._service = "";
		if ((service != null))
			if (service.endsWith("/"))
				this._service = service;
			else
				this._service = (service + "/");
	}
	public String getKey() {
		return _key;
	}
	public void setKey(String key) {
		this._key = key;
	}
	public String getSecret() {
		return _secret;
	}
	public void setSecret(String secret) {
		this._secret = secret;
	}
	/**
	 * This returns the same stored key as getKey, since no separate subdomain value is kept; the
	 * same holds for getSubdomainSecret.
	 */
	public String getSubdomainKey() {
		return _key;
	}
	public String getSubdomainSecret() {
		return _secret;
	}
	public String getLoggingLevel() {
		return _loggingLevel;
	}
	public void setLoggingLevel(String loggingLevel) {
		this._loggingLevel = loggingLevel;
	}
	public String getInstructorRoles() {
		return this._instructorRoles;
	}
	public void setInstructorRoles(String instructorRoles) {
		this._instructorRoles = instructorRoles;
	}
	public String getStudentRoles() {
		return this._studentRoles;
	}
	public void setStudentRoles(String studentRoles) {
		this._studentRoles = studentRoles;
	}
	public String getSharing() {
		return this._sharing;
	}
	public void setSharing(String sharing) {
		this._sharing = sharing;
	}
	public String getRegistrationLink() {
		return this._registrationLink;
	}
	public void setRegistrationLink(String registrationLink) {
		this._registrationLink = registrationLink;
	}	
	public String getIsWhiteListEnabled() {
		return this._isWhiteListEnabled;
	}
	public void setIsWhiteListEnabled(String isWhiteListEnabled) {
		this._isWhiteListEnabled = isWhiteListEnabled;
	}
	

	/**
	 * These defaults are also what getInstance writes into any key missing from the stored record.
	 * As a result, a brand-new install reads back exactly these values.
	 */
	public Settings() {
		_institution = "";
		_customerId = "";
		_service = "";
		_key = "";
		_secret = "";
		_loggingLevel = "none";
		_instructorRoles = "";
		_studentRoles = "";		
		_useCompoundCourseTitles = "";
		_includeCoursesAndOrganizations = Settings.INCLUDE_COURSES_AND_ORGANIZATIONS;
		_sharing = Settings.NO_SHARE;
		// The default registration link is a relative path that ends in an empty course_id
		// parameter.
		_registrationLink = "/webapps/mac-cydarel-bb_bb60/cydarel/email_register.jsp?course_id=";
		_isWhiteListEnabled = "true";
	}	

	/**
	 * Nothing is cached, so every call loads the record from the portal store and returns a new
	 * object.
	 */
	public static Settings getInstance() {
		Settings settings = new Settings();
		try {
			PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(null, null, "cydaRelConfig");
			ExtraInfo ei = pei.getExtraInfo();
			// Each missing key is filled from the defaults in the in-memory ExtraInfo only. No
			// save happens here, so the defaults reach storage only when persist runs.
			if (ei.getValue("institution") == null)
				ei.setValue("institution", settings.getInstitution());
			if (ei.getValue("customerId") == null)
				ei.setValue("customerId", settings.getCustomerId());
			if (ei.getValue("service") == null)
				ei.setValue("service", settings.getService());
			if (ei.getValue("key") == null)
				ei.setValue("key", settings.getKey());
			if (ei.getValue("secret") == null)
				ei.setValue("secret", settings.getSecret());
			if (ei.getValue("loggingLevel") == null)
				ei.setValue("loggingLevel", settings.getLoggingLevel());
			if (ei.getValue("instructorRoles") == null)
				ei.setValue("instructorRoles", settings.getInstructorRoles());
			if (ei.getValue("studentRoles") == null)
				ei.setValue("studentRoles", settings.getStudentRoles());		
			if (ei.getValue("useCompoundCourseTitles") == null)
				ei.setValue("useCompoundCourseTitles", settings.getUseCompoundCourseTitles());
			// The stored key is "includeCourseAndOrganizations" with a singular "Course", unlike
			// the property name. persist uses the same spelling, and both must change together.
			if (ei.getValue("includeCourseAndOrganizations") == null)
				ei.setValue("includeCourseAndOrganizations", settings.getIncludeCoursesAndOrganizations());
			if (ei.getValue("sharing") == null)
				ei.setValue("sharing", settings.getSharing());
			if (ei.getValue("registrationLink") == null)
				ei.setValue("registrationLink", settings.getRegistrationLink());
			if (ei.getValue("isWhiteListEnabled") == null)
				ei.setValue("isWhiteListEnabled", settings.getIsWhiteListEnabled());
			
			// Each property is copied in its own try block so that one failure leaves the others
			// intact; a property that fails keeps its constructor default.
			try {
				settings.setInstitution(ei.getValue("institution"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setCustomerId(ei.getValue("customerId"));
			}
			catch (Exception ex) {
			}
			try {
				// This goes through setService, so a stored value without a trailing slash comes
				// back with one.
				settings.setService(ei.getValue("service"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setKey(ei.getValue("key"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setSecret(ei.getValue("secret"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setLoggingLevel(ei.getValue("loggingLevel"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setInstructorRoles(ei.getValue("instructorRoles"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setStudentRoles(ei.getValue("studentRoles"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setUseCompoundCourseTitles(ei.getValue("useCompoundCourseTitles"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setIncludeCoursesAndOrganizations(ei.getValue("includeCourseAndOrganizations"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setSharing(ei.getValue("sharing"));
			}
			catch (Exception ex) {
			}
			try {
				settings.setRegistrationLink(ei.getValue("registrationLink"));
			}
			catch (Exception ex) {
			}

			try {
				settings.setIsWhiteListEnabled(ei.getValue("isWhiteListEnabled"));
			}
			catch (Exception ex) {
			}
		}
		catch (Throwable e) {
			// On any failure the error is logged and the object is still returned, holding
			// defaults plus whatever was copied before the failure.
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		return settings;
	}

	/**
	 * This empties every key in the record and saves it, so the next getInstance sees all keys
	 * missing and returns the constructor defaults. Persistence and validation errors propagate to
	 * the caller.
	 */
	public void resetAll() throws PersistenceException, ValidationException {
		PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(null, null,
				"cydaRelConfig");
		pei.getExtraInfo().clearAll();
		PortalUtil.savePortalExtraInfo(pei);
	}

	/**
	 * This loads the current record, overwrites all thirteen keys with this object's values and
	 * saves. Keys not written here survive because the record is loaded first. Errors from setting
	 * a single key are ignored, while errors from loading or saving propagate.
	 */
	public void persist() throws PersistenceException, ValidationException {
		PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(null, null, "cydaRelConfig");
		ExtraInfo ei = pei.getExtraInfo();
		try {ei.setValue("institution", getInstitution()); }catch(Exception e ) {}
		try {ei.setValue("customerId", getCustomerId()); }catch(Exception e) {}
		try {ei.setValue("service", getService()); }catch(Exception e) {}
		try {ei.setValue("key", getKey()); }catch(Exception e) {}
		try {ei.setValue("secret", getSecret()); }catch(Exception e) {}
		try {ei.setValue("loggingLevel", getLoggingLevel()); }catch(Exception e) {}
		try {ei.setValue("instructorRoles", getInstructorRoles()); }catch(Exception e) {}
		try {ei.setValue("studentRoles", getStudentRoles()); }catch(Exception e) {}
		try {ei.setValue("useCompoundCourseTitles", getUseCompoundCourseTitles()); }catch(Exception e) {}
		try {ei.setValue("includeCourseAndOrganizations", getIncludeCoursesAndOrganizations()); }catch(Exception e) {}
		try {ei.setValue("sharing", getSharing()); }catch(Exception e) {}
		try {ei.setValue("registrationLink", getRegistrationLink()); }catch(Exception e) {}
		try {ei.setValue("isWhiteListEnabled", getIsWhiteListEnabled()); }catch(Exception e) {}
		PortalUtil.savePortalExtraInfo(pei);
	}
}
