/*
 * Error kinds; EsbMessageException puts the constant's name first in its message text.
 */
package ch.vd.technical.esb;

public enum ErrorType {
	TECHNICAL
}
