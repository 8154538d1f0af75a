/*
 * Answers XML requests from an outside client: it checks credentials, lists an instructor's
 * courses, fetches a course roster, and posts grades or registrations into Blackboard. The methods
 * that take credentials share one sequence of checks, with small variations. They store the
 * servlet request in a thread-local and check the shared key when one is configured. Then they
 * Base64-decode the username and password, confirm the user exists and usually holds an instructor
 * role, and validate the password. A failed check returns one of the fixed XML error documents.
 * The request has to be stored before the password check, because isValidUsernameAndPassword reads
 * it back from the thread-local.
 */
package com.cydarel;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Organization;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.OrganizationLoader;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.authentication.AuthenticationManager;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.ValidationSummary;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.security.SecurityUtil;

import java.io.FileReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds only static members, so each caller works through class methods, and no state is shared
 * between calls except the settings singleton and the per-thread request.
 */
public class IntegrationManager 
{
	/**
	 * Every response string begins with this prolog, including the error documents built further
	 * down.
	 */
	private final static String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	/**
	 * Each constant is a complete response body, so a handler can return it as is; only the error
	 * code element differs between them.
	 */
	private final static String RETURN_SUCCESS = XML_DECLARATION + "<success/>";
	private final static String RETURN_INVALID_KEY = XML_DECLARATION + "<error><code>UnrecognizedKey</code></error>";
	private final static String RETURN_INVALID_USERNAME = XML_DECLARATION + "<error><code>UnrecognizedUsername</code></error>";
	private final static String RETURN_INVALID_COURSEID = XML_DECLARATION + "<error><code>UnrecognizedCourseId</code></error>";
	private final static String RETURN_INVALID_PASSWORD = XML_DECLARATION + "<error><code>UnrecognizedPassword</code></error>";
	private final static String RETURN_USER_NOT_INSTRUCTOR = XML_DECLARATION + "<error><code>UserNotInstructor</code></error>";
	private final static String RETURN_SSO_IN_USE = XML_DECLARATION + "<error><code>SsoInUse</code></error>";
	private final static String RETURN_NO_MAPPING = XML_DECLARATION + "<error><code>NoRoleMappingAvailable</code></error>";
	private final static String RETURN_NO_COURSE_TOOL = XML_DECLARATION + "<error><code>CourseToolUnavailable</code></error>";
	private final static String RETURN_XML_PARSING_ERROR = XML_DECLARATION + "<error><code>ErrorParsingXML</code></error>";
	
	/**
	 * Holds the current request per thread, so isValidUsernameAndPassword can pass it to the
	 * platform authenticator without adding a request parameter to every private check.
	 */
	private static final ThreadLocal<HttpServletRequest> _request = new ThreadLocal<HttpServletRequest>();
	
	/**
	 * Reports whether any instructor roles have been configured; a null, empty or whitespace-only
	 * setting such as "  " counts as unmapped.
	 */
	public static boolean isMapped()
	{
		Util.appendToLogFile("checking if mapped", true);
		String roles = Settings.getInstance().getInstructorRoles();
		Util.appendToLogFile("mapped instructor roles are " + roles, true);
		if (roles != null && roles.trim().length() > 0)
			return true;
		return false;
	}
	
	/**
	 * Returns the text of the debug log file, not a link, or the invalid-key document when a key
	 * is configured and the candidate does not match.
	 */
	public static String getDebugLogFileURL(String key, HttpServletRequest request, String baseURL)
	{
		String requiredKey = Settings.getInstance().getKey();
		// The key check is skipped entirely when no key is configured, so anyone can read the log
		// in that mode.
		if (requiredKey != null && requiredKey.length() > 0)
		{
			if (!isValidKey(key))
				return RETURN_INVALID_KEY;
		}
				
		StringBuffer sb = new StringBuffer();
		// Reads the file in 4096-character chunks until read returns -1; any read error is
		// swallowed, so the caller gets whatever was read so far, possibly an empty string.
		try (FileReader fr = new FileReader(Util.getDebugLogFile(baseURL)))
		{
			char[] buff = new char[4096];
			int len;
			while ((len = fr.read(buff)) > 0)
				sb.append(buff, 0, len);
		}
		catch (Exception e) {}
		
		return sb.toString();
	}
	
