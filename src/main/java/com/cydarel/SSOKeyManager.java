package com.cydarel;

import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.persist.registry.UserRegistryEntryDbPersister;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Stores one SSO key per user in the Blackboard user registry under "cydaRelInstructorSSO".
 */
public class SSOKeyManager {

	// Source of randomness for the generated SSO keys.
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Returns the stored SSO key for the user, creating and storing a new one if none exists.
	 * 
	 * @param user_id the Blackboard user id
	 * 
	 * @return The SSO key for this user & instructor, or null if both [a] a SSO hasn't yet been created;
	 * and [b] if we're unable to create one.
	 */
	public static String getSSO(Id user_id){
		
		String sso = null;
		
		UserRegistryEntry entry = null;
		
		try{
			// A missing entry, a load failure and an empty value are all treated as "no key", so a
			// new key is generated.
			entry = UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId("cydaRelInstructorSSO", user_id);			
			String value = entry.getValue();
			if(value != null && value.length() > 0){
				sso = value;
			}
		}catch(Exception ex){}

		if(sso == null){
			
			// Makes 12 letters and digits drawn from SecureRandom. Start and end of 0 mean the
			// full character range, filtered down to letters and digits.
			sso = RandomStringUtils.random(12, 0, 0, true, true, null, RANDOM);
			entry = null;
			
			try{
				entry = new UserRegistryEntry();
				entry.setKey("cydaRelInstructorSSO");
				entry.setUserId(user_id);
				entry.setValue(sso);
				UserRegistryEntryDbPersister.Default.getInstance().persist(entry);
			}catch(Exception ex){
				Util.appendToLogFile(Util.getStringForStackTrace(ex), true);
				// Returns null rather than an unsaved key, so a caller never holds a key that was
				// not stored.
				return null;
			}
			
		}
		
		return sso;
		
	}
	
	/**
	 * Generates a new SSO key for the user and stores it, replacing any existing one.
	 * 
	 * @param user_id the Blackboard user id
	 * 
	 * @return The new SSO key for this user & instructor, or null if it could not be stored.
	 */
	public static String getNewSSO(Id user_id){
		
		String sso = RandomStringUtils.random(12, 0, 0, true, true, null, RANDOM);
		
		UserRegistryEntry entry = null;
		
		try{
			
			// Updates the existing entry. If loading or saving throws, a new entry is created
			// instead.
			entry = UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId("cydaRelInstructorSSO", user_id);			
			entry.setValue(sso);
			UserRegistryEntryDbPersister.Default.getInstance().persist(entry);
			
		}catch(Exception ex){
			
			try{
				entry = new UserRegistryEntry();
				entry.setKey("cydaRelInstructorSSO");
				entry.setUserId(user_id);
				entry.setValue(sso);
				UserRegistryEntryDbPersister.Default.getInstance().persist(entry);
			}catch(Exception exe){
				Util.appendToLogFile(Util.getStringForStackTrace(exe), true);
				return null;
			}
			
		}
		
		return sso;
		
	}
		
}
