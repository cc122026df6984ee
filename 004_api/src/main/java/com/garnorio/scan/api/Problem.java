package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * A more serializable Throwable.
 */
public class Problem
{
	/**
	 * Plain strings stand in for the Throwable so this can be serialized and rebuilt from JSON
	 * without the exception class.
	 */
	private final String exceptionType;
	private final String cause;
	private final String message;
	private final String stack;
	private final long errorTime;

	/**
	 * Jackson builds instances through this constructor; every field may be null except errorTime.
	 */
	public Problem(
			@JsonProperty("exceptionType") String exceptionType,
			@JsonProperty("cause") String cause,
			@JsonProperty("message") String message,
			@JsonProperty("stack") String stack,
			@JsonProperty("errorTime") long errorTime)
	{
		this.exceptionType = exceptionType;
		this.cause = cause;
		this.message = message;
		this.stack = stack;
		this.errorTime = errorTime;
	}

	/**
	 * The type of the throwable detected.
	 */
	public String getExceptionType()
	{
		return exceptionType;
	}

	/**
	 * This description of the cause of the throwable.
	 */
	public String getCause()
	{
		return cause;
	}

	/**
	 * The human readable message from the throwable.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * The stack trace of the throwable.
	 */
	public String getStack()
	{
		return stack;
	}

	/**
	 * The time at which the error or problem occurred.
	 */
	public long getErrorTime()
	{
		return errorTime;
	}

	/**
	 * Null fields are left out, so a problem that has only a message prints compactly.
	 */
	@Override
	public String toString()
	{
		return Objects.toStringHelper(this).omitNullValues().add("exceptionType", exceptionType)
				.add("cause", cause)
				.add("message", message)
				.add("stack", stack)
				.add("errorTime", errorTime)
				.toString();
	}
}
