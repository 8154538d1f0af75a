package blackboard.platform.plugin;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.File;

/** Stand-in for the LMS host's API: a plug-in's config folder under the host folder, and its web address stem. */
public class PlugInUtil {
	public static File getConfigDirectory(String vendor, String handle) throws PlugInException {
		File dir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(),
				"plugins" + File.separator + vendor + "-" + handle + File.separator + "config");
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new PlugInException("Cannot create " + dir);
		return dir;
	}

	public static String getUriStem(String vendor, String handle) {
		return "/webapps/" + vendor + "-" + handle + "-"
				+ VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation().getBbUid() + "/";
	}
}
