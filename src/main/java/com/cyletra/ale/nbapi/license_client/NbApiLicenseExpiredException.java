/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.cyletra.ale.nbapi.license_client;

public class NbApiLicenseExpiredException extends Exception{
	public NbApiLicenseExpiredException(String str){
		super(str);
	}
}