	/**
	 * Builds a small versions document holding the platform version and this plug-in's version.
	 */
	public static String getVersions(String key, HttpServletRequest request)
	{
		_request.set(request);
		
		String requiredKey = Settings.getInstance().getKey();
		if (requiredKey != null && requiredKey.length() > 0)
		{
			if (!isValidKey(key))
				return RETURN_INVALID_KEY;
		}
		
		StringBuffer sb= new StringBuffer(XML_DECLARATION);
		
		sb.append("<versions>");
				
		sb.append("<bbversion>");
		// Falls back to "0" when the platform property is absent.
		sb.append(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number", "0"));
		sb.append("</bbversion>");
		
		sb.append("<b2version>");
		sb.append(PlugInManagerFactory.getInstance().getPlugIn("mac", "cydarel").getVersion().toString());
		sb.append("</b2version>");
		
		sb.append("</versions>");
		
		return sb.toString();
	}
	
	/**
	 * The mapping check runs first, so an unmapped install reports NoRoleMappingAvailable even
	 * when the key would also fail.
	 */
	public static String getVerifyKey(String key)
	{
		if (!isMapped())
			return RETURN_NO_MAPPING;
		
		if (!isValidKey(key))
			return RETURN_INVALID_KEY;
		
		return RETURN_SUCCESS;
	}
	
	/**
	 * Checks a username and password pair only when no shared key is configured. In key mode this
	 * method refuses with SsoInUse, because passwords are then compared against per-user SSO keys.
	 */
	public static String getVerifyUser(String username, String password, HttpServletRequest request)
	{
		Util.appendToLogFile("START CYDAREL SESSION", true);
		_request.set(request);
		
		if (!isMapped())
			return RETURN_NO_MAPPING;
		
		String key = Settings.getInstance().getKey();
		if (key != null && key.length() > 0)
			return RETURN_SSO_IN_USE;
		
		if (username == null)
			return RETURN_INVALID_USERNAME;
		
		// Usernames arrive Base64-encoded in UTF-8; for example "amRvZQ==" decodes to "jdoe".
		username = new String(Base64.decodeBase64(username), StandardCharsets.UTF_8);
		
		if (!isValidUsername(username))
			return RETURN_INVALID_USERNAME;
		
		// Here an instructor role in any one course is enough; getRoster instead checks the role
		// in the specific course.
		if (!isInstructor(username))
			return RETURN_USER_NOT_INSTRUCTOR;
		
		if (password == null)
			return RETURN_INVALID_PASSWORD;
		
		password = new String(Base64.decodeBase64(password), StandardCharsets.UTF_8);
		if (!isValidUsernameAndPassword(username, password))
			return RETURN_INVALID_PASSWORD;
		
		return RETURN_SUCCESS;
	}
	
	/**
	 * Passes a null password, so after the username and role checks this overload always ends with
	 * the invalid-password document.
	 */
	public static String getUser(String key, String username, HttpServletRequest request)
	{
		_request.set(request);
		return getUser(key, username, null, request);
	}
	
	/**
	 * Runs the full sequence of checks: key, username presence, existence, instructor role
	 * anywhere, password presence, then credentials. On success it returns only the success
	 * document, with no user data.
	 */
	public static String getUser(String key, String username, String password, HttpServletRequest request)
	{
		Util.appendToLogFile("START CYDAREL SESSION", true);
		_request.set(request);
		
		String requiredKey = Settings.getInstance().getKey();
		if (requiredKey != null && requiredKey.length() > 0)
		{
			if (!isValidKey(key))
				return RETURN_INVALID_KEY;
		}
		
		if (username == null)
			return RETURN_INVALID_USERNAME;
		
		username = new String(Base64.decodeBase64(username), StandardCharsets.UTF_8);
		
		if (!isValidUsername(username))
			return RETURN_INVALID_USERNAME;
		
		if (!isInstructor(username))
			return RETURN_USER_NOT_INSTRUCTOR;
		
		if (password == null)
			return RETURN_INVALID_PASSWORD;
		
		password = new String(Base64.decodeBase64(password), StandardCharsets.UTF_8);
		if (!isValidUsernameAndPassword(username, password))
			return RETURN_INVALID_PASSWORD;
		
		return RETURN_SUCCESS;
	}
	
	/**
	 * Passes a null password, so this overload never gets past the password-presence check.
	 */
	public static String getCourses(String key, String username, HttpServletRequest request)
	{
		_request.set(request);
		return getCourses(key, username, null, request);
	}
	
	/**
	 * After the usual checks, lists the courses in which the user is an instructor, as course
	 * elements inside a coursemembership element.
	 */
	public static String getCourses(String key, String username, String password, HttpServletRequest request)
	{
		_request.set(request);
		
		String requiredKey = Settings.getInstance().getKey();
		if (requiredKey != null && requiredKey.length() > 0)
		{
			if (!isValidKey(key))
				return RETURN_INVALID_KEY;
		}
		
		if (username == null)
			return RETURN_INVALID_USERNAME;
		
		username = new String(Base64.decodeBase64(username), StandardCharsets.UTF_8);
		
		if (!isValidUsername(username))
			return RETURN_INVALID_USERNAME;
		
		if (!isInstructor(username))
			return RETURN_USER_NOT_INSTRUCTOR;
		
		if (password == null)
			return RETURN_INVALID_PASSWORD;
		
		password = new String(Base64.decodeBase64(password), StandardCharsets.UTF_8);
		if (!isValidUsernameAndPassword(username, password))
			return RETURN_INVALID_PASSWORD;
		
		StringBuffer sb = new StringBuffer(XML_DECLARATION);
		sb.append("<coursemembership username=\"" + username + "\">");
		
		Settings settings = Settings.getInstance();
		
		// Any exception from the user or membership loads below is turned into an error document
		// whose code is the exception message, and the partly built list is dropped.
		Id userId = null;
		
		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			
			CourseDbLoader courseLoader = (CourseDbLoader)bbPm.getLoader("CourseDbLoader");
			
			UserDbLoader userLoader = (UserDbLoader)bbPm.getLoader("UserDbLoader");
			
			Util.appendToLogFile("loading user " + username, true);
			User myuser = userLoader.loadByUserName(username);
			userId = myuser.getId();
			Util.appendToLogFile("loaded user " + username, true);
			
			// Courses-only is the default, so any setting value other than "courses",
			// "organizations" or "both" still returns courses only. For example, "organizations"
			// flips the flags to include organizations only; a null setting throws and reaches the
			// outer catch.
			boolean includeOrganizationsOnly = false;
			boolean includeCoursesOnly = true;
			boolean includeBoth = false;
			String includeCoursesAndOrganizations = settings.getIncludeCoursesAndOrganizations();
			if (includeCoursesAndOrganizations.equals("courses"))
				includeCoursesOnly = true;
			else if (includeCoursesAndOrganizations.equals("organizations"))
			{
				includeCoursesOnly = false;
				includeOrganizationsOnly = true;
			}
			else if (includeCoursesAndOrganizations.equals("both"))
			{
				includeCoursesOnly = false;
				includeBoth = true;
			}
			
			CourseMembershipDbLoader cmDbLoader = (CourseMembershipDbLoader)bbPm.getLoader("CourseMembershipDbLoader");
			
			Util.appendToLogFile("loading courses for user " + username, true);
			List courseMemberships = (List)cmDbLoader.loadByUserId(userId);
			Util.appendToLogFile("loaded courses", true);
			// A user with no memberships still gets a success response with an empty
			// coursemembership element.
			if (courseMemberships == null || courseMemberships.size() == 0)
			{
				Util.appendToLogFile("no courses for this user", true);
			}
			else
			{
				Util.appendToLogFile("num courses " + courseMemberships.size(), true);
				
				Iterator iter = courseMemberships.iterator();
				while (iter.hasNext())
				{
					Util.appendToLogFile("got next membership", true);
					CourseMembership courseMembership = (CourseMembership)iter.next();
						
					// Role and course id are read in separate try blocks so that one failure is
					// only logged. A null course id then throws inside the next block, and the
					// whole membership is skipped as "could not load course".
					CourseMembership.Role courseRole = null;
					try
					{
						courseRole = courseMembership.getRole();
					}
					catch (Exception e)
					{
						Util.appendToLogFile("Couldn't get role", true);
					}
					
					Id courseId = null;
					try
					{
						courseId = courseMembership.getCourseId();
					}
					catch (Exception e)
					{
						Util.appendToLogFile("Couldn't get course id", true);
					}
					
					Course course = null;
					try
					{
						Util.appendToLogFile("loading course with id " + courseId.toExternalString(), true);
						course = courseLoader.loadById(courseId);
						Util.appendToLogFile("loaded course", true);
						
						// course id
						String courseCourseId = "";
						try {courseCourseId = course.getCourseId();} catch (Exception e) {}
						
						// course title
						String courseTitle = "";
						try {courseTitle = course.getTitle();} catch (Exception e) {}
						
						// With compound titles on, a course id "BIO101" and title "Cells" become
						// "BIO101: Cells" before the title is escaped.
						if (settings.getUseCompoundCourseTitles().equals("true"))
							courseTitle = courseCourseId + ": " + courseTitle;  
						
						// encode course title as xml
						courseTitle = xmlEncode(courseTitle);
						
						// course is available
						String isAvailable = "";
						try {isAvailable = String.valueOf(course.getIsAvailable());} catch (Exception e) {}
						
						// is instructor
						if (Util.isInstructor(courseRole))
						{
							if (CourseWhiteListManager.isMatchingCourseGivenId(courseId))
							{
								// Available courses are checked against their admin record, loaded
								// by batch uid. A record that is not ENABLED is listed with
								// published="false" and Error="Unenabled".
								if (course.getIsAvailable())
								{
									try
									{
										String batchUid = course.getBatchUid();
										Util.appendToLogFile("BatchUid " + batchUid, true);
										Util.appendToLogFile("isOrganization " + course.isOrganization(), true);
										Util.appendToLogFile("includeCoursesOnly " + includeCoursesOnly, true);
										Util.appendToLogFile("includeOrganizationsOnly " + includeOrganizationsOnly, true);
										
										if (course.isOrganization() && !includeCoursesOnly)
										{
											try
											{
												// If the admin record cannot be loaded, the course
												// is still listed with its normal published value
												// rather than being omitted.
												Organization org = OrganizationLoader.Default.getInstance().load(batchUid);
												
												IAdminObject.RowStatus[] rowStati = IAdminObject.RowStatus.getValues();
												boolean enabled = false;
												for (int j=0; j<rowStati.length; j++)
													if (org.getRowStatus() == IAdminObject.RowStatus.ENABLED)
														enabled = true;
												
												if (!enabled)
													sb.append("<course id=\"" + courseCourseId + "\" name=\"" + courseTitle + "\" usertype=\"I\" created=\"\" published=\"false\" Error=\"Unenabled\"/>");
												else
													sb.append("<course id=\"" + courseCourseId + "\" name=\"" + courseTitle + "\" usertype=\"I\" created=\"\" published=\"" + isAvailable + "\"/>");
											}
											catch (Exception e)
											{
												Util.appendToLogFile("Unloadable by BatchUid " + e.getMessage(), true);
												sb.append("<course id=\"" + courseCourseId + "\" name=\"" + courseTitle + "\" usertype=\"I\" created=\"\" published=\"" + isAvailable + "\"/>");
											}
										}
										else if (!course.isOrganization() && !includeOrganizationsOnly)
										{
											try
											{
												CourseSite courseSite = CourseSiteLoader.Default.getInstance().load(batchUid);
												
												IAdminObject.RowStatus[] rowStati = IAdminObject.RowStatus.getValues();
												boolean enabled = false;
												for (int j=0; j<rowStati.length; j++)
													if (courseSite.getRowStatus() == IAdminObject.RowStatus.ENABLED)
														enabled = true;
												
												if (!enabled)
													sb.append("<course id=\"" + courseCourseId + "\" name=\"" + courseTitle + "\" usertype=\"I\" created=\"\" published=\"false\" Error=\"Unenabled\"/>");
												else
													sb.append("<course id=\"" + courseCourseId + "\" name=\"" + courseTitle + "\" usertype=\"I\" created=\"\" published=\"" + isAvailable + "\"/>");
											}
											catch (Exception e)
											{
												Util.appendToLogFile("Unloadable by BatchUid " + e.getMessage(), true);
												sb.append("<course id=\"" + courseCourseId + "\" name=\"" + courseTitle + "\" usertype=\"I\" created=\"\" published=\"" + isAvailable + "\"/>");
											}
										}
									}
									catch (Exception e)
									{
										Util.appendToLogFile("Unloadable by BatchUid " + e.getMessage(), true);
										sb.append("<course id=\"" + courseCourseId + "\" name=\"" + courseTitle + "\" usertype=\"I\" created=\"\" published=\"" + isAvailable + "\"/>");
									}
								}
								else
								{
									// Unavailable courses are still listed, with published="false"
									// and Error="Unavailable", but only when their kind (course or
									// organization) matches the configured filter.
									if ((course.isOrganization() && !includeCoursesOnly) || // this is an organization and organizations are returned
									    (!course.isOrganization() && !includeOrganizationsOnly)) // this is a course and courses are returned
										sb.append("<course id=\"" + courseCourseId + "\" name=\"" + courseTitle + "\" usertype=\"I\" created=\"\" published=\"false\" Error=\"Unavailable\"/>");
								}
							}
							else
							{
								Util.appendToLogFile("course was not in the whitelist", true);
							}
						}
					}
					catch (Exception e)
					{
						Util.appendToLogFile(Util.getStringForStackTrace(e), true);
						Util.appendToLogFile("could not load course", true);
					}
				}
			}
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
			return XML_DECLARATION + "<error><code>" + e.getMessage() + "</code></error>";
		}
		sb.append("</coursemembership>");
		
		return sb.toString();
	}
	
