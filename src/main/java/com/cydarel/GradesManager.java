/*
 * Takes an instructor's gradebook upload as XML, finds the named course, checks that the
 * requesting user holds an instructor role there, and stores one score for each lineitem element
 * of each listed user. A first pass over the user elements only looks up users and memberships. A
 * second pass over the same list does the writing, and the memberships vector, kept in document
 * order, links it to the first. Course and user lookups use the persistence manager's loaders,
 * while gradebook work uses the Default instances of the gradebook loader and persisters.
 */
package com.cydarel;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.LineitemDbLoader;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ScoreDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GradesManager
{
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String SUCCESS = "<success/>";

    /**
     * Checks every user first and writes only if no check failed, so a single bad entry stores
     * nothing. Each lineitem lands in the course's gradebook column of that name, which is made
     * when missing; a score replaces the user's earlier one. The reply is the XML declaration
     * followed by either <success/> or one <errors> element that groups the failures.
     */
    public static String putGrades( String input,
				    Id userId )
    {

	// two ways a user can fail

	// 1 - user id is not found in our database
	// 2 - user id is found, but not in this course

	Vector missingUserIds = new Vector();
	Vector userIdsNotInCourse = new Vector();
	// Holds one entry per user who passed both checks, in the order the users appear; the storing
	// loop reads it with the same index as userList.
	Vector memberships = new Vector();

	StringBuffer response = new StringBuffer( XML_DECLARATION );

	try {

	    PersistenceServiceFactory pmFactory = PersistenceServiceFactory.getInstance();

	    BbPersistenceManager bbPm = pmFactory.getDbPersistenceManager();
	    CourseDbLoader cLoader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
	    CourseMembershipDbLoader cmLoader = (CourseMembershipDbLoader) bbPm.getLoader("CourseMembershipDbLoader");
	    UserDbLoader userLoader = (UserDbLoader) bbPm.getLoader("UserDbLoader");

	    Document document = RegistrationManager.parseRequest( input );

	    // The search runs over the whole document, so the gradebook element may sit at any depth,
	    // and only the first match is used.
	    NodeList gradebookList = document.getElementsByTagName( Constants.COURSE_GRADEBOOK_TAG );

	    if( gradebookList.getLength() <= 0 ) {

		response.append( "<errors><genericErrors><error>Nothing to process</error></genericErrors></errors>" );
		return response.toString();
	    }

	    // there should be only one

	    Element gradebook = (Element)gradebookList.item(0);

	    // get the course

	    String courseCode = gradebook.getAttribute( Constants.COURSE_GRADEBOOK_COURSE_ID_ATTRIBUTE );

	    Id courseId = null;
	    try {
		// When no course matches the code, the loader throws, and this is reported as
		// UnrecognizedCourseId rather than as a generic error.
		Course course = cLoader.loadByCourseId( courseCode );
		courseId = course.getId();
	    }
	    catch( Exception e ) {
		response.append( "<errors courseid=\"" + RegistrationManager.escapeXml( courseCode ) + "\"><courseErrors>UnrecognizedCourseId</courseErrors></errors>" );
		Util.appendToLogFile( "early return " + response.toString(), true );
		return response.toString();
	    }

	    // This checks the requester, not a student. A requester with no membership in the course
	    // makes the loader throw, which ends in the outer generic error.
	    CourseMembership mem = cmLoader.loadByCourseAndUserId( courseId, userId );

	    if( !Util.isInstructor( mem.getRole() ) ) {
		response.append( "<errors courseid=\"" + RegistrationManager.escapeXml( courseCode ) + "\"><courseErrors>RequesterNotInstructor</courseErrors></errors>" );
		Util.appendToLogFile( "early return " + response.toString(), true );
		return response.toString();
	    }

	    NodeList userList = gradebook.getElementsByTagName( Constants.COURSE_GRADEBOOK_USER_TAG );
	    int numUsers = userList.getLength();

	    Util.appendToLogFile( "num users with grades " + numUsers, true );

	    for( int i = 0 ; i < numUsers ; ++i ) {
		String studentId = ((Element)userList.item(i)).getAttribute( Constants.COURSE_GRADEBOOK_USER_ID_ATTRIBUTE );

		// is the user in the database at all?

		try {
		    // A failed name lookup lands in the outer catch and a failed membership lookup in the
		    // inner one, so each user ends up in exactly one of the three vectors.
		    Id studentUserId = userLoader.loadByUserName( studentId ).getId();
		    // is the user in this course?
		    try {
			memberships.addElement( cmLoader.loadByCourseAndUserId( courseId, studentUserId ) );
		    }
		    catch( Exception e ) {
			userIdsNotInCourse.addElement( "<user id=\"" + RegistrationManager.escapeXml( studentId ) + "\"/>" );
		    }
		}
		catch( Exception e ) {
		    missingUserIds.addElement( "<user id=\"" + RegistrationManager.escapeXml( studentId ) + "\"/>" );
		}
	    }

	    boolean errors = false;
	    // The flag returned by the second call decides below whether the reply is closed and sent
	    // before anything is stored.
	    errors = RegistrationManager.appendErrorGroup( response, errors, "userDoesNotExistErrors", missingUserIds );
	    errors = RegistrationManager.appendErrorGroup( response, errors, "membershipErrors", userIdsNotInCourse );

	    if( errors ) {
		response.append( "</errors>" );
		return response.toString();
	    }

	    // all is good - process the grades!

	    List<Lineitem> lineitems = LineitemDbLoader.Default.getInstance().loadByCourseId( courseId );

	    for( int i = 0 ; i < numUsers ; ++i ) {
		// Index i is valid here only because a failed user returns above. For example, with three
		// users of whom the second is unknown, memberships would hold two entries and this loop
		// would never run.
		CourseMembership member = (CourseMembership)memberships.elementAt(i);
		NodeList itemList = ((Element)userList.item(i)).getElementsByTagName( Constants.COURSE_GRADEBOOK_LINEITEM_TAG );

		for( int j = 0 ; j < itemList.getLength() ; ++j ) {
		    Element itemElement = (Element)itemList.item(j);
		    String name = itemElement.getAttribute( Constants.COURSE_GRADEBOOK_LINEITEM_NAME_ATTRIBUTE );

		    // find the column by name, or add it

		    Lineitem lineitem = null;
		    for( Lineitem candidate : lineitems ) {
			// The loop does not stop at a match, so if the course has several columns with the
			// same name, the last one in the list is used.
			if( candidate.getName().equals( name ) ) lineitem = candidate;
		    }
		    if( lineitem == null ) {
			lineitem = new Lineitem();
			lineitem.setCourseId( courseId );
			lineitem.setName( name );
			// A new column takes its points possible and type from the first lineitem element that
			// names it. Later elements with that name reuse the column, and their own attributes
			// are not read.
			lineitem.setPointsPossible( Float.parseFloat( itemElement.getAttribute( Constants.COURSE_GRADEBOOK_LINEITEM_POINTS_POSSIBLE_ATTRIBUTE ) ) );
			lineitem.setType( itemElement.getAttribute( Constants.COURSE_GRADEBOOK_LINEITEM_TYPE_ATTRIBUTE ) );
			LineitemDbPersister.Default.getInstance().persist( lineitem );
			// Adding the new column to the in-memory list lets a later user's element with the
			// same name find it instead of creating another column.
			lineitems.add( lineitem );
			Util.appendToLogFile( "added gradebook column " + name, true );
		    }

		    Score score = new Score();
		    score.setLineitemId( lineitem.getId() );
		    score.setCourseMembershipId( member.getId() );
		    score.setGrade( itemElement.getAttribute( Constants.COURSE_GRADEBOOK_LINEITEM_SCORE_ATTRIBUTE ) );
		    ScoreDbPersister.Default.getInstance().persist( score );
		}
	    }

	} catch (Exception e ) {
	    // Reached by a parse error, a requester with no membership, an unparsable points possible
	    // value or a failed store; the reply then carries only the exception's message.
	    String error = e.getMessage();
	    response.append( "<errors><genericErrors><error>" + RegistrationManager.escapeXml( error ) + "</error></genericErrors></errors>" );
	    return response.toString();
	}

	response.append( SUCCESS );

	return response.toString();
    }
}
