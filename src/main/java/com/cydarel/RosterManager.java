/*
 * Builds an XML roster for one course and returns it as a string. The course is loaded by its
 * database id, then each course membership adds a "user" element under a "courseenrollment" root.
 * Each user element carries the member's user name, role, names, email, and the remote ids and
 * dates returned by RegistrationManager. Members that are unavailable, or whose data fails to
 * load, are left out and listed in an "unloadable_users" attribute instead. Any other failure
 * returns a small "error" XML document in place of the roster.
 */
package com.cydarel;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RosterManager {

	/**
	 * Returns an XML string of the course roster.
	 */
	public static String getRosterForCourseId(String courseDbId) {
		
		String roster = "";
		
		try {
			
			// SimpleDateFormat is not thread-safe, so both formats are created on each call rather
			// than shared between concurrent requests.
			SimpleDateFormat formatFrom = new SimpleDateFormat("MMMMM d, yyyy");
			SimpleDateFormat formatTo = new SimpleDateFormat("MMM/dd/yyyy");
		
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			UserDbLoader userDbLoader = (UserDbLoader)bbPm.getLoader("UserDbLoader");
			CourseDbLoader courseDbLoader = (CourseDbLoader)bbPm.getLoader("CourseDbLoader");
			CourseMembershipDbLoader courseMembershipDbLoader = (CourseMembershipDbLoader)bbPm.getLoader("CourseMembershipDbLoader");
			
			// Any exception from the course lookup reaches the outer catch, so the caller gets the
			// error document rather than an exception.
			Id idCourse = Id.generateId(Course.DATA_TYPE, courseDbId);
			Course course = courseDbLoader.loadById(idCourse);
			String courseId = course.getCourseId();

			Util.appendToLogFile("Getting a roser for " + courseId, true);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element root = doc.createElement("courseenrollment");
			root.setAttribute("courseid", courseId);
	
			CourseMembership courseMembership = null;
			User user = null;
			// Grows as "id1,id2," with a trailing comma after each skipped member's external id.
			String unloadableUserIds = "";
			
	        Util.appendToLogFile("Getting membership list", true);

	        for (Iterator<?> i = courseMembershipDbLoader.loadByCourseId( idCourse ).iterator(); i.hasNext(); ) {
	        	
	        	courseMembership = (CourseMembership) i.next();
	        	Id userId = (Id)courseMembership.getUserId();
	        	
	        	if(courseMembership.getIsAvailable()){
		        	// The try covers a single member, so one member failing to load only skips
		        	// that member and does not lose the whole roster.
		        	try{
			        	Util.appendToLogFile("Getting membership for user id " + userId.toExternalString(), true);
			        	user = userDbLoader.loadById(userId);
			        	Element userXML = doc.createElement("user");
			        	userXML.setAttribute("id", user.getUserName());
	
			        	Util.appendToLogFile("bbuser " + user.getUserName(), true);
	
			        	String role = courseMembership.getRole().getIdentifier();
			        	// Role identifier "P" is written as "I"; every other identifier is passed
			        	// through unchanged.
			        	if(role.equals("P")){
			        		role = "I";
			        	}
	
			        	userXML.setAttribute("userType", role);
			        	userXML.setAttribute("firstname", RosterManager.commaToSpace(user.getGivenName()));
			        	userXML.setAttribute("lastname", RosterManager.commaToSpace(user.getFamilyName()));
			        	userXML.setAttribute("emailid", user.getEmailAddress());
			        	userXML.setAttribute("uniqueid", user.getUserName());
			        	
			        	// Becomes true after the first real registration, so commas go only
			        	// between entries and never lead.
			        	boolean activated = false;
			        	
			        	List<UserRegistration> registrations = RegistrationManager.getUserRegistrations(courseDbId, userId);
			        	
			        	StringBuffer ids = new StringBuffer();
			        	StringBuffer dates = new StringBuffer();
			        	for(UserRegistration registration : registrations){
			        		
			        		String registeredRemoteId = registration.getRegisteredRemoteId();
			        		
			        		// A registration whose remote id is the literal "no registrations" is
			        		// skipped, and it adds nothing to either list.
			        		if(!registeredRemoteId.equals("no registrations")){
				        		if(activated) ids.append(",");
				        		ids.append(registeredRemoteId);
				        				        		
				        		String date = "";
				        		// If the date does not parse, an empty string is still appended so
				        		// that dates stay aligned with ids by position; for example, ids
				        		// "A,B" with only B's date failing give dates "Mar/12/2012,".
				        		try{
					        		// Converts dates like "March 12, 2012" to "Mar/12/2012".
					        		date = formatTo.format(formatFrom.parse(registration.getRegisteredDate()));
				        		}catch(Exception ex){}
				        		
				        		if(activated) dates.append(",");
				        		dates.append(date);
				        		
				        		activated = true;
			        		}
			        	}
			        	// clickerid and whenadded are parallel comma-separated lists, and both are
			        	// empty strings when the member has no usable registrations.
			        	userXML.setAttribute("clickerid", ids.toString());
		        		userXML.setAttribute("whenadded", dates.toString());
			        	root.appendChild(userXML);
			        	Util.appendToLogFile("Added to list", true);
			        	
		        	}catch(Exception ex){
		        		Util.appendToLogFile("Failed to load course member with user id " + userId.toExternalString(), true);
		        		unloadableUserIds = unloadableUserIds + userId.toExternalString() + ",";
		        	}
	        	}else{
	        		Util.appendToLogFile("Unavailable course member with user id " + userId.toExternalString(), true);
	        		unloadableUserIds = unloadableUserIds + userId.toExternalString() + ",";
	        	}
	        }
	        
	        // The attribute appears only when at least one member was skipped.
	        if(unloadableUserIds.length() > 0){
	        	root.setAttribute("unloadable_users", unloadableUserIds);
	        }
	        
	        doc.appendChild(root);
	        
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// A transformer with no stylesheet copies the DOM as it stands, which serializes the
			// document built above.
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			  
	        // Write the output XML stream to a String object.
	        StringWriter stringWriter = new StringWriter();
	        StreamResult result = new StreamResult(stringWriter);
	        transformer.transform(source, result);
	        
	        Util.appendToLogFile(stringWriter.toString(), true);
	        
	        roster = stringWriter.toString();
        
        }catch(Exception ex){
        	
        	String errorMessage = ex.getMessage();
			Util.appendToLogFile(Util.getStringForStackTrace(ex), true);
			
			// Escape the message so it cannot break the attribute value.
			if(errorMessage != null){
				errorMessage = errorMessage.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			}
			
        	// A null message is concatenated as the text "null".
        	roster = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><code message=\"" + errorMessage + "\">UnableToGenerateRoster</code></error>";
        }

		return roster;

	}

	/**
	 * Deletes every comma rather than inserting a space, so "Smith, Jr" becomes "Smith Jr"; null,
	 * empty or whitespace-only input is returned unchanged.
	 */
	public static String commaToSpace(String str){

		String result = str;
		
		if(result != null && result.trim().length() != 0){
			
			int comma = -1;
			
			while((comma = result.indexOf(",")) != -1){
				
				result = result.substring(0, comma) + result.substring(comma+1);
				
			}
			
		}
		
		return result;
		
	}
	
}