	/**
	 * Encodes the string's UTF-8 bytes as Base64; for example "abc" gives "YWJj". A null input
	 * throws inside the try and yields null.
	 */
	public static String str2b64(String inString)
	{
		String outString = null;
		try
		{
			byte[] inBytes = inString.getBytes("utf-8");
			byte[] outBytes = Base64.encodeBase64(inBytes);
			outString = new String(outBytes);
		}
		catch (Exception e)
		{
			return null;
		}
		
		return outString;
	}
	
	/**
	 * Reports whether a course navigation tool is enabled. It scans all course navigation
	 * applications for the one whose label equals the fixed string and returns that entry's
	 * course-enabled flag.
	 */
	public static boolean isCourseToolEnabledForCourse(String encodedLmsCourseId)
	{
		/*
		 * to do this task, we need to first find the i clicker nav tool
		 * then make sure it is enabled
		 */
		try
		{
			Util.appendToLogFile("testing for course tool available in " + encodedLmsCourseId, true);
			// Decodes with the platform default charset, unlike the usernames, which are decoded
			// as UTF-8.
			String bbCourseId = new String(Base64.decodeBase64(encodedLmsCourseId));

			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	
			CourseDbLoader courseLoader = (CourseDbLoader)bbPm.getLoader("CourseDbLoader");
			Course course = courseLoader.loadByCourseId(bbCourseId);
			
			List list = NavigationApplicationDbLoader.Default.getInstance().loadByTypeAndFilter(NavigationApplicationDbLoader.Type.COURSE, NavigationApplicationDbLoader.Filter.ALL);
			Iterator iter = list.iterator();
			while (iter.hasNext())
			{
				NavigationApplication nav = (NavigationApplication)iter.next();
				String label = nav.getLabel();
				Util.appendToLogFile("found a nav item " + label, true);
				if (label.equals("i>clicker Instructor Resources"))
				{
					Util.appendToLogFile("found the tool we need", true);
					return nav.isCourseEnabled();
				}
			}
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		// Reached when no label matches or any step throws, so a missing tool or a lookup failure
		// counts as enabled.
		return true;
	}
	
	/**
	 * Passes null credentials, so this overload ends with the invalid-username document after the
	 * tool, key and course checks.
	 */
	public static String getRoster(String key, String encodedLmsCourseId, HttpServletRequest request)
	{
		return getRoster(key, encodedLmsCourseId, null, null, request);
	}
	
	//decode course
	//validate course and user
	//load course
	//get roster
	public static String getRoster(String key, String encodedLmsCourseId, String username, String password, HttpServletRequest request)
	{
		_request.set(request);
		
		// The tool check runs before the key check and before the null check on the course id; any
		// exception inside it still yields true.
		if (!isCourseToolEnabledForCourse(encodedLmsCourseId))
			return RETURN_NO_COURSE_TOOL;
		
		String requiredKey = Settings.getInstance().getKey();
		if (requiredKey != null && requiredKey.length() > 0)
		{
			if (!isValidKey(key))
				return RETURN_INVALID_KEY;
		}
		
		if (encodedLmsCourseId == null)
			return RETURN_INVALID_COURSEID;
		String lmsCourseId = new String(Base64.decodeBase64(encodedLmsCourseId));
		Util.appendToLogFile("original encoded course id " + encodedLmsCourseId, true);
		Util.appendToLogFile("decoded " + lmsCourseId, true);
		
		// isValidCourseId treats any exception from loading the course as an unknown id.
		if (!isValidCourseId(lmsCourseId))
			return RETURN_INVALID_COURSEID;
		
		Course course = null;
		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	
			CourseDbLoader courseLoader = (CourseDbLoader)bbPm.getLoader("CourseDbLoader");
			course = courseLoader.loadByCourseId(lmsCourseId);
			
			if (username == null)
				return RETURN_INVALID_USERNAME;
			
			username = new String(Base64.decodeBase64(username), StandardCharsets.UTF_8);
			
			if (!isValidUsername(username))
				return RETURN_INVALID_USERNAME;
			
			// Unlike the other handlers, this checks the instructor role in this particular
			// course; a user with no membership in it fails here.
			if (!isInstructor(username, course.getId()))
				return RETURN_USER_NOT_INSTRUCTOR;
			
			if (password == null)
				return RETURN_INVALID_PASSWORD;
			
			password = new String(Base64.decodeBase64(password), StandardCharsets.UTF_8);
			if (!isValidUsernameAndPassword(username, password))
				return RETURN_INVALID_PASSWORD;

			// The roster is looked up by the course's external id string, not by the course id the
			// client sent.
			return RosterManager.getRosterForCourseId(course.getId().toExternalString());
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}

		// Reached only when something in the try throws; callers get null instead of an error
		// document.
		return null;
	}
	
