/*
 * Builds a full-screen push ad popup in code. A transparent root holds a background layer whose
 * image view shows a gradient scrim. Centered on the scrim is a frame that stacks a message block
 * (banner image, title, message) above a button block (action and close). Setters pass content and
 * listeners to the inner blocks, and the image setters and any orientation change rerun
 * updateLayout, which rebuilds the scrim and resets sizes and margins for portrait or landscape.
 * show fades the background layer in with optional sound and vibration; hide fades it out and then
 * removes the view from the given WindowManager, so the caller must have added it there.
 */
package com.veldetix.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetix.sdk.util.AFResourceUtil;
import com.veldetix.sdk.util.converter.DpToPx;

/**
 * PUSH広告のView。
 */
@SuppressLint("ViewConstructor")
public class AFImagePushView extends RelativeLayout {

    /**
     * Last orientation recorded by any instance. Because it is static, it is shared, and both
     * updateLayout and the global-layout listener write it, so one instance's update also changes
     * what the others compare against.
     */
    private static int currentOrientation = 0;

    /**
     * Next id for the message and button blocks. Each constructor takes two ids from it (30000 and
     * 30001 for the first view, 30002 and 30003 for the next), and the button block's BELOW rule
     * finds the message block by its id.
     */
    private static int viewIdBase = 30000;

    private RelativeLayout bgLayout = null;

    private RelativeLayout frameLayout = null;

    private MessageLayout msgLayout = null;

    private ButtonLayout btnLayout = null;

    private ImageView bgImageView = null;

    /**
     * Scale passed to every dp conversion in this view and its inner blocks. It is 1 on
     * xhigh-density screens and above and 0.85 below; the blocks also use it to widen text areas
     * and cap the portrait image.
     */
    private Float screenRate = 1f;

