// Stand-in for the application server's security service: written from this project's callers.
package com.ibm.websphere.security;

/**
 * Checked exception for a failure of the security service.
 */
public class WSSecurityException extends Exception {
}