	/**
	 * decode grades
	 * post grades
	 * return the result or errors
	 * 
	 * @param key - the B2 key passed in in request url (can be blank)
	 * @param base64encodedXml - the grades XML, base64 encoded
	 * @param request - the current request
	 */
	public static String putGrades(String key, String base64encodedXml, HttpServletRequest request)
	{
		return putGrades(key, base64encodedXml, null, null, request);
	}
	
	/**
	 * Checks key, username and password, then hands the decoded grades XML to GradesManager with
	 * the user's id and returns its response as is.
	 */
	public static String putGrades(String key, String base64encodedXml, String username, String password, HttpServletRequest request)
	{
		_request.set(request);
		
		String requiredKey = Settings.getInstance().getKey();
		if (requiredKey != null && requiredKey.length() > 0)
		{
			if (!isValidKey(key))
				return RETURN_INVALID_KEY;
		}
		
		if (username == null)
			return RETURN_INVALID_USERNAME;
		
		username = new String(Base64.decodeBase64(username), StandardCharsets.UTF_8);
		
		if (!isValidUsername(username))
			return RETURN_INVALID_USERNAME;
		
		if (password == null)
			return RETURN_INVALID_PASSWORD;
		
		password = new String(Base64.decodeBase64(password), StandardCharsets.UTF_8);
		if (!isValidUsernameAndPassword(username, password))
			return RETURN_INVALID_PASSWORD;
		
		User user = null;
		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	
			UserDbLoader userLoader = (UserDbLoader)bbPm.getLoader("UserDbLoader");
			
			user = userLoader.loadByUserName(username);
			Util.appendToLogFile("original base64 XML " + base64encodedXml, true);
			
			// Decodes with the platform default charset and applies no URL decoding, unlike
			// putRegistrations.
			String xml = new String(Base64.decodeBase64(base64encodedXml));
			
			Util.appendToLogFile("original XML before URL decoding " + xml, true);
			
			xml = GradesManager.putGrades(xml, user.getId());
			
			return xml;
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		// Any failure while loading the user or posting the grades is reported as an XML parsing
		// error, whatever its actual cause.
		return RETURN_XML_PARSING_ERROR;
	}
	
