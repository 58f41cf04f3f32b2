/*
 * Checks members of a Gson JsonObject and logs an ERROR with the caller's message when a check's
 * condition holds. Every public check except logIfFieldMissing returns that condition, so true
 * means the message was logged. Most lookups go through getJsonElement, which gives null for a
 * null object, a blank member name or an absent member. The typed readers turn Gson conversion
 * failures into null after logging them.
 */
package com.calbeno.xm.sdk.common.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;

public class JsonValidator
{
	/**
	 * Gson returns JsonNull, not null, for a member set to JSON null, so such a member counts as
	 * present.
	 */
	private static JsonElement getJsonElement(JsonObject jsonObject, String memberName)
	{
		JsonElement result = null;
		if (jsonObject != null && !Util.isBlank(memberName))
		{
			result = jsonObject.get(memberName);
		}

		return result;
	}

	/**
	 * Returns null when the member is absent, or when Gson raises ClassCastException or
	 * IllegalStateException during conversion, for example on an object value.
	 */
	private static Integer getJsonInteger(JsonObject jsonObject, String memberName)
	{
		Integer result = null;
		final JsonElement jsonElement = getJsonElement(jsonObject, memberName);
		if (jsonElement != null && !Util.isBlank(memberName))
		{
			try
			{
				result = jsonElement.getAsInt();
			}
			catch (ClassCastException | IllegalStateException e)
			{
				String message = "Caught an exception while parsing Configuration json. ex: " + e.getMessage();
				Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB, message);
			}
		}

		return result;
	}

	private static String getJsonString(JsonObject jsonObject, String memberName)
	{
		String result = null;
		final JsonElement jsonElement = getJsonElement(jsonObject, memberName);
		if (jsonElement != null && !Util.isBlank(memberName))
		{
			try
			{
				result = jsonElement.getAsString();
			}
			catch (ClassCastException | IllegalStateException e)
			{
				String message = "Caught an exception while parsing Configuration json. ex: " + e.getMessage();
				Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB, message);
			}
		}

		return result;
	}

	//region LogIf
	public static boolean reportMissingField(JsonObject jsonObject, String memberName, String message)
	{
		// Logs and returns true when the member is absent. The outcome is the same as
		// reportFieldAbsent.
		JsonElement jsonElement = getJsonElement(jsonObject, memberName);
		boolean log = jsonElement == null;
		return logErrorIf(log, message);
	}

	private static boolean logErrorIf(boolean condition, String message)
	{
		if (condition)
		{
			Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB, message);
		}

		return condition;
	}
	//endregion

	//region ValidateJsonField
	public static boolean checkStringEquals(JsonObject jsonObject, String memberName, String expectedValue, String errorMessage)
	{
		// The logged condition is equality: member "v1" against expected "v1" logs and returns
		// true. Two nulls also count as equal, so a missing member with a null expected value
		// logs.
		String actualValue = getJsonString(jsonObject, memberName);
		boolean valuesEqual = Util.compareStrings(actualValue, expectedValue);
		return JsonValidator.logErrorIf(valuesEqual, errorMessage);
	}

	/**
	 * Integer counterpart of checkStringEquals: logs when the member's int equals expectedValue,
	 * including when both are null.
	 */
	public static boolean checkIntegerEquals(JsonObject jsonObject, String memberName, Integer expectedValue, String errorMessage)
	{
		Integer actualValue = getJsonInteger(jsonObject, memberName);
		boolean valuesEqual = Util.compareIntegers(actualValue, expectedValue);
		return JsonValidator.logErrorIf(valuesEqual, errorMessage);
	}

	/**
	 * Bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass, while 0 or 11 log and
	 * return true.
	 */
	public static boolean checkIntegerInRange(JsonObject jsonObject, String memberName, String errorMessage, int min_value, int max_value)
	{
		boolean bIsError = false;
		int actualValue = jsonObject.get(memberName).getAsInt();
		if (actualValue < min_value || actualValue > max_value)
		{
			bIsError = true;
		}
		return JsonValidator.logErrorIf(bIsError, errorMessage);
	}

	/**
	 * Logs when the values differ. A missing member reads as null, which differs from compareValue
	 * 5, so it logs and returns true.
	 */
	public static boolean checkIntegerNotEquals(JsonObject jsonObject, String memberName, Integer compareValue, String errorMessage)
	{
		Integer fieldValue = getJsonInteger(jsonObject, memberName);
		boolean notEqualValue = !Util.compareIntegers(fieldValue, compareValue);
		return JsonValidator.logErrorIf(notEqualValue, errorMessage);
	}

	public static boolean checkStringNotEquals(JsonObject jsonObject, String memberName, String expectedValue, String errorMessage)
	{
		String fieldValue = getJsonString(jsonObject, memberName);
		boolean notEqualValue = !Util.compareStrings(fieldValue, expectedValue);
		return JsonValidator.logErrorIf(notEqualValue, errorMessage);
	}

	//endregion

	public static void logIfFieldMissing(JsonObject jsonObject, String memberName, String message)
	{
		// Runs the same test as reportFieldAbsent but returns nothing.
		Object result = getJsonElement(jsonObject, memberName);
		if (result == null)
		{
			Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB, message);
		}
	}

	public static boolean reportFieldAbsent(JsonObject jsonObject, String memberName, String message)
	{
		Object result = getJsonElement(jsonObject, memberName);
		boolean log = result == null;
		return logErrorIf(log, message);
	}

	/**
	 * Inverse of reportFieldAbsent: logs when the member exists, including one set to JSON null.
	 */
	public static boolean reportFieldPresent(JsonObject jsonObject, String memberName, String message)
	{
		Object result = getJsonElement(jsonObject, memberName);
		boolean log = result != null;
		return logErrorIf(log, message);
	}

	/**
	 * Takes errorMessage before expectedValue, the reverse order of checkStringNotEquals, and
	 * reads the member directly with getAsString.
	 */
	public static boolean checkRawStringNotEquals(JsonObject jsonObject, String memberName, String errorMessage, String expectedValue)
	{
		String actualValue = jsonObject.get(memberName).getAsString();
		boolean notEqualValue = !Util.compareStrings(actualValue, expectedValue);
		return JsonValidator.logErrorIf(notEqualValue, errorMessage);
	}

}
