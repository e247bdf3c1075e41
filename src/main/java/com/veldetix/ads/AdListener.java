package com.veldetix.ads;

/**
 * フレスカから送られる動作イベントを検知するためのインターフェースです。<br>
 * このインターフェースを構築したクラスに対して、フレスカの表示や終了に関するイベントを受信することができます。
 * <p>
 */
@Deprecated
public interface AdListener {

	/**
	 * フレスカの広告がサーバに問い合わせている間に呼び出されます。
	 * @param adView
	 */
	public void OnAdWillLoad(VeldeTixView adView);

	/**
	 * フレスカ内部の広告データは展開されている状態で、画面表示の直前に呼び出されます。
	 * @param adView
	 */
	public void onAdLoaded(VeldeTixView adView);

	/**
	 * フレスカの終了メソッドが呼び出され、画面表示が終わりそうなタイミングで呼び出されます。
	 * @param adView
	 */
	public void onAdClosed(VeldeTixView adView);

	/**
	 * AdFrescaのアプリコンテンツへの誘導リンクがクリックされた際に呼び出されます。
	 * @param adView
	 * @deprecated
	 */
	@Deprecated
	public void onAdClicked(VeldeTixView adView);

}
