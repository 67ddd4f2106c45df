package ch.vd.technical.esb;

/**
 * The constant's name is the operation header value, and getOperation parses it back with valueOf.
 */
public enum OperationType {
	GET, PUT, DELETE, POST
}
