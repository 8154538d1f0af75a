/*
 * Keeps course-matching rules in the database table CYDAREL_WHITE_LIST and decides whether a
 * course ID matches any of them. Each rule row has a nickname, a match value, a match type of
 * prefix, suffix or delimiter, a delimiter string and a token position, all stored as text. The
 * add and update methods run every field through the private isValid checks before building SQL,
 * and the nickname-keyed methods check only the nickname. Each database method takes the default
 * connection, releases it in finally and logs caught errors, so the returning methods give false,
 * null, or a partial or empty list instead of throwing.
 */
package com.cydarel;

import blackboard.data.course.Course;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class CourseWhiteListManager 
{	
	/**
	 * The nickname, match string and delimiter checks all start from these letters and digits, and
	 * each allows its own extra punctuation.
	 */
	private static final String _validCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	
	public static List<WhiteListItem> getWhitelistedCourses()
	{
		// Called on every read so that the SELECT below has a table to query; errors during
		// creation are swallowed inside createTable.
		createTable();
		
		List<WhiteListItem> list = new ArrayList<WhiteListItem>();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			conn = ConnectionManager.getDefaultConnection();
			
			stmt = conn.createStatement();
	
			String sql = "SELECT * FROM CYDAREL_WHITE_LIST";
			
			Util.appendToLogFile("sql " + sql, true);
			
			rs = stmt.executeQuery(sql);
			
			// Rows come back in whatever order the database yields, since the query has no ORDER
			// BY.
			while(rs.next())
			{
				// "nickname, match_value, match_type, delimiter, delimiter_num
				String nickname = rs.getString("nickname");
				String matchString = rs.getString("match_value");
				String matchType = rs.getString("match_type");
				String delimiter = rs.getString("delimiter");
				String delimiterNum = rs.getString("delimiter_num");
				
				list.add(new WhiteListItem(nickname, matchString, matchType, delimiter, delimiterNum));
			}
		}
		catch(Throwable e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		finally
		{
			try 
			{
				// rs or stmt can still be null if the connection or query failed; the empty catch
				// absorbs the resulting exception so that the connection release below still runs.
				rs.close();
			}
			catch(Throwable e)
			{}
			
			try 
			{
				stmt.close();
			}
			catch(Throwable e)
			{}
			
			if (null != conn)
			{
				ConnectionManager.releaseDefaultConnection(conn);
				conn = null;
			}
		}
		
		return list;
	}
	
	/**
	 * Accepts 1 to 10 characters after trimming, each a letter, digit, underscore, hyphen or
	 * space; "bio-101 a" passes and "biology_section1" fails on length. A null nickname throws
	 * inside the try and returns false.
	 */
	private static boolean isValidNickname(String nickname)
	{
		try
		{
			String nick = nickname.trim();
			
			int len = nick.length();
			
			if (len < 1)
				return false;
			
			if (len  > 10)
				return false;
			
			for (int i = 0; i < len; i++)
			{
				String ch = nick.substring(i,i+1 );
				
				int indexOf =  _validCharacters.indexOf(ch);
				
				// ok to have these chars
				if (ch.equals("_") || ch.equals("-") || ch.equals(" "))
					continue;
				
				if (indexOf == -1)
					return false;
			}
		}
		
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Like isValidNickname, but allows 1 to 25 characters and no spaces; "bio-101" passes and "bio
	 * 101" fails.
	 */
	private static boolean isValidMatchString(String matchString)
	{
		try
		{
			String match = matchString.trim();
			
			int len = match.length();
			
			if (len < 1)
				return false;
			
			if (len  > 25)
				return false;
			
			for (int i = 0; i < len; i++)
			{
				String ch = match.substring(i,i+1 );
				// ok to have these chars
				if (ch.equals("_") || ch.equals("-"))
					continue;
				
				if (_validCharacters.indexOf(ch) == -1)
					return false;
			}
		}
		
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Allows an empty delimiter; otherwise it allows up to 5 letters, digits, underscores or
	 * hyphens. A null value returns false.
	 */
	private static boolean isValidDelimiter(String delimString)
	{
		try
		{
			String delim = delimString.trim();
			
			int len = delim.length();
			
			if (len  > 5)
				return false;
			
			if (len > 0)
			{
				for (int i = 0; i < len; i++)
				{
					String ch = delim.substring(i,i+1);

					// ok to have these chars
					if (ch.equals("_") || ch.equals("-"))
						continue;

					if (_validCharacters.indexOf(ch) == -1)
						return false;
				}
			}
		}
		
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Allows an empty value or a single digit from 0 to 9, so token positions run from 0 to 9;
	 * null returns false.
	 */
	private static boolean isValidDelimiterNumber(String delimiterNum)
	{
		try
		{
			String num = delimiterNum.trim();
						
			int len = num.length();
			
			if (len  > 1)
				return false;
			
			if (len > 0)
			{
				if ("0123456789".indexOf(delimiterNum) == -1)
					return false;
			}
		}
		
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Only the exact lower-case words prefix, suffix and delimiter pass; a null value makes equals
	 * throw and returns false.
	 */
	private static boolean isValidMatchType(String matchType)
	{
		try
		{
			if (matchType.equals("prefix") || matchType.equals("suffix") || matchType.equals("delimiter"))
				return true;
		}
		
		catch(Exception e)
		{
			return false;
		}
		
		return false;
	}

	/**
	 * Returns the rule for a nickname, or null when the nickname is invalid or absent, or the
	 * query fails.
	 */
	public static WhiteListItem getItemByNickname(String nickname)
	{
		if (!isValidNickname(nickname))
			return null;
		
		WhiteListItem item = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			conn = ConnectionManager.getDefaultConnection();
			
			stmt = conn.createStatement();
	
			String sql = "SELECT * FROM CYDAREL_WHITE_LIST WHERE nickname = '" + nickname + "'";
			
			Util.appendToLogFile("sql " + sql, true);
			
			rs = stmt.executeQuery(sql);
			
			while(rs.next())
			{
				String matchString = rs.getString("match_value");
				String matchType = rs.getString("match_type");
				String delimiter = rs.getString("delimiter");
				String delimiterNum = rs.getString("delimiter_num");
				// With several rows for one nickname, each pass overwrites item, so the last row
				// read wins; the nickname comes from the argument, not the column.
				item = new WhiteListItem(nickname, matchString, matchType, delimiter, delimiterNum);
			}
		}
		catch(Throwable e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		finally
		{
			try 
			{
				rs.close();
			}
			catch(Throwable e)
			{}
			
			try 
			{
				stmt.close();
			}
			catch(Throwable e)
			{}
			
			if (null != conn)
			{
				ConnectionManager.releaseDefaultConnection(conn);
				conn = null;
			}
		}
		
		return item;
	}
	
	/**
	 * Returns true only when exactly one row changed. A missing nickname gives false, and two rows
	 * with the same nickname also give false, even though both rows have already been updated.
	 */
	public static boolean updateItem(
				String nickname,
				String matchString,
				String matchType,
				String delimiter,
				String delimiterNum
				)
	{
		Connection conn = null;
		Statement stmt = null;
		int numRows = 0;
		
		if (!isValidNickname(nickname))
			return false;

		if (!isValidMatchString(matchString))
			return false;

		if (!isValidDelimiter(delimiter))
			return false;

		if (!isValidDelimiterNumber(delimiterNum))
			return false;

		if (!isValidMatchType(matchType))
			return false;

		
		try
		{
			conn = ConnectionManager.getDefaultConnection();
			
			stmt = conn.createStatement();
	
			String sql = "UPDATE CYDAREL_WHITE_LIST SET match_value = '" + matchString +
					"', match_type = '" + matchType + 
					"', delimiter = '" + delimiter + 
					"', delimiter_num = '" + delimiterNum + 
					"' WHERE nickname = '" + nickname + "'";
			
			Util.appendToLogFile("sql " + sql, true);
			
			numRows = stmt.executeUpdate(sql);
					
			// The return inside try still runs finally, so the statement and connection are
			// released first.
			return (numRows == 1);
		}
		catch(Throwable e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		finally
		{
			try 
			{
				stmt.close();
			}
			catch(Throwable e)
			{}
			
			if (null != conn)
			{
				ConnectionManager.releaseDefaultConnection(conn);
				conn = null;
			}
		}
		
		return false;
	}
	
	/**
	 * True when at least one row carries the nickname; an invalid nickname or a query failure
	 * gives false.
	 */
	public static boolean isNickname(String nickname)
	{
		if (!isValidNickname(nickname))
			return false;

		Util.appendToLogFile("isNickname:" + nickname, true);
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			conn = ConnectionManager.getDefaultConnection();
			
			stmt = conn.createStatement();
	
			String sql = "SELECT * FROM CYDAREL_WHITE_LIST WHERE nickname = '" + nickname + "'";
			
			Util.appendToLogFile("sql:" + sql, true);
			
			rs = stmt.executeQuery(sql);
			
			// True if at least one row has this nickname
			return rs.next();
		}
		catch(Throwable e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		finally
		{
			try 
			{
				rs.close();
			}
			catch(Throwable e)
			{}
			
			try 
			{
				stmt.close();
			}
			catch(Throwable e)
			{}
			
			if (null != conn)
			{
				ConnectionManager.releaseDefaultConnection(conn);
				conn = null;
			}
		}
		
		return false;
	}

	/**
	 * Validates all five fields in the same order as updateItem, then inserts one row. No check
	 * for an existing nickname runs first, and the table created here has no key, so repeat calls
	 * can add rows with the same nickname.
	 */
	public static boolean addToWhiteList(String nickname,
				String matchString,
				String matchType,
				String delimiter,
				String delimiterNum
			)
	{
		if (!isValidNickname(nickname))
			return false;

		if (!isValidMatchString(matchString))
			return false;

		if (!isValidDelimiter(delimiter))
			return false;

		if (!isValidDelimiterNumber(delimiterNum))
			return false;

		if (!isValidMatchType(matchType))
			return false;

		Util.appendToLogFile("addToWhiteList", true);
		
		boolean isAdded = false;
		
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
			conn = ConnectionManager.getDefaultConnection();
			
			stmt = conn.createStatement();
			
			String sql = "INSERT INTO CYDAREL_WHITE_LIST (nickname, match_value, match_type, delimiter, delimiter_num)" +
					" VALUES " +
					"('" + nickname + "','" + matchString + "','" + matchType + "','" + delimiter + "','" + delimiterNum + "')";
					
			Util.appendToLogFile(sql, true);
					
			int numMods = stmt.executeUpdate(sql);
						
			isAdded = (numMods == 1);
		}
		
		catch(Throwable e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		finally
		{
			try
			{
				stmt.close();
			}
			catch( Throwable t)
			{}
			
			if ( null != conn )
			{
				ConnectionManager.releaseDefaultConnection(conn);
				conn = null;
			}
		}
	
		return isAdded;
	}
	
	
	/**
	 * Removes every row with that nickname and reports nothing; an invalid nickname returns
	 * without touching the database.
	 */
	public static void deleteFromWhiteList(String nickname)
	{
		if (!isValidNickname(nickname))
			return;
		
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
			conn = ConnectionManager.getDefaultConnection();
			
			stmt = conn.createStatement();
	
			String sql = "DELETE FROM CYDAREL_WHITE_LIST WHERE nickname = '" + nickname + "'";
			
			Util.appendToLogFile("sql:" + sql, true);
			
			stmt.executeUpdate(sql);
		}
		
		catch(Throwable e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		finally
		{
			try
			{
				stmt.close();
			}
			
			catch(Throwable t)
			{}
			
			if (null != conn)
			{
				ConnectionManager.releaseDefaultConnection(conn);
				conn = null;
			}
		}
	}

	/**
	 * Removes all rules without validation; while the whitelist is enabled, isMatchingCourse then
	 * returns false for every course.
	 */
	public static void clearWhiteList()
	{
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
			conn = ConnectionManager.getDefaultConnection();
	
			stmt = conn.createStatement();
	
			String sql = "DELETE FROM CYDAREL_WHITE_LIST";
			
			Util.appendToLogFile("sql:" + sql, true);
	
			stmt.executeUpdate(sql);
		}
		
		catch(Throwable e)
		{
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
		}
		
		finally
		{
			try
			{
				stmt.close();
			}
			
			catch(Throwable t)
			{}
			
			if (null != conn)
			{
				ConnectionManager.releaseDefaultConnection(conn);
				conn = null;
			}
		}
	}
	
    
	/**
	 * Creates the table with five varchar(64) columns and no key or constraint.
	 */
	private static void createTable()
    {
        Connection conn = null;
        Statement stmt = null;
        
        try
        {
            conn = ConnectionManager.getDefaultConnection();
            
            stmt = conn.createStatement();
            
            // Columns: nickname, match_value, match_type, delimiter, delimiter_num
            
        	String sql = "CREATE TABLE CYDAREL_WHITE_LIST " +
        			"(nickname varchar(64), match_value varchar(64)," +
        			" match_type varchar(64), delimiter varchar(64)," +
        			" delimiter_num varchar(64))";
        	
        	// Fails silently when the table already exists
        	try{
        		stmt.executeUpdate(sql);
        	}catch(Exception e){
        	
        	}
        }
        catch(Throwable e)
        {
        	Util.appendToLogFile(Util.getStringForStackTrace(e), true);
        }
        
        finally
        {
            try
            {
                stmt.close();
            }
            
            catch(Throwable t)
            {}
            
            if (null != conn)
            {
                ConnectionManager.releaseDefaultConnection(conn);
                conn = null;
            }
        }
    }

	// Get by course
	public static boolean isMatchingCourseGivenId(
			Id courseId)
	{
		// Loads the course for the primary key through CourseDbLoader and tests its course ID
		// string; a failed load, such as an unknown key, is logged and returns false.
		Util.appendToLogFile("is matching course test given ID " + 
				courseId.toExternalString(), true);
		
		try 
        {
			 CourseDbLoader courseDbLoader = (CourseDbLoader) PersistenceServiceFactory.getInstance().getDbPersistenceManager().
             getLoader( "CourseDbLoader" );
			 Course course = courseDbLoader.loadById( courseId);
			 String cid = course.getCourseId();
			 
			 return CourseWhiteListManager.isMatchingCourse(cid);
        } 
		catch (Throwable e) 
        {
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
	    }
		
		return false;
	}

	// Get by course
	public static boolean isMatchingCourse(String courseId)
	{
		// Only the exact string "false" disables the whitelist and lets every course match; any
		// other value applies the rules.
		if (Settings.getInstance().getIsWhiteListEnabled().equals("false"))
			return true;
		
		Util.appendToLogFile("is matching course test", true);
		
		try 
        {
			// Rules are reloaded from the database on each call; the first matching rule returns
			// true, and having no rules or no match gives false.
			List<WhiteListItem> items = CourseWhiteListManager.getWhitelistedCourses();
			
			Iterator<WhiteListItem> iter = items.iterator();
			
			while(iter.hasNext())
			{
				WhiteListItem curItem = iter.next();
				
				// Both the match value and the course ID are lower-cased, so prefix and suffix
				// matching ignore letter case: the value "bio" with type prefix matches "BIO-101".
				String val = curItem.getMatchValue().toLowerCase();
				String matchType = curItem.getMatchType();
				String cid = courseId.toLowerCase();
				
				Util.appendToLogFile("matching course " + courseId + " with value " + val + " and type " + matchType);
				
				// "nickname, match_value, match_type, delimiter, delimiter_num

				if (matchType.equals("prefix"))
				{
					// Try a prefix match
					if ( cid.startsWith( val ) )
					{
						return true;
					}					
				}
				
				else if (matchType.equals("suffix"))
				{	
					// Try a suffix match 
					if ( cid.endsWith( val ) )
					{
						return true;
					}
				}
				
				else // testing for delimiter, nth token
				{
					try
					{
						// Try a match on a course code's token
						String delim = curItem.getDelimiter();
						String num = curItem.getNumPrecedingDelimiters();
						
						// An empty position in a rule makes parseInt throw; the catch below logs
						// it and moves on to the next rule.
						int intNum = Integer.parseInt( num );
						
						Util.appendToLogFile("matching course " + cid + " with delimiter " + delim + 
								" and numPrecedingDelimiters " + num);

						// StringTokenizer treats each character of delim as a separate delimiter
						// and skips empty tokens. For "bio-101-a" with delimiter "-", position 1
						// and value "101", the tokens are bio, 101 and a, and the rule matches at
						// n = 1. An empty delimiter leaves the whole ID as token 0.
						StringTokenizer st = new StringTokenizer( cid, delim );
						
						int n = 0;
						
						while ( st.hasMoreTokens() ) 
						{
							String token = st.nextToken();
							
							Util.appendToLogFile("matching token " + token + " and tokenNum " + n);
							
							if ( n == intNum && token.equals( val ) )
							{
								return true;
							}
							n++;
						}
					}
					catch(Throwable t1)
					{
						// Print error, but just advance to next item
						Util.appendToLogFile(Util.getStringForStackTrace(t1), true);
					}
				}
			}
        } 
		catch (Throwable e) 
        {
			Util.appendToLogFile(Util.getStringForStackTrace(e), true);
	    }
		return false;
	}
}
