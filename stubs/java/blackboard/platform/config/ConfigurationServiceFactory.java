package blackboard.platform.config;

/** Stand-in for the LMS host's API: gives the configuration service. */
public class ConfigurationServiceFactory {
	public static ConfigurationService getInstance() {
		return new ConfigurationService();
	}
}