	public static String putRegistrations(String key, String base64encodedXml, HttpServletRequest request)
	{
		return putRegistrations(key, base64encodedXml, null, null, request);
	}
	
	/**
	 * Checks key, username and password, then passes the decoded registrations XML to
	 * RegistrationManager with the user's id. It returns that response, or null on any failure.
	 */
	public static String putRegistrations(String key, String base64encodedXml, String username, String password, HttpServletRequest request)
	{
		_request.set(request);
		
		String requiredKey = Settings.getInstance().getKey();
		if (requiredKey != null && requiredKey.length() > 0)
		{
			if (!isValidKey(key))
				return RETURN_INVALID_KEY;
		}
		
		if (username == null)
			return RETURN_INVALID_USERNAME;
		
		username = new String(Base64.decodeBase64(username), StandardCharsets.UTF_8);
		
		if (!isValidUsername(username))
			return RETURN_INVALID_USERNAME;
		
		if (password == null)
			return RETURN_INVALID_PASSWORD;
		
		password = new String(Base64.decodeBase64(password), StandardCharsets.UTF_8);

		
		if (!isValidUsernameAndPassword(username, password))
			return RETURN_INVALID_PASSWORD;
		
		User user = null;
		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	
			UserDbLoader userLoader = (UserDbLoader)bbPm.getLoader("UserDbLoader");
			
			user = userLoader.loadByUserName(username);
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
			return null;
		}
		
