/*
 * Checked exception with no message or state of its own; callers must catch or declare it.
 */
package com.galsanix.sdk.exceptions;

public class NotAuthorizedException extends Exception {
}
