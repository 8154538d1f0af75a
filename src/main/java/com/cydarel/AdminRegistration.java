/*
 * Holds one remote registration: the remote ID, the registration date text, the user's identifiers
 * and names, and an active flag. The constructor stores the fields and derives two values from the
 * date text once: epoch milliseconds as a string for sorting, and a month/day/year string for CSV
 * output. The setters change only the field they name, and the derived date values are never
 * recomputed after construction.
 */
package com.cydarel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdminRegistration implements Serializable 
{
	private String _registeredRemoteId = null;
	private String _registeredDate = null;
	private String _userId = null;
	private String _bbUsername = null;
	private String _familyName = null;
	private String _givenName = null;
	private String _studentId = null;
	private String _isActive = null;
	/**
	 * Both derived date fields start as empty strings and keep that value when the date cannot be
	 * parsed.
	 */
	private String _registeredDateForSorting = "";
	private String _registeredDateForCSV = "";
	
	public AdminRegistration
	(
		String registeredRemoteId,
		String registeredDate,
		String userId,
		String bbUsername,
		String familyName,
		String givenName,
		String studentId,
		String isActive
	)
	{
		_registeredRemoteId = registeredRemoteId;
		_registeredDate = registeredDate;
		_userId = userId;
		_bbUsername = bbUsername;
		_familyName = familyName;
		_givenName = givenName;
		_studentId = studentId;
		_isActive = isActive;	
		// A null or empty active flag is stored as the string "true", so the value from the
		// constructor is never null or empty.
		if (isActive == null || isActive.length() == 0)
			_isActive = "true";
			
		// Calculate sort by date value
		try
		{
			// Expects text such as a full month name, the day, a comma and a four-digit year; a
			// null date or any other layout throws and ends in the catch below.
			SimpleDateFormat shortFormat = new SimpleDateFormat("MMMMM d, yyyy");
			
			Date parsedDate = shortFormat.parse(_registeredDate);
			
			// Milliseconds since the epoch for local midnight of the parsed day, in the default
			// time zone, written as a decimal string.
			_registeredDateForSorting = String.valueOf(parsedDate.getTime());
			
			// Eg, format it as MM/dd/yyyy
			SimpleDateFormat csvDateFormat = new SimpleDateFormat("MM/dd/yyyy");
			
			_registeredDateForCSV = csvDateFormat.format(parsedDate);
		}
		catch(Exception e)
		{
			// A parse failure is only logged, and the object is still built with empty derived
			// dates.
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
	}
	
	public String getRegisteredDateForCSV()
	{
		return _registeredDateForCSV;
	}
	
	public String getRegisteredRemoteId()
	{
		return _registeredRemoteId;
	}
	public void setRegisteredRemoteId(String remoteId)
	{
		_registeredRemoteId = remoteId;
	}
	public String getRegisteredDate()
	{
		return _registeredDate;
	}
	/**
	 * Updates only the raw text; the sorting and CSV values keep what the constructor derived.
	 */
	public void setRegisteredDate(String date)
	{
		_registeredDate = date;
	}
	public String getRegisteredDateForSorting()
	{
		return _registeredDateForSorting;
	}
	
	public String getUserId()
	{
		return _userId;
	}
	public void setUserId(String uid)
	{
		_userId = uid;
	}
	public String getBbUsername()
	{
		return _bbUsername;
	}
	public void setBbUsername(String username)
	{
		_bbUsername = username;
	}
	public String getFamilyName()
	{
		return _familyName;
	}
	public void setFamilyName(String familyName)
	{
		_familyName = familyName;
	}
	public String getGivenName()
	{
		return _givenName;
	}
	public void setGivenName(String givenName)
	{
		_givenName = givenName;
	}
	public String getStudentId()
	{
		return _studentId;
	}
	public void setStudentId(String studentId)
	{
		_studentId = studentId;
	}
	public String getIsActive()
	{
		return _isActive;
	}
	
}