		try
		{
			String xml = new String(Base64.decodeBase64(base64encodedXml));
			
			Util.appendToLogFile("original XML " + base64encodedXml, true);
			Util.appendToLogFile("base64 decoded XML " + base64encodedXml, true);
						
			// Payloads are URL-encoded under the Base64 layer, so "%3Cr%3E" becomes "<r>", and a
			// literal "+" turns into a space.
			String decodedXml = URLDecoder.decode(xml, "UTF-8");
			
			Util.appendToLogFile("decoded XML " + decodedXml, true);
			
			xml = RegistrationManager.putRegistrations(decodedXml, user.getId());
			
			return xml;
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		return null;
	}
	
	/**
	 * The client must send the value SHA1Encoder.encode produces for the configured key, not the
	 * key itself. A null candidate or any error in encoding counts as a mismatch.
	 */
	private static boolean isValidKey(String candidateKey)
	{
		Util.appendToLogFile("validating key", true);
		
		try
		{
			String realKey = Settings.getInstance().getKey();
			Util.appendToLogFile("settings key loaded", true);
			
			String encodedKey = SHA1Encoder.encode(realKey);
			Util.appendToLogFile("hash computed", true);
			
			if (!(candidateKey.equals(encodedKey)))
				return false;
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Existence test only: the loaded user is discarded, and any exception from the lookup makes
	 * the username invalid.
	 */
	private static boolean isValidUsername(String username)
	{
		Util.appendToLogFile("validating username " + username, true);
		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	
			UserDbLoader userLoader = (UserDbLoader)bbPm.getLoader("UserDbLoader");
			User user = userLoader.loadByUserName(username);
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
			return false;
		}
		
		return true;
	}
	
	private static boolean isInstructor(String username)
	{
		return isInstructor(username, null);
	}
	
	/**
	 * With a null course id, any instructor membership across all the user's courses passes. With
	 * a course id, only the membership in that course is checked, and a missing membership throws
	 * and yields false.
	 */
	private static boolean isInstructor(String username, Id courseId)
	{
		Util.appendToLogFile("validating user is instructor " + username, true);
		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	
			CourseMembershipDbLoader cmDbLoader = (CourseMembershipDbLoader)bbPm.getLoader("CourseMembershipDbLoader");
			
			UserDbLoader userLoader = (UserDbLoader)bbPm.getLoader("UserDbLoader");
			
			User myUser = userLoader.loadByUserName(username);
			
			if (courseId == null)
			{
				List cmResult = (List)cmDbLoader.loadByUserId(myUser.getId());
				
				Iterator iter = cmResult.iterator();
				while (iter.hasNext())
				{
					CourseMembership cm = (CourseMembership)iter.next();
					if (Util.isInstructor(cm.getRole()))
						return true; 
				}
				
				return false;
			}
			else
			{
				CourseMembership cm = cmDbLoader.loadByCourseAndUserId(courseId, myUser.getId());
				CourseMembership.Role courseRole = cm.getRole();
				
				return Util.isInstructor(courseRole);
			}
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
			return false;
		}
	}
	
