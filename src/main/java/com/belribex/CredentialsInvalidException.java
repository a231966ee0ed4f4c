package com.belribex;

/**
 * Thrown when the PBX refuses the user's credentials (HTTP 401).
 */
public class CredentialsInvalidException extends Exception {
}