    /** コンストラクタ */
    public AFImagePushView(Context context) {
        super(context);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        // Example: a 320 dpi screen keeps 1, while a 240 dpi screen is below DENSITY_XHIGH (320)
        // and gets 0.85.
        if (metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            this.screenRate = 0.85f;
        }

        setBackgroundColor(Color.TRANSPARENT);

        bgLayout = new RelativeLayout(context);
        bgLayout.setBackgroundColor(Color.TRANSPARENT);

        LayoutParams bgParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        bgParams.addRule(CENTER_HORIZONTAL);
        bgParams.addRule(CENTER_VERTICAL);

        // The background layer fills the view. It is the layer that gets the click listener and
        // the fade animations in show and hide.
        addView(bgLayout, bgParams);

        bgImageView = new ImageView(context);

        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bgLayout.addView(bgImageView, imgParams);

        frameLayout = new RelativeLayout(context);
        frameLayout.setBackgroundColor(Color.TRANSPARENT);

        LayoutParams frameParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        frameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        frameParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // The frame wraps its content and is centered, so the message and button blocks sit in the
        // middle of the scrim.
        bgLayout.addView(frameLayout, frameParams);

        msgLayout = new MessageLayout(context);
        msgLayout.setBackgroundColor(Color.TRANSPARENT);
        msgLayout.setId(viewIdBase++);

        RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        msgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        msgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        frameLayout.addView(msgLayout, msgParams);

        btnLayout = new ButtonLayout(context);
        btnLayout.setBackgroundColor(Color.TRANSPARENT);
        btnLayout.setId(viewIdBase++);

        // No params are given here; updateLayout below sets the button block's params and places
        // it below the message block, which is why msgLayout must already have its id.
        frameLayout.addView(btnLayout);

        // Runs once now so the scrim and sizes exist before the first layout. The image setters
        // run it again because the image size depends on the bitmap.
        updateLayout();

        ViewTreeObserver observer = this.getViewTreeObserver();
        // Global layout fires on every layout pass, and updateLayout resets layout params, which
        // requests another layout. The orientation check limits updateLayout to actual rotations.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Context context = AFImagePushView.this.getContext();
                int orientation = context.getResources().getConfiguration().orientation;

                if (AFImagePushView.currentOrientation != orientation) {
                    AFImagePushView.this.updateLayout();
                }

                currentOrientation = orientation;
            }
        });
    }

    /**
     * バナー画像を設定する。
     *
     * @param bitmap バナー画像
     */
    public void setImage(Bitmap bitmap) {
        // The image setters rerun the whole layout so scaleImage can size the image view to the
        // new bitmap. The title and message setters do not, because their widths do not depend on
        // the text.
        msgLayout.setImage(bitmap);
        updateLayout();
    }

    /**
     * バナー画像を設定する。
     *
     * @param drawable バナー画像
     */
    public void setImage(Drawable drawable) {
        msgLayout.setImage(drawable);
        updateLayout();
    }

    /**
     * バナー画像を設定する。
     *
     * @param id バナー画像のリソースID
     */
    public void setImage(int id) {
        msgLayout.setImage(id);
        updateLayout();
    }

    /**
     * タイトルを設定する。
     *
     * @param title タイトル
     */
    public void setTitle(String title) {
        msgLayout.setTitle(title);
    }

    /**
     * メッセージを設定する。
     *
     * @param message メッセージ
     */
    public void setMessage(String message) {
        msgLayout.setMessage(message);
    }

    /**
     * アクション用ボタンの文言を設定する。
     *
     * @param title アクション用ボタンの文言
     */
    public void setActionTitle(String title) {
        btnLayout.setActionTitle(title);
    }

    /**
     * 閉じるボタンの文言を設定する。
     *
     * @param title 閉じるボタンの文言
     */
    public void setCloseTitle(String title) {
        btnLayout.setCloseTitle(title);
    }

    /**
     * アクション用ボタンのリスナを設定する。
     *
     * @param listener アクション用ボタンのリスナ
     */
    public void setActonOnClickListener(OnClickListener listener) {
        btnLayout.setActonOnClickListener(listener);
    }

    /**
     * 閉じるボタンのリスナを設定する。
     *
     * @param listener 閉じるボタンのリスナ
     */
    public void setCloseOnClickListener(OnClickListener listener) {
        btnLayout.setCloseOnClickListener(listener);
    }

    /**
     * 背景のリスナを設定する。
     *
     * @param listener 背景のリスナ
     */
    public void setBackgroundOnClickListener(OnClickListener listener) {
        // Any tap that the buttons do not take reaches bgLayout, since none of the other children
        // are made clickable here.
        bgLayout.setOnClickListener(listener);
    }

    /**
     * Viewを表示する。
     *
     * @param soundUri 効果音のURI
     * @param isVibrated バイブレーションを起動する場合は、<code>true</code>
     */
    public void show(final Uri soundUri, final boolean isVibrated) {
        // Fades only the background layer from 0 to 1 over 400 ms. The root stays transparent, so
        // the whole popup appears with that layer.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Sound and vibration start together with the fade. A null soundUri skips the
                // sound.
                if (soundUri != null) {
                    MediaPlayer player = null;
                    try {
                        player = new MediaPlayer();
                        player.setDataSource(getContext(), soundUri);
                        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                        // prepare is synchronous, so a bad or unreachable URI throws here and
                        // lands in the catch.
                        player.prepare();

                        // The player releases itself when playback completes, so no reference
                        // needs to be kept.
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });

                        player.start();
                    } catch (Exception e) {
                        // player is null only if the constructor threw. Otherwise it is released,
                        // so a failed setup leaves no open player.
                        if (player != null) {
                            player.release();
                        }
                    }
                }

                if (isVibrated) {
                    try {
                        // Vibrates for 500 ms. Any exception, including a null service, is
                        // swallowed so the popup still shows.
                        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(500);
                    } catch (Exception e) {
                        /* 何もしない */
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // 特に何もしない
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 特に何もしない
            }
        });

        bgLayout.startAnimation(animation);
    }

    /**
     * Viewを非表示にする。
     *
     * @param wm WindowManager
     */
    public void hide(final WindowManager wm) {
        // Fades out over 300 ms and removes the view only when the animation ends, so hide returns
        // before the view is actually gone.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 特に何もしない
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // 特に何もしない
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // wm must be the WindowManager this view was added to; removeView throws if the
                // view is not attached there.
                wm.removeView(AFImagePushView.this);
            }
        });

        bgLayout.startAnimation(animation);
    }

    /**
     * Applies the current orientation in a fixed order. It records the orientation, replaces the
     * scrim, and lets the message block size its image and text. It then anchors the button block
     * below the message block, with a 20 dp gap in portrait or 14 dp in landscape. Last, the
     * button block arranges its buttons. The message block must be sized first because the button
     * block is positioned relative to it.
     */
    private void updateLayout() {
        Context context = this.getContext();
        int orientation = context.getResources().getConfiguration().orientation;
        currentOrientation = orientation;

        // setBackground exists only from API 16 (JELLY_BEAN); older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bgImageView.setBackground(createGradient(orientation));
        } else {
            bgImageView.setBackgroundDrawable(createGradient(orientation));
        }

        msgLayout.updateLayout(orientation);

        LayoutParams btnParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnParams.addRule(RelativeLayout.BELOW, msgLayout.getId());

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            btnParams.topMargin = DpToPx.convert(20f, this.screenRate, context);
        } else {
            btnParams.topMargin = DpToPx.convert(14f, this.screenRate, context);
        }

        btnLayout.setLayoutParams(btnParams);
        btnLayout.updateLayout(orientation);
    }

    /**
     * Builds a new scrim on each call, running top to bottom in portrait and left to right in
     * landscape. The ARGB stops give half-transparent black at both edges and opaque black across
     * the middle.
     */
    private Drawable createGradient(int screenOrientation) {
        GradientDrawable.Orientation go;
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            go = GradientDrawable.Orientation.TOP_BOTTOM;
        } else {
            go = GradientDrawable.Orientation.LEFT_RIGHT;
        }

        GradientDrawable d = new GradientDrawable(go,
                new int[] { 0x80000000, 0xff000000, 0xff000000, 0x80000000 });
        d.setCornerRadius(0f);

        return d;
    }

    /**
     * Message block: banner image on top, then a one-line title and a two-line message, each
     * anchored BELOW the previous view by id. Its ids start at 10000 in every instance, which is
     * enough because the rules only need them to be unique within this layout.
     */
    private class MessageLayout extends RelativeLayout {

        private ImageView imageView = null;

        private TextView titleTextView = null;

        private TextView messageTextView = null;

        private int viewBase = 10000;

        @SuppressWarnings("deprecation")
        public MessageLayout(Context context) {
            super(context);

            // バナー画像
            imageView = new ImageView(context);
            imageView.setId(this.viewBase++);

            // The image view starts at 0x0 and gets a real size only from scaleImage. Without a
            // bitmap image it takes no space.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    0,
                    0
            );
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            imageView.setLayoutParams(params);

            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView);

            // rate is fixed at 1, so title and message text are 20 and 15 dip on every screen,
            // unlike the button text.
            Float rate = 1f;

            // タイトル
            titleTextView = new TextView(context);
            titleTextView.setId(this.viewBase++);
            titleTextView.setTextColor(0xFFFFFF99);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f * rate);
            // Exactly one title line and two message lines are reserved, so the block's height
            // does not depend on the text.
            titleTextView.setLines(1);
            titleTextView.setGravity(Gravity.CENTER);
            addView(titleTextView);

            // メッセージ
            messageTextView = new TextView(context);
            messageTextView.setId(this.viewBase++);
            messageTextView.setTextColor(0xFFCCCCCC);
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f * rate);
            messageTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            messageTextView.setLines(2);
            addView(messageTextView);
        }


        /**
         * バナー画像を設定する。
         *
         * @param bitmap バナー画像
         */
        public void setImage(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        /**
         * バナー画像を設定する。
         *
         * @param drawable バナー画像
         */
        @SuppressWarnings("deprecation")
        public void setImage(Drawable drawable) {
            // Drawable and resource images go to the background, not the image. scaleImage falls
            // back to the background but can scale it only if it is a BitmapDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setBackground(drawable);
            } else {
                imageView.setBackgroundDrawable(drawable);
            }
        }

        /**
         * バナー画像を設定する。
         *
         * @param id バナー画像のリソースID
         */
        @SuppressWarnings("deprecation")
        public void setImage(int id) {
            // Same path as setImage(Drawable): the resource becomes the background, and scaleImage
            // picks it up only if it is a BitmapDrawable.
            imageView.setBackgroundResource(id);
        }

        /**
         * タイトルを設定する。
         *
         * @param title タイトル
         */
        public void setTitle(String title) {
            titleTextView.setText(title);
        }

        /**
         * メッセージを設定する。
         *
         * @param message メッセージ
         */
        public void setMessage(String message) {
            messageTextView.setText(message);
        }

        /**
         * Sizes come from fixed dp values scaled by screenRate: an image box of 266 by 155 dp, and
         * 266 dp wide title and message areas. The title and message widths are multiplied by 1.25
         * when screenRate is below 1. In landscape, portrait-shaped images are capped at 155 dp.
         * In portrait, they are capped at 266 dp, cut to 80 % when screenRate is below 1.
         */
        public void updateLayout(int orientation) {
            Context context = getContext();
            int imageWidth = DpToPx.convert(266f, screenRate, context);
            int imageHeight = DpToPx.convert(155f, screenRate, context);
            int maxHeight = imageHeight;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Example: with screenRate 0.85 in portrait, maxHeight is 0.8 times the converted
                // 266 dp, truncated to an int.
                maxHeight = imageWidth;
                if (screenRate < 1f) {
                    maxHeight = (int)(maxHeight * 0.8f);
                }
            }

            // Argument order matters here: imageHeight is the box for square images, imageWidth
            // the box for landscape-shaped images, and maxHeight the box for portrait-shaped
            // images.
            scaleImage(imageView, imageHeight, imageWidth, maxHeight);

            // Recomputed and widened for the title; the same value is computed again below for the
            // message.
            imageWidth = DpToPx.convert(266f, screenRate, context);
            if (screenRate < 1f) {
                imageWidth = (int)(imageWidth * 1.25f);
            }

            LayoutParams params = new LayoutParams(
                    imageWidth,
                    LayoutParams.WRAP_CONTENT
            );

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.BELOW, imageView.getId());
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.topMargin = DpToPx.convert(18f, screenRate, context);
            } else {
                params.topMargin = DpToPx.convert(12f, screenRate, context);
            }

            titleTextView.setLayoutParams(params);

            imageWidth = DpToPx.convert(266f, screenRate, context);
            if (screenRate < 1f) {
                imageWidth = (int)(imageWidth * 1.25f);
            }

            params = new LayoutParams(
                    imageWidth,
                    LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.BELOW, titleTextView.getId());
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Both branches give 9 dp, so the message gap is the same in either orientation.
                params.topMargin = DpToPx.convert(9f, screenRate, context);
            } else {
                params.topMargin = DpToPx.convert(9f, screenRate, context);
            }

            messageTextView.setLayoutParams(params);
        }

        /**
         * Scales the bitmap so its longer side matches the box chosen by its shape, then resizes
         * the view to the scaled bitmap. Example: a 400 by 200 bitmap with maxWidth 532 px picks
         * 532; xScale is 1.33 and yScale 2.66, the smaller 1.33 wins, and the result is 532 by
         * 266. If there is no drawable, or it is not a BitmapDrawable, the view stays as it was.
         */
        private void scaleImage(ImageView imageView, int boundBoxInDp, int maxWidth, int maxHeight) {
            // The image drawable is tried first. After one scaling, later calls find the scaled
            // bitmap set below and scale from it rather than from the background.
            Drawable drawing = imageView.getDrawable();
            if(drawing == null){
                drawing = imageView.getBackground();
            }
            if(drawing == null) return;

            if(!(drawing instanceof BitmapDrawable)) return;

            Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();
            // Get current dimensions

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // The three cases cover every shape, so the initial 0 is always replaced before the
            // scale is computed.
            int boundBoxInDpActual = 0;
            if(width == height){
                // square
                boundBoxInDpActual = boundBoxInDp;
            } else if(width > height){
                // landscape
                boundBoxInDpActual = maxWidth;
            } else if(height > width){
                // portrait
                boundBoxInDpActual = maxHeight;
            }

            // Determine how much to scale: the dimension requiring less scaling is
            // closer to the its side. This way the image always stays inside the
            // bounding box AND either x/y axis touches it.
            float xScale = ((float) boundBoxInDpActual) / width;
            float yScale = ((float) boundBoxInDpActual) / height;
            float scale = (xScale <= yScale) ? xScale : yScale;

            // Create a matrix for the scaling and add the scaling data
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // Create a new bitmap and convert it to a format understood by the ImageView
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            BitmapDrawable result = new BitmapDrawable(getResources(), scaledBitmap);

            width = scaledBitmap.getWidth(); // re-use
            height = scaledBitmap.getHeight(); // re-use

            imageView.setImageDrawable(result);
            // Apply the scaled bitmap

            // Now change ImageView's dimensions to match the scaled image
            LayoutParams params = (LayoutParams) imageView.getLayoutParams();
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
        }

    }

    /**
     * Button block: action and close buttons with pressed-state backgrounds loaded from assets.
     * Ids start at 20000 in every instance and are used by the BELOW and RIGHT_OF rules.
     */
    private class ButtonLayout extends RelativeLayout {

        private Button closeButton = null;

        private Button actionButton = null;

        private int viewBase = 20000;

        public ButtonLayout(Context context) {
            super(context);

            // Below xhigh density the text shrinks further: 0.85 × 0.9 = 0.765, so 19 dip becomes
            // about 14.5 dip. At rate 1 it stays 19 dip.
            Float rate = AFImagePushView.this.screenRate;
            if (rate != 1f) {
                // ちょっとスケール調整。
                rate *= 0.9f;
            }

            // アクションボタン
            actionButton = new Button(context);
            actionButton.setId(this.viewBase++);

            // 閉じるボタン
            closeButton = new Button(context);
            closeButton.setId(this.viewBase++);

            // アクションボタン
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f * rate);
            actionButton.setTextColor(Color.WHITE);
            // The pressed state gets its own asset, and WILD_CARD matches every other state.
            // WILD_CARD must be added last because StateListDrawable uses the first matching
            // entry.
            StateListDrawable bg = new StateListDrawable();
            bg.addState(
                    new int[]{android.R.attr.state_pressed},
                    AFResourceUtil.getDrawableFromAsset(context, "fresca_push_btn_s.png")
            );
            bg.addState(
                    StateSet.WILD_CARD,
                    AFResourceUtil.getDrawableFromAsset(context, "fresca_push_btn_f.png")
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                actionButton.setBackground(bg);
            } else {
                actionButton.setBackgroundDrawable(bg);
            }
            addView(actionButton);

            // 閉じるボタン
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f * rate);
            closeButton.setTextColor(Color.WHITE);
            // A separate StateListDrawable is built because the close button's idle asset differs
            // from the action button's.
            bg = new StateListDrawable();
            bg.addState(
                    new int[]{android.R.attr.state_pressed},
                    AFResourceUtil.getDrawableFromAsset(context, "fresca_push_btn_s.png")
            );
            bg.addState(
                    StateSet.WILD_CARD,
                    AFResourceUtil.getDrawableFromAsset(context, "fresca_push_btn_d.png")
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(bg);
            } else {
                closeButton.setBackgroundDrawable(bg);
            }
            addView(closeButton);
        }

        /**
         * アクション用ボタンの文言を設定する。
         *
         * @param title アクション用ボタンの文言
         */
        public void setActionTitle(String title) {
            actionButton.setText(title);
        }

        /**
         * 閉じるボタンの文言を設定する。
         *
         * @param title 閉じるボタンの文言
         */
        public void setCloseTitle(String title) {
            closeButton.setText(title);
        }

        /**
         * アクション用ボタンのリスナを設定する。
         *
         * @param listener アクション用ボタンのリスナ
         */
        public void setActonOnClickListener(OnClickListener listener) {
            actionButton.setOnClickListener(listener);
        }

        /**
         * 閉じるボタンのリスナを設定する。
         *
         * @param listener 閉じるボタンのリスナ
         */
        public void setCloseOnClickListener(OnClickListener listener) {
            closeButton.setOnClickListener(listener);
        }

        /**
         * Both buttons are 185 by 41 dp scaled by screenRate. In portrait, the action button is
         * centered on top and the close button is centered below it with a 3 dp gap. In landscape,
         * the close button sits at the left with a 6 dp right margin, and the action button sits
         * RIGHT_OF it.
         */
        public void updateLayout(int orientation) {
            Context context = this.getContext();

            int width = DpToPx.convert(185f, screenRate, context);
            int height = DpToPx.convert(41f, screenRate, context);

            // アクションボタン
            LayoutParams params = new LayoutParams(width, height);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            actionButton.setLayoutParams(params);

            // 閉じるボタン
            params = new LayoutParams(width, height);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.BELOW, actionButton.getId());
                params.topMargin = DpToPx.convert(3f, screenRate, context);
            } else {
                params.rightMargin = DpToPx.convert(6f, screenRate, context);
            }

            closeButton.setLayoutParams(params);

            // In landscape the action params set above are replaced, because only here does the
            // action button need RIGHT_OF on the close button's id.
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                params = new LayoutParams(width, height);
                params.addRule(RelativeLayout.RIGHT_OF, closeButton.getId());
                params.rightMargin = DpToPx.convert(6f, screenRate, context);

                actionButton.setLayoutParams(params);
            }
        }

    }

}
