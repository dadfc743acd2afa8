/*
 * Names of the shared-preferences file and key for the install referrer.
 */
package com.valsavia.comicked;

public class Constants {
	
	public static final String SHARED_PREFERENCES_NAME = "UserData";
	public static final String INSTALL_REFERRER = "installReferrer";
}
