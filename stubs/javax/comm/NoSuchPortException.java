/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; see README.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
}
