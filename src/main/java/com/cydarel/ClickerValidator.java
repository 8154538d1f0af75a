/*
 * Checks a typed remote ID for a user and course and returns an integer result code, which
 * getMessageForCode turns into a message for the user. validate trims the ID, requires exactly
 * eight characters, applies the XOR checksum in isClickerId, and then asks RegistrationManager
 * whether the ID is already held. hasOnlyValidCharacters runs before the checksum, so only letters
 * and digits reach the hex parse. Each rejection is written to the log file.
 */
package com.cydarel;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.persistence.PersistenceServiceFactory;

public class ClickerValidator 
{

	/**
	 * Only ASCII letters and digits are accepted; any other character, including a space, rejects
	 * the ID.
	 */
	private static final String validCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Result codes; validate returns only these values.
	 */
	public static final int SUCCESS = 0;
	
	public static final int ERROR_NO_ID = 1;
	
	public static final int ERROR_INVALID_LENGTH = 2;

	public static final int ERROR_INVALID_8 = 3;

	public static final int ERROR_DUPLICATE = 6;
	
	public static final int ERROR_ALREADY_REGISTERED = 7;

	
	private static final String receiptSuccess = "Registered an i>clicker ID";
	
	private static final String receiptNoId = "No ID provided. Please check your entry and try again.";
	
	private static final String receiptInvalidLength = "i>clicker Remote IDs must be 8 characters in length. " +
			"Please check your entry and try again.";

	private static final String receiptInvalidId8 =	"i>clicker Remote ID is not valid. Please check your entry and try again.";
	
	private static final String receiptDuplicate = "Duplicate registration; no action taken.";
	
	private static final String receiptAlreadyRegistered = "Remote ID already registered to someone else.";

	public ClickerValidator() 
	{
	}
	
	/**
	 * Returns the fixed message for a result code, or null for any value not defined above.
	 */
	public static String getMessageForCode(int code)
	{
		if (code == SUCCESS)
		{
			return receiptSuccess;
		}
		else if (code == ERROR_NO_ID)
		{
			return receiptNoId;
		}
		else if (code == ERROR_INVALID_LENGTH)
		{
			return receiptInvalidLength;
		}
		else if (code == ERROR_INVALID_8)
		{
			return receiptInvalidId8;
		}
		else if (code == ERROR_DUPLICATE)
		{
			return receiptDuplicate;
		}
		else if (code == ERROR_ALREADY_REGISTERED)
		{
			return receiptAlreadyRegistered;
		}
		return null;
		
	}
	
	public static int validate
	(
		String clickerId, 
		Id studentPk1, 
		String courseId
	)
	{

		Util.appendToLogFile("validating ID " + clickerId + " and user " + 
				studentPk1.toExternalString() + " and course " + courseId, true);
		
		// Only null gives ERROR_NO_ID; an empty or all-blank ID trims to length zero and gets
		// ERROR_INVALID_LENGTH.
		if (clickerId == null)
			return ERROR_NO_ID;
	
		// Every later check uses this trimmed copy, so surrounding spaces do not count toward the
		// eight characters, while the log lines still show the raw argument.
		String id = clickerId.trim();

		if (id.length() == 8)
		{
			// Is it a clicker ID
			if (!isClickerId(id))
			{
				Util.appendToLogFile("rejecting remote ID for checksum " + clickerId, true);
				return ERROR_INVALID_8;
			}
			
			Util.appendToLogFile("valid ID, but checking is a duplicate", true);
			
			// Local / server db tests on uniqueness
			boolean isAlreadyRegistered = 
				RegistrationManager.isAlreadyRegistered(id, courseId, studentPk1);
			
			// A repeat by the same user in this course gives ERROR_DUPLICATE; an ID that only someone
			// else holds gives ERROR_ALREADY_REGISTERED. The user's own ID from another course passes.
			if (isAlreadyRegistered)
			{
				if (RegistrationManager.isUserRegistered(id, courseId, studentPk1))
				{
					return ERROR_DUPLICATE;
				}
				if (!RegistrationManager.isUserRegistered(id, "null", studentPk1))
				{
					return ERROR_ALREADY_REGISTERED;
				}
			}
			
		}
		else
		{
			Util.appendToLogFile("rejecting remote ID for length" + clickerId, true);
			return ERROR_INVALID_LENGTH;
		
		}
			
		return SUCCESS;
	}
	
	// Checksum that 4 bytes XOR out to zero
	public static boolean isClickerId( String str8 ) 
	{
		if ( str8 == null ) return false;
		
		if ( str8.length() == 8 )
		{	
			boolean isValid = hasOnlyValidCharacters(str8);
			
			if (!isValid)
				return false;
			
			try 
			{
				// Splits the ID into four two-character pairs and reads each as a hex byte; a pair
				// holding a letter beyond F, such as G, makes parseInt throw, and the catch
				// returns false.
				String b0 = str8.substring( 0, 2 );
				String b1 = str8.substring( 2, 4 );
				String b2 = str8.substring( 4, 6 );
				String b3 = str8.substring( 6 );

        		// Example: 12345670 gives 0x12 ^ 0x34 = 0x26, 0x26 ^ 0x56 = 0x70, 0x70 ^ 0x70 = 0,
        		// so it passes; changing the last pair to 71 leaves 1 and fails.
        		int nBits = ( ( Integer.parseInt( b0, 16 ) ) 
        				^ (  Integer.parseInt( b1, 16 ) )
        				^ (  Integer.parseInt( b2, 16 ) )
        				^ (  Integer.parseInt( b3, 16 ) ) );
        		
        		isValid = ( 0 == nBits );
        		
        		if (!isValid)
    				Util.appendToLogFile("rejecting remote ID for checksum" + str8, true);
    			else
    				Util.appendToLogFile("Remote ID " + str8 + " passed checksum", true);
        		
	            return isValid;
	            
            } 
            catch ( Exception e ) 
            {
                return false;
            }
        } 
        else 
        {
        	Util.appendToLogFile("rejecting remote ID for length" + str8, true);        	
            return false;
        }
    }
	
	public static boolean hasOnlyValidCharacters(String id)
	{
		if (id == null)
			return false;
		
		for (int i = 0; i < id.length(); i++)
		{
			// Tests one character at a time and stops at the first bad one; an empty string has no
			// characters and returns true.
			String ch = id.substring(i, i+1);
			
			if (!validCharacters.contains(ch))
			{
				Util.appendToLogFile("rejecting remote ID " + id, true);
				return false;
			}
		}
		
		return true;
	}
		
	/**
	 * Loads the user for the given primary key through the Blackboard persistence manager and
	 * returns the family name; any failure, including a missing user, is logged and gives null.
	 */
	private static String getLastNameForUser(	Id user )
	{
		try {
			UserDbLoader userDbLoader = (UserDbLoader) PersistenceServiceFactory.getInstance().getDbPersistenceManager().
					getLoader( "UserDbLoader" );
			
			User userObj = userDbLoader.loadById( user );
			
			return userObj.getFamilyName();
			
		} catch (Exception e) {
			Util.appendToLogFile( e.getMessage(), false );
			Util.appendToLogFile( e, true );
		} 
		
		return null;
	}
	
	
}
