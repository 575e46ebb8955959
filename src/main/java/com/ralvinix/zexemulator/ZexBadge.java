package com.ralvinix.zexemulator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class ZexBadge extends View {

    public static final int STYLE_EMERGE = 0;
    public static final int STYLE_WIPE   = 1;
    public static final int STYLE_RISE   = 2;
    public static final int STYLE_ZOOM   = 3;

    private static final String SITE_URL = "https://badge-home.example";

    // ── Artwork geometry in source-pixel coordinates ─────
    private static final float ORIGIN_X = 330f;
    private static final float W = 1351f, H = 297f;
    private static final float MARK_W = 531f;          // drawn width of the mark
    private static final float DIV_X = 564f,  DIV_Y = 22f;
    private static final float BUILT_X = 638f, BUILT_Y = 36f;
    private static final float ZEX_X = 633f,   ZEX_Y = 113f;
    private static final float STUDIO_X = 888f, STUDIO_Y = 113f;

    private final float scale;
    private final Bitmap mark, div, built, zex, studio;

    // One paint per artwork layer; colour filters are set in the constructor.
    private final Paint pMark = newPaint(), pDiv = newPaint();
    private final Paint pBuilt = newPaint(), pZex = newPaint(), pStudio = newPaint();
    private final RectF r = new RectF();

    private final int style;
    private float progress = 0f;
    private ValueAnimator anim;

    public ZexBadge(Context ctx, int intrinsicHeightDp, int style, int builtInColor,
                    int studioColor, int accentLight, int accentDark) {
        super(ctx);
        this.style = style;
        mark   = load(ctx, "zex_mark");
        div    = load(ctx, "zex_div");
        built  = load(ctx, "zex_built");
        zex    = load(ctx, "zex_zex");
        studio = load(ctx, "zex_studio");
        // Pixels per source pixel, so the artwork's height equals intrinsicHeightDp. For example,
        // 48dp at density 2 gives 96 / 297, about 0.323.
        scale = intrinsicHeightDp * ctx.getResources().getDisplayMetrics().density / H;

        // Word-mark parts are tinted with flat colours.
        pBuilt.setColorFilter(new PorterDuffColorFilter(builtInColor, PorterDuff.Mode.SRC_IN));
        pStudio.setColorFilter(new PorterDuffColorFilter(studioColor, PorterDuff.Mode.SRC_IN));

        // Accent layers map their channels between a darkened and a lightened accent.
        int darkStroke = blend(accentDark, 0xFF000000, 0.20f);
        int dotGlow    = blend(accentLight, 0xFFFFFFFF, 0.25f);
        ColorMatrixColorFilter f = accentFilter(darkStroke, dotGlow);
        pMark.setColorFilter(f);
        pDiv.setColorFilter(f);
        pZex.setColorFilter(f);

        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setContentDescription("Built by Example Works");
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL));
                    // The context may not be an Activity, and starting an activity from one
                    // without this flag fails.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(i);
                } catch (Throwable ignored) {}
            }
        });
    }

    private static Paint newPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    private static Bitmap load(Context ctx, String name) {
        int resId = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Keeps bitmap sizes equal to the source pixels, which the geometry constants and piece()
        // sizing depend on.
        opt.inScaled = false; // keep native pixels
        return BitmapFactory.decodeResource(ctx.getResources(), resId, opt);
    }

    /** Linear interpolation of the RGB channels from c0 toward c1 by t; the result is opaque. */
    public static int blend(int c0, int c1, float t) {
        int a = 0xFF;
        // Input alpha is ignored and channels are truncated, so 0.5 between 0 and 255 gives 127.
        int r = (int) (((c0 >> 16) & 0xFF) + (((c1 >> 16) & 0xFF) - ((c0 >> 16) & 0xFF)) * t);
        int g = (int) (((c0 >> 8) & 0xFF) + (((c1 >> 8) & 0xFF) - ((c0 >> 8) & 0xFF)) * t);
        int b = (int) ((c0 & 0xFF) + ((c1 & 0xFF) - (c0 & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Maps each colour channel linearly: 0 to dark's channel, 255 to light's channel. */
    private static ColorMatrixColorFilter accentFilter(int dark, int light) {
        final float dr = (dark >> 16) & 0xFF, dg = (dark >> 8) & 0xFF, db = dark & 0xFF; // dark stroke
        final float scR = (light >> 16) & 0xFF, scG = (light >> 8) & 0xFF, scB = light & 0xFF; // highlight
        // The offsets are in the 0..255 range and each slope covers the full span. With dr=40 and
        // scR=240, input 255 maps to 40 + 200 = 240. The alpha row is left unchanged, so bitmap
        // transparency is kept.
        final float sr = (scR - dr) / 255f, sg = (scG - dg) / 255f, sb = (scB - db) / 255f;
        ColorMatrix cm = new ColorMatrix(new float[]{
                sr,0,0,0,dr,   0,sg,0,0,dg,   0,0,sb,0,db,   0,0,0,1,0});
        return new ColorMatrixColorFilter(cm);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The extra 2px and the 1.1x height leave room for the centred artwork and the mark's
        // scale animations. At scale 0.323 this measures 439 x 106.
        setMeasuredDimension((int) Math.ceil(W * scale) + 2,
                (int) Math.ceil(H * scale * 1.1f));
    }

    public void setProgress(float p) {
        progress = p;
        invalidate();
    }

    public void play(long delayMs) {
        // Only one animator may drive progress at a time, or two would fight over it.
        if (anim != null) anim.cancel();
        // Resetting to 0 hides every piece during the start delay.
        setProgress(0f);
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setStartDelay(delayMs);
        anim.setDuration(1300);
        anim.setInterpolator(new DecelerateInterpolator(1.2f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                setProgress((float) a.getAnimatedValue());
            }
        });
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator from invalidating a view that is no longer attached.
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }

    private static float ease(float t) {
        float q = 1f - t;
        // Ease-out, so t=0.5 gives 0.75.
        return 1f - q * q;
    }

    /** Progress-driven transition of a word part; 0 -> 1 only. */
    private static float staggeredEase(float p, float start) {
        // start must be below 1. The part begins at p=start and completes at p=1; with start 0.34,
        // p=0.67 gives t=0.5.
        float t = (p - start) / (1f - start);
        if (t < 0f) t = 0f;
        if (t > 1f) t = 1f;
        return ease(t);
    }

    /** Draw one word piece at built-in (x,y px) with fill progress t and style motion. */
    private void piece(Canvas c, Bitmap bmp, Paint paint, float x, float y,
                       float start, float ledgeX, float ledgeY) {
        // In the wipe style, pieces are drawn whole as soon as progress is positive, and the clip
        // in onDraw does the revealing.
        float t = (style == STYLE_WIPE) ? (progress > 0f ? 1f : 0f)
                : staggeredEase(progress, start);
        // Nothing is drawn before a part's start.
        if (t <= 0f) return;
        float ex = x, ey = y, alpha = 1f, sc = 1f;
        if (style == STYLE_EMERGE) {              // slide out from ORIGIN_X, alpha ramps in faster
            ex = ORIGIN_X + (x - ORIGIN_X) * t;
            alpha = Math.min(1f, t * 1.5f);
        } else if (style == STYLE_RISE) {          // rise from below + fade in
            // The part begins 50 source pixels below its resting place.
            ey = y + (1f - t) * 50f;
            alpha = t;
        } else if (style == STYLE_ZOOM) {          // scale up from small + fade
            alpha = t;
            sc = 0.6f + 0.4f * t;
        }
        // The paints are shared and the alpha is rewritten on every draw.
        paint.setAlpha((int) (255 * alpha));
        float w = bmp.getWidth() * scale, h = bmp.getHeight() * scale;
        float left = ledgeX + ex * scale;
        float top = ledgeY + ey * scale;
        r.set(left, top, left + w, top + h);
        if (sc != 1f) {
            c.save();
            // Scales about the piece's own centre so it grows in place.
            c.scale(sc, sc, left + w / 2f, top + h / 2f);
            c.drawBitmap(bmp, null, r, paint);
            c.restore();
        } else {
            c.drawBitmap(bmp, null, r, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float p = progress;
        // ── Center the artwork in the view.
        final float markLeft = (getWidth() - W * scale) / 2f;
        final float markTop  = (getHeight() - H * scale) / 2f;

        canvas.save();
        // Coarse clipping reveals for the hard left->right types so parts cannot show early.
        if (style == STYLE_EMERGE) {
            // Hide everything left of x = 500 in artwork coordinates.
            canvas.clipRect(markLeft + (ORIGIN_X + 170f) * scale, 0,
                    getWidth(), getHeight());
        } else if (style == STYLE_WIPE) {
            float e = staggeredEase(p, 0.10f);
            // 477.9 + 873.1 = 1351 = W, so the clip reaches the right edge at e=1. The reveal is
            // held at 477.9 until p passes 0.10.
            float revealRight = 477.9f + 873.1f * e;
            // The extra pixel keeps a rounding seam from hiding the last column.
            canvas.clipRect(markLeft + 477.9f * scale, 0,
                    markLeft + revealRight * scale + 1f, getHeight());
        }

        // Word pieces: per-part stagger within the sweep.
        piece(canvas, div, pDiv, DIV_X, DIV_Y, 0.00f, markLeft, markTop);
        piece(canvas, built, pBuilt, BUILT_X, BUILT_Y, 0.12f, markLeft, markTop);
        piece(canvas, zex, pZex, ZEX_X, ZEX_Y, 0.22f, markLeft, markTop);
        piece(canvas, studio, pStudio, STUDIO_X, STUDIO_Y, 0.34f, markLeft, markTop);
        // Restored before the mark is drawn so the word clip never cuts into the mark.
        canvas.restore();

        // ── Mark: per-style scale and fade around its own center ──
        float ma, sx = 1f;
        float mt; // mark transition progress (separate from word stagger)
        if (style == STYLE_EMERGE) {
            // The mark settles at p of about 0.714. The pulse peaks at 1.06 when mt=0.5 and
            // returns to 1 at mt=1.
            mt = Math.min(1f, p * 1.4f);
            ma = 1f;
            // Brief pulse that returns to full size.
            sx = 1f + 0.06f * (float) Math.sin(mt * Math.PI);
        } else if (style == STYLE_WIPE) {
            // Fully opaque from p=0.2 on, and never scaled.
            ma = Math.min(1f, p * 5f); // fade-in is comparatively faster than the letter wipe
        } else if (style == STYLE_RISE) {
            // At mt=0.5 the scale is 0.85 + 0.08 = 0.93, reaching 1.0 once p=0.4.
            mt = Math.min(1f, p / 0.4f);
            sx = 0.3f * mt + 0.7f; // grow into place from center
            // Slight pop overshoot, fading as it settles.
            sx += 0.08f * (float) Math.sin(mt * Math.PI);
            ma = Math.min(1f, p * 4f);
        } else if (style == STYLE_ZOOM) {
            // Full size and opacity are reached at p=0.5.
            mt = Math.min(1f, p / 0.5f);
            ma = mt;
            sx = 0.6f + 0.4f * mt; // zoom from small + fade
        } else {
            // Any other style shows the mark static and fully opaque.
            ma = 1f;
        }
        pMark.setAlpha((int) (255 * ma));
        canvas.save();
        // The centre of the mark's own MARK_W-wide region, not of the whole artwork.
        float cx = markLeft + MARK_W * scale / 2f, cy = markTop + H * scale / 2f;
        canvas.scale(sx, sx, cx, cy);   // generic: centers scale in place
        r.set(markLeft, markTop, markLeft + MARK_W * scale, markTop + H * scale);
        canvas.drawBitmap(mark, null, r, pMark);
        canvas.restore();
    }
}
