/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.belribex;

public class LegacyVersionException extends Exception {
}
