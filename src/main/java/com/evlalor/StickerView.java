/*
 * Shows a base picture placed by an image matrix, with an optional frame view and a stack of
 * movable stickers drawn over it, each sticker placed by its own Matrix. In onTouchEvent, a down
 * event picks the topmost sticker under the finger and snapshots its matrix, or the image matrix
 * when no sticker is hit. Later moves rebuild that matrix from the snapshot to drag, pinch-scale
 * and rotate it. When a finger lifts, the sticker list or the image matrix goes to the registered
 * save listener, and size changes rescale both from a viewport width kept in preferences.
 * setFrameworkAppsActivityAds must run first, because it creates the gesture detector and
 * ImageData that touch and sizing use. Until it runs, the sizing, reset and loading paths return
 * early.
 */
package com.evlalor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;

import com.brisavel.elevationimageview.R;
import com.brisavel.frameworkapps.Update;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.ConfigurationManager;
import com.brisavel.imageviewmask.MaskImageView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StickerView extends SubsamplingScaleImageView {
	/**
	 * Starting values for the icon radii, which this class only stores and returns through their
	 * getters and setters.
	 */
	public static final float DEFAULT_ICON_RADIUS = 30;
	public static final float DEFAULT_ICON_EXTRA_RADIUS = 10f;
	/**
	 * Preference keys: the viewport key holds the view width last recorded by updateViewPort, and
	 * the count key tells loadStickers how many stickers to restore.
	 */
	public static final String VIEWPORT_PREFERENCE_KEY = "viewport";
	public static final String STICKER_COUNT_KEY = "sticker_count";
	private static final String TAG = "StickerView";
	/**
	 * mBitmapPaint is passed to every sticker draw; all three paints get antialiasing and their
	 * colours or stroke widths in setFrameworkAppsActivityAds.
	 */
	private final Paint mBitmapPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Paint mBorderPaint2 = new Paint();
	/**
	 * Layout bounds from the last onLayout pass that reported a change.
	 */
	private final RectF mStickerRect = new RectF();
	/**
	 * Scratch matrix that transformSticker clears and reuses on each call.
	 */
	private final Matrix mSizeMatrix = new Matrix();
	/**
	 * Snapshot taken at the start of a gesture; every move rebuilds mMoveMatrix from it, so the
	 * change is measured from the gesture start rather than added step by step.
	 */
	private final Matrix mDownMatrix = new Matrix();
	private final Matrix mMoveMatrix = new Matrix();
	/**
	 * Down position of the first finger, or the two-finger midpoint once a second finger lands;
	 * findHandlingSticker hit-tests at this point.
	 */
	private float mDownX;
	private float mDownY;
	private float mIconRadius = DEFAULT_ICON_RADIUS;
	private float mIconExtraRadius = DEFAULT_ICON_EXTRA_RADIUS;
	/**
	 * Finger spacing and angle at the second finger's down; later moves divide by or subtract
	 * these to get the scale factor and turn.
	 */
	private float mOldDistance = 1f;
	private float mOldRotation = 0;
	/**
	 * Pivot for scaling and rotation during a two-finger gesture.
	 */
	private PointF mMidPoint;
	private ActionMode mCurrentMode = ActionMode.NONE;
	/**
	 * Sticker the current gesture acts on; when null, gestures move the base image matrix instead.
	 */
	private Sticker mHandlingSticker;
	/**
	 * Draw order: later entries paint over earlier ones, and hit testing scans from the end, so
	 * the last entry is both drawn on top and picked first.
	 */
	private final List<Sticker> mStickers = new ArrayList<>();
	/**
	 * Created in setFrameworkAppsActivityAds; onTouchEvent calls it on every event, so that setter
	 * must run before any touch arrives.
	 */
	GestureDetectorCompat mDetector;
	private FrameworkAppsActivityAds frameworkAppsActivityAds;
	private ImageView frameImageView;
	public ImageData imageData;
	/**
	 * All four flags default to true; showStickers and showFrame are read in onDraw, touchEnabled
	 * and rotationEnabled in onTouchEvent.
	 */
	private boolean showStickers = true;
	private boolean showFrame = true;
	private boolean touchEnabled = true;
	private boolean rotationEnabled = true;
	OnSaveImageMatrixListener onSaveImageMatrixListener = null;
	OnSaveStickersListener onSaveStickersListener = null;

	public StickerView(Context context) {
		this(context, null);
	}

	public StickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Straight-line distance between two points, computed in double precision.
	 */
	private float calculateDistance(float x1, float y1, float x2, float y2) {
		double x = x1 - x2;
		double y = y1 - y2;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Spacing between pointers 0 and 1; the event must carry at least two pointers, which holds at
	 * the second-finger down and during two-finger moves.
	 */
	private float calculateDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Mapped centre of the handling sticker; mHandlingSticker must be non-null here.
	 */
	private PointF calculateMidPoint() {
		return mHandlingSticker.getMappedCenterPoint();
	}

	private PointF calculateMidPoint(MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		return new PointF(x, y);
	}

	/**
	 * Angle in degrees of the vector from point 2 to point 1, in the range -180 to 180; for
	 * example (0,1) against (0,0) gives atan2(1,0), which is 90.
	 */
	private float calculateRotation(float x1, float y1, float x2, float y2) {
		return (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
	}

	/**
	 * Same angle for pointer 1 to pointer 0; only the difference between two such angles is used,
	 * so the reference direction cancels out.
	 */
	private float calculateRotation(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.toDegrees(Math.atan2(y, x));
	}

	/**
	 * Scales by densityDpi over 720, so a 480 dpi screen gives a factor of 0.667 and 30 becomes
	 * 20.
	 */
	public static double convertDpToPixel(double dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double dpi = metrics.densityDpi;
		double referenceDpi = 720;
		double densityfactor = dpi / referenceDpi;

		return dp * densityfactor;
	}

	/**
	 * Scales by screen width in pixels over 720, so on a 1080-pixel-wide screen the 9 used for the
	 * black border stroke becomes 13.5.
	 */
	public static double convertPixelsToDp(float px, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double widthPixels = metrics.widthPixels;
		double referenceWidth = 720;
		double widthFactor = widthPixels / referenceWidth;

		return px * widthFactor;
	}

	/**
	 * Asks for confirmation first; only the positive button removes the sticker, releases it,
	 * clears the handling sticker, redraws and saves the list.
	 */
	private void deleteSticker(final Sticker sticker) {
		AlertDialog.Builder b = new AlertDialog.Builder(frameworkAppsActivityAds);
		b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mStickers.remove(sticker);
				sticker.release();
				mHandlingSticker = null;
				invalidate();
				saveStickers();
			}
		});

		b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		b.setTitle(android.R.string.dialog_alert_title);
		b.setMessage(R.string.delete_message);
		AlertDialog dialog = b.create();
		// The dialog is shown only while the activity is not finishing; otherwise no prompt
		// appears and the sticker is kept.
		if (!frameworkAppsActivityAds.isFinishing()) {
			dialog.show();
			// Dialog buttons exist only after show, so the caps change must follow it.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
		}
	}


	/**
	 * Scans from the last entry down so that, where stickers overlap, the one drawn on top wins;
	 * it reads mDownX and mDownY, so callers set those first, and it returns null when nothing is
	 * hit.
	 */
	private Sticker findHandlingSticker() {
		for (int i = mStickers.size() - 1; i >= 0; i--) {
			if (isInStickerArea(mStickers.get(i), mDownX, mDownY)) {
				Log.d(TAG, "findHandlingSticker: " + i);
				return mStickers.get(i);
			}
		}
		return null;
	}

	/**
	 * Feeds the test the corner pairs in the order first, second, fourth, third, since the
	 * ray-cast test needs consecutive vertices to be joined by an edge of the quad.
	 */
	private boolean isInStickerArea(Sticker sticker, float downX, float downY) {
		float[] pt = sticker.getMappedBoundPoints();
		float[] x = new float[5];
		float[] y = new float[5];
		int i = 0;
		x[i] = pt[0]; y[i] = pt[1]; ++i;
		x[i] = pt[2]; y[i] = pt[3]; ++i;
		x[i] = pt[6]; y[i] = pt[7]; ++i;
		x[i] = pt[4]; y[i] = pt[5];
		return pnpoly(4, x, y, downX, downY);
	}

	/**
	 * Bounds of the view in screen coordinates; it returns null when the view is null or when the
	 * location lookup throws.
	 */
	private Rect locateViewRect(View view) {
		int[] l = new int[2];
		if (view == null) return null;
		try {
			view.getLocationOnScreen(l);
		} catch (Exception e) {
			return null;
		}
		Rect rect = new Rect();
		rect.left = l[0];
		rect.top = l[1];
		rect.right = rect.left + view.getWidth();
		rect.bottom = rect.top + view.getHeight();
		return rect;
	}

	// Point-in-polygon test (ray casting)
	private boolean pnpoly(int nvert, float[] vertx, float[] verty, float testx, float testy) {
		// A horizontal ray runs right from the test point; c flips on each edge the ray crosses,
		// so an odd count means inside. An edge counts only if it straddles testy, which also
		// keeps the divisor non-zero. For the square (0,0),(10,0),(10,10),(0,10) and the point
		// (5,5), only the right edge is crossed, at x 10, so the result is true.
		int i, j;
		boolean c = false;
		for (i = 0, j = nvert-1; i < nvert; j = i++) {
			if ( ((verty[i]>testy) != (verty[j]>testy)) && (testx < (vertx[j]-vertx[i]) * (testy-verty[i]) / (verty[j]-verty[i]) + vertx[i]))
				c = !c;
		}
		return c;
	}

	/**
	 * Replaces the sticker's matrix with a plain translation that centres its unscaled size in the
	 * view; a null sticker is logged and skipped.
	 */
	private void transformSticker(Sticker sticker) {
		if (sticker == null) {
			Log.e(TAG, "transformSticker: the bitmapSticker is null or the bitmapSticker bitmap is null");
			return;
		}
		if (mSizeMatrix != null) {
            mSizeMatrix.reset();
        }
		int width = getWidth();
		int height = getHeight();
		float dx = (width - sticker.getWidth()) / 2;
		float dy = (height - sticker.getHeight()) / 2;
		mSizeMatrix.postTranslate(dx, dy);
		sticker.getMatrix().reset();
		sticker.getMatrix().set(mSizeMatrix);
		invalidate();
	}

	/**
	 * Maps a sticker placed for an old square-ish viewport onto the new size. It moves the old
	 * centre to the origin, scales by the width ratio, then moves the point to the new centre.
	 * Height does not affect the scale, and matching sizes leave the matrix untouched.
	 */
	public static void updateViewPort(int width, int height, int viewportWidth, int viewportHeight, Sticker sticker) {
		if (width == viewportWidth && height == viewportHeight) {
			return;
		}

		Matrix m = sticker.getMatrix();

		// For example, a viewport of 720 and a width of 1080 give a scale of 1.5, so the old
		// centre (360,360) lands on (540,540).
		float scale = (float)width / viewportWidth;
		m.postTranslate(- viewportWidth / 2.0f, - viewportHeight / 2.0f);
		m.postScale(scale, scale);
		m.postTranslate((float)width / 2.0f, (float)height / 2.0f);

		sticker.setMatrix(m);
	}

	/**
	 * Text drawables become TextDrawableSticker and anything else becomes DrawableSticker; the new
	 * sticker is appended on top and becomes the handling sticker.
	 */
	public Sticker addSticker(Drawable d) {
		Matrix initMatrix = new Matrix();
		Sticker s;
		if (d instanceof TextDrawable) {
			s = new TextDrawableSticker((TextDrawable)d, initMatrix);
		} else {
			s = new DrawableSticker(d, initMatrix);
		}

		// The offset centres a quarter-size box; for text, the preScale below shrinks the content
		// by that quarter before the translation applies. With a view 1080 wide and text 800 wide,
		// dx is 440 and the text spans 440 to 640.
		float dx = (getWidth() - s.getWidth() / 4.0f) / 2;
		float dy = (getHeight() - s.getHeight() / 4.0f) / 2;
		s.getMatrix().postTranslate(dx, dy);

		if (d instanceof TextDrawable) {
			Matrix m = s.getMatrix();
			m.preScale(0.25f, 0.25f);
			s.setMatrix(m);
		}

		mHandlingSticker = s;
		mStickers.add(s);
		invalidate();

		return s;
	}

	/**
	 * Bitmap stickers stay at full size and are centred in the view.
	 */
	public void addSticker(final Bitmap bitmap) {
		Matrix initMatrix = new Matrix();
		Sticker s = new BitmapSticker(bitmap, initMatrix);

		float dx = (getWidth() - s.getWidth()) / 2;
		float dy = (getHeight() - s.getHeight()) / 2;
		s.getMatrix().postTranslate(dx, dy);
		mHandlingSticker = s;
		mStickers.add(s);
		invalidate();
	}

	/**
	 * Keeps whatever matrix the sticker already carries and makes it the handling sticker.
	 */
	public void addSticker(Sticker s) {
		mStickers.add(s);
		mHandlingSticker = s;
		invalidate();
	}

	/**
	 * Rotation is read as atan2(skewY, scaleX), which for a rotate-and-uniform-scale matrix is the
	 * turn angle regardless of scale. The view centre is the pivot, and the result is stored
	 * through the image-matrix listener.
	 */
	public void alignRotation() {
		Matrix m = getImageMatrix();

		float m_values [] = new float[9];
		m.getValues(m_values);

		float rAngle = (float) Math.toDegrees(Math.atan2(m_values[Matrix.MSKEW_Y], m_values[Matrix.MSCALE_X]));
		float rRel;
		Log.d("rAngle: ", String.valueOf(rAngle));

		// snap the rotation to the nearest multiple of 90 degrees
		if ((rAngle >= -45) && (rAngle <= 45)) {
			rRel = 0 - rAngle;
		} else if ((rAngle > 45) && (rAngle <= 135)) {
			rRel = 90 - rAngle;
		} else if ((rAngle > 135) || (rAngle <= -135)) {
			rRel = 180 - rAngle;
		} else {
			rRel = 270 - rAngle;
		}
		// For example, 100 degrees gives rRel -10 and ends at 90, while -100 falls to the last
		// branch and gets 370, a net turn to -90.
		m.postRotate(rRel, getWidth() / 2.0f, getHeight() / 2.0f);

		setScaleType(ImageView.ScaleType.MATRIX);
		setImageMatrix(m);
		saveImageMatrix(m);
		postInvalidate();
	}

	/**
	 * Rebuilds the image matrix with the same scale and turn but centred. The Drawable must be a
	 * BitmapDrawable, and the centring uses the width for both axes, inside a width-by-width
	 * square from the top-left.
	 */
	public void center() {

		Matrix m = getImageMatrix();

		Bitmap bm = ((BitmapDrawable)getDrawable()).getBitmap();
		float bmWidth = bm.getWidth();
		float bmHeight = bm.getHeight();
		float vwidth = getWidth();

		float m_values [] = new float[9];
		m.getValues(m_values);

		float xScale = m_values[Matrix.MSCALE_X];
		float ySkew = m_values[Matrix.MSKEW_Y];
		// The length of the first column gives the scale whatever the turn: scale 2 rotated by 90
		// has scaleX 0 and skewY 2, which still yields 2.
		float scale = (float) Math.sqrt(xScale * xScale + ySkew * ySkew);

		// MSKEW_X holds minus the sine, so this angle is the negated turn; rotating by -rAngle
		// restores it, rounded to whole degrees.
		double angle = Math.atan2(m_values[Matrix.MSKEW_X], m_values[Matrix.MSCALE_X]);
		float rAngle = Math.round(angle * (180 / Math.PI));


		setScaleType(ImageView.ScaleType.MATRIX);

		Matrix m1 = new Matrix();

		m1.postScale(scale, scale);
		m1.postTranslate((vwidth - bmWidth * scale) / 2, (vwidth - bmHeight * scale)  / 2);
		m1.postRotate(- rAngle, vwidth / 2, vwidth / 2);

		setImageMatrix(m1);
		saveImageMatrix(m1);
		postInvalidate();
	}

	/**
	 * Same rebuild as center, applied to the sticker's matrix; no listener is called here.
	 */
	public void centerSticker(Sticker sticker) {
		Matrix m = sticker.getMatrix();
		float bmWidth = sticker.getWidth();
		float bmHeight = sticker.getHeight();
		float vwidth = getWidth();

		float m_values [] = new float[9];
		m.getValues(m_values);

		float xScale = m_values[Matrix.MSCALE_X];
		float ySkew = m_values[Matrix.MSKEW_Y];
		float scale = (float) Math.sqrt(xScale * xScale + ySkew * ySkew);

		double angle = Math.atan2(m_values[Matrix.MSKEW_X], m_values[Matrix.MSCALE_X]);
		float rAngle = Math.round(angle * (180 / Math.PI));

		Matrix m1 = new Matrix();

		m1.postScale(scale, scale);
		m1.postTranslate((vwidth - bmWidth * scale) / 2, (vwidth - bmHeight * scale)  / 2);
		m1.postRotate(- rAngle, vwidth / 2, vwidth / 2);

		sticker.setMatrix(m1);
		postInvalidate();
	}

	/**
	 * Clears the handling sticker, then renders the whole view at its current size, with base
	 * image, frame and visible stickers, into a new ARGB_8888 bitmap that the caller owns.
	 */
	public Bitmap createBitmap() {
		mHandlingSticker = null;
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		this.draw(canvas);
		return bitmap;
	}

	public float getIconExtraRadius() {
		return mIconExtraRadius;
	}

	public float getIconRadius() {
		return mIconRadius;
	}

	public boolean getShowFrame() {
		return showFrame;
	}

	public boolean getShowStickers() {
		return showStickers;
	}

	/**
	 * A null sticker yields eight zeros instead of its mapped corners.
	 */
	public float[] getStickerPoints(Sticker sticker) {
		if (sticker == null) {
			return new float[8];
		}
		return sticker.getMappedBoundPoints();
	}


	public void init(Matrix stickerMatrix) {
		reset(stickerMatrix);
	}

	/**
	 * Each saved slot gets an empty text sticker, which then loads its own data using its position
	 * in mStickers after being appended; with an empty list, three saved stickers read slots 0, 1
	 * and 2.
	 */
	public void loadStickers() {
		if (!(frameworkAppsActivityAds instanceof FrameworkAppsActivityAds)) {
			return;
		}
		SharedPreferences sp = getContext().getSharedPreferences(frameworkAppsActivityAds.getAppNamePrefs(), 0);
		int total = sp.getInt(STICKER_COUNT_KEY, 0);

		for (int i = 0; i < total; i++) {
			EditTextDialog.TextData textData = new EditTextDialog.TextData();
			Sticker sticker = addSticker(new TextDrawable(frameworkAppsActivityAds, textData));
			sticker.load(getContext(), frameworkAppsActivityAds.getAppNamePrefs(), mStickers.indexOf(sticker));
		}
	}

	/**
	 * Paint order is base image, then frame, then stickers in list order; hidden stickers, such as
	 * one being edited in the text dialog, are skipped.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showFrame && frameImageView != null) {
			frameImageView.draw(canvas);
		}

		if (!showStickers) {
			return;
		}
		for (int i = 0; i < mStickers.size(); i++) {
			Sticker sticker = mStickers.get(i);
			if (sticker != null && !sticker.isHide()) {
				sticker.draw(canvas, mBitmapPaint);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			mStickerRect.left = left;
			mStickerRect.top = top;
			mStickerRect.right = right;
			mStickerRect.bottom = bottom;
		}
	}

	/**
	 * The instance updateViewPort refits the image matrix and returns the previous viewport width.
	 * When both new dimensions equal it, stickers need no change; otherwise they are rescaled and
	 * saved on a later UI-thread pass through post.
	 */
	@Override
	protected void onSizeChanged(final int width, final int height, final int oldW, final int oldH) {
		super.onSizeChanged(width, height, oldW, oldH);
		if (!(frameworkAppsActivityAds instanceof FrameworkAppsActivityAds)) {
			return;
		}
		final int viewport = updateViewPort(width, height, this);
		if (width == viewport && height == viewport) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "onSizeChanged: ");
				// update stickers positions
				for (int i = 0; i < mStickers.size(); i++) {
					Sticker sticker = mStickers.get(i);
					if (sticker != null) {
						updateViewPort(width, height, viewport, viewport, sticker);
					}
				}
				saveStickers();
			}
		});
	}

	/**
	 * The gesture detector sees every event first so that taps reach ClickGestureListener. When
	 * touch is disabled, the parent handles the event, and only if the parent declines does the
	 * sticker handling below still run.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
		if (!touchEnabled && super.onTouchEvent(event)) {
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// A first finger starts a drag of the sticker under it, raises that sticker to the top
			// and snapshots its matrix, or the image matrix when none is hit.
			case MotionEvent.ACTION_DOWN:
				mCurrentMode = ActionMode.DRAG;
				mDownX = event.getX();
				mDownY = event.getY();
				mHandlingSticker = findHandlingSticker();
				toFront(mHandlingSticker);
				if (mHandlingSticker != null) {
					mDownMatrix.set(mHandlingSticker.getMatrix());
				} else {
					mDownMatrix.set(getImageMatrix());
				}
				invalidate();
				break;
			// A second finger switches to pinch mode. Spacing, angle and midpoint are recorded,
			// and the hit test is redone at the midpoint, so the gesture may move to a different
			// sticker.
			case MotionEvent.ACTION_POINTER_DOWN:
				mOldDistance = calculateDistance(event);
				mOldRotation = calculateRotation(event);
				mMidPoint = calculateMidPoint(event);
				mDownX = mMidPoint.x;
				mDownY = mMidPoint.y;
				mHandlingSticker = findHandlingSticker();
				toFront(mHandlingSticker);
				if (mHandlingSticker != null) {
					mDownMatrix.set(mHandlingSticker.getMatrix());
				} else {
					mDownMatrix.set(getImageMatrix());
				}
				mCurrentMode = ActionMode.ZOOM_WITH_TWO_FINGER;
				break;
			case MotionEvent.ACTION_MOVE:
				switch (mCurrentMode) {
					case NONE:
						break;
					case DRAG:  // translate the Sticker
						// The translation is the distance from the down point: down at (100,100)
						// and now at (130,90) gives (30,-10) applied to the snapshot.
						mMoveMatrix.set(mDownMatrix);
						mMoveMatrix.postTranslate(event.getX() - mDownX, event.getY() - mDownY);
						if (mHandlingSticker != null) {
							mHandlingSticker.getMatrix().set(mMoveMatrix);
						} else {
							setImageMatrix(mMoveMatrix);
						}
						break;
					// The snapshot is moved by the midpoint's travel, then scaled by the spacing
					// ratio and turned by the angle change around the original midpoint. Fingers
					// 200 apart at down and 300 apart now give a scale of 1.5.
					case ZOOM_WITH_TWO_FINGER: {
						float newDistance = calculateDistance(event);
						float newRotation = calculateRotation(event);

						PointF midPointMoved = calculateMidPoint(event);
						mMoveMatrix.set(mDownMatrix);
						mMoveMatrix.postTranslate(midPointMoved.x - mDownX, midPointMoved.y - mDownY);
						mMoveMatrix.postScale(newDistance / mOldDistance, newDistance / mOldDistance, mMidPoint.x, mMidPoint.y);  // scale sticker
						if (rotationEnabled) {
							mMoveMatrix.postRotate(newRotation - mOldRotation, mMidPoint.x, mMidPoint.y);
						}
						if (mHandlingSticker != null) {
							mHandlingSticker.getMatrix().set(mMoveMatrix);
						} else {
							setImageMatrix(mMoveMatrix);
						}
						break;
					}
					// Single-finger variant that measures distance and angle from mMidPoint to the
					// finger instead of between two fingers.
					case ZOOM_WITH_ICON: {
						float newDistance = calculateDistance(mMidPoint.x, mMidPoint.y, event.getX(), event.getY());
						float newRotation = calculateRotation(mMidPoint.x, mMidPoint.y, event.getX(), event.getY());
						mMoveMatrix.set(mDownMatrix);
						mMoveMatrix.postScale(newDistance / mOldDistance, newDistance / mOldDistance, mMidPoint.x, mMidPoint.y);
						if (rotationEnabled) {
							mMoveMatrix.postRotate(newRotation - mOldRotation, mMidPoint.x, mMidPoint.y);
						}
						if (mHandlingSticker != null) {
							mHandlingSticker.getMatrix().set(mMoveMatrix);
						} else {
							setImageMatrix(mMoveMatrix);
						}
						break;
					}
					case DELETE:
						break;
				}
				invalidate();
				break;
			// A delete gesture opens the confirmation dialog; then the mode resets and whichever
			// matrix the gesture changed is handed to its save listener.
			case MotionEvent.ACTION_UP:
				if (mCurrentMode == ActionMode.DELETE) {
					deleteSticker(mHandlingSticker);
				}
				mCurrentMode = ActionMode.NONE;
				if (mHandlingSticker != null) {
					saveStickers();
				} else {
					saveImageMatrix(getImageMatrix());
				}
				break;
			// Lifting one of two fingers ends the gesture, so the remaining finger moves nothing
			// until a new down.
			case MotionEvent.ACTION_POINTER_UP:
				mCurrentMode = ActionMode.NONE;
				if (mHandlingSticker != null) {
					saveStickers();
				} else {
					saveImageMatrix(getImageMatrix());
				}
				break;
		}

		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Each sticker is released before the list is cleared, and the now-empty list is passed to the
	 * save listener.
	 */
	public void removeStickers() {
		for (int i = 0; i < mStickers.size(); i++) {
			mStickers.get(i).release();
		}
		mStickers.clear();
		saveStickers();
		invalidate();
	}

	/**
	 * Returns early until setFrameworkAppsActivityAds has run, since instanceof is false for null.
	 * A null bitmap falls back to FIT_CENTER without saving a matrix.
	 */
	public void reset(Bitmap bitmap, TypeFit typeFit) {
		if (!(frameworkAppsActivityAds instanceof FrameworkAppsActivityAds)) {
			return;
		}
		if (bitmap == null) {
			reset((Matrix) null);
			return;
		}

		// FRAME lets setFrameMatrix place the image, then re-applies the resulting matrix so it is
		// saved.
		if (typeFit == TypeFit.FRAME) {
			setFrameMatrix(imageData.getFrameRect(), getWidth(), getMaskRect(), getAdjustBorder(), getAdjustShadow(), bitmap.getWidth(), bitmap.getHeight());
			reset(getImageMatrix());
		} else if (typeFit == TypeFit.CIRCLE) {
			int w = getWidth();
			int h = getHeight();
			int diameter = Math.min(w, h);

			// CIRCLE pads the mask by the full border width and the shadow on every side.
			int adjustBorder = (int)(isBorder ? MaskImageView.BORDER_WIDTH * scaleBorder : 0);
			int adjustShadow = (int)(isShadow ? MaskImageView.SHADOW_LEVEL * scaleBorder : 0);

			int maskLeft = (int)maskRect.left;
			int maskTop = (int)maskRect.top;
			int maskWidth = (int)maskRect.width();
			int maskHeight = (int)maskRect.height();

			maskLeft -= adjustBorder + adjustShadow;
			maskTop -= adjustBorder + adjustShadow;
			maskWidth += 2 * (adjustBorder + adjustShadow);
			maskHeight += 2 * (adjustBorder + adjustShadow);
			// An empty mask, or one covering the whole bitmap, is replaced by the bitmap's own
			// size.
			if (maskRect.isEmpty() || (maskRect.left == 0 && maskRect.top == 0 && maskRect.right == bitmap.getWidth() - 1 && maskRect.bottom == bitmap.getHeight() - 1)) {
				maskWidth = bitmap.getWidth();
				maskHeight = bitmap.getHeight();
			}

			// Fits the diagonal into the smaller view side, so the whole rectangle sits inside a
			// circle of that diameter. A 300 by 400 mask in a 1000 by 800 view has a diagonal of
			// 500, giving a scale of 1.6, a 480 by 640 image and offsets of 260 and 80.
			float s1 = (float) Math.sqrt(maskWidth * maskWidth + maskHeight * maskHeight);
			float s = (float) diameter / s1;

			Matrix matrix = new Matrix();
			matrix.postTranslate(- maskLeft, - maskTop);
			matrix.postScale(s, s);
			matrix.postTranslate((w - maskWidth * s) / 2, (h - maskHeight * s) / 2);

			reset(matrix);
		} else {
			int w = getWidth();
			int h = getHeight();

			// The remaining fit, used for SQUARE, pads by only half the border width.
			int adjustBorder = (int)(isBorder ? MaskImageView.BORDER_WIDTH * scaleBorder / 2: 0);
			int adjustShadow = (int)(isShadow ? MaskImageView.SHADOW_LEVEL * scaleBorder : 0);

			int maskLeft = (int)maskRect.left;
			int maskTop = (int)maskRect.top;
			int maskWidth = (int)maskRect.width();
			int maskHeight = (int)maskRect.height();

			maskLeft -= adjustBorder + adjustShadow;
			maskTop -= adjustBorder + adjustShadow;
			maskWidth += 2 * (adjustBorder + adjustShadow);
			maskHeight += 2 * (adjustBorder + adjustShadow);
			if (maskRect.isEmpty() || (maskRect.left == 0 && maskRect.top == 0 && maskRect.right == bitmap.getWidth() - 1 && maskRect.bottom == bitmap.getHeight() - 1)) {
				maskWidth = bitmap.getWidth();
				maskHeight = bitmap.getHeight();
			}

			// The smaller of the two ratios keeps the mask inside the view: 500 by 250 in 1000 by
			// 1000 gives 2, a 1000 by 500 image and a vertical offset of 250.
			float sx = (float) w / maskWidth;
			float sy = (float) h / maskHeight;
			float s = sx < sy ? sx : sy;

			Matrix matrix = new Matrix();
			matrix.postTranslate(- maskLeft, - maskTop);
			matrix.postScale(s, s);
			matrix.postTranslate((w - maskWidth * s) / 2, (h - maskHeight * s) / 2);

			reset(matrix);
		}
	}

	/**
	 * A non-null matrix switches to MATRIX scaling and is also reported to the image-matrix
	 * listener.
	 */
	public void reset(Matrix matrix) {

		if (matrix == null) {
			setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			setScaleType(ImageView.ScaleType.MATRIX);
			setImageMatrix(matrix);
			saveImageMatrix(matrix);
		}
	}

	/**
	 * Refits the current image, which must be a BitmapDrawable.
	 */
	public void reset(TypeFit typeFit) {
		Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
		reset(bitmap, typeFit);
	}

	/**
	 * Gives the sticker a fresh matrix that centres it at full size.
	 */
	public void resetSticker(Sticker sticker) {
		sticker.setMatrix(new Matrix());
		float dx = (getWidth() - sticker.getWidth()) / 2;
		float dy = (getHeight() - sticker.getHeight()) / 2;
		sticker.getMatrix().postTranslate(dx, dy);
		invalidate();
	}

	/**
	 * The pivot uses integer halves, so a width of 1081 pivots at 540.
	 */
	public void rotate(int degrees) {
		Matrix m = getImageMatrix();
		m.postRotate(degrees, getWidth() / 2, getHeight() / 2);
		setScaleType(ImageView.ScaleType.MATRIX);
		setImageMatrix(m);
		saveImageMatrix(m);
		postInvalidate();
	}

	/**
	 * Both save methods do nothing when no listener is registered.
	 */
	public void saveImageMatrix(Matrix m) {
		if (onSaveImageMatrixListener != null) {
			onSaveImageMatrixListener.onSaveImageMatrixListener(m);
		}
	}

	public void saveStickers() {
		if (onSaveStickersListener != null) {
			onSaveStickersListener.onSaveStickersListener(mStickers);
		}
	}

	/**
	 * Writes the rendered view as JPEG at quality 90. Errors are printed and swallowed, so callers
	 * get no failure signal, and the bitmap is recycled and the stream closed in the finally block
	 * either way.
	 */
	public void saveStickers(File file) {
		FileOutputStream out = null;
		Bitmap b = null;
		try {
			b = createBitmap();
			out = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (b != null) {
				b.recycle();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * onDraw draws this view onto the canvas after the base image while showFrame is set.
	 */
	public void setFrameBitmapDrawable(ImageView frameImageView) {
		this.frameImageView = frameImageView;
	}

	/**
	 * Must be called before touch, sizing or reset use: it builds the gesture detector, configures
	 * the paints and creates the ImageData whose matrix updateViewPort transforms.
	 */
	public void setFrameworkAppsActivityAds(FrameworkAppsActivityAds frameworkAppsActivityAds) {
		this.frameworkAppsActivityAds = frameworkAppsActivityAds;
		mDetector = new GestureDetectorCompat(this.frameworkAppsActivityAds, new ClickGestureListener());
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setColor(Color.BLACK);
		mBorderPaint.setStrokeWidth((float)convertPixelsToDp(9.0f, frameworkAppsActivityAds));
		mBorderPaint2.setAntiAlias(true);
		mBorderPaint2.setColor(Color.WHITE);
		mBorderPaint2.setStrokeWidth((float)convertPixelsToDp(3.0f, frameworkAppsActivityAds));

		imageData = new ImageData(this.frameworkAppsActivityAds, this);
	}

	public void setIconExtraRadius(float radius) {
		mIconExtraRadius = radius;
	}

	public void setIconRadius(float radius) {
		mIconRadius = radius;
		invalidate();
	}

	/**
	 * Every new bitmap is immediately fitted as CIRCLE, which also reports the resulting matrix to
	 * the listener.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		reset(bitmap, TypeFit.CIRCLE);
	}

	public void setOnSaveImageMatrixListener(OnSaveImageMatrixListener listener) {
		onSaveImageMatrixListener = listener;
	}

	public void setOnSaveStickersListener(final OnSaveStickersListener listener) {
		onSaveStickersListener = listener;
	}

	public void setRotationEnabled(boolean rotationEnabled) {
		this.rotationEnabled = rotationEnabled;
	}

	/**
	 * Neither visibility setter redraws; the change shows on the next draw.
	 */
	public void setShowFrame(boolean showFrame) {
		this.showFrame = showFrame;
	}

	public void setShowStickers(boolean showStickers) {
		this.showStickers = showStickers;
	}

	/**
	 * Replaces the whole list with this single sticker and makes it the handling sticker.
	 */
	public void setSticker(Sticker sticker) {
		mStickers.clear();
		mStickers.add(sticker);
		mHandlingSticker = sticker;
		invalidate();
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	/**
	 * An existing sticker is hidden while the dialog is open and shown again on cancel or on OK
	 * with text.
	 */
	public void showTextEditor(final TextDrawableSticker sticker, final Toolbar toolbar) {
		EditTextDialog editTextDialog = new EditTextDialog(
				frameworkAppsActivityAds,
				this,
				sticker,
				new EditTextDialog.OnEditTextDialogListener() {

			@Override
			public void onCancel(EditTextDialog editTextDialog) {
				if (sticker != null) {
					sticker.setHide(false);
				}
			}

			@Override
			public void onOk(EditTextDialog editTextDialog, EditTextDialog.TextData textData) {
				// Text equal to "TestGallery" after trimming sets Update.DEBUG and, when a toolbar
				// was passed, sets its title to "(DEBUG)".
				if (textData.text.trim().equals("TestGallery")) {
					Update.DEBUG = true;
					if (toolbar != null) {
						toolbar.setTitle("(DEBUG)");
					}
				}
				// With no sticker, non-blank text adds a new one; with a sticker, blank text leads
				// to the delete confirmation instead of an update.
				if (sticker == null && !textData.text.trim().equals("")) {
					TextDrawable textDrawable = new TextDrawable(frameworkAppsActivityAds, textData);
					addSticker(textDrawable);
				}
				if (sticker != null) {

					if (!textData.text.trim().equals("")) {
						sticker.setTextData(textData);
						sticker.setHide(false);
					} else {
						deleteSticker(sticker);
					}
				}
				saveStickers();
				invalidate();
			}
		});
		if (sticker != null) {
			sticker.setHide(true);
		}
		editTextDialog.show();
	}

	/**
	 * Builds a focusable popup of sticker actions that is dismissed by an outside touch; edit and
	 * delete close it first, while align, reset, centre and rotate leave it open and redraw.
	 */
	public void showTextPopupWindow(View anchorView, final Sticker sticker, float x, float y) {
		LayoutInflater inflater = (LayoutInflater) frameworkAppsActivityAds.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate the custom popup layout
		View inflatedViewPopup = inflater.inflate(R.layout.text_popup_window, null);
		int width = LinearLayout.LayoutParams.WRAP_CONTENT;
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;

		final PopupWindow popupWindow = new PopupWindow(inflatedViewPopup, width, height, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		LinearLayout buttonEdit = inflatedViewPopup.findViewById(R.id.button_edit_text);
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showTextEditor((TextDrawableSticker) sticker, null);
			}
		});

		LinearLayout buttonAlign = inflatedViewPopup.findViewById(R.id.button_align_text);
		buttonAlign.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sticker.alignRotation();
				invalidate();
			}
		});


		LinearLayout buttonReset = inflatedViewPopup.findViewById(R.id.button_reset_text);
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetSticker(sticker);
				invalidate();
			}
		});
		LinearLayout buttonCenter = inflatedViewPopup.findViewById(R.id.button_center_text);
		buttonCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				centerSticker(sticker);
				invalidate();
			}
		});
		LinearLayout buttonRotate = inflatedViewPopup.findViewById(R.id.button_rotate_text);
		buttonRotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sticker.rotate(-90);
				invalidate();
			}
		});
		LinearLayout buttonDelete = inflatedViewPopup.findViewById(R.id.button_delete_text);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				deleteSticker(sticker);
			}
		});

		((ImageView)inflatedViewPopup.findViewById(R.id.image_rotate)).setColorFilter(Color.WHITE);
		((ImageView)inflatedViewPopup.findViewById(R.id.image_center)).setColorFilter(Color.WHITE);
		((ImageView)inflatedViewPopup.findViewById(R.id.image_align)).setColorFilter(Color.WHITE);
		((ImageView)inflatedViewPopup.findViewById(R.id.image_reset)).setColorFilter(Color.WHITE);
		((ImageView)inflatedViewPopup.findViewById(R.id.image_delete)).setColorFilter(Color.WHITE);
		((ImageView)inflatedViewPopup.findViewById(R.id.image_edit)).setColorFilter(Color.WHITE);

		android.view.View main = anchorView.getRootView();
		Rect rect = locateViewRect(anchorView);
		// show the popup window above the touch point
		inflatedViewPopup.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The popup has no size before it is shown, so it is measured unconstrained to learn its
		// natural width and height.
		int parentWidth = inflatedViewPopup.getMeasuredWidth();

		// Screen position is the anchor's screen origin plus the touch point. An anchor at
		// (0,200), a tap at (500,300) and a 400 by 120 popup place it at (300,380).
		popupWindow.showAtLocation(
				main,
				Gravity.NO_GRAVITY,
				rect.left + (int) x - parentWidth / 2,
				rect.top + (int) y - inflatedViewPopup.getMeasuredHeight());
	}

	/**
	 * Moving the sticker to the end makes it draw last and be hit first; a sticker not in the
	 * list, including null, gives index -1 and nothing changes.
	 */
	protected void toFront(Sticker sticker) {
		int index = mStickers.indexOf(sticker);
		if (index >= 0) {
			mStickers.remove(index);
			mStickers.add(sticker);
		}
	}

	/**
	 * Reads the last saved width, defaulting to the current width so that a first run scales by 1.
	 * It transforms the ImageData matrix the same way as the static version, applies it through
	 * init and records the view's current width. For example, a saved 720 against a new 1080
	 * scales by 1.5.
	 */
	public int updateViewPort(final int width, final int height, final StickerView targetView) {
		ConfigurationManager configurationManager = new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs());

		Matrix matrix = imageData.getMatrix();
		int viewport = configurationManager.getInt(VIEWPORT_PREFERENCE_KEY, width);
		float scale = (float)width / viewport;
		matrix.postTranslate(- viewport / 2.0f, - viewport / 2.0f);
		matrix.postScale(scale, scale);
		matrix.postTranslate((float)width / 2.0f, (float)height / 2.0f);
		targetView.init(matrix);
		configurationManager.putInt(VIEWPORT_PREFERENCE_KEY, targetView.getWidth());
		return viewport;
	}

	/**
	 * FRAME places the image with setFrameMatrix, CIRCLE fits the mask's diagonal and SQUARE fits
	 * the mask inside the view bounds.
	 */
	public enum TypeFit {
		FRAME,
		CIRCLE,
		SQUARE,
	}

	/**
	 * Persistence hooks; the view only hands over its current matrix or sticker list.
	 */
	public interface OnSaveImageMatrixListener {
		void onSaveImageMatrixListener(Matrix matrix);
	}

	public interface OnSaveStickersListener {
		void onSaveStickersListener(List<Sticker> stickers);
	}
	/**
	 * Gesture state for onTouchEvent; NONE ignores moves until the next down.
	 */
	private enum ActionMode {
		NONE, DRAG, ZOOM_WITH_TWO_FINGER, ZOOM_WITH_ICON, DELETE,
	}

	/**
	 * The hit test reads mDownX and mDownY from the last down in onTouchEvent rather than this
	 * event's coordinates; the popup is placed at the tap point.
	 */
	class ClickGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (frameworkAppsActivityAds instanceof FrameworkAppsActivityAds) {
				mHandlingSticker =  findHandlingSticker();
				if (mHandlingSticker != null) {
					toFront(mHandlingSticker);
					showTextPopupWindow(StickerView.this, mHandlingSticker, event.getX(0), event.getY(0));
				}

				return false;
			} else {
				return true;
			}
		}

		/**
		 * Only reselects the sticker under the last down point and leaves the event unconsumed.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			mHandlingSticker =  findHandlingSticker();
			return false;
		}

		/**
		 * Returns true so the detector treats every down as handled.
		 */
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}
	}
}
