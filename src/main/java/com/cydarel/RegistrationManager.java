/*
 * Stores clicker registrations in the CYDAREL_REGISTRATION table, one row per platform username
 * and registration id, and joins those rows with Blackboard users, courses, roles and memberships
 * to answer course, user and admin queries. The readers and addRegistration first call
 * createOrAlterTable so the table and its is_active_remote column exist. Deletes write
 * is_active_remote='false' instead of removing rows, and addRegistration sets it back to 'true'
 * when the same username and id are registered again. putRegistrations parses an uploaded XML
 * document, checks every student and clicker id through ClickerValidator, and hands each id to
 * addRegistration only when no error group was collected. Dates are written as GMT text in one
 * pattern and shown in another through per-thread formatters, and most failures are logged and
 * swallowed, so callers get an empty or partial list, false or null rather than an exception.
 */
package com.cydarel;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static and the class holds no instance state; the only state shared between
 * calls is the pair of per-thread date formatters.
 */
public class RegistrationManager
{


    /**
     * Seeds every putRegistrations response, so error and success bodies both start with the same
     * prolog.
     */
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Appended as the whole body once every uploaded id passed validation and was handed to
     * addRegistration.
     */
    private static final String SUCCESS = "<success/>";

    /**
     * Filter codes. getRegistrations reads SHOW_ALL, SHOW_UNREGISTERED_ONLY and
     * SHOW_REGISTERED_ONLY, and getAdminRegistrations reads SHOW_ALL, SHOW_ACTIVE_ONLY and
     * SHOW_INACTIVE_ONLY, so each method ignores or reinterprets the codes it does not test for.
     */
    public static final int SHOW_ALL = 0;
    public static final int SHOW_UNREGISTERED_ONLY = 1;
    public static final int SHOW_REGISTERED_ONLY = 2;
    public static final int SHOW_ACTIVE_ONLY = 3;
    public static final int SHOW_INACTIVE_ONLY = 4;

    // these are forced to GMT when writing/reading the database; one of each per thread, as
    // SimpleDateFormat may not be shared between threads
    private static final ThreadLocal<SimpleDateFormat> _dateFormatStore = 
	ThreadLocal.withInitial( () -> new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss") );
    /**
     * Only ever used to format, never to parse, so the month-name text it produces is for display
     * and is not read back.
     */
    private static final ThreadLocal<SimpleDateFormat> _dateFormatDisplay = 
	ThreadLocal.withInitial( () -> new SimpleDateFormat("MMMMM d, yyyy") );
	
    /**
     * Returns one entry per active registration of each course member that passes the type, date,
     * remoteId and character filters, plus a "no registrations" placeholder for members with no
     * active row at all. A registrationId plus username pair is emitted at most once per call, and
     * a blank or null remoteId means every id is wanted.
     */
    public static List<Registration> getRegistrations( String courseId, 
						       int type,
						       Date startDate,
						       Date endDate,
						       boolean studentsOnly,
						       String remoteId )
    {
	
	Util.appendToLogFile( "type: " + type, true );
	
	List registrations = new ArrayList();
	// Runs before the query so the SELECT does not fail on first use or on a table that lacks
	// is_active_remote.
	createOrAlterTable();

	TimeZone timeZone = TimeZone.getTimeZone( "GMT" );
	// Stored dates are GMT text, so the parse below must read them in GMT; because the formatter
	// belongs to this thread, the zone set here also stays in place for later calls on the same
	// thread.
	_dateFormatStore.get().setTimeZone( timeZone );
	Connection connection = null;
	PreparedStatement statement = null;
	ResultSet  resultSet = null;
	String     sql = "";
	// Holds registrationId+bbusername strings already handled; Vector.contains scans linearly, so
	// the cost of the duplicate check grows with the number of rows seen.
	Vector     examinedRegistrations = new Vector();

	try {

	    connection = ConnectionManager.getDefaultConnection();
	    // Prepared once outside the membership loop and rebound with each member's username, so
	    // one statement serves every member; NULL status counts as active here.
	    sql = "SELECT * FROM CYDAREL_REGISTRATION WHERE bbusername = ? AND ((is_active_remote='true') OR (is_active_remote IS NULL))";
	    statement = connection.prepareStatement( sql );

	    // get a handle to bb
	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    CourseDbLoader cLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
	    CourseMembershipDbLoader cmLoader = (CourseMembershipDbLoader) bbPm.getLoader("CourseMembershipDbLoader");
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");

	    BundleManager bundleManager = BundleManagerFactory.getInstance();
	    bundleManager.getBundle( "course_roles" );
	    
	    // roleIds and roleNames are parallel lists filled in the same loop, so the index of a role
	    // identifier in roleIds is also the index of its course-facing name in roleNames.
	    Vector roleIds = new Vector();	
	    Vector roleNames = new Vector();	
		
	    CourseRoleDbLoader crLoader = (CourseRoleDbLoader) CourseRoleDbLoader.Default.getInstance();
	    List<CourseRole> courseRoles = crLoader.loadAll();
	    for( CourseRole role : courseRoles ) {
		roleNames.addElement( role.getCourseName() );
		roleIds.addElement( role.getIdentifier() );
	    }

	    // get the full course code from the id

	    boolean wantAll = (remoteId == null || remoteId.trim().length() == 0);
	    
	    // courseId is the external id string; if it does not resolve, loadById fails into the
	    // outer catch and the method returns an empty list.
	    Id idCourse = Id.generateId( Course.DATA_TYPE, courseId );
	    Course course = cLoader.loadById( idCourse );
	    String courseCode = course.getCourseId();

	    List membershipList = cmLoader.loadByCourseId( idCourse );
	    Iterator membershipIterator = membershipList.iterator();
	    while( membershipIterator.hasNext() ) {
		    
		CourseMembership cMembership = (CourseMembership)membershipIterator.next();
		CourseMembership.Role role = cMembership.getRole();
		String roleId = role.getIdentifier();
		Util.appendToLogFile( "role id " + roleId, true );

		// lookup the role name

		int index = roleIds.indexOf( roleId );
		Util.appendToLogFile( "role id index " + index, true );
		// Kept when the member's role identifier is not among the loaded course roles (indexOf
		// gave -1).
		String roleName = "unknown role";
		if( index != -1 ) roleName = (String)roleNames.elementAt(index);

		// The student filter runs before the user is loaded, so skipped members cost no user
		// lookup or query.
		if( studentsOnly && !Util.isStudent( role ) ) continue;
		    
		// A failure for one member, such as a user that cannot be loaded or an unparsable stored
		// date, abandons only that member's remaining rows and placeholder; the loop then moves on
		// to the next member.
		try {
		    
		    User user = userLoader.loadById( cMembership.getUserId() );
		    String bbusername = user.getUserName();

		    // Set by any active row for the username, even one later dropped by the type, date, id
		    // or character checks, so the placeholder appears only for members with no active row.
		    boolean hasARegistration = false;

		    Util.appendToLogFile( "sql " + sql, true );
		    statement.setString( 1, bbusername );
		    resultSet = statement.executeQuery();
		    while( resultSet.next() ) {

			Util.appendToLogFile( "found at least one record for " + bbusername, true );
			hasARegistration = true;
			String registrationId = resultSet.getString( "registration_id" );
			String registrationDateText = resultSet.getString( "registration_date" );

			Util.appendToLogFile( "using type " + type, true );
			// Under SHOW_UNREGISTERED_ONLY the rows are still read, but only to set
			// hasARegistration; none of them is added.
			if( (type == SHOW_ALL) || (type == SHOW_REGISTERED_ONLY) ) {
			    
			    Util.appendToLogFile( "record for " + bbusername, true );
			    // Expects the yyyy-MM-dd-HH-mm-ss text written by addRegistration; a
			    // ParseException is an Exception, so it lands in the per-member catch.
			    Date registrationDate = _dateFormatStore.get().parse( registrationDateText );
			    Util.appendToLogFile( "start date " + startDate, true );
			    Util.appendToLogFile( "end date " + endDate, true );
			    Util.appendToLogFile( "registration date " + registrationDate, true );

			    // correct the date by adding one day

			    Date correctedStartDate = startDate;
			    if( startDate != null ) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(startDate);
				cal.add(Calendar.DATE, 1);
				correctedStartDate = cal.getTime();
			    }
			    // A null bound leaves that side open; both comparisons are strict, so a
			    // registration dated exactly at a bound is left out.
			    if( (correctedStartDate == null || registrationDate.after(startDate)) &&
				(endDate == null || registrationDate.before(endDate)) ) {
				// Rows whose registration_id is not recognised as a clicker id are passed over
				// without being marked as seen.
				if( ClickerValidator.isClickerId( registrationId) ) {

				    // format registration date

				    String displayDate = _dateFormatDisplay.get().format(registrationDate);
				    Registration registration = 
					new Registration( courseId,
							  courseCode,
							  registrationId,
							  displayDate,
							  user.getId().toExternalString(),
							  bbusername,
							  user.getFamilyName(),
							  user.getGivenName(),
							  user.getEmailAddress(),
							  roleName,
							  roleId );

				    // we may have already seen this registration

				    String key = registrationId + bbusername;
				    // The key is recorded before the remoteId and character checks, so a pair
				    // rejected by those checks still blocks later rows with the same pair.
				    if( !examinedRegistrations.contains( key ) ) {
					examinedRegistrations.addElement( key );

					// wantAll short-circuits before remoteId is touched, so a null remoteId is
					// never upper-cased; otherwise both sides are upper-cased, making the match
					// case-insensitive.
					if( (wantAll || registrationId.toUpperCase().equals( remoteId.toUpperCase() )) && ClickerValidator.hasOnlyValidCharacters( registrationId ) ) {
					    registrations.add( registration );
					}
				    }
				}
			    }
			}
		    }

		    if( ((type == SHOW_ALL) || (type == SHOW_UNREGISTERED_ONLY)) && !hasARegistration ) {
			// Placeholder row: empty course code and date, and the literal "no registrations" in
			// the registration id slot.
			Registration registration = new Registration( courseId,
								      "",
								      "no registrations",
								      "",
								      user.getId().toExternalString(),
								      bbusername,
								      user.getFamilyName(),
								      user.getGivenName(),
								      user.getEmailAddress(),
								      roleName,
								      roleId );
			registrations.add( registration );
		    }
		}
		catch( Exception e ) {
		    Util.appendToLogFile( "user could not be loaded ", true );
		}
	    }
	} catch( Throwable e ) {
	    Util.appendToLogFile( Util.getStringForStackTrace(e), true );
	} finally {

	    // Each close sits in its own try so a null or already-closed object does not stop the
	    // remaining cleanup; re-executing the prepared statement closed the earlier result sets of
	    // the loop.
	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection); 
	}

