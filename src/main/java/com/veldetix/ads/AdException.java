/*
 * Checked exception that carries an integer type code with its message. A wrapped exception gets
 * the code of AFExceptionCode.UNKNOWN_ERROR; an AFExceptionCode supplies both its code and its
 * formatted message; a raw int and message can also be given directly.
 */
package com.veldetix.ads;

import com.veldetix.sdk.etc.AFExceptionCode;

/**
 * フレスカの内部で発生した例外をラップします。
 * 
 */
@Deprecated
public class AdException extends Exception {

	private static final long serialVersionUID = 1L;
	private int type;

	public AdException(Exception e) {
		super(e);
		this.type = AFExceptionCode.UNKNOWN_ERROR.getType();
	}

	public AdException(AFExceptionCode code, Object... moreInfo) {
		super(code.getMessage(moreInfo));
		this.type = code.getType();
	}

	public AdException(int type, String message) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
