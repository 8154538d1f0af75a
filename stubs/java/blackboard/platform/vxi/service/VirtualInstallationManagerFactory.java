package blackboard.platform.vxi.service;

import blackboard.platform.config.ConfigurationServiceFactory;

/** Stand-in for the LMS host's API: the default virtual installation, its uid from HOST_PROPERTIES "vxi.bbuid". */
public class VirtualInstallationManagerFactory {
	public static class VirtualInstallationManager {
		public VirtualInstallation getDefaultVirtualInstallation() {
			return new VirtualInstallation(ConfigurationServiceFactory.getInstance().getBbProperty("vxi.bbuid", null));
		}
	}

	public static class VirtualInstallation {
		private final String _bbUid;

		VirtualInstallation(String bbUid) {
			_bbUid = bbUid;
		}

		public String getBbUid() {
			return _bbUid;
		}
	}

	public static VirtualInstallationManager getInstance() {
		return new VirtualInstallationManager();
	}
}
