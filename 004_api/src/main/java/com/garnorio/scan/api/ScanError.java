package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * ScanError is a serializable container for errors that occur in the scan to
 * ease localization of their presentation.
 */
public class ScanError
{
	/**
	 * arguments is always non-null and unmodifiable, though the String arrays inside it can still
	 * be changed.
	 */
	private final String errorCode;
	private final List<String[]> arguments;

	public ScanError(@JsonProperty("errorCode") String errorCode, @JsonProperty("arguments") List<String[]> arguments)
	{
		this.errorCode = errorCode;

		// Copies into a fresh list so later changes to the caller's list do not show here.
		if (arguments != null)
		{
			List<String[]> tempList = Lists.newArrayList();

			for (String[] valList : arguments)
			{
				tempList.add(valList);
			}
			this.arguments = Collections.unmodifiableList(tempList);
		} else
		{
			this.arguments = Collections.unmodifiableList(Lists.<String[]> newArrayList());
		}
	}

	/**
	 * An error without arguments. Jackson reads an error through the constructor, like the other
	 * views, so its arguments are kept.
	 */
	public static ScanError scanError(@JsonProperty("errorCode") String errorCode)
	{
		return new ScanError(errorCode, Collections.<String[]> emptyList());
	}

	/**
	 * Get the errorCode from the bundle.
	 *
	 * @return errorCode
	 */
	public String getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Get the arguments, if any, to be applied to the bundle message i.e. the
	 * replacements for the parameter placeholders of the format "{1}".
	 *
	 * @return List of arguments.
	 */
	public List<String[]> getArguments()
	{
		return this.arguments;
	}

}
