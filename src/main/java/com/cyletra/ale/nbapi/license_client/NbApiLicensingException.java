/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.cyletra.ale.nbapi.license_client;

public class NbApiLicensingException extends Exception{
	public NbApiLicensingException(String str){
		super(str);
	}
}
