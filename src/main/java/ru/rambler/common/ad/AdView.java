/*
 * Shows one banner inside a frame: a vertical layout holding a countdown text line and an image, a
 * hand-drawn round close button pinned top-right, and a full-size white overlay that is added last
 * so it draws over both. An AdHandler must be set with setAdHandler before startLoad; results come
 * back through load or noData. load applies the banner's image, colours and timer, either at once
 * or hidden behind the overlay's fade-in and fade-out, and then reports the show to the handler.
 * The countdown rewrites the text line each second and hides the banner at zero, while image
 * clicks and the close button are passed on to the handler.
 */
package ru.rambler.common.ad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements AdContentObserver {

	private LinearLayout linearLayout;

	private TextView textView;

	private ScalableImageView imageView;

	private Button closeButton;

	/**
	 * Holds the text last written to the text line; hasCloseText reads it, so an empty or null
	 * text keeps the line hidden even when the close items are visible.
	 */
	private String currentCloseText;

	/**
	 * A non-null value also makes load cross-fade to new banners instead of swapping them at once.
	 */
	private Integer defaultImageResource; // Default image
	
	/**
	 * Not created by either constructor, because both pass false to init; startLoad,
	 * setAdFoxXmlUri, noData and the click and hide paths dereference it without a check.
	 */
	private AdHandler adHandler;

	private ContentScale contentScale;

	private boolean isFullscreen;

	private boolean isAnimationEnabled = true;

	private View overlay;

	/**
	 * Length in milliseconds of each half of the fade; load's fallback waits 2 * 500 + 100 = 1100
	 * ms, just past both halves.
	 */
	private final int ANIM_DELAY = 500;

	/**
	 * Selects which of the AdData images setBannerParameters shows.
	 */
	private int adItemIndex = 0;

	public AdView(Context context) {
		super(context);
		init(context, false, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(attrs);
		init(context, false, null);
	}

	/**
	 * Acts only on a real change: null to a resource, a resource to null, or one resource to a
	 * different one. Setting the same resource twice does nothing the second time, and clearing it
	 * to null leaves the image that is already shown.
	 */
	public void setDefaultImage(Integer defaultImage) {		
		if(defaultImage == null && defaultImageResource != null
		|| defaultImage != null && !defaultImage.equals(defaultImageResource)) {
			defaultImageResource = defaultImage;
			if (defaultImageResource != null)
			{
				showDefaultImage();
			}
		}
	}

	public Integer getDefaultImageResource() {
		return defaultImageResource;
	}
	
	/**
	 * Rejects null because most other methods use the handler without checking it.
	 */
	public void setAdHandler(AdHandler adHandler) {
		if(adHandler == null) {
			throw new NullPointerException("Parameter adHandler cannot be null");
		}
		this.adHandler = adHandler;
	}

	public AdHandler getAdHandler() {
		return adHandler;
	}
	
	public void setAdItemIndex(int adItemIndex) {
		this.adItemIndex = adItemIndex;
	}

	public int getAdItemIndex() {
		return adItemIndex;
	}

	public void recycleBitmaps() {
		if(adHandler != null) {
			adHandler.recycleBitmaps();
		}
	}
	
	public void setAdFoxXmlUri(String adFoxXmlUri) {
		adHandler.setAdFoxXmlUrl(adFoxXmlUri);
	}

	/**
	 * When startLoading returns false and the handler is already Loaded, its cached data is shown
	 * through load; any other state is treated as no data. When it returns true, nothing else
	 * happens here.
	 */
	public void startLoad() {
		if(!adHandler.startLoading(this)) {
			if(adHandler.getState() == AdHandler.State.Loaded) {
				load(adHandler.getData());
			}
			else {
				noData();
			}
		}
	}

	/**
	 * Applies the data without animation and without performOnShow, so the countdown is not posted
	 * and the handler is not told of a show.
	 */
	public void setData(int adItemIndex, AdData data) {
		this.adItemIndex = adItemIndex;
		setBannerParameters(data);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Also hides the close button and text line; throws when no default resource has been given.
	 */
	public void showDefaultImage() {
		if(defaultImageResource == null) throw new NullPointerException("Default image resource is not specified");
		setCloseItemsVisible(false);
		imageView.setImageResource(defaultImageResource);
	}

	private void parseAttributes(AttributeSet attrs) {
	}

	/**
	 * The order matters: textView and closeButton must exist before setCloseItemsVisible and
	 * setCloseText, and imageView must exist before setContentScale and setFullscreen. The overlay
	 * is added last so that it stacks above every other child.
	 */
	private void init(Context context, boolean createDefaultAdHandler, String adFoxXmlUrl) {
		adItemIndex = 0;

		if(createDefaultAdHandler) {
			adHandler = new AdHandler(context, null, false, false);
			setAdFoxXmlUri(adFoxXmlUrl);
		}

		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();	

		linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		textView = new TextView(context);
		textView.setTextColor(0xffeeeeee);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		int textViewPadding = getPixelValue(displayMetrics, 6);
		// The text has 6 dp padding on three sides and none at the bottom, so it sits directly
		// above the image.
		textView.setPadding(textViewPadding, textViewPadding, textViewPadding, 0);
		LinearLayout.LayoutParams textViewLayoutParams = newLinearLayoutParams(false, false);
		textView.setLayoutParams(textViewLayoutParams);
		linearLayout.addView(textView);

		imageView = new ScalableImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setAdjustViewBounds(true);
		imageView.setLayoutParams(newLinearLayoutParams(true, false));
		imageView.setOnClickListener(imageClick);
		linearLayout.addView(imageView);

		addView(linearLayout);

		// Draws a 40 dp square with a 4 dp top and right margin; its background is cleared so that
		// only CloseButton.onDraw paints it.
		closeButton = new CloseButton(context);
		setViewDrawable(closeButton, null);
		int side = getPixelValue(displayMetrics, 40);
		FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(side, side);
		int margin = getPixelValue(displayMetrics, 4);
		buttonLayoutParams.setMargins(0, margin, margin, 0);
		buttonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		closeButton.setLayoutParams(buttonLayoutParams);
		closeButton.setIncludeFontPadding(false);
		closeButton.setOnClickListener(closeButtonClick);		
		addView(closeButton);

		setCloseItemsVisible(false);
		setCloseText(null);

		setContentScale(ContentScale.CenterInside);
		setFullscreen(false);

		overlay = new View(context);
		overlay.setLayoutParams(newFrameLayoutParams(true, true));
		overlay.setVisibility(GONE);		
		setViewDrawable(overlay, new ColorDrawable(Color.WHITE));
		addView(overlay);		
	}

	public void setAnimationEnabled(boolean value) {
		isAnimationEnabled = value;
	}

	public boolean isAnimationEnabled() {
		return isAnimationEnabled;
	}

	private void setCloseText(String text) {
		currentCloseText = text;
		textView.setText(text);
		// The line is visible only when the close items are visible and the text is non-empty.
		textView.setVisibility(closeItemsVisible && hasCloseText() ? View.VISIBLE : View.GONE);
	}

	private boolean hasCloseText() {
		return currentCloseText != null && currentCloseText.length() > 0;
	}

	/**
	 * Takes effect only once this view has layout params; setLayoutParams calls it again for that
	 * reason. FIT_XY is chosen only for Fit with at least one dimension not wrap_content. Fit with
	 * both wrap_content, and CenterInside in all cases, give CENTER_INSIDE.
	 */
	public void setContentScale(ContentScale contentScale) {
		this.contentScale = contentScale;
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if(layoutParams != null) {
			ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
			if(contentScale != ContentScale.Fit) {
				scaleType = ImageView.ScaleType.CENTER_INSIDE;
			}
			else {
				if(layoutParams.width == android.view.ViewGroup.LayoutParams.WRAP_CONTENT
						&& layoutParams.height == android.view.ViewGroup.LayoutParams.WRAP_CONTENT) {
					scaleType = ImageView.ScaleType.CENTER_INSIDE;
				}
			}
			imageView.setScaleType(scaleType);
		}
	}

	public ContentScale getContentScale() {
		return contentScale;
	}

	/**
	 * Fullscreen turns adjustViewBounds off so the image can stretch; elsewhere it also forces the
	 * close items on and makes a click hide the banner.
	 */
	public void setFullscreen(boolean value) {
		isFullscreen = value;
		imageView.setAdjustViewBounds(!value);
	}

	public boolean isFullscreen() {
		return isFullscreen;
	}

	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if(params != null) {
			FrameLayout.LayoutParams layoutParams = newFrameLayoutParams(true, true);
			LinearLayout.LayoutParams linlp = newLinearLayoutParams(true, true);
			if(params.width == android.view.ViewGroup.LayoutParams.WRAP_CONTENT) {
				layoutParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
				linlp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;				
			}
			if(params.height == android.view.ViewGroup.LayoutParams.WRAP_CONTENT) {
				layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
				linlp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;				
			}
			linearLayout.setLayoutParams(layoutParams);
			imageView.setLayoutParams(linlp);
			setContentScale(this.contentScale);
		}
	}

	/**
	 * Appends the view under the image, at full width and with the given height in pixels.
	 */
	public void addBottomDelimiter(View view, int height) {
		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, height);
		view.setLayoutParams(params);
		linearLayout.addView(view);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	// # ADCONTENTOBSERVER ################################################
	@Override
	public void load(final AdData adData) {
		// Animates only when a default image is set, animation is enabled and the view is on
		// screen. In that case the overlay fades in and ImageAnimation swaps the banner and fades
		// it out. The delayed runnable is a fallback: normally the overlay is already GONE after
		// about 1000 ms, so it does nothing.
		if(defaultImageResource != null && isAnimationEnabled && isShown()) {
			ImageAnimation hideAnim = new ImageAnimation(true, adData);
			hideAnim.setDuration(ANIM_DELAY);
			hideAnim.setAnimationListener(hideAnim);
			overlay.setVisibility(View.VISIBLE);
			overlay.startAnimation(hideAnim);
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(overlay.getVisibility() == View.VISIBLE) {
						setBannerParameters(adData);						
						overlay.setVisibility(View.GONE);
						performOnShow();						
					}
				}
			}, 2* ANIM_DELAY + 100);
		}
		else {
			setBannerParameters(adData);
			performOnShow();
		}
	}	

	@Override
	public void noData() {
		adHandler.onNoData(this);
	}
	// ##################################################################

	private class CloseButton extends Button {

		/**
		 * For example, at density 2: side 80 px, stroke 6 px, indent 30 px, so each cross arm
		 * spans 20 px.
		 */
		private final float pxSide;
		private final int pxStrokeWidth;
		private final int pxInnerIndent;
		private final Paint paintStroke;
		private final Paint paintCross;
		private final Paint paintDefault;
		private final Paint paintPressed;

		public CloseButton(Context context) {
			super(context);

			Resources resources = context.getResources();
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();

			pxSide =  getPixelValue(displayMetrics, 40);
			pxStrokeWidth = getPixelValue(displayMetrics, 3);
			pxInnerIndent = 5 * pxStrokeWidth;

			paintStroke = new Paint();
			paintStroke.setColor(0xffffffff);
			paintStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

			paintCross = new Paint();
			paintCross.setColor(0xffffffff);
			paintCross.setFlags(Paint.ANTI_ALIAS_FLAG);
			paintCross.setStrokeWidth(pxStrokeWidth);

			paintDefault = new Paint();
			paintDefault.setColor(0xff000000);
			paintDefault.setFlags(Paint.ANTI_ALIAS_FLAG);

			paintPressed = new Paint();
			paintPressed.setColor(0xff555555);
			paintPressed.setFlags(Paint.ANTI_ALIAS_FLAG);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// super.onDraw is not called, so no button text or default background is drawn: a
			// white disc, then a fill disc one stroke width smaller, leaving a white ring, then
			// two diagonal strokes.
			Paint fillPaint = isPressed() ? paintPressed : paintDefault;
			int x = 0;
			int y = 0;
			float radius = pxSide / 2;
			canvas.drawCircle(x + radius, y + radius, radius, paintStroke);
			canvas.drawCircle(x + radius, y + radius, radius - pxStrokeWidth, fillPaint);
			canvas.drawLine(x + pxInnerIndent, y + pxInnerIndent, x + pxSide - pxInnerIndent, y + pxSide - pxInnerIndent, paintCross);
			canvas.drawLine(x + pxSide - pxInnerIndent, y + pxInnerIndent, x + pxInnerIndent, y + pxSide - pxInnerIndent, paintCross);
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			// Repaints so that the fill switches between the pressed and default colours when the
			// pressed state changes.
			invalidate();
		}
	}	

	public static enum ContentScale {
		CenterInside,
		Fit,
	}

	/**
	 * Non-null while a countdown exists. setBannerParameters only creates a countdown when this is
	 * null, so a new banner does not restart a running one; cancelTimer resets it.
	 */
	private TimerRunnable timerRunnable;

	private boolean closeItemsVisible;

	private final OnClickListener closeButtonClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			performBannerHide();
		}
	};

	private final OnClickListener imageClick = new AdView.OnClickListener() {

		@Override
		public void onClick(View v) {
			performBannerClick();
		}
	}; 

	private void setBannerParameters(AdData data) {
		// Throws if the handler's data has no image at adItemIndex, depending on AdData.getImage.
		imageView.setImageBitmap(data.getImage(adItemIndex));
		setViewDrawable(this, new ColorDrawable(data.backgroundColor));
		textView.setTextColor(data.textColor);

		// setText shows the starting value and decrements it at once; ticking only begins in
		// performOnShow.
		if(data.timeOut > 0 && timerRunnable == null) {
			TimerRunnable timerRunnable = new TimerRunnable(data.timeOut, data.timerText);
			timerRunnable.setText();
			this.timerRunnable = timerRunnable;
		}
		// The close button is shown for fullscreen banners or any banner with a timeout.
		setCloseItemsVisible(isFullscreen || data.timeOut > 0);
	}

	/**
	 * Posts the first countdown tick, due 1 s later, before telling the handler that the banner
	 * was shown.
	 */
	private void performOnShow() {
		if(timerRunnable != null) {
			timerRunnable.post();
		}
		adHandler.performBannerShow(this);
	}

	private void setCloseItemsVisible(boolean b) {
		closeItemsVisible = b;
		textView.setVisibility(b && hasCloseText() ? View.VISIBLE : View.GONE);
		closeButton.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only flags the timer and keeps the instance, so resumeTimer can continue from the current
	 * value.
	 */
	protected void stopTimer() {
		if(this.timerRunnable != null)
		{
			timerRunnable.stop();
		}
	}

	private void performBannerClick() {
		// Clicks are ignored until the handler holds data.
		if(hasData()) {
			onBannerClicked();			
			if(adHandler.performBannerClick(this)) {
			}			
		}
	}

	/**
	 * A fullscreen banner closes on click; a non-fullscreen one stays, but its countdown is
	 * dropped and its text line hidden.
	 */
	protected void onBannerClicked() {
		if(isFullscreen) {
			performBannerHide();
		}
		else {
			cancelTimer();			
			setCloseText(null);
		}
	}

	private void performBannerHide() {
		// The countdown is cancelled first so that no later tick can trigger a second hide.
		cancelTimer();
		adHandler.performBannerHide(this);
	}

	private boolean hasData() {
		return adHandler != null && adHandler.getData() != null;
	}

	private void cancelTimer() {
		if(timerRunnable != null) {
			// The field is cleared before stop so that the next setBannerParameters can create a
			// fresh countdown.
			TimerRunnable timerRunnable = this.timerRunnable;
			this.timerRunnable = null;
			timerRunnable.stop();
		}
	}

	class TimerRunnable implements Runnable {

		private int value;
		private final String text;
		private boolean isCanceled;

		public TimerRunnable(int timeOut, String timerText) {
			this.value = timeOut;
			this.text = (timerText != null) ? timerText : ""; 
		}

		/**
		 * Runs once per second on the view's handler; a cancelled instance only stops at its next
		 * tick, as stop does not call removeCallbacks.
		 */
		public void run() {
			if(isCanceled) return;
			// Trace for timeOut 3: setBannerParameters shows 3 and leaves 2; the ticks at 1 s and
			// 2 s show 2 and 1; the tick at 3 s finds 0, shows 0 and hides the banner.
			if(value > 0) {
				setText();
				post();
			}
			else {
				setText();
				performBannerHide();
			}
		}

		private void post() {
			// Removing first keeps at most one tick of this instance pending.
			removeCallbacks(this);
			postDelayed(this, 1000);
		}

		public void setText() {			
			setCloseText(this.text + " "+ this.value + "...");
			this.value--;
		}

		public void stop() {
			this.isCanceled = true;			
		}

		/**
		 * Clears the flag and schedules a new tick; post drops any tick still pending, so resuming
		 * never doubles the rate.
		 */
		public void resume() {
			this.isCanceled = false;
			post();
		}
	}

	/**
	 * Returns false when there is no countdown to resume.
	 */
	protected boolean resumeTimer() {
		if(this.timerRunnable != null)
		{
			timerRunnable.resume();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * With isHide true, the overlay goes from transparent to opaque and covers the banner; with
	 * false, it goes from opaque back to transparent. Each instance listens to itself.
	 */
	class ImageAnimation extends AlphaAnimation implements Animation.AnimationListener {

		private boolean isHide;
		private AdData data;

		public ImageAnimation(boolean isHide, AdData data) {
			super(isHide ? 0.0f : 1.0f, isHide ? 1.0f : 0.0f);
			this.isHide = isHide;
			this.data = data;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			overlay.clearAnimation();
			// The banner is swapped while the overlay is fully opaque, so the change is not
			// visible; the reveal half then fades the overlay out.
			if(isHide) {
				setBannerParameters(data);
				adHandler.onOverlayViewShown(AdView.this);
				ImageAnimation showAnim = new ImageAnimation(false, data);
				showAnim.setDuration(ANIM_DELAY);
				showAnim.setAnimationListener(showAnim);
				overlay.startAnimation(showAnim);				
			}
			else {
				// Hiding the overlay here is also what makes load's delayed fallback skip its
				// work.
				overlay.setVisibility(GONE);
				performOnShow();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}		
	}

	private int getPixelValue(DisplayMetrics displayMetrics, int value) {
		// Converts dp to px and truncates; 40 dp at density 1.5 gives 60 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics);
	}

	private LinearLayout.LayoutParams newLinearLayoutParams(boolean fillWidth, boolean fillHeight) {
		return new LinearLayout.LayoutParams(fillWidth ? 
				android.view.ViewGroup.LayoutParams.FILL_PARENT : 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, fillHeight ? 
							android.view.ViewGroup.LayoutParams.FILL_PARENT : 
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private FrameLayout.LayoutParams newFrameLayoutParams(boolean fillWidth, boolean fillHeight) {
		return new FrameLayout.LayoutParams(fillWidth ? 
				android.view.ViewGroup.LayoutParams.FILL_PARENT : 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, fillHeight ? 
							android.view.ViewGroup.LayoutParams.FILL_PARENT : 
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@SuppressWarnings("deprecation")
	public static void setViewDrawable(View view, Drawable drawable) {
		// Passing null removes the background.
		view.setBackgroundDrawable(drawable);
	}	
}
