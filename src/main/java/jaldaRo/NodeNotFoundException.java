/*
 * Thrown by ResponseParser when the reply of the service has no element of the asked name.
 */
package jaldaRo;

public class NodeNotFoundException extends Exception {
	public NodeNotFoundException(String name) {
		super(name);
	}
}
