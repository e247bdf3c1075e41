package com.veldetix.sdk;

import com.veldetix.sdk.etc.AFExceptionCode;

/**
 * If the exception has occurred, VeldeTix sdk class which to want notify exception raises this class. You can identify what kind of exception has occurred using getCode().
 *
 */
public class AFException extends Exception {

	private static final long	serialVersionUID	= -8434070446318457547L;

	/**
	 * Holds an AFExceptionCode type. The constructor that wraps an Exception always sets
	 * UNKNOWN_ERROR.
	 */
	private int					code;

	public AFException(Exception e) {
		super(e);
		code = AFExceptionCode.UNKNOWN_ERROR.getType();
	}

	/**
	 * Builds the message from the code's template and params, and stores the code's type.
	 */
	public AFException(AFExceptionCode exceptionCode, Object... params) {
		super(exceptionCode.getMessage(params));
		code = exceptionCode.getType();
	}

	public AFException(int code, String message) {
		super(message);
		this.code = code;
	}

	  /**
	   * The get the exception code. See AFExceptionCode to know the detail meaning of each cause of exceptions.
	   * 
	   * @return the exception code type.
	   */
	public int getCode() {
		return code;
	}
}
