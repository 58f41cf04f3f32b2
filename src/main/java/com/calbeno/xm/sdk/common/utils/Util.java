/*
 * Static helpers for the SDK: null-safe comparisons and blank checks, hashing and ID generation,
 * URL encoding and string escaping, app metadata lookups, user agent lookup, contact-detail
 * classification and HTTP status ranges. Many helpers catch the exceptions their platform calls
 * declare, then return a fallback such as null, -1, an empty string or the input, so callers check
 * return values. getContactTypeForString builds on isBlank and isContactDetailsValidForType, and
 * getUserAgent chains the two WebView readers.
 */
package com.calbeno.xm.sdk.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Patterns;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.utils.valuesProvider.DefaultValuesProvider;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class Util
{
	/* /////////////////////////// Members /////////////////////////// */

	private static String cachedUserAgent;

	/* /////////////////////////// Private implementation /////////////////////////// */

	static String getWebViewDefaultUserAgent(Context context)
	{
		// Any failure gives null, which getUserAgent treats as a cue to try the WebView route.
		try
		{
			return WebSettings.getDefaultUserAgent(context);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Fallback that builds a WebView only to read its user agent string; any exception gives null.
	 */
	static String getWebViewUserAgent(Context context)
	{
		try
		{
			WebView webView = new WebView(context);
			WebSettings webSettings = webView.getSettings();
			return webSettings.getUserAgentString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/* /////////////////////////// Public API /////////////////////////// */

	public static boolean checkClassExistence(String className)
	{
		boolean rv = false;
		try
		{
			// Class.forName also initializes a found class, so its static initializers run as a
			// side effect.
			Class.forName(className);
			rv = true;
		}
		catch (ClassNotFoundException e)
		{
			rv = false;
		}
		return rv;
	}

	public static void closeResource(Closeable resource)
	{
		closeResource(resource, LogTags.SDK_LIB);

	}

	public static boolean compareIntegers(Integer a, Integer b)
	{
		// Null-safe equality: two nulls are equal, a single null is not.
		if (a == null)
		{
			return b == null;
		}

		return a.equals(b);
	}

	public static boolean compareStrings(String a, String b)
	{
		if (a == null)
		{
			return b == null;
		}

		return a.equals(b);
	}

	public static boolean compareStringsIgnoreCase(String a, String b)
	{
		if (a == null)
		{
			return b == null;

		}
		return a.equalsIgnoreCase(b);
	}

	public static Object createInstanceByClassName(String className)
	{
		try
		{
			// Needs a public no-argument constructor. Each listed failure, including a null
			// className, logs a warning and returns null.
			return Class.forName(className).getConstructor().newInstance();
		}
		catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException | NullPointerException e)
		{
			String message = "Caught an exception while creating a new instance by class name: " + className + " . Exception: " + e.getMessage();
			Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.SDK_LIB, message);
			return null;
		}
	}

	public static Calendar createNewCalendar(Date date, int daysDelta)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add carries over month and year boundaries, and a negative daysDelta moves
		// backwards.
		calendar.add(Calendar.DATE, daysDelta);
		return calendar;
	}

	public static String encode(String arg)
	{
		if (arg == null)
		{
			return null;
		}
		try
		{
			// URLEncoder already turns "+" into "%2B" and spaces into "+". The replace then turns
			// those spaces into "%20", e.g. "a b+c" becomes "a%20b%2Bc".
			return java.net.URLEncoder.encode(arg, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			Logging.log(Logging.LogLevel.WARN, LogTags.SDK_COMMON, String.format("Unable to encode %s. Using original argument.", arg));
			return arg;
		}
	}

	public static String formatStringIfPossible(String format, Object... args)
	{
		// String formatting helper function
		// Just see if we can construct a string using the format. If not, just return the format string as is.
		try
		{
			return String.format(format, args);
		}
		catch (java.util.MissingFormatArgumentException e)
		{
			// Only a missing argument is handled: "%s and %s" with one argument returns the format
			// string itself. Other format errors still throw.
			return format;
		}
	}

	public static int getAppBuildVersion(Context context)
	{
		try
		{
			// -1 signals that the package lookup failed.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			return -1;
		}
	}

	public static String getAppVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public static com.calbeno.xm.sdk.common.configuration.ContactType getContactTypeForString(String contactDetails)
	{
		// Starts at Unknown, so blank input or no matching pattern returns Unknown.
		com.calbeno.xm.sdk.common.configuration.ContactType contactType = com.calbeno.xm.sdk.common.configuration.ContactType.Unknown;
		if (!Util.isBlank(contactDetails))
		{
			// Walks the enum in declaration order and stops at the first match. Only Email and
			// PhoneNumber can match, because isContactDetailsValidForType returns false for every
			// other type.
			for (com.calbeno.xm.sdk.common.configuration.ContactType _contactType : com.calbeno.xm.sdk.common.configuration.ContactType.values())
			{
				if (_contactType != com.calbeno.xm.sdk.common.configuration.ContactType.Unknown)
				{
					if (Util.isContactDetailsValidForType(_contactType, contactDetails))
					{
						contactType = _contactType;
						break;
					}
				}
			}
		}
		return contactType;
	}

	public static String getPredefinedAppName(Context context, IConfiguration configuration, ValuesProvider valuesProvider)
	{
		// Precedence is the configured name, then the provider's name unless it is blank or a
		// placeholder, then the package label, then "[Unknown]" when the package lookup throws.
		String predefinedAppName = configuration.getAppName();
		if (isBlank(predefinedAppName))
		{
			String defaultAppName = valuesProvider.getAppName();
			if (isBlank(defaultAppName) || DefaultValuesProvider.isPlaceholderString(defaultAppName))
			{
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo applicationInfo = null;
				try
				{
					applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
				}
				catch (final PackageManager.NameNotFoundException e)
				{
				}
				predefinedAppName = (String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "[Unknown]");
			}
			else
			{
				predefinedAppName = defaultAppName;
			}
		}
		return predefinedAppName;
	}

	public static String getUserAgent(Context context)
	{

		String result = getWebViewDefaultUserAgent(context);
		// A null result or the literal "user" triggers the WebView fallback, which may itself
		// return null.
		if (result == null || result.equals("user"))
		{
			//try to hope at least userAgentString will work
			result = getWebViewUserAgent(context);
		}
		return result;
	}

	public static boolean isBlank(CharSequence s)
	{
		if (s == null)
		{
			return true;
		}

		int strLen = s.length();
		if (strLen == 0)
		{
			return true;
		}

		// Uses Character.isWhitespace, so " \t\n" is blank and "a " is not.
		for (int i = 0; i < strLen; ++i)
		{
			if (!Character.isWhitespace(s.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	public static boolean isContactDetailsValidForType(com.calbeno.xm.sdk.common.configuration.ContactType contactType, String contactDetails)
	{
		if (!Util.isBlank(contactDetails))
		{
			switch (contactType)
			{
				case Email:
					// matches() requires the whole string to fit the pattern, so a valid address
					// followed by extra words fails.
					return Patterns.EMAIL_ADDRESS.matcher(contactDetails).matches();
				case PhoneNumber:
					return Patterns.PHONE.matcher(contactDetails).matches();
				default:
					break;
			}
		}
		return false;
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that is still connecting also counts as available; no active network gives
		// null info and false.
		return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
	}

	public static void launchUrlInBrowser(final Activity context, String url)
	{
		try
		{
			final Intent browserIntent = new Intent(
				Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A failure such as no app handling the URL is caught and logged at WARN.
			context.startActivity(browserIntent);
		}
		catch (Exception e)
		{
			Logging.log(Logging.LogLevel.WARN, LogTags.SDK_COMMON, String.format("Error opening URL: %s", e.toString()));
		}
	}

	public static String md5(final String s)
	{
		final String MD5 = "MD5";
		try
		{
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance(MD5);
			// getBytes() uses the platform default charset. Each digest byte becomes two uppercase
			// hex digits, so the result is 32 characters, or "" if MD5 is unavailable.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest)
			{
				hexString.append(String.format("%02X", aMessageDigest));
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public static String newRespondentId()
	{
		final UUID uuid = UUID.randomUUID();
		String rv = md5(uuid.toString());
		// An MD5 hex string is already 32 characters, so the cap keeps it whole, and Math.min
		// keeps an empty md5 result from throwing.
		rv = rv.substring(0, Math.min(rv.length(), 32));
		return rv;
	}

	public static String parseBrowserVersion(final String userAgent)
	{
		if (userAgent == null)
		{
			return null;
		}

		// Captures the digits and dots after "applewebkit/" in the lowercased agent, so
		// "AppleWebKit/537.36" gives "537.36". An agent without that token gives "".
		final String regexPattern = "applewebkit/([\\d.]*)";
		String version = "";

		Pattern p = Pattern.compile(regexPattern);
		Matcher m = p.matcher(userAgent.toLowerCase(Locale.CANADA));

		if (m.find())
		{
			version = m.group(1);
		}

		return version;
	}

	public static String sanitize(String aString)
	{
		// Escapes control characters and quotes with a backslash, for example a newline becomes
		// the two characters \n and ' becomes \'.
		return aString.replace("\n", "\\n").replace("\t", "\\t").replace("\b", "\\b").replace("\r", "\\r").replace("\f", "\\f")
				.replace("'", "\\'").replace("\"", "\\\"");
	}

	public static void setGlobalThreadStatsTag()
	{
		//set SpeedTag for thread statistics.
		int speedTag = 65670;
		// Tags traffic only for the current thread, so other threads need their own call.
		TrafficStats.setThreadStatsTag(speedTag);
	}

	public static String sha256(final String base)
	{
		StringBuilder result = new StringBuilder();
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Hashes the UTF-8 bytes; the result stays empty if SHA-256 is unavailable.
			byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < hash.length; i++)
			{
				String hex = Integer.toHexString(0xff & hash[i]);
				// toHexString drops leading zeros, so byte 0x0a gives "a", and the added '0'
				// restores "0a", keeping the result at 64 characters.
				if (hex.length() == 1)
				{
					result.append('0');
				}
				result.append(hex);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			String message = "Caught an exception while calculating SHA-256 hash. Exception: " + e.getMessage();
			Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB, message);
		}

		return result.toString();
	}

	public static void closeResource(Closeable resource, String tag)
	{
		// A null resource is ignored, and an IOException from close is logged under tag without
		// being rethrown.
		if (resource != null)
		{
			try
			{
				resource.close();
			}
			catch (IOException currentException)
			{
				Logging.log(Logging.LogLevel.ERROR, tag, currentException.getMessage(), currentException);
			}
		}
	}

	public static int getColorFromResource(Context ctx, int colorId)
	{
		// The overload taking a Theme is passed null, so theme attributes are not applied; it
		// needs API level 23 or later.
		return ctx.getResources().getColor(colorId, null);
	}

	public static boolean isHttpClientError(int responseCode) {
		// Covers 4xx only: 404 gives true and 500 gives false. isHttpServerError covers 500
		// through 599.
		return responseCode >= 400 &&  responseCode < 500;
	}

	public static boolean isHttpServerError(int responseCode) {
		return responseCode >= 500 &&  responseCode < 600;

	}
}
