/*
 * Holds the account type identifier as one shared constant.
 */
package com.belribex.cti;

public class Constants {
	public static final String ACCOUNT_TYPE = "com.belribex.cti";
}
