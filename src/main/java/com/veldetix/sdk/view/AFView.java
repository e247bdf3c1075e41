/*
 * Base class for ad views that runs a show and close life cycle around subclass hooks. The
 * constructors register the hosting Activity with AFActivityManager and build shared fade-in and
 * fade-out animations. The fade-in end listener moves the Phase to SHOWN and starts the auto-close
 * timer; the fade-out end listener moves it to CLOSED and calls closeImpl. show stores the
 * listener, animation flag and impression request, asks showImpl whether to show, and moves the
 * Phase through SHOWING to SHOWN. close moves it through CLOSING to CLOSED and ignores repeat
 * calls, while onPostCloseImpl caches, clears the request, notifies the listener once and resets
 * statuses.
 */
package com.veldetix.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.veldetix.sdk.AFShowListener;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFPhase;
import com.veldetix.sdk.etc.AFStatuses;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFResourceUtil;
import com.veldetix.sdk.util.AFTimer;

import java.util.EnumSet;
import java.util.TimerTask;

/**
 * 広告表示用Viewのスーパークラス。
 */
public abstract class AFView extends RelativeLayout {
	/**
	 * Set by show and cleared in onPostCloseImpl. autoClose and onPostCloseImpl read it without a
	 * null check, so they depend on it being set in between.
	 */
	private AFImpressionRequest impressionRequest = null;

    private boolean useAnimation = true;

    protected AFTimer autoCloseTimer = null;

    private Animation showAnimation = null;

    private Animation closeAnimation = null;

    /**
     * Starts CLOSED. close returns at once in CLOSED or CLOSING, so closing a view that was never
     * shown does nothing.
     */
    protected Phase phase = new Phase(this);

    protected Statuses statuses = new Statuses(this);

    private AFShowListener showListener = null;

    /**
     * コンストラクタ
     *
     * @param context アプリケーションのコンテキスト
     */
    public AFView(Context context) {
		super(context);

		AFActivityManager activityManager = AFActivityManager.getInstance();
        // The cast needs an Activity context; any other Context throws ClassCastException.
        activityManager.setActivity((Activity)context);

        init();
	}

