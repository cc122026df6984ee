package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * A ScanProblem is a serializable wrapper for a Throwable.
 */
public class ScanProblem
{
	/**
	 * scanNodeId is null when the problem is not tied to a node, as with the single-argument
	 * constructor.
	 */
	private Long scanNodeId;
	private Problem problem;
	private boolean childProblem;
	private ScanError scanError;

	public ScanProblem(Problem problem)
	{
		this(null, problem, false);
	}

	/**
	 * Uses the generic error code when the caller gives none.
	 */
	public ScanProblem(Long scanNodeId, Problem problem, boolean childProblem)
	{
		this(scanNodeId, problem, childProblem, "{scan.scanner.problem.generic_error}");
	}

	public ScanProblem(Long scanNodeId, Problem problem, boolean childProblem, String scanErrorCode)
	{
		this(scanNodeId, problem, childProblem, ScanError.scanError(scanErrorCode));
	}

	/**
	 * Jackson creator; scanError may be null here, unlike in the other constructors.
	 */
	public ScanProblem(@JsonProperty("scanNodeId") Long scanNodeId,
			@JsonProperty("problem") Problem problem, @JsonProperty("childProblem") boolean childProblem,
			@JsonProperty("scanError") ScanError scanError)
	{
		this.scanNodeId = scanNodeId;
		this.problem = problem;
		this.childProblem = childProblem;
		this.scanError = scanError;
	}

	/**
	 * @return true if the problem is attached to a child of the root node, or
	 *         false if it is attached to the root node itself.
	 */
	public boolean isChildProblem()
	{
		return childProblem;
	}

	public Long getScanNodeId()
	{
		return scanNodeId;
	}

	public Problem getProblem()
	{
		return problem;
	}

	public ScanError getScanError()
	{
		return scanError;
	}

	@Override
	public String toString()
	{
		return Objects.toStringHelper(this).omitNullValues().add("scanNodeId", scanNodeId)
				.add("childProblem", childProblem)
				.add("scanError", scanError)
				.add("problem", problem)
				.toString();
	}
}
