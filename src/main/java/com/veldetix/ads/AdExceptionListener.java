package com.veldetix.ads;

/**
 * フレスカ内のSDKの処理で例外が発生した場合に呼び出されます。
 */
@Deprecated
public interface AdExceptionListener {

	/**
	 * フレスカのSDKの処理で想定外の例外が発生した場合に呼び出されます。
	 * 例外の原因と発生箇所が含まれたメッセージが送られます。
	 * @param exception
	 */
	public void onExceptionCaught(AdException exception);
}
