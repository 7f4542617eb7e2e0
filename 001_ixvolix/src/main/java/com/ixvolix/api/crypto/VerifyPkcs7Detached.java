/*
 * Static entry points that take string arrays, decode hex or Base64 arguments and hand them to one
 * shared ApiSignedData instance, returning codes or field arrays instead of throwing. The instance
 * is created lazily under the class lock by running the constructor, which also registers the AMB
 * provider at first position when absent.
 */
package com.ixvolix.api.crypto;

import com.ixvolix.security.provider.AMBProvider;
import com.ixvolix.util.Base64;
import com.ixvolix.util.Hex;

import java.security.Provider;
import java.security.Security;

public class VerifyPkcs7Detached {
	private static Provider provider = null;
	private static ApiSignedData api = null;
	
	/**
	 * Writes static fields, so each construction replaces the shared provider reference and
	 * ApiSignedData instance; failures are only printed.
	 */
	public VerifyPkcs7Detached() {
		try {
			
			provider = Security.getProvider("AMB");
			if (provider == null) {
				provider = new AMBProvider();
		    	Security.insertProviderAt(provider, 1);
			}
			api = new ApiSignedData();
		} catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	/**
	 * params[0] is a hex digest and params[1] a Base64 signature; returns 1 or 3 on a decode
	 * failure, -1 when the call throws, otherwise the result of api.verify.
	 */
	public static int verifyDetachedSign (final String[] params) {
		synchronized (VerifyPkcs7Detached.class) {
			if (api==null)
				new VerifyPkcs7Detached();
		}

		byte[] digest = null;
		try {
			digest = Hex.decode(params[0]);
		} catch(Exception e) {
			return 1;
		}
		
		byte[] sign = null;
		try {
			sign = Base64.decode(params[1]);
		} catch(Exception e) {
			return 3;
		}
		int ret = -1;
		try {
			ret = api.verify(digest, sign);
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		return ret;
	}

	public static String[] getSignCertFields(final String[] params) {
		synchronized (VerifyPkcs7Detached.class) {
			if (api==null)
				new VerifyPkcs7Detached();
		}

		// An empty array is returned when params[0] is not Base64; a non-numeric field index falls
		// back to 1.
		String[] ret = new String[] {};
		byte[] sign = null;
		try {
			sign = Base64.decode(params[0]);
		} catch(Exception e) {
			return ret;
		}
		int field = 1;
		try {
			field = (new Integer(params[1])).intValue();
		} catch(Exception e) {
			field = 1;
		}
		
		try {
			ret = api.getSignCertFields(sign, field);
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		return ret;
	}	
	
	public static int validationCertificates (final String[] params) {
		synchronized (VerifyPkcs7Detached.class) {
			if (api==null)
				new VerifyPkcs7Detached();
		}
		byte[] signedData = null;
		try {
			signedData = Base64.decode(params[0]);
		} catch(Exception e) {
			return 3;
		}
		int ret = -1;
		// fl falls back to 1 when params[1] is not an integer; a Base64 failure on params[0]
		// returns 3.
		int fl = -1;
		try {
			fl = (new Integer(params[1])).intValue();
		} catch(Exception e) {
			fl = 1;
		}
		try {
			ret = api.validationCertificates(signedData, fl);
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		return ret;
		
	}
	
	/**
	 * Returns 0 after requesting finalization, or -1 if that throws.
	 */
	public static int finalization() {
		try {
			Runtime.getRuntime().runFinalization();
			return 0;
		} catch(Exception e) {
			System.out.println(e.toString());
			return -1;
		}
	}
	
	
}
