package blackboard.platform;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

/** Stand-in for the LMS host's API: looks up a host service by its class (the configuration service only). */
public class BbServiceManager {
	public static Object lookupService(Class<?> service) {
		if (service == ConfigurationService.class)
			return ConfigurationServiceFactory.getInstance();
		throw new IllegalArgumentException("No service " + service.getName());
	}
}