	private static boolean isValidCourseId(String lmsCourseId)
	{
		Util.appendToLogFile("validating course id " + lmsCourseId, true);
		
		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	
			CourseDbLoader courseLoader = (CourseDbLoader)bbPm.getLoader("CourseDbLoader");
			
			Course course = courseLoader.loadByCourseId(lmsCourseId);
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
			return false;
		}
		return true;
	}
	
	/**
	 * Chooses one of three tests. A configured key means the password must equal the user's stored
	 * SSO value. Otherwise the platform authenticator is used, and if its classes cannot be
	 * linked, the stored password hash is compared.
	 */
	private static boolean isValidUsernameAndPassword(String username, String password)
	{
		User user = null;
		Util.appendToLogFile("validating username " + username + " and password", true);
		
		// SSO mode: the password must match the user's stored SSO key
		String requiredKey = Settings.getInstance().getKey();
		// Uses trim here, so a whitespace-only key counts as no key. The public handlers only
		// check the length, so they would still demand a key in that case.
		if (requiredKey != null && requiredKey.trim().length() > 0)
		{
			Util.appendToLogFile("employing SSO test", true);
			try
			{
				BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
				UserDbLoader userLoader = (UserDbLoader)bbPm.getLoader("UserDbLoader");
				user = userLoader.loadByUserName(username);
				
				String currentKey = SSOKeyManager.getSSO(user.getId());
				Util.appendToLogFile("SSO key retrieved", true);
				
				// A missing SSO value throws on this call and is caught, so it ends as a failed
				// check, not an error response.
				if (currentKey.equals(password))
					return true;
			}
			catch (Exception e)
			{
				Util.appendToLogFile(Util.getStringForStackTrace(e), true);
			}
			Util.appendToLogFile("END CYDAREL SESSION", true);
			return false;
		}
		
		// validate user/password through the Blackboard authentication manager
		try
		{
			Util.appendToLogFile("request " + _request.get(), true);
			AuthenticationManager authnMgr = (AuthenticationManager)AuthenticationManager.Factory.getInstance();
			// Needs the request stored earlier by the public handler; if none was stored on this
			// thread, null is passed.
			ValidationSummary result = authnMgr.validateUser(username, password, _request.get());
			Util.appendToLogFile("result " + result, true);
			ValidationStatus status = result.getStatus();
			Util.appendToLogFile("status " + status, true);
			if (status == ValidationStatus.Success)
			{
				Util.appendToLogFile("key " + result.getUser().getUserName(), true);
				Util.appendToLogFile("END CYDAREL SESSION", true);
				return true;
			}
			Util.appendToLogFile("END CYDAREL SESSION", true);
			return false;
		}
		catch (LinkageError le)
		{
			// authentication manager API not present: fall through to the stored password test
		}
		catch (Throwable t)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(t), true);
			Util.appendToLogFile("END CYDAREL SESSION", true);
			return false;
		}
		
		// authentication manager unavailable: compare against the stored password hash
		Util.appendToLogFile("employing Bb password test", true);
		
		String bbPass = null;
		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			UserDbLoader userLoader = (UserDbLoader)bbPm.getLoader("UserDbLoader");
			user = userLoader.loadByUserName(username);
			bbPass = user.getPassword();
			
			// Hashes the supplied password and compares it to the stored value as strings, so both
			// must use the same hash format.
			String hashed = SecurityUtil.getHashValue(password);
			Util.appendToLogFile("Bb pwd loaded", true);
			Util.appendToLogFile("Passed in password hashed", true);
			
			Util.appendToLogFile("END CYDAREL SESSION", true);
			
			return bbPass.equals(hashed);
		}
		catch (Exception e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		Util.appendToLogFile("END CYDAREL SESSION", true);
		
		return false;
	}
	
	  /**
	   * Escapes the four characters that would break a double-quoted attribute. "&" goes first so
	   * the entities added by later replacements are not escaped again; for example "A&B <x>"
	   * becomes "A&amp;B &lt;x&gt;".
	   */
	  private static String xmlEncode(String input)
	  {
	    String s = input;

	    try
	    {
	      s = s.replaceAll("&", "&amp;");
	      s = s.replaceAll("<", "&lt;");
	      s = s.replaceAll(">", "&gt;");
	      s = s.replaceAll("\"", "&quot;");
	    }
	    catch (Exception e)
	    {
	        // A null input throws on the first replacement and is logged, and the method then
	        // returns null.
	        Util.appendToLogFile(Util.getStringForStackTrace(e), true);
	    }
	    return s;
	  }
}
