package com.evlaria.vector.free01.library.operation;

/**
 * Seven lifecycle states an operation can report.
 */
public enum OperationState {
	INITIALIZED,
	PAUSED,
	ACTIVE,
	COMPLETED,
	FAILED,
	CANCELLED,
	SUSPENDED
}
