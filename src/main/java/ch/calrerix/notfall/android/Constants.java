/*
 * Shared string constants: the scheme and action names of in-app action URIs, the file and browser
 * schemes used for loaded content, and tokens and query keys that appear in content URLs.
 */
package ch.calrerix.notfall.android;

public class Constants {
	/**
	 * Scheme of internal action URIs; each ACTION_ value below names one action such a URI can
	 * request.
	 */
	public static final String LOCAL_ACTION_SCHEME = "app";

	public static final String ACTION_VIEW = "view";
	public static final String ACTION_VIEWONLINE = "viewonline";
	public static final String ACTION_ALARM = "alarm";
	public static final String ACTION_REGISTER_REMIND = "registerreminder";
	public static final String ACTION_REGISTER = "register";
	public static final String ACTION_LOGIN = "login";
	public static final String ACTION_SUBMENU = "submenu";
	public static final String ACTION_CALLFIRST = "callfirst";
    public static final String ACTION_MASTERHOST = "masterhost";
	public static final String ACTION_EMERGENCY = "emergency";
	public static final String ACTION_MAILBOX = "mailbox";
	public static final String ACTION_VOID = "void";

	/**
	 * Schemes used in URLs handed to web views; ContentFragment builds its local content URLs with
	 * FILE_SCHEME.
	 */
	public static final String FILE_SCHEME = "file";
	public static final String BROWSER_HTTP_SCHEME = "browser-http";
	public static final String BROWSER_HTTPS_SCHEME = "browser-https";

	/**
	 * Literal tokens meant to appear inside URL query text, followed by two query parameter names
	 * for a dialog title and dialog text.
	 */
	public static final String QUERY_PLACEHOLDER_LOCATION = "__LOCATION__";
	public static final String QUERY_PLACEHOLDER_STANDORT = "__STANDORT__";
	public static final String QUERY_PLACEHOLDER_KRISENTEAM = "__KRISENTEAM__";
	public static final String QUERY_PLACEHOLDER_TEXT = "__TEXT__";
	public static final String QUERY_DIALOG_TITLE = "dialogtitel";
	public static final String QUERY_DIALOG_TEXT = "dialogtext";

	public static final String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
}
