/*
 * Receives an operation when it is registered and again when it completes.
 */
package com.evlaria.vector.free01.library.operation;

public interface OperationOwner {
	public void registerOperation(Operation<?> operation);
	
	public void operationComplete(Operation<?> operation);
}
