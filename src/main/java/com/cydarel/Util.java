/*
 * Static helpers for the integration. It handles URL encoding, locating plugin, report and log
 * files, writing log messages according to the configured level, and matching course roles against
 * the configured role lists. It also builds simple XML tags, emails students whose registration is
 * missing, and resolves course, content and user IDs from request parameters. Logging and role
 * checks call Settings.getInstance on every use, so each call reads the stored configuration. Most
 * helpers catch failures, log them and return null or a default instead of throwing.
 */
package com.cydarel;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManager;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.PlugInException;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class Util {
  private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  private static final String ENCODING = "UTF-8";
  private static boolean _debug = true;
  public static final String BASICLTI_SUBMIT = "basiclti_submit";
  private static final String validCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";


  /**
   * Returns "" for null. The input is URL-encoded as UTF-8, so spaces become "+": "a b&c" gives
   * "a+b%26c". If encoding fails, the input is returned unchanged.
   */
  public static String encode(String strIn)
  {
    if (strIn == null) {
      return "";
    }
    try {
      return URLEncoder.encode(strIn, "UTF-8");
    }
    catch (Exception e) {
    }return strIn;
  }

  /**
   * This mirrors encode: null gives "", "+" decodes to a space, and malformed input such as a lone
   * "%" is returned unchanged.
   */
  public static String decode(String strIn)
  {
    if (strIn == null) {
      return "";
    }
    try {
      return URLDecoder.decode(strIn, "UTF-8");
    }
    catch (Exception e) {
    }return strIn;
  }

  /**
   * The plugin directory is taken as the parent of its config directory. A lookup failure is
   * rethrown unchecked instead of returning null.
   */
  public static File getPluginDir()
  {
    try {
      File configDir = PlugInUtil.getConfigDirectory("mac", "cydarel");
      return configDir.getParentFile(); } catch (PlugInException e) {
      throw new RuntimeException("Cannot determine plugin directory for i>clicker Building Block", e);
    }
  }

  public static String getExtensionPrefix()
  {
    return VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation().getBbUid();
  }

  /**
   * Creates the reports folder under the config directory if it is missing. It then names the file
   * with a second-resolution timestamp, so "roster" becomes "roster_20240101123000.csv". Two
   * requests in the same second get the same name. Any failure is logged and null is returned.
   */
  public static File getDownloadFile(String reportName)
  {
    try {
      File configDir = PlugInUtil.getConfigDirectory("mac", "cydarel");
      File reportDir = new File(configDir, "reports");

      if (!reportDir.exists()) {
        reportDir.mkdir();
      }
      SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMddHHmmss");
      String date = sdfTime.format(new Date());
      return new File(reportDir, reportName + "_" + date + ".csv"); } catch (Exception e) {
      appendToLogFile(e, true); return null;
    }
  }

  /**
   * Combines the request's scheme, host and port with the plugin's URI stem; the query and
   * fragment are left empty.
   */
  public static URI getBaseURL(ServletRequest request)
  {
    try
    {
      return new URI(request.getScheme(), null, request.getServerName(), request.getServerPort(), PlugInUtil.getUriStem("mac", "cydarel"), null, null); } catch (URISyntaxException e) {
      throw new RuntimeException("Cannot determine base URL for the i>clicker Building Block", e);
    }
  }

  /**
   * Unlike getLogFile, this only computes the path and creates no directories. It returns null if
   * the configuration service lookup fails.
   */
  public static File getLogDirectory() {
    try {
      ConfigurationService cfgService = (ConfigurationService)BbServiceManager.lookupService(ConfigurationService.class);

      File logsDir = new File(cfgService.getBlackboardDir(), File.separator + "logs" + File.separator + "cydarel");

      return logsDir;
    } catch (Exception e) {
      e.printStackTrace(); }
    return null;
  }

  /**
   * Creates the logs and cydarel folders under the Blackboard directory when absent, ignoring
   * mkdir's result if they already exist. It then names a per-day file such as
   * "2024-01-01-cydaRel.log". It returns null on failure.
   */
  public static File getLogFile()
  {
    try {
      ConfigurationService cfgService = (ConfigurationService)BbServiceManager.lookupService(ConfigurationService.class);

      File logsDir = new File(cfgService.getBlackboardDir(), File.separator + "logs");
      logsDir.mkdir();

      File logDir = new File(logsDir, File.separator + "cydarel");
      logDir.mkdir();

      Date now = Calendar.getInstance().getTime();
      SimpleDateFormat yearMonthDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      String yearMonthDay = yearMonthDateFormat.format(now);

      File logFile = new File(logDir + File.separator + yearMonthDay + "-cydaRel.log");

      return logFile;
    } catch (Exception e) {
      e.printStackTrace();
    }return null;
  }

  public static void appendToLogFile(String message)
  {
    appendToLogFile(message, true);
  }

  /**
   * Each call rereads Settings to pick the level. Any level other than "none" echoes the message
   * to standard output. At "detailed", every message, error or not, goes to the dated debug log.
   * At "basic", only non-error messages go to the daily log, so errors reach only the console. At
   * "none", nothing is written. If a file write fails, the message is printed with its timestamp
   * instead. Any other failure only prints a stack trace.
   */
  public static void appendToLogFile(String message, boolean isError)
  {
    try
    {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String dateTimePrefix = formatter.format(new Date());

      String logLevel = Settings.getInstance().getLoggingLevel();

      if (!logLevel.equals("none")) {
        System.out.println("i>clicker:" + message);
      }

      if (logLevel.equals("detailed"))
        try
        {
          BufferedWriter out = new BufferedWriter(new FileWriter(getDebugLogFile(), true));
          out.write(dateTimePrefix + "\t" + message + "\n");
          out.flush();
          out.close();
        } catch (Exception e1) {
          System.out.println("i>clicker:" + dateTimePrefix + "\t" + message);
        }
      else if (logLevel.equals("basic"))
        if (!isError)
          try {
            BufferedWriter out = new BufferedWriter(new FileWriter(getLogFile(), true));
            out.write(dateTimePrefix + "\t" + message + "\n");
            out.flush();
            out.close();
          } catch (Exception e1) {
            System.out.println("i>clicker:" + dateTimePrefix + "\t" + message);
          }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void appendToLogFile(Throwable t, boolean isError) {
    appendToLogFile(getStringForStackTrace(t), isError);
  }

  /**
   * Renders the full stack trace, including causes, into a string so it can be passed to the
   * string logging methods.
   */
  public static String getStringForStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static File getDebugLogFile() {
    return getDebugLogFile(null);
  }

  /**
   * A null date means today in yyyy-MM-dd format. Passing a date string selects that day's debug
   * log, for example "2024-01-01-cydaRelDebug.log". The folders are created just as in getLogFile.
   */
  public static File getDebugLogFile(String date)
  {
    try {
      ConfigurationService cfgService = (ConfigurationService)BbServiceManager.lookupService(ConfigurationService.class);

      File logsDir = new File(cfgService.getBlackboardDir(), File.separator + "logs");
      logsDir.mkdir();

      File logDir = new File(logsDir, File.separator + "cydarel");
      logDir.mkdir();

      if (date == null) {
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat yearMonthDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        date = yearMonthDateFormat.format(now);
      }

      File logFile = new File(logDir + File.separator + date + "-cydaRelDebug.log");

      return logFile;
    } catch (Exception e) {
      e.printStackTrace(); }
    return null;
  }

  /**
   * Matches the role's identifier exactly, case-sensitively, against the semicolon-separated
   * instructor role list from Settings. For example, the list "instructor;ta" matches "ta" but not
   * "TA". An empty list or a null list gives false, and empty segments between semicolons are
   * skipped by the tokenizer.
   */
  public static boolean isInstructor(CourseMembership.Role role)
  {
    boolean isInstructor = false;
    String roleId = role.getIdentifier();

    String instructorRoleIdList = Settings.getInstance().getInstructorRoles();
    if ((instructorRoleIdList != null) && (instructorRoleIdList.length() > 0)) {
      StringTokenizer st = new StringTokenizer(instructorRoleIdList, ";");
      while (st.hasMoreTokens()) {
        String instructorRoleId = st.nextToken();
        if (roleId.equals(instructorRoleId)) {
          isInstructor = true;
          break;
        }

      }

    }

    return isInstructor;
  }

  /**
   * This uses the same matching rules as isInstructor, applied to the configured student role
   * list.
   */
  public static boolean isStudent(CourseMembership.Role role)
  {
    boolean isStudent = false;
    String roleId = role.getIdentifier();

    String studentRoleIdList = Settings.getInstance().getStudentRoles();
    if ((studentRoleIdList != null) && (studentRoleIdList.length() > 0)) {
      StringTokenizer st = new StringTokenizer(studentRoleIdList, ";");
      while (st.hasMoreTokens()) {
        String studentRoleId = st.nextToken();
        if (roleId.equals(studentRoleId)) {
          isStudent = true;
          break;
        }

      }

    }

    return isStudent;
  }

  /**
   * Scans every course role and returns the course name of the first one whose identifier matches
   * exactly. It returns null when none matches or when loading fails, and the failure is logged.
   */
  public static String getCourseRoleNameForRoleIdentifier(String roleId)
  {
    try {
      BundleManagerFactory.getInstance().getBundle("course_roles");
      CourseRoleDbLoader courseRoleDbLoader = (CourseRoleDbLoader)CourseRoleDbLoader.Default.getInstance();
      List roles = courseRoleDbLoader.loadAll();
      for (Iterator iterator = roles.iterator(); iterator.hasNext(); ) { Object obj = iterator.next();
        CourseRole courseRole = (CourseRole)obj;

        if (courseRole.getIdentifier().equals(roleId)) {
          return courseRole.getCourseName();
        }
      }
    } catch (Exception e) {
      appendToLogFile(e, true);
    }
    return null;
  }

  public static String openXmlTag(String tag)
  {
    return "<" + tag + ">";
  }

  public static String closeXmlTag(String tag)
  {
    return "</" + tag + ">";
  }

  public static String emptyXmlTag(String tag)
  {
    return "<" + tag + "/>";
  }

  /**
   * The content is URL-encoded, not XML-escaped, so makeXmlTag("n", "a b") gives "<n>a+b</n>" and
   * a null content gives an empty element body.
   */
  public static String makeXmlTag(String tag, String inside)
  {
    return openXmlTag(tag) + encode(inside) + closeXmlTag(tag);
  }

  /**
   * Sends the fixed subject and given body only to registrations with a non-blank email whose
   * remote ID is exactly "no registrations". It returns the number of messages actually sent. A
   * failure for one recipient, including a null email, is logged and the loop moves on. That
   * recipient is left out of the count.
   */
  public static int email(List<Registration> registrations, String from, String emailBody)
  {
    int emailsSent = 0;
    try
    {
      BbMailManager bbMailMgr = BbMailManagerFactory.getInstance();
      appendToLogFile("Sending email to unregistered students.  From:" + from + " Body:" + emailBody, false);
      for (Iterator iterator = registrations.iterator(); iterator.hasNext(); ) { Object registrationObj = iterator.next();
        // "unset" stays in the failure log message when reading the email itself throws.
        String to = "unset";
        try {
          Registration registration = (Registration)registrationObj;
          to = registration.getEmail();

          if ((to.trim().length() > 0) && (registration.getRegisteredRemoteId().equals("no registrations"))) {
            appendToLogFile("To:" + to, false);

            BbMail msg = bbMailMgr.createMessage();

            msg.setFrom(from);
            msg.doNotBccSender();

            String subject = "Please register your i>clicker remote in Blackboard";

            msg.setSubject(subject);

            msg.setBody(emailBody);

            msg.addTo(to);
            msg.send();

            emailsSent++;
          }
        } catch (Throwable thr) {
          appendToLogFile("Could not send email to " + to, true);
        }
      }
    }
    catch (Exception e) {
      appendToLogFile(e, true);
    }

    return emailsSent;
  }

  /**
   * Applies NFC normalization first and then HTML-escapes, so "<a>" becomes "&lt;a&gt;". A null
   * input throws, which the request helpers below catch.
   */
  public static String cleanString(String toClean)
  {
    toClean = Normalizer.normalize(toClean, Normalizer.Form.NFC);
    toClean = StringEscapeUtils.escapeHtml(toClean);
    return toClean;
  }

  /**
   * Parses the cleaned course_id parameter as a course ID, loads the course and returns its ID as
   * an external string. A missing parameter, a bad format or an unknown course makes this return
   * null. Only the exception message is logged, not the stack trace.
   */
  public static String getRequestCourseId(HttpServletRequest request)
  {
    try
    {
      String externalId = cleanString(request.getParameter("course_id"));
      Id internalId = Id.generateId(Course.DATA_TYPE, externalId);
      CourseDbLoader courseDbLoader = (CourseDbLoader)PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader("CourseDbLoader");
      Course course = courseDbLoader.loadById(internalId);
      Id courseId = course.getId();
      return courseId.toExternalString();
    }
    catch (Exception e) {
      appendToLogFile(e.getMessage(), true);
    }
    return null;
  }

  /**
   * This works like getRequestCourseId but for the content_id parameter. Failures log the full
   * stack trace and return null.
   */
  public static String getRequestContentId(HttpServletRequest request)
  {
    try
    {
      String externalId = cleanString(request.getParameter("content_id"));
      Id internalId = Id.generateId(Content.DATA_TYPE, externalId);
      ContentDbLoader contentDbLoader = (ContentDbLoader)PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader("ContentDbLoader");
      Content content = contentDbLoader.loadById(internalId);
      Id contentId = content.getId();
      return contentId.toExternalString();
    } catch (Exception e) {
      appendToLogFile(e, true); }
    return null;
  }

  /**
   * The loaded user is discarded, so the lookup serves only as a check: any exception it raises
   * yields null. Otherwise the HTML-escaped parameter is returned, not the name read from the
   * database.
   */
  public static String getRequestUsername(HttpServletRequest request)
  {
    try
    {
      String username = cleanString(request.getParameter("userId"));
      UserDbLoader userDbLoader = (UserDbLoader)PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader("UserDbLoader");
      userDbLoader.loadByUserName(username);
      return username;
    }
    catch (Exception e) {
      appendToLogFile(e, true); }
    return null;
  }

  /**
   * Reads the same userId parameter, but treats it as an external user ID rather than a username,
   * loads that user and returns the ID object. It returns null on any failure.
   */
  public static Id getRequestUserId(HttpServletRequest request)
  {
    try
    {
      String externalId = cleanString(request.getParameter("userId"));
      Id internalId = Id.generateId(User.DATA_TYPE, externalId);

      UserDbLoader userLoader = (UserDbLoader)PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader("UserDbLoader");
      User user = userLoader.loadById(internalId);
      Id userId = user.getId();
      return userId;
    }
    catch (Exception e) {
      appendToLogFile(e, true); }
    return null;
  }
}