	return registrations;
    }

    /**
     * Lists one user's active registrations across all courses. The course code comes from each
     * row, and courseId is copied into every entry unchanged. Duplicates are dropped by exact
     * registration id string, so when one clicker is active in two courses, only the first row
     * returned by the query, in no set order, supplies the course code.
     */
    public static List<UserRegistration> getUserRegistrations( String courseId, Id userId )
    {

	Util.appendToLogFile( "course id in getUserRegistrations " + courseId, true );
	
	List registrations = new ArrayList();
	createOrAlterTable();
	
	TimeZone timeZone = TimeZone.getTimeZone( "GMT" );
	_dateFormatStore.get().setTimeZone( timeZone );
	Connection connection = null;
	PreparedStatement statement = null;
	ResultSet  resultSet = null;
	String     sql = "";

	UserRegistration registration;
	try {

	    connection = ConnectionManager.getDefaultConnection();

	    // get a handle to bb
	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");
		    
	    // If the user cannot be loaded, the outer catch logs the message and an empty list is
	    // returned.
	    User user = userLoader.loadById( userId );
	    String bbusername = user.getUserName();

	    sql = "SELECT * FROM CYDAREL_REGISTRATION WHERE bbusername = ? AND ((is_active_remote='true') OR (is_active_remote IS NULL))";
	    Util.appendToLogFile( "sql " + sql, true );
	    
	    Vector seenIds = new Vector();
	    statement = connection.prepareStatement( sql );
	    statement.setString( 1, bbusername );
	    resultSet = statement.executeQuery();
	    while( resultSet.next() ) {
		
		String remoteId = resultSet.getString( "registration_id" );
		if( ClickerValidator.isClickerId( remoteId) ) {

		    String dateRegistered = resultSet.getString( "registration_date" );
		    String courseCode = resultSet.getString( "course_code" );
		    // Unlike getRegistrations, a parse failure here is caught only by the outer catch,
		    // ending the scan and returning the entries built so far.
		    Date registrationDate = _dateFormatStore.get().parse( dateRegistered );

		    // format registration date

		    String displayDate = _dateFormatDisplay.get().format(registrationDate);
		    registration =
			new UserRegistration( courseId,
					      courseCode,
					      remoteId,
					      displayDate,
					      user.getId().toExternalString(),
					      user.getUserName() );

		    // The id is marked seen before the character check, so a rejected id also hides later
		    // rows carrying the same string.
		    if( !seenIds.contains( remoteId) ) {
			seenIds.addElement( remoteId );
			if( ClickerValidator.hasOnlyValidCharacters( remoteId ) ) registrations.add( registration );
		    }
		}
	    }
	} catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {

	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection); 
	}

	return registrations;
    }

    /**
     * Lists registrations of all users for an administrator, choosing the query from remoteId and
     * type and then applying the same date window and id checks as getRegistrations. Users are
     * resolved from each row's username rather than from course membership.
     */
    public static List<AdminRegistration> getAdminRegistrations( int type,
								 Date startDate,
								 Date endDate,
								 String remoteId )
    {

	List registrations = new ArrayList();
	createOrAlterTable();

	TimeZone tz = TimeZone.getTimeZone("GMT");
	_dateFormatStore.get().setTimeZone( tz );
	Connection connection = null;
	Statement  statement = null;
	ResultSet  resultSet = null;
	String     sql = "";

	AdminRegistration registration;
	try {

	    connection = ConnectionManager.getDefaultConnection();
	    statement = connection.createStatement();

	    // get a handle to bb
	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");

	    // When remoteId is non-blank but not a clicker id, no branch assigns sql, so the empty
	    // string is what gets executed.
	    if( ((remoteId != null) && (remoteId.trim().length() > 0)) ) {

		if( ClickerValidator.isClickerId( remoteId ) ) {
		    Util.appendToLogFile( "searching by remote id " + remoteId, true );
		    // LOWER on both sides makes the id match case-insensitive, so upper-cased ids stored
		    // by addRegistration match a search in any case.
		    sql = "SELECT * FROM CYDAREL_REGISTRATION WHERE LOWER(registration_id) = LOWER('" + remoteId + "')";
		    // Type codes other than active and inactive add no status condition, so they return
		    // matching rows of every status.
		    if( type == SHOW_ACTIVE_ONLY ) {
			sql += " AND is_active_remote<>'false'";
		    }
		    else if( type == SHOW_INACTIVE_ONLY ) {
			sql += " AND is_active_remote='false'";
		    }
		}
	    }
	    else {
		// Without a remoteId, SHOW_ALL returns every row, SHOW_ACTIVE_ONLY returns rows not marked
		// false, and any other code, including SHOW_REGISTERED_ONLY and SHOW_UNREGISTERED_ONLY,
		// returns only rows marked false.
		if( type == SHOW_ALL ) {
		    sql = "SELECT * FROM CYDAREL_REGISTRATION";
		}
		else if( type == SHOW_ACTIVE_ONLY ) {
		    // Under SQL comparison rules a NULL is_active_remote satisfies neither <>'false' nor
		    // ='false', so rows without a status appear here only under SHOW_ALL.
		    sql = "SELECT * FROM CYDAREL_REGISTRATION WHERE is_active_remote<>'false'";
		}
		else {
		    sql = "SELECT * FROM CYDAREL_REGISTRATION WHERE is_active_remote='false'";
		}
	    }

	    Util.appendToLogFile( "query " + sql, true );
	    
	    resultSet = statement.executeQuery( sql );
	    while( resultSet.next() ) {

		String rid = resultSet.getString( "registration_id" );
		
		if( ClickerValidator.isClickerId(rid) ) {

		    // The parse of this text sits outside the per-row try, so one unparsable date ends the
		    // whole scan through the outer catch and returns the rows already collected.
		    String dateRegistered = resultSet.getString( "registration_date" );

		    Util.appendToLogFile( "reg id " + rid, true );

		    // change for GMT 
		    Date registrationDate = _dateFormatStore.get().parse( dateRegistered );

		    // correct the date by adding one day

		    Date correctedStartDate = startDate;
		    if( startDate != null ) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(startDate);
			cal.add(Calendar.DATE, 1);
			correctedStartDate = cal.getTime();
		    }
		    Util.appendToLogFile( "corrected start date " + correctedStartDate, true );
		    Util.appendToLogFile( "endDate " + endDate, true );

		    if( ((correctedStartDate == null) || registrationDate.after(startDate)) &&
			((endDate == null) || registrationDate.before(endDate)) ) {

			// A per-row failure such as an unknown username is logged with its stack trace and
			// only that row is skipped.
			try {

			    String bbusername = resultSet.getString( "bbusername" );
			    String isActiveRemote = resultSet.getString( "is_active_remote" );

			    // The raw is_active_remote text is passed through, so entries may carry "true",
			    // "false" or null.
			    User user = userLoader.loadByUserName( bbusername );
			    // format registrationdate
			    String displayDate = _dateFormatDisplay.get().format(registrationDate);
			    registration =
				new AdminRegistration( rid,
						       displayDate,
						       user.getId().toExternalString(),
						       bbusername,
						       user.getFamilyName(),
						       user.getGivenName(),
						       user.getBatchUid(),
						       isActiveRemote );
			    // The entry is built first and then dropped if the id contains characters
			    // ClickerValidator rejects.
			    if( ClickerValidator.hasOnlyValidCharacters( rid ) ) registrations.add( registration );
			}
			catch( Exception e ) {
			    Util.appendToLogFile( Util.getStringForStackTrace(e), true );
			}
		    }
		}
	    }
	}
	catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {

	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}

	return registrations;
    }

    /**
     * Updates the status of one username and registration id pair after three checks: the id must
     * look like a clicker id, the username must load, and activeStatus must be the literal "true"
     * or "false".
     */
    public static boolean setStatus( String remoteId,
				     String bbusername,
				     String activeStatus )
    {
												
	// sanity check

	boolean valid = true;

	try {

	    // is the remote id a valid clicker id?
	    if( !ClickerValidator.isClickerId( remoteId) )  valid = false;

	    // is this a valid user name? we will not check the course here
	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();         
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");
	    User user = userLoader.loadByUserName( bbusername );
	    // A lookup that throws instead of returning null lands in the catch below, which also
	    // marks the request invalid.
	    if( user == null ) valid = false;

	    // A null activeStatus throws NullPointerException here, which the catch below also turns
	    // into an invalid request.
	    if( !activeStatus.equals("true") && !activeStatus.equals("false") ) {
		valid = false;
	    }
	}
	catch (Exception e) {
	    valid = false;
	}

	if( valid ) {

	    Connection connection = null;
	    PreparedStatement statement = null;
	    String sql = "";
			     
	    try {

		connection = ConnectionManager.getDefaultConnection();
			     
		// registration_id is compared exactly, unlike the LOWER comparisons in the readers;
		// addRegistration stores ids upper-cased, so a lower-case remoteId matches none of the
		// rows it wrote.
		sql = "UPDATE CYDAREL_REGISTRATION SET is_active_remote=? WHERE registration_id=? AND bbusername=?";
		Util.appendToLogFile( "query " + sql, true );
		statement = connection.prepareStatement( sql );
		statement.setString( 1, activeStatus );
		statement.setString( 2, remoteId );
		statement.setString( 3, bbusername );
		statement.executeUpdate();
	    }
	    catch( Throwable e ) {
		String s = e.getMessage();
		Util.appendToLogFile( s, true );
	    } finally {
		try { statement.close(); } catch( Throwable t ) { /* ignore */ }
		if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	    }
	}

	return true;
    }

    /**
     * Returns every distinct username in the table, whatever its status. It does not call
     * createOrAlterTable, and if the query fails the list comes back empty.
     */
    public static List<String> getRegisteredUsers( String courseId,
						   Id userId )
    {

	List users = new ArrayList();

	Connection connection = null;
	Statement  statement = null;
	ResultSet  resultSet = null;
	String     sql = "";

	try {

	    connection = ConnectionManager.getDefaultConnection();
	    statement = connection.createStatement();
		 
	    sql = "SELECT DISTINCT bbusername FROM CYDAREL_REGISTRATION";

	    Util.appendToLogFile( "sql " + sql, true );
	    resultSet = statement.executeQuery( sql );
	    while( resultSet.next() ) {
		String user = resultSet.getString( "bbusername" );
		users.add( user );
	    }
	} catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {

	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}

	return users;
    }

    /**
     * Marks every row of the user inactive instead of deleting it; the readers then skip those
     * rows, and a later addRegistration of the same username and id sets that row back to 'true'.
     */
    public static void deleteAllRegistrations( Id userId )
    {

	Connection connection = null;
	PreparedStatement statement = null;
	String     sql = "";

	try {

	    connection = ConnectionManager.getDefaultConnection();

	    // get a handle to bb
	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");
		    
	    User user = userLoader.loadById( userId );
	    String bbusername = user.getUserName();

	    sql = "UPDATE CYDAREL_REGISTRATION SET is_active_remote='false' WHERE bbusername = ?";
	    Util.appendToLogFile( "sql " + sql, true );
	    statement = connection.prepareStatement( sql );
	    statement.setString( 1, bbusername );
	    statement.executeUpdate();

	    Util.appendToLogFile( "deleted registrations for user " + bbusername, false );

	} catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {

	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}
    }

    /**
     * Marks one username and registration id row inactive. It returns true only when exactly one
     * row changed, so a missing row, an id in a different case, a failed check or any error gives
     * false.
     */
    public static boolean deleteRegistration( String username, String registrationId )
    {
		
	// sanity check

	try {

	    boolean valid = true;

	    // is the registration id a valid clicker id?

	    if( !ClickerValidator.isClickerId( registrationId ) )  valid = false;

	    // is this a valid user name? we will not check the course here

	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");
	    User user = userLoader.loadByUserName( username );

	    if( user == null ) valid = false;

	    if( valid ) {
		Connection connection = null;
		PreparedStatement statement = null;
		String     sql = "";
		boolean success = false;

		try {

		    connection = ConnectionManager.getDefaultConnection();
			     
		    sql = "UPDATE CYDAREL_REGISTRATION SET is_active_remote='false' WHERE bbusername = ? AND registration_id = ?";
		    Util.appendToLogFile( "sql " + sql, true );
		    statement = connection.prepareStatement( sql );
		    statement.setString( 1, username );
		    statement.setString( 2, registrationId );
		    int rc = statement.executeUpdate();
		    success = (rc == 1);

		    Util.appendToLogFile( "deleted registration " + registrationId + " for user " + username, false );
		} catch( Throwable e ) {
		    String s = e.getMessage();
		    Util.appendToLogFile( s, true );
		    // The finally block still runs after this return, so the statement is closed and the
		    // connection released.
		    return false;
		} finally {

		    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
		    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
		}
		
		return success;
	    }
	}
	catch( Exception e ) {
	    return false;
	}	

	// Reached when the id is not a clicker id or the username did not load.
	return false;
    }
	
    /**
     * Tries CREATE TABLE and treats any failure as "table already exists", then reads the column
     * metadata and adds is_active_remote if it is missing. Every reader and addRegistration call
     * runs it, so each of those calls issues one CREATE attempt.
     */
    private static void createOrAlterTable()
    {

	Connection connection = null;
	Statement statement = null;

	try {
			 
	    connection = ConnectionManager.getDefaultConnection();
	    statement = connection.createStatement();
			     
	    // registration_date fits the 19 characters of yyyy-MM-dd-HH-mm-ss (4+2+2+2+2+2 digits and
	    // 5 dashes), and is_active_remote fits "false", its longest value at 5 characters.
	    String sql = "CREATE TABLE CYDAREL_REGISTRATION (bbusername varchar(64), registration_id varchar(12), registration_date varchar(20), course_id varchar(12), course_code varchar(64), is_active_remote varchar(5))";
			     
	    try {
		statement.executeUpdate( sql );
		Util.appendToLogFile( "Created cydarel table", true );
	    }
	    catch( Exception e ) {
				
		Util.appendToLogFile( "cydaRel table exists", true );

		boolean isActiveRemote = false;
		ResultSet columns = null;
				
		DatabaseMetaData metaData = connection.getMetaData();
		columns = metaData.getColumns( null, null, "CYDAREL_REGISTRATION", null );
				
		while( columns.next() ) {
		    String name = columns.getString("COLUMN_NAME");
		    // The table pattern and this column name are both given in upper case; if the database
		    // reports names in another case, nothing matches and the ALTER is attempted, and a
		    // failure of that ALTER falls into the outer catch.
		    if( name.equals( "IS_ACTIVE_REMOTE") ) {
			isActiveRemote = true;
		    }
		}				
		columns.close();

		if( !isActiveRemote ) {
		    Util.appendToLogFile( "Altering cydaRel registration table", true );
		    String alterSql = "ALTER TABLE CYDAREL_REGISTRATION ADD is_active_remote varchar(5)";
		    statement.executeUpdate( alterSql );
		}
		else {
		    Util.appendToLogFile( "cydaRel registration table is up-to-date", true );
		}
	    }
	} catch( Throwable e ) {
	    Util.appendToLogFile( "Column is_active_remote already defined" );
	}

	finally {
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}
    }

    /**
     * Upper-cases the id, resolves the course code, validates the id through ClickerValidator,
     * then updates the existing row for this username and id or inserts a new one, in both cases
     * marked active. Only one row per username and id is kept, so registering the same id in
     * another course overwrites its course fields. registrationIdPassedIn must be non-null,
     * because it is upper-cased before the try and a null would throw to the caller.
     */
    public static void addRegistration( Id userId ,
					String registrationIdPassedIn,
					String courseId )
    {

	String registrationId = registrationIdPassedIn.toUpperCase();

	Connection connection = null;
	PreparedStatement statement = null;
	ResultSet  resultSet = null;
	String     sql = "";

	try {

	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    CourseDbLoader cLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");

	    String courseCode = "unspecified";
	    try {
		// An id that does not resolve leaves "unspecified", which isAlreadyRegistered,
		// isUserRegistered and whoHasRegistered accept as matching any course.
		courseCode = cLoader.loadById(Id.generateId(Course.DATA_TYPE, courseId)).getCourseId();
	    }
	    catch( Exception e ) {
		// missing or unknown course id - keep "unspecified"
	    }

	    // get current date
	    // change to GMT

	    TimeZone tz = TimeZone.getTimeZone("GMT");
	    _dateFormatStore.get().setTimeZone( tz );
	    Date today = new Date();
	    // Produces the 19-character GMT text that the readers parse back with the same formatter.
	    String dateAsString = _dateFormatStore.get().format(today);
	    Util.appendToLogFile( "adding registration for now " + dateAsString + " with user id " + userId.toExternalString(), true );

	    connection = ConnectionManager.getDefaultConnection();

	    createOrAlterTable();

	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");
	    User user = userLoader.loadById(userId);
	    String bbusername = user.getUserName();

	    boolean valid = false;

	    // Validation uses the upper-cased id; any code other than SUCCESS is logged through
	    // getMessageForCode and nothing is written, with no sign of it given to the caller.
	    int code = ClickerValidator.validate( registrationId, userId, courseId );
	    if( code == ClickerValidator.SUCCESS ) valid = true;
	    else {
		Util.appendToLogFile( ClickerValidator.getMessageForCode( code ), true );
	    }

	    if( valid ) {

		// check to see if we need to update a local record, or add a local record
		sql = "SELECT * FROM CYDAREL_REGISTRATION WHERE bbusername = ? AND registration_id = ?";

		Util.appendToLogFile( "sql " + sql, true );

		statement = connection.prepareStatement( sql );
		statement.setString( 1, bbusername );
		statement.setString( 2, registrationId );
		resultSet = statement.executeQuery();
		String[] params;
		// An existing row is refreshed with the new date and course and set back to 'true', which
		// also undoes a soft delete.
		if( resultSet.next() ) {
			     
		    // update
			     
		    sql = "UPDATE CYDAREL_REGISTRATION SET registration_date = ?, course_id = ?, course_code = ?, is_active_remote='true' WHERE bbusername = ? AND registration_id = ?";
		    params = new String[] { dateAsString, courseId, courseCode, bbusername, registrationId };

		    Util.appendToLogFile( "update registration " + registrationId + " for user " + bbusername + " in course " + courseCode, false );
		}
		else {
		    // add new registration record
			     
		    sql = "INSERT INTO CYDAREL_REGISTRATION (bbusername, registration_id, registration_date, course_id, course_code, is_active_remote) VALUES (?,?,?,?,?,'true')";
		    params = new String[] { bbusername, registrationId, dateAsString, courseId, courseCode };
			     
		    Util.appendToLogFile( "add registration " + registrationId + " for user " + bbusername + " in course " + courseCode, false );
		}

		Util.appendToLogFile( "sql " + sql, true );
		// The SELECT resources are closed before the variables are reused, so the finally block
		// closes the write statement; closing the already-closed result set again there has no
		// effect under JDBC.
		resultSet.close();
		statement.close();
		statement = connection.prepareStatement( sql );
		// params is ordered to match the placeholders: date, course id, course code, username, id
		// for the update, and username, id, date, course id, course code for the insert.
		for( int i = 0 ; i < params.length ; ++i ) {
		    statement.setString( i + 1, params[i] );
		}
		statement.executeUpdate();
	    }
		 
	} catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {

	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}
    }
		

    /**
     * Sets the status of one username and registration id row, looking the username up from the
     * user Id; the id must look like a clicker id and status must be the literal "true" or
     * "false".
     */
    private static void toggleRegistration( Id userId,
					    String registrationId,
					    String status )
    {

	boolean valid = true;

	try {

	    // is the remote id a valid clicker id?

	    if( !ClickerValidator.isClickerId( registrationId) )  valid = false;
			
	    if( !status.equals("true") && !status.equals("false") ) {
		valid = false;
	    }
	}
	catch( Exception e ) {
	}
			
	if( valid ) {

	    Connection connection = null;
	    PreparedStatement statement = null;
	    String sql = "";
			     
	    try {

		PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
			     
		BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
		UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");
		User user = userLoader.loadById(userId);
		String bbusername = user.getUserName();

		connection = ConnectionManager.getDefaultConnection();
			     
		sql = "UPDATE CYDAREL_REGISTRATION SET is_active_remote=? WHERE bbusername = ? AND registration_id = ?";
		Util.appendToLogFile( "sql " + sql, true );
		statement = connection.prepareStatement( sql );
		statement.setString( 1, status );
		statement.setString( 2, bbusername );
		statement.setString( 3, registrationId );
		statement.executeUpdate();
		Util.appendToLogFile( "update registration " + registrationId + " for user " + bbusername + " changed active status to " + status, false );
	    }
	    catch( Throwable e ) {
		String s = e.getMessage();
		Util.appendToLogFile( s, true );
	    } finally {
		try { statement.close(); } catch( Throwable t ) { /* ignore */ }
		if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	    }
	}
    }		

    /**
     * Checks whether a clicker id is actively registered, optionally scoped to a course, where the
     * literal string "null" for courseId means no course scope. A null courseId throws in the
     * first test and the method returns false.
     */
    public static boolean isAlreadyRegistered( String registrationId,
					       String courseId,
					       Id userId )
    {

	Util.appendToLogFile( "test if remote is already registered " + registrationId + " and course " + courseId, true );
	Connection connection = null;
	PreparedStatement statement = null;
	ResultSet  resultSet = null;
	String     sql = "";
	boolean    found = false;
		
	try {
			 				     
	    boolean scopeToCourse = false;
	    String courseCode = "";
	    String whereClause = " AND is_active_remote='true'";
	    if( !courseId.equals( "null" ) ) {
		// get a handle to bb
		PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
		scopeToCourse = true;
		BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
		CourseDbLoader cLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
		// If the course does not resolve, the catch below logs it and the method returns false.
		courseCode = cLoader.loadById(Id.generateId(Course.DATA_TYPE, courseId )).getCourseId();
		whereClause += " AND (course_code=? OR course_code='unspecified')";
	    }
			 
	    if( ClickerValidator.isClickerId( registrationId ) ) {

		connection = ConnectionManager.getDefaultConnection();

		sql = "SELECT bbusername FROM CYDAREL_REGISTRATION WHERE LOWER(registration_id) = ?" + whereClause;
		Util.appendToLogFile( "sql " + sql, true );
		statement = connection.prepareStatement( sql );
		statement.setString( 1, registrationId.toLowerCase() );
		// The course code placeholder exists only in the scoped WHERE clause, so it is bound only
		// in that case.
		if( scopeToCourse ) statement.setString( 2, courseCode );
		resultSet = statement.executeQuery();
		found = resultSet.next();
		Util.appendToLogFile( "is registered? " + found, true );
				     
		// found is reassigned here, so the result is whether the id is active in an "unspecified"
		// row or in a course the given user can access through enrollment; the query above only
		// contributes its logged result.
		found = isUserEnrolledInAnyCourseContainingRemote( registrationId, userId );
	    }
	} catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {
		    
	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}
	

	return found;
    }

    /**
     * Scans the active rows of a clicker id, matched case-insensitively, and stops at the first
     * row whose course code is "unspecified" or names a course where the membership loader reports
     * an available enrollment for the user. A course code that cannot be loaded is logged and that
     * row skipped.
     */
    private static boolean isUserEnrolledInAnyCourseContainingRemote( String registrationId,
                                                             Id userId
							    ) 
    {

        Util.appendToLogFile( "test if user is enrolled in any course where remote is already registered " + registrationId, true );

	Connection connection = null;
	Statement  statement = null;
	ResultSet  resultSet = null;
	String     sql = "";
	boolean    found = false;
	
	try {

	    String whereClause = " AND is_active_remote='true'";

	    connection = ConnectionManager.getDefaultConnection();
	    statement = connection.createStatement();

	    // get a handle to bb
	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
 	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    CourseDbLoader cLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
	    CourseMembershipDbLoader cmLoader = (CourseMembershipDbLoader) bbPm.getLoader("CourseMembershipDbLoader");

	    if( ClickerValidator.isClickerId( registrationId ) ) {

		// The id is lower-cased here and compared with LOWER(registration_id), so any case
		// matches.
		sql = "SELECT course_code FROM CYDAREL_REGISTRATION WHERE LOWER(registration_id) = '" + registrationId.toLowerCase() + "'" + " AND is_active_remote='true'";
		Util.appendToLogFile( "sql " + sql, true );
		resultSet = statement.executeQuery( sql );
		while( resultSet.next() ) {
		    String courseCode = resultSet.getString("course_code");
		    Util.appendToLogFile( "remote was registered in course " + courseCode, true );
		    if( courseCode.equals("unspecified") ) {
			found = true;
			break;
		    }
		    else {
			try {
			    Course course = cLoader.loadByCourseId( courseCode );
			    boolean isEnrolled = cmLoader.isCourseUserEntrollmentAvailable( course.getId(), userId );
			    if( isEnrolled ) {
				found = true;
				Util.appendToLogFile( "user is registered in this course", true );
				break;
			    }
			}
			catch( Exception e ) {
			    Util.appendToLogFile( e, true );
			}
		    }
		}
		Util.appendToLogFile( "is enrolled? " + found, true );
	    }
	} catch( Throwable e ) {
	    Util.appendToLogFile( e, true );
	} finally {
	    
	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}

	return found;
    }

    /**
     * Returns true when an active row exists for this clicker id and this user's username,
     * optionally limited, as in isAlreadyRegistered, to the course's code or "unspecified"; any
     * failure gives false.
     */
    public static boolean isUserRegistered( String registrationId,
					    String courseId,
					    Id userId )
    {

	Util.appendToLogFile( "test is a specific user has registered this remote " + registrationId + " and course " + courseId + " and user " + userId.toExternalString(), true );
	Connection connection = null;
	PreparedStatement statement = null;
	ResultSet  resultSet = null;
	String     sql = "";
	boolean    found = false;

	try {
			 		
	    // get a handle to bb
	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    CourseDbLoader cLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");

	    // get bbusername

	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");
	    User user = userLoader.loadById(userId);
	    String bbusername = user.getUserName();

	    Util.appendToLogFile( "attempting user " + bbusername, true );

	    boolean scopeToCourse = false;
	    String courseCode = "";
	    String whereClause = " AND is_active_remote='true'";
	    if( !courseId.equals("null") ) {
		scopeToCourse = true;
		courseCode = cLoader.loadById(Id.generateId(Course.DATA_TYPE, courseId)).getCourseId();
		whereClause += " AND (course_code=? OR course_code='unspecified')";
	    }

	    connection = ConnectionManager.getDefaultConnection();
		    
	    if( ClickerValidator.isClickerId( registrationId ) ) {

		sql = "SELECT bbusername FROM CYDAREL_REGISTRATION WHERE LOWER(registration_id) = ? AND bbusername=?" + whereClause;
		Util.appendToLogFile( "sql " + sql, true );
		statement = connection.prepareStatement( sql );
		statement.setString( 1, registrationId.toLowerCase() );
		statement.setString( 2, bbusername );
		// Index 3 is bound only when the course clause, and with it the third placeholder, was
		// appended.
		if( scopeToCourse ) statement.setString( 3, courseCode );
		resultSet = statement.executeQuery();
		found = resultSet.next();
	    }
		 
	} catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {

	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}

	return found;
    }

    /**
     * Builds a "Family, Given; Family, Given" list of the users holding an active row for the
     * clicker id, optionally scoped to a course. It returns null when no row matches, the id is
     * not a clicker id, or the setup fails.
     */
    private static String whoHasRegistered( String registrationId,
					    String courseId )
    {
	Util.appendToLogFile( "test who has registered this remote " + registrationId + " and course " + courseId, true );
	Connection connection = null;
	PreparedStatement statement = null;
	ResultSet  resultSet = null;
	String     sql = "";
	String     who = null;

	try {
			 		
	    // get a handle to bb
	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    CourseDbLoader cLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");

	    boolean scopeToCourse = false;
	    String courseCode = "";
	    String whereClause = " AND is_active_remote='true'";
	    if( !courseId.equals("null") ) {
		scopeToCourse = true;
		courseCode = cLoader.loadById(Id.generateId(Course.DATA_TYPE, courseId)).getCourseId();
		whereClause += " AND (course_code=? OR course_code='unspecified')";
	    }

	    connection = ConnectionManager.getDefaultConnection();
		    
	    if( ClickerValidator.isClickerId( registrationId ) ) {

		sql = "SELECT bbusername FROM CYDAREL_REGISTRATION WHERE LOWER(registration_id) = ?" + whereClause;
		Util.appendToLogFile( "sql " + sql, true );
		statement = connection.prepareStatement( sql );
		statement.setString( 1, registrationId.toLowerCase() );
		if( scopeToCourse ) statement.setString( 2, courseCode );
		resultSet = statement.executeQuery();
		while( resultSet.next() ) {
		    String username = resultSet.getString("bbusername");
		    Util.appendToLogFile( "bbusername " + username, true );
		    try {
			User user = userLoader.loadByUserName( username );
			// The first name found starts the text and each later one is preceded by "; ", so two
			// holders give "A, B; C, D".
			if( who == null ) who = "";
			else who += "; ";
			who += user.getFamilyName() + ", " + user.getGivenName();
		    }
		    catch( Exception e ) {
			Util.appendToLogFile( Util.getStringForStackTrace( e ), true );
		    }
		}
	    }
		 
	} catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {

	    try { resultSet.close(); } catch( Throwable t ) { /* ignore */ }
	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}
	Util.appendToLogFile( "returning who " + who, true );

	return who;
    }		
	
    /**
     * Processes an uploaded registration document in two passes over its S elements. The first
     * pass collects four kinds of error without writing anything; if any group is non-empty, only
     * the error XML is returned. Otherwise the second pass calls addRegistration for each clicker
     * id of each student. The requester must be an instructor in the course named by the first
     * Register element, but S elements are read from the whole document.
     */
    public static String putRegistrations( String input,
					   Id userId )
    {
		
	// three ways this can fail
	    
	// 1 - user id is not found in our database
	// 2 - user id is found, but not in this course
	// 3 - remote id fails validation

	Vector missingUserIds = new Vector();
	Vector userIdsNotInCourse = new Vector();
	Vector remotesWithBadChecksums = new Vector();
	Vector remotesAlreadyRegistered = new Vector();

	StringBuffer response = new StringBuffer( XML_DECLARATION );
	Document document = null;
	Course course = null;
	Id courseId = null;

	try {

	    // get date/time for this servlet hit

	    TimeZone tz = TimeZone.getTimeZone("GMT");
	    _dateFormatStore.get().setTimeZone( tz );
	    Date today = new Date();
	    String dateAsString = _dateFormatStore.get().format(today);

	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();
                 
	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    CourseDbLoader cLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
	    CourseMembershipDbLoader cmLoader = (CourseMembershipDbLoader) bbPm.getLoader("CourseMembershipDbLoader");
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");

	    document = parseRequest( input );

	    NodeList registerList = document.getElementsByTagName("Register");
	    int numRegisters = registerList.getLength();

	    // A document with no Register element gets a generic error, and nothing is written.
	    if( numRegisters <= 0 ) {

		response.append( "<errors><genericErrors><error>Nothing to process</error></genericErrors></errors>" );
		return response.toString();
	    }

	    // there should be only one

	    Element register = (Element)registerList.item(0);

	    // get the course

	    String courseCode = register.getAttribute("CourseID" );

	    course = null;
	    try {
		// CourseID carries a course code, not an external id; an unknown code ends the request
		// with an UnrecognizedCourseId error.
		course = cLoader.loadByCourseId( courseCode );
		courseId = course.getId();
	    }
	    catch( Exception e ) {
		response.append("<errors CourseID=\"" + escapeXml( courseCode ) + "\"><courseErrors>UnrecognizedCourseId</courseErrors></errors>" );
		Util.appendToLogFile( "early return " + response.toString(), true );
		return response.toString();
	    }

	    Util.appendToLogFile( "course code is OK", true );
		
	    String courseIdText = course.getId().toExternalString();

	    // Loads the requester's own membership; if this lookup throws, the outer catch answers
	    // with a generic error.
	    CourseMembership mem = cmLoader.loadByCourseAndUserId( courseId, userId );
	    CourseMembership.Role role = mem.getRole();
	    
	    if( !Util.isInstructor(role) ) {
		response.append("<errors courseid=\"" + escapeXml( courseCode ) + "\"><courseErrors>RequesterNotInstructor</courseErrors></errors>" );
		Util.appendToLogFile( "early return " + response.toString(), true );
		return response.toString();
	    }

	    NodeList studentList = document.getElementsByTagName( "S" );
	    int numStudents = studentList.getLength();
		
	    Util.appendToLogFile( "num registrations " + numStudents, true );

	    for( int i = 0 ; i < numStudents ; ++i ) {
		Element studentIdElement = (Element)studentList.item(i);
		String studentId = studentIdElement.getAttribute("StudentID");
		    
		// is the user in the database at all?

		Id studentUserId = null;
		// A username that does not load goes to missingUserIds; one that loads but has no
		// membership in the course goes to userIdsNotInCourse. Both are detected by the loader
		// throwing.
		try {

		    User student = userLoader.loadByUserName( studentId );
		    studentUserId = student.getId();
		    // is the user in this course?
		    try {
			cmLoader.loadByCourseAndUserId( courseId, studentUserId );
		    }
		    catch( Exception e ) {
			userIdsNotInCourse.addElement("<S StudentID=\"" + escapeXml( studentId ) + "\"/>" );
		    }
		}
		catch( Exception e ) {
		    missingUserIds.addElement("<S StudentID=\"" + escapeXml( studentId ) + "\"/>" );
		}
		    
		// remote id validation

		String remoteListAsText = studentIdElement.getAttribute("ClickerID" );
		// ClickerID is a comma-separated list; StringTokenizer skips empty tokens and does not
		// trim, so "A,,B" gives two ids while "A, B" gives "A" and " B". An absent attribute reads
		// as "" and yields no ids.
		StringTokenizer st = new StringTokenizer( remoteListAsText, "," );
		while( st.hasMoreTokens() ) {
		    String remoteId = st.nextToken();
		    try {
			// For a student already reported as missing, this lookup throws into the empty catch,
			// so the same student is not reported twice.
			User student = userLoader.loadByUserName( studentId );

			int code = ClickerValidator.validate( remoteId, student.getId(), courseIdText );
			// Already-registered ids get their own group; every other non-success code is reported
			// under the checksum group.
			if( code == ClickerValidator.ERROR_ALREADY_REGISTERED ) {
			    remotesAlreadyRegistered.addElement( "<S ClickerID=\"" + escapeXml( remoteId ) + "\"/>" );
			}
			else if( code != ClickerValidator.SUCCESS ) {
			    remotesWithBadChecksums.addElement( "<S ClickerID=\"" + escapeXml( remoteId ) + "\"/>" );
			}
		    }
		    catch( Exception e ) {
			// this is checked above - do nothing
			
		    }
		}
	    }

	    boolean errors = false;
	    // The flag is passed through each call so that <errors> is opened by the first non-empty
	    // group only and closed once below; groups always appear in this fixed order.
	    errors = appendErrorGroup( response, errors, "userDoesNotExistErrors", missingUserIds );
	    errors = appendErrorGroup( response, errors, "membershipErrors", userIdsNotInCourse );
	    errors = appendErrorGroup( response, errors, "clickerIdChecksumErrors", remotesWithBadChecksums );
	    errors = appendErrorGroup( response, errors, "alreadyRegisteredErrors", remotesAlreadyRegistered );

	    if( errors ) {
		response.append( "</errors>" );
		return response.toString();
	    }

	    // all is good - process the updates!

	    for( int i = 0 ; i < numStudents ; ++i ) {
		Element studentIdElement = (Element)studentList.item(i);
		String studentId = studentIdElement.getAttribute("StudentID");

		// Nothing in this loop catches per-student failures, so an exception ends the request with
		// a generic error after earlier students' ids were already passed to addRegistration.
		User student = userLoader.loadByUserName( studentId );
		Id studentUserId = student.getId();

		String remoteListAsText = studentIdElement.getAttribute("ClickerID" );
		StringTokenizer st = new StringTokenizer( remoteListAsText, "," );
		while( st.hasMoreTokens() ) {
		    String registrationId = st.nextToken();
		    // addRegistration upper-cases and re-validates each id and logs, rather than reports,
		    // any failure, so the SUCCESS reply does not confirm each individual write.
		    addRegistration( studentUserId, registrationId, courseIdText );
		    Util.appendToLogFile( "adding registration for user id " + studentId + " and clicker id " + registrationId, true );
		}
	    }

	} catch (Exception e ) {
	    // getMessage may be null; escapeXml then returns null and the concatenation writes the
	    // text "null" into the error element.
	    String error = e.getMessage();
	    response.append( "<errors><genericErrors><error>" + escapeXml( error ) + "</error></genericErrors></errors>" );
	    return response.toString();
	}

	response.append( SUCCESS );

	return response.toString();
    }

    /**
     * Parses an uploaded XML request. Rejecting DOCTYPE declarations and leaving entities
     * unexpanded stops the parser from loading DTDs or external entities named in the request.
     */
    static Document parseRequest( String input ) throws Exception
    {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// setFeature throws if the parser does not support this feature; that exception reaches
	// putRegistrations' catch as a generic error.
	factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
	factory.setExpandEntityReferences( false );
	DocumentBuilder builder = factory.newDocumentBuilder();
	return builder.parse( new ByteArrayInputStream( input.getBytes() ) );
    }

    /**
     * Appends one non-empty error group. The first group opens the shared <errors> wrapper, and
     * later groups only append to it; the result tells whether the wrapper is open.
     */
    static boolean appendErrorGroup( StringBuffer response,
				     boolean errors,
				     String group,
				     Vector items )
    {
	// An empty group writes nothing and leaves the flag as it was; for example, a false flag and
	// two items write "<errors><group>" with both items and "</group>", then return true.
	if( items.size() == 0 ) return errors;
	if( !errors ) response.append( "<errors>" );
	response.append( "<" + group + ">" );
	for( int i = 0 ; i < items.size() ; ++i ) {
	    response.append( (String)items.elementAt(i) );
	}
	response.append( "</" + group + ">" );
	return true;
    }

    /**
     * Returns null for null input. For example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    static String escapeXml( String s )
    {
	if( s == null ) return null;
	StringBuilder sb = new StringBuilder( s.length() );
	for( int i = 0 ; i < s.length() ; ++i ) {
	    char c = s.charAt( i );
	    // Escaping these five characters lets the result sit both in attribute values and in
	    // element text; every other character is copied unchanged.
	    switch( c ) {
	    case '&': sb.append( "&amp;" ); break;
	    case '<': sb.append( "&lt;" ); break;
	    case '>': sb.append( "&gt;" ); break;
	    case '"': sb.append( "&quot;" ); break;
	    case '\'': sb.append( "&apos;" ); break;
	    default: sb.append( c );
	    }
	}
	return sb.toString();
    }

    /**
     * Removes the table and all its rows, inactive ones included; the next reader or
     * addRegistration call recreates it empty through createOrAlterTable, and a failure is only
     * logged.
     */
    public static void dropTable() {

	Connection connection = null;
	Statement  statement = null;
	String     sql = "";

	try {

	    connection = ConnectionManager.getDefaultConnection();
	    statement = connection.createStatement();
			     
	    sql = "DROP TABLE CYDAREL_REGISTRATION";
	    Util.appendToLogFile( "sql " + sql, true );
	    statement.executeUpdate( sql );
	}
	catch( Throwable e ) {
	    String s = e.getMessage();
	    Util.appendToLogFile( s, true );
	} finally {

	    try { statement.close(); } catch( Throwable t ) { /* ignore */ }
	    if( null != connection ) ConnectionManager.releaseDefaultConnection(connection);
	}
    }
}
