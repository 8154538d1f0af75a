package blackboard.platform.plugin;

/** Stand-in for the LMS host's API: a plug-in's folders could not be had. */
public class PlugInException extends Exception {
	public PlugInException(String message) {
		super(message);
	}
}