    /**
     * コンストラクタ
     *
     * @param context アプリケーションのコンテキスト
     */
    public AFView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registration is skipped in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode()) {
            AFActivityManager activityManager = AFActivityManager.getInstance();
            activityManager.setActivity((Activity)context);
        }

        init();
    }

    private void init() {
        this.autoCloseTimer = new AFTimer();

        // Both animations are built once per view and reused. Their listeners fire only if a
        // subclass runs the animation returned by getShowAnimation or getCloseAnimation.
        showAnimation = new AlphaAnimation(0f, 1f);
        showAnimation.setDuration(AFConfig.getShowAnimationDuration());
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // 特に何もしない
            }

            public void onAnimationRepeat(Animation animation) {
                // 特に何もしない
            }

            public void onAnimationEnd(Animation animation) {
                // Same steps as the no-animation branch of show: the phase becomes SHOWN, then the
                // auto-close timer starts.
                AFView.this.phase.shown();

                AFView.this.autoClose();
            }
        });

        closeAnimation = new AlphaAnimation(1f, 0f);
        closeAnimation.setDuration(AFConfig.getCloseAnimationDuration());
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // 特に何もしない
            }

            public void onAnimationRepeat(Animation animation) {
                // 特に何もしない
            }

            public void onAnimationEnd(Animation animation) {
                // The phase is set to CLOSED before closeImpl runs.
                AFView.this.phase.closed();

                AFView.this.closeImpl();
            }
        });
    }

    /**
     * 自動Close処理を行う。
     * 表示完了時後に、表示時間後に自動的にCloseする際に呼び出される。
     */
    protected void autoClose() {
        // タイマースタート
        AFImpressionRequest requestData = getImpressionRequest();

        // The timeout is in seconds and becomes milliseconds, so 5 becomes 5000 ms. The task posts
        // close to the view's message queue so that close runs on the UI thread.
        if (requestData.getAdInfo().useAutoClose()) {
            this.autoCloseTimer.start(
                    requestData.getAdInfo().viewData.autoCloseTimeoutInterval * 1000,
                    new TimerTask() {
                        @Override
                        public void run() {
                            AFView.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    AFView.this.close();
                                }
                            });
                        }
                    }
            );
        }
    }

	/**
	 * カスタムXML属性を取得する。
	 *
	 * @param context アプリケーションのコンテキスト
	 * @param attrs {@link android.util.AttributeSet}
	 * @return カスタムXML属性
	 */
	protected TypedArray getTypedArray(
			Context context,
			AttributeSet attrs
	) {
		int[] attrIntArray = AFResourceUtil.getResourceDeclareStyleableIntArray(
				context,
				"veldetix"
		);

		// Null means the styleable array was not found; callers must handle that case.
		if (attrIntArray == null) {
            return null;
        } else {
            return context.getTheme()
                    .obtainStyledAttributes(attrs, attrIntArray, 0, 0);
        }
	}

	/**
	 * デフォルトViewかどうかを返す。
	 *
	 * @return デフォルトViewの場合は、<code>true</code>
	 */
	public boolean isDefaultView() {
		return false;
	}

    /**
     * 広告リクエスト情報を設定する。
     * @param impressionRequest 広告リクエスト情報
     */
    public void setImpressionRequest(AFImpressionRequest impressionRequest) {
        this.impressionRequest = impressionRequest;
    }

    /**
     * 広告リクエスト情報を取得する。
     * @return 広告リクエスト情報
     */
    public AFImpressionRequest getImpressionRequest() {
        return this.impressionRequest;
    }

    /**
     * アニメーションを使用するかどうかを設定する。
     *
     * @param flag アニメーションを行う場合は、<code>true</code>
     */
    protected void setUseAnimation(boolean flag) {
        this.useAnimation = flag;
    }

    /**
     * アニメーションを行うかどうかを返す。
     *
     * @see #setUseAnimation(boolean)
     * @return アニメーションを行う場合は、<code>true</code>
     */
    protected boolean useAnimation() {
        return this.useAnimation;
    }

	/**
	 * AFViewを表示する。
	 *
	 * @param impressionRequest 広告リクエスト情報
     * @param useAnimation アニメーションを行う場合は、<code>true</code>
     * @param showListener イベントリスナ
	 */
    void show(AFImpressionRequest impressionRequest, boolean useAnimation, AFShowListener showListener) {
        setShowListener(showListener);
        setUseAnimation(useAnimation);
        setImpressionRequest(impressionRequest);

		// If showImpl returns false, nothing else happens. The phase is unchanged and no timer
		// starts, although the listener, flag and request are already stored.
		boolean isOk = showImpl(impressionRequest);
        if (isOk) {
			if (useAnimation()) {
				this.phase.showing();

				startShowAnimation();
			} else {
				this.phase.shown();

                autoClose();
            }
		}
	}

    /**
     * 表示処理を行う。
     *
     * @param impressionRequest 広告リクエスト情報
     * @return Viewの表示処理を行った場合は、<code>true</code>
     */
    abstract boolean showImpl(AFImpressionRequest impressionRequest);

    /** 閉じる処理（{@link #close(boolean)})後のイベント */
    protected void onPostCloseImpl() {
        setEnabled(true);

        // The event index is read before the request is cleared, because both the cache request
        // and onFinish need it.
        AFImpressionRequest requestData = getImpressionRequest();
        int eventIndex = requestData.getEventIndex();

        // Unless caching is disabled for this request, a cache request is made for the same event
        // index.
        if (!requestData.isDisableCache()) {
            AFRequestManager requestManager = AFRequestManager.getInstance();
            requestManager.requestCache(eventIndex);
        }

        this.setImpressionRequest(null);

        // The listener is cleared after its single onFinish call, so it fires once per show.
        if (this.showListener != null) {
            this.showListener.onFinish(eventIndex, this);
            this.showListener = null;
        }

        statuses.reset();
    }

    /** 閉じる処理を行う。 */
    abstract void closeImpl();

    /**
     * Viewを閉じる。アニメーションを行って閉じる場合は、{@link #startCloseAnimation()}を呼び出して、
     * アニメーションを開始する。アニメーション終了時に、アニメーション終了リスナ内で実際に閉じる。
     */
    protected void close() {
        close(useAnimation());
    }

    /**
     * Viewを閉じる。アニメーションを行って閉じる場合は、{@link #startCloseAnimation()}を呼び出して、
     * アニメーションを開始する。アニメーション終了時に、アニメーション終了リスナ内で実際に閉じる。
     *
     * @param useAnimation アニメーションを行う場合は、<code>true</code>
     */
    protected void close(boolean useAnimation) {
        // 既に処理がスタートしていたらなにもしない。
        if (this.phase.isClosed() || this.phase.isClosing()) {
            return;
        }

        setUseAnimation(useAnimation);

        // The timer is stopped before closing starts, so a pending auto-close does not fire during
        // or after the close.
        this.autoCloseTimer.stop();

        if (useAnimation()) {
            phase.closing();

            startCloseAnimation();
        } else {
            phase.closed();

            closeImpl();
        }
    }

    protected abstract void startCloseAnimation();

    protected abstract void startShowAnimation();

    protected Animation getShowAnimation() {
        return this.showAnimation;
    }

    protected Animation getCloseAnimation() {
        return this.closeAnimation;
    }

    /**
     * フェーズを扱うユーティリティクラス
     */
    static class Phase extends AFPhase<AFView, Phase.PhaseEnum> {
        public Phase(AFView owner) {
            super(owner, PhaseEnum.CLOSED);
        }

        public void closed() {
            this.setPhase(PhaseEnum.CLOSED);
        }

        public boolean isClosed() {
            return this.isPhase(PhaseEnum.CLOSED);
        }

        public void closing() {
            this.setPhase(PhaseEnum.CLOSING);
        }

        public boolean isClosing() {
            return this.isPhase(PhaseEnum.CLOSING);
        }

        public void shown() {
            this.setPhase(PhaseEnum.SHOWN);
        }

        public boolean isShown() {
            return this.isPhase(PhaseEnum.SHOWN);
        }

        public void showing() {
            this.setPhase(PhaseEnum.SHOWING);
        }

        public boolean isShowing() {
            return this.isPhase(PhaseEnum.SHOWING);
        }

        enum PhaseEnum {
            /** 閉じた後 */
            CLOSED,

            /** 閉じている最中 */
            CLOSING,

            /** 表示後 */
            SHOWN,

            /** 表示中 */
            SHOWING,
        }
    }

    /**
     * Per-show flags that start empty. CLICKED is the only flag and is cleared by reset in
     * onPostCloseImpl, so isUserClicked reflects only the current show.
     */
    static class Statuses extends AFStatuses<AFView, Statuses.StatusEnum> {
        public Statuses(AFView owner) {
            super(owner, EnumSet.noneOf(StatusEnum.class));
        }

        public void clicked() {
            this.setOn(StatusEnum.CLICKED);
        }

        public boolean isClicked() {
            return this.isOn(StatusEnum.CLICKED);
        }

        enum StatusEnum {
            CLICKED,
        }
    }

    /**
     * 画像サイズインデックスとこのViewを対応付ける。
     *
     * @param imageSizeIndex 画像サイズインデックス
     */
    public void setImageSizeIndex(int imageSizeIndex) {
        // Registers this view with AFViewManager under the given image size index.
        AFViewManager viewManager = AFViewManager.getInstance();
        viewManager.matchView(imageSizeIndex, this);
    }

    /**
     * 表示を行う際のリスナを設定する。
     *
     * @param showListener 表示を行う際のリスナ
     */
    private void setShowListener(AFShowListener showListener) {
        this.showListener = showListener;
    }

    /**
     * ユーザがクリックしたかどうかチェックする。
     *
     * @return クリックしていれば<code>true</code>
     */
    public boolean isUserClicked() {
        return this.statuses.isClicked();
    }


}
