package com.ralvinix.zexemulator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PadView — the touch-controller overlay.
 *
 * Each input is delivered through {@link Sink} as a gamepad key or an analogue axis.
 *
 * What it provides:
 *   - a configurable layout — per-control normalised position plus a size scale, exportable as JSON;
 *   - an in-place layout editor: drag any control and resize the selected one;
 *   - configurable opacity, scale and visibility;
 *   - L1/L2/R1/R2 and Select/Start.
 */
public final class PadView extends View {

    public interface Sink {
        void button(int k, boolean down);   // k is one of the K_* gamepad keys
        void axis(int a, int v);            // a is one of the stick axes, v a 0..32767 analogue value
    }

    // Gamepad keys.
    private static final int K_CIR    = KeyEvent.KEYCODE_BUTTON_B;
    private static final int K_CRO    = KeyEvent.KEYCODE_BUTTON_A;
    private static final int K_DOWN   = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int K_L1     = KeyEvent.KEYCODE_BUTTON_L1;
    private static final int K_L2     = KeyEvent.KEYCODE_BUTTON_L2;
    private static final int K_LEFT   = KeyEvent.KEYCODE_DPAD_LEFT;
    private static final int K_R1     = KeyEvent.KEYCODE_BUTTON_R1;
    private static final int K_R2     = KeyEvent.KEYCODE_BUTTON_R2;
    private static final int K_RIGHT  = KeyEvent.KEYCODE_DPAD_RIGHT;
    private static final int K_SELECT = KeyEvent.KEYCODE_BUTTON_SELECT;
    private static final int K_SQU    = KeyEvent.KEYCODE_BUTTON_X;
    private static final int K_START  = KeyEvent.KEYCODE_BUTTON_START;
    private static final int K_TRI    = KeyEvent.KEYCODE_BUTTON_Y;
    private static final int K_UP     = KeyEvent.KEYCODE_DPAD_UP;

    // Control kinds.
    private static final int T_BTN    = 0;
    private static final int T_DPAD   = 1;
    private static final int T_STICK_L = 2;
    private static final int T_STICK_R = 3;
    private static final int T_FACE   = 4;

    // Identifiers the layout is saved against, assigned in the order the controls are added.
    private static final String[] IDS = {
            "dpad", "sl", "sr", "face", "l2", "l1", "r2", "r1", "sel", "sta"
    };

    // Analogue axis routing for each stick: { up, right, down, left }.
    private static final int[] LS = { 110, 111, 112, 113 };
    private static final int[] RS = { 120, 121, 122, 123 };

    // The four face buttons (triangle top, then clockwise) and their unit directions.
    private static final int[]  FK   = { K_TRI, K_CIR, K_CRO, K_SQU };
    /**
     * These are screen coordinates, with y growing downward, so {0,-1} is the top.
     */
    private static final float[][] FD = { {0, -1}, {1, 0}, {0, 1}, {-1, 0} };

    private static final class Ctl {
        int type, key;
        float cx, cy, r, baseR, sc = 1f;
        String label, id;
        boolean wide;            // pill rather than circle
    }

    private Sink sink;
    private final Ctl[] ctls = new Ctl[16];
    private int nCtl = 0;
    private Ctl dpad, stickL, stickR;

    // Per-control saved layout: id -> { cx, cy, scale }, the position as a fraction of the view.
    private final Map<String, float[]> over = new HashMap<>();

    // Layout editor state.
    private boolean editMode = false;
    private boolean editDirty = false;
    private Ctl selected = null;
    private float dragDx, dragDy;      // finger-to-centre offset captured at grab time
    private int dragPointer = -1;

    private boolean shown = true;
    private float opacity = 0.7f;
    private float scale = 1f;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    private final Map<Integer, Ctl> owner = new HashMap<>();
    private final Map<Integer, Boolean> keyState = new HashMap<>();
    private final float[] stickX = new float[4], stickY = new float[4];   // index 0 = left stick, 2 = right stick
    private CornerPathEffect dpadFx;      // cached, rebuilt only when the corner radius changes
    private float dpadFxR = -1f;

    public PadView(Context c) {
        super(c);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setTypeface(Fonts.bold());
        setFocusable(false);
    }

    public void setSink(Sink s) { sink = s; }

    public void configure(int opacityPct, int scalePct) {
        // Opacity is held to 20..100% and scale to 60..140%. The re-layout applies the new unit,
        // and any saved per-control scale multiplies on top of it.
        opacity = Math.max(0.2f, Math.min(1f, opacityPct / 100f));
        scale = Math.max(0.6f, Math.min(1.4f, scalePct / 100f));
        layoutControls(getWidth(), getHeight());
        invalidate();
    }

    public void setShown(boolean on) {
        shown = on;
        // Hiding releases held input. onTouchEvent then returns false, so touches pass to whatever
        // lies below.
        if (!on) releaseAll();
        invalidate();
    }

    public boolean isPadShown() { return shown; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutControls(w, h);
    }

    // ── layout ───────────────────────────────────────────────────────────────────────────────
    private Ctl add(int type, int key, float cx, float cy, float r, boolean wide, String label) {
        Ctl c = new Ctl();
        c.type = type; c.key = key; c.cx = cx; c.cy = cy; c.r = r;
        c.wide = wide; c.label = label; c.baseR = r;
        // The id depends only on the position in the add sequence. The add order in layoutControls
        // must stay aligned with IDS, or saved positions load onto other controls.
        c.id = (nCtl < IDS.length) ? IDS[nCtl] : ("x" + nCtl);   // never empty, even past the table
        ctls[nCtl++] = c;
        return c;
    }

    private void layoutControls(int w, int h) {
        // Resetting the count first means a zero-sized view has no controls, and drawing,
        // hit-testing and export all see none. ctls holds 16 entries, so adding more would
        // overflow it.
        nCtl = 0;
        if (w == 0 || h == 0) return;

        // For example, a 1080 pixel shorter side at scale 1 gives a unit of 113.4 and a margin of
        // 68.04.
        final float unit = Math.min(w, h) * 0.105f * scale;
        final float m = unit * 0.6f;       // margin from the edge

        dpad = add(T_DPAD,  0,     m + unit * 1.8f, h * 0.5f, unit * 1.7f, false, null);
        float sy = h - m - unit * 1.35f;
        stickL = add(T_STICK_L, 0, w * 0.27f, sy, unit * 1.35f, false, null);
        stickR = add(T_STICK_R, 0, w * 0.73f, sy, unit * 1.35f, false, null);
        add(T_FACE,   0, w - m - unit * 2.1f, h * 0.46f, unit * 1.85f, false, null);

        float sh = unit * 1.3f;
        add(T_BTN, K_L2,     m + sh,          m + unit * 0.55f,  unit, true, "L2");
        add(T_BTN, K_L1,     m + sh,          m + unit * 1.95f,  unit, true, "L1");
        add(T_BTN, K_R2,     w - m - sh,      m + unit * 0.55f,  unit, true, "R2");
        add(T_BTN, K_R1,     w - m - sh,      m + unit * 1.95f,  unit, true, "R1");

        float mid = w * 0.5f, mr = unit * 0.85f;
        String selLbl = L.t("select");
        String staLbl = L.t("start");
        add(T_BTN, K_SELECT, mid - unit * 1.2f, h - m - unit * 0.45f, mr, true, selLbl);
        add(T_BTN, K_START,  mid + unit * 1.2f, h - m - unit * 0.45f, mr, true, staLbl);

        // Apply any saved per-control position/scale by the control's id.
        for (int i = 0; i < nCtl; i++) {
            Ctl c = ctls[i];
            float[] o = over.get(c.id);
            if (o == null) continue;
            // Overrides are fractions of the view, so saved positions follow size changes. The
            // radius is always rebuilt from baseR, so the scale never compounds across re-layouts.
            c.cx = o[0] * w;
            c.cy = o[1] * h;
            c.sc = o[2];
            c.r = c.baseR * c.sc;
        }
        // Keep the selection handle on the live instance, not a stale copy from before the re-layout.
        if (selected != null) {
            for (int i = 0; i < nCtl; i++) if (ctls[i].id.equals(selected.id)) selected = ctls[i];
        }
    }

    /** Serialise the layout to a JSON string. */
    public String exportLayout() {
        JSONObject root = new JSONObject();
        int w = getWidth(), h = getHeight();
        try {
            for (int i = 0; i < nCtl; i++) {
                Ctl c = ctls[i];
                JSONArray a = new JSONArray();
                // A zero-sized view writes positions of 0.
                a.put(w > 0 ? c.cx / w : 0f).put(h > 0 ? c.cy / h : 0f).put(c.sc);
                root.put(c.id, a);      // keyed by id, so a renamed label cannot orphan it
            }
        } catch (Throwable t) {}
        return root.toString();
    }

    /** Restore a layout from the persisted string. Unknown ids are ignored. */
    public void loadLayout(String json) {
        over.clear();
        // A string of two characters or fewer, such as "{}", skips parsing and leaves the default
        // layout.
        if (json != null && json.length() > 2) {
            // Any malformed entry discards the whole set rather than keeping a partial layout.
            try {
                JSONObject root = new JSONObject(json);
                Iterator<String> it = root.keys();
                while (it.hasNext()) {
                    String id = it.next();
                    JSONArray a = root.getJSONArray(id);
                    // Positions are clamped to the view, and the scale to the same 0.5..2.2 range
                    // that resizeSelected allows.
                    over.put(id, new float[] {
                            Math.max(0f, Math.min(1f, (float) a.getDouble(0))),
                            Math.max(0f, Math.min(1f, (float) a.getDouble(1))),
                            Math.max(0.5f, Math.min(2.2f, (float) a.getDouble(2)))
                    });
                }
            } catch (Throwable t) { over.clear(); }
        }
        editDirty = false;
        // The selection is cleared before the re-layout, so the rebinding step does not revive it.
        selected = null;
        layoutControls(getWidth(), getHeight());
        invalidate();
    }

    public void setEditMode(boolean on) {
        editMode = on;
        editDirty = false;
        selected = null;
        dragPointer = -1;
        if (on) {
            // Make sure the controls are actually visible while editing.
            shown = true;
            // editTouch never sends key or axis changes, so anything held must be released here or
            // it would stay down for the whole edit.
            releaseAll();
        }
        invalidate();
    }

    public boolean isEditMode() { return editMode; }
    public boolean isEditDirty() { return editDirty; }
    public boolean hasSelection() { return selected != null; }

    /** Resize the grabbed control by the given factor. */
    public boolean resizeSelected(float factor) {
        if (selected == null) return false;
        // The factor multiplies the current scale, so 1.1 applied twice from 1 gives 1.21.
        selected.sc = Math.max(0.5f, Math.min(2.2f, selected.sc * factor));
        selected.r = selected.baseR * selected.sc;
        remember(selected);
        editDirty = true;
        invalidate();
        return true;
    }

    public void resetLayout() {
        over.clear();
        editDirty = true;
        layoutControls(getWidth(), getHeight());
        invalidate();
    }

    private void remember(Ctl c) {
        int w = getWidth(), h = getHeight();
        // With no size there is nothing to divide by, so the change is not saved.
        if (w == 0 || h == 0) return;
        over.put(c.id, new float[] { c.cx / w, c.cy / h, c.sc });
    }

    /** Edit mode owns the touch stream entirely — no canvas input reaches the emulator from here. */
    private boolean editTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A touch on empty space keeps the previous selection. Only the first finger can
                // drag; later pointers are ignored.
                Ctl c = hit(e.getX(), e.getY());
                if (c != null) {
                    selected = c;
                    dragDx = c.cx - e.getX();
                    dragDy = c.cy - e.getY();
                    dragPointer = e.getPointerId(0);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (selected != null && dragPointer >= 0) {
                    int idx = e.findPointerIndex(dragPointer);
                    if (idx >= 0) {
                        float r = selected.r * 0.5f;
                        // The centre stays at least half a radius inside the view. A wide control
                        // is 2r across, so up to three quarters of it can leave the edge.
                        selected.cx = Math.max(r, Math.min(getWidth() - r, e.getX(idx) + dragDx));
                        selected.cy = Math.max(r, Math.min(getHeight() - r, e.getY(idx) + dragDy));
                        remember(selected);
                        editDirty = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPointer = -1;
                break;
        }
        invalidate();
        return true;
    }

    private void drawSelection(Canvas g, Ctl c) {
        float pad = Theme.dpf(getContext(), 6f);
        line.setColor(0xFF19D5E8);
        line.setStrokeWidth(Theme.dpf(getContext(), 2.5f));
        line.setPathEffect(new DashPathEffect(
                new float[] { Theme.dpf(getContext(), 8f), Theme.dpf(getContext(), 6f) }, 0));
        if (c.wide) {
            rect.set(c.cx - c.r - pad, c.cy - c.r * 0.5f - pad, c.cx + c.r + pad, c.cy + c.r * 0.5f + pad);
            g.drawRoundRect(rect, c.r * 0.5f + pad, c.r * 0.5f + pad, line);
        } else {
            g.drawCircle(c.cx, c.cy, c.r + pad, line);
        }
        // The dash must be removed, because line is reused by every other control.
        line.setPathEffect(null);
    }

    // ── drawing ──────────────────────────────────────────────────────────────────────────────
    @Override
    protected void onDraw(Canvas g) {
        if (!shown) return;
        // For example, opacity 0.7 gives alpha 178.
        int a = (int) (255 * opacity);

        for (int i = 0; i < nCtl; i++) {
            Ctl c = ctls[i];
            switch (c.type) {
                case T_DPAD:    drawDpad(g, c, a); break;
                case T_FACE:    drawFace(g, c, a); break;
                case T_BTN:     drawButton(g, c, a); break;
                default:        drawStick(g, c, a); break;
            }
        }
        if (editMode && selected != null) drawSelection(g, selected);
    }

    private boolean pressed(int k) {
        Boolean b = keyState.get(k);
        return b != null && b;
    }

    private void drawButton(Canvas g, Ctl c, int a) {
        boolean p = pressed(c.key);
        fill.setColor(Theme.alpha(p ? 0xFF2878FF : 0xFF141C2F, p ? a : (int) (a * 0.75f)));
        fill.setStyle(Paint.Style.FILL);
        line.setColor(Theme.alpha(p ? 0xFF19D5E8 : 0xFFFFFFFF, a));
        line.setStrokeWidth(Theme.dpf(getContext(), 2f));

        if (c.wide) {
            rect.set(c.cx - c.r, c.cy - c.r * 0.5f, c.cx + c.r, c.cy + c.r * 0.5f);
            g.drawRoundRect(rect, c.r * 0.5f, c.r * 0.5f, fill);
            g.drawRoundRect(rect, c.r * 0.5f, c.r * 0.5f, line);
            txt.setColor(Theme.alpha(0xFFFFFFFF, a));
            txt.setTextSize(c.r * 0.5f * 0.95f);
            // Lowering the baseline by a third of the half-height places the label near the
            // vertical centre of the pill.
            g.drawText(c.label, c.cx, c.cy + c.r * 0.5f * 0.33f, txt);
        } else {
            g.drawCircle(c.cx, c.cy, c.r, fill);
            g.drawCircle(c.cx, c.cy, c.r, line);
        }
    }

    // PlayStation-style face-button glyphs drawn from plain geometry.
    private void drawGlyph(Canvas g, int key, float cx, float cy, float half) {
        float s = half * 0.42f;
        int col = (key == K_TRI) ? 0xFF3DDC97 : (key == K_CIR) ? 0xFFFF6B7A
                : (key == K_SQU) ? 0xFFFF7AA8 : 0xFF4DB8FF;
        // Glyphs are drawn 40 alpha steps brighter than the body, capped at 255; 178 becomes 218.
        line.setColor(Theme.alpha(col, Math.min(255, (int) (opacity * 255) + 40)));
        line.setStrokeWidth(Theme.dpf(getContext(), 2.5f));
        switch (key) {
            // The default branch draws the X, so K_CRO and any other key get a cross.
            default:
                g.drawLine(cx - s, cy - s, cx + s, cy + s, line);
                g.drawLine(cx + s, cy - s, cx - s, cy + s, line);
                break;
            case K_CIR:
                g.drawCircle(cx, cy, s, line);
                break;
            case K_SQU:
                g.drawRect(cx - s, cy - s, cx + s, cy + s, line);
                break;
            case K_TRI:
                path.reset();
                path.moveTo(cx, cy - s);
                path.lineTo(cx + s, cy + s * 0.8f);
                path.lineTo(cx - s, cy + s * 0.8f);
                path.close();
                g.drawPath(path, line);
                break;
        }
    }

    private void drawDpad(Canvas g, Ctl c, int a) {
        float armLen = c.r * 0.97f;     // long arm length
        float w = armLen * 0.37f;       // arm width
        float bodyY = armLen * 0.45f;   // centre-body extent from the middle
        float notch = armLen * 0.13f;   // concave cut at the top of the body
        float corner = w * 0.34f;       // corner rounding

        // One arm is built pointing up and rotated through all four positions; a CornerPathEffect
        // rounds every join of it.
        if (dpadFx == null || Math.abs(dpadFxR - corner) > 0.01f) {
            dpadFx = new CornerPathEffect(corner);
            dpadFxR = corner;
        }
        path.reset();
        path.moveTo(c.cx - w, c.cy - armLen);  // top arm
        path.lineTo(c.cx + w, c.cy - armLen);
        path.lineTo(c.cx + w, c.cy - bodyY);  // right side of the body
        path.lineTo(c.cx, c.cy - notch);    // the concave notch between the arms
        path.lineTo(c.cx - w, c.cy - bodyY);
        path.close();

        int[] keys = { K_UP, K_RIGHT, K_DOWN, K_LEFT };
        fill.setStyle(Paint.Style.FILL);
        fill.setPathEffect(dpadFx);
        line.setPathEffect(dpadFx);
        line.setStrokeWidth(Theme.dpf(getContext(), 1.5f));
        for (int i = 0; i < 4; i++) {
            boolean p = pressed(keys[i]);
            // save and restore let each rotation start from the unrotated canvas, so the single
            // up-pointing path serves all four arms.
            g.save();
            g.rotate(i * 90, c.cx, c.cy);
            // A pressed arm is filled in the accent colour, the same convention drawButton uses.
            fill.setColor(p ? Theme.alpha(0xFF2878FF, a) : Theme.alpha(0xFF26262A, (int) (a * 0.92f)));
            g.drawPath(path, fill);
            line.setColor(Theme.alpha(p ? 0xFF19D5E8 : 0xFFFFFFFF, a));
            g.drawPath(path, line);
            g.restore();
        }
        // fill and line are shared with the other controls. Leaving the effect set would round
        // their corners too.
        fill.setPathEffect(null);
        line.setPathEffect(null);
    }

    /** Offset of the four face buttons from the pad centre. */
    private float faceOff(Ctl c) { return c.r * 0.60f; }
    /**
     * drawFace and apply both use these, so the drawn faces and their press zones move together.
     */
    private float faceBtnR(Ctl c) { return c.r * 0.34f; }

    private void drawFace(Canvas g, Ctl c, int a) {
        fill.setStyle(Paint.Style.FILL);
        float off = faceOff(c), br = faceBtnR(c);
        for (int i = 0; i < 4; i++) {
            int k = FK[i];
            float bx = c.cx + FD[i][0] * off, by = c.cy + FD[i][1] * off;
            boolean p = pressed(k);
            fill.setColor(Theme.alpha(p ? 0xFF2878FF : 0xFF141C2F, p ? a : (int) (a * 0.85f)));
            line.setColor(Theme.alpha(p ? 0xFF19D5E8 : 0xFFFFFFFF, a));
            line.setStrokeWidth(Theme.dpf(getContext(), 2f));
            g.drawCircle(bx, by, br, fill);
            g.drawCircle(bx, by, br, line);
            drawGlyph(g, k, bx, by, br);
        }
    }

    private void arrow(Canvas g, Ctl c, float r, float dx, float dy, boolean on, int a) {
        float len = r * 0.15f, tip = r * 0.64f;
        float ax = c.cx + dx * tip, ay = c.cy + dy * tip;
        path.reset();
        path.moveTo(ax + dx * len, ay + dy * len);
        path.lineTo(ax - dx * len * 0.6f - dy * len * 0.95f, ay - dy * len * 0.6f + dx * len * 0.95f);
        path.lineTo(ax - dx * len * 0.6f + dy * len * 0.95f, ay - dy * len * 0.6f - dx * len * 0.95f);
        path.close();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Theme.alpha(on ? 0xFFFFFFFF : 0xFF9DA9C7, a));
        g.drawPath(path, fill);
    }

    private void drawStick(Canvas g, Ctl c, int a) {
        int idx = (c.type == T_STICK_L) ? 0 : 2;
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Theme.alpha(0xFF141C2F, (int) (a * 0.6f)));
        line.setColor(Theme.alpha(0xFFFFFFFF, (int) (a * 0.8f)));
        line.setStrokeWidth(Theme.dpf(getContext(), 2f));
        g.drawCircle(c.cx, c.cy, c.r, fill);
        g.drawCircle(c.cx, c.cy, c.r, line);

        // The thumb follows the stick's deflection and is highlighted while a finger holds it.
        float tx = c.cx + stickX[idx] * (c.r * 0.6f), ty = c.cy + stickY[idx] * (c.r * 0.6f);
        // Stick values lie in -1..1, so the thumb moves at most 0.6r from the centre. It is
        // highlighted while any pointer owns this stick.
        fill.setColor(Theme.alpha(owner.containsValue(c) ? 0xFF19D5E8 : 0xFF2878FF, a));
        g.drawCircle(tx, ty, c.r * 0.45f, fill);
    }

    // ── touch ────────────────────────────────────────────────────────────────────────────────
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!shown) return false;
        if (editMode) return editTouch(e);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex();
                Ctl c = hit(e.getX(i), e.getY(i));
                if (c != null) {
                    // A pointer that lands outside every control gets no owner, so its moves and
                    // lift are ignored.
                    owner.put(e.getPointerId(i), c);
                    apply(c, e.getX(i), e.getY(i), true);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    Ctl c = owner.get(e.getPointerId(i));
                    // Buttons are skipped here. A button stays held until its finger lifts, even
                    // if the finger slides off, and sliding onto another control presses nothing.
                    if (c == null || c.type == T_BTN) continue;
                    apply(c, e.getX(i), e.getY(i), true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                int i = e.getActionIndex();
                int pid = e.getPointerId(i);
                // The owner entry is removed before the cancel check, so neither path leaves it
                // behind. On cancel no further up events arrive for the other pointers, so every
                // key is released.
                Ctl c = owner.remove(pid);
                if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    releaseAll();
                    break;
                }
                if (c != null) apply(c, 0, 0, false);
                break;
            }
        }
        invalidate();
        return true;
    }

    private Ctl hit(float x, float y) {
        // When hit regions overlap, the closest centre wins.
        Ctl best = null; float bd = Float.MAX_VALUE;
        for (int i = 0; i < nCtl; i++) {
            Ctl c = ctls[i];
            float dx = Math.abs(x - c.cx), dy = Math.abs(y - c.cy);
            boolean in;
            float near;
            // A pill accepts r to each side and 0.75r vertically, taller than its drawn
            // half-height of 0.5r. Pills are ranked by dx + dy, round controls by straight-line
            // distance.
            if (c.wide) {
                in = dx <= c.r && dy <= c.r * 0.75f;
                near = dx + dy;
            } else {
                // Round controls reach a little further than their drawn size.
                float reach = c.r * ((c.type == T_BTN) ? 1.25f : (c.type == T_FACE) ? 1.12f : 1.2f);
                float d = (float) Math.hypot(x - c.cx, y - c.cy);
                in = d <= reach;
                near = d;
            }
            if (in && near < bd) { best = c; bd = near; }
        }
        return best;
    }

    /** held=false always means release. Buttons are a single latched key. */
    private void apply(Ctl c, float x, float y, boolean held) {
        if (c.type == T_BTN) {
            setKey(c.key, held);
            return;
        }

        if (c.type == T_FACE) {
            // With r = 100 the faces sit 60 from the pad centre with radius 34, and each accepts a
            // touch within 47.6 of its own centre. Neighbours such as top (0,-60) and right (60,0)
            // are 84.9 apart, so the point halfway between them is 42.4 from both and presses both
            // keys at once.
            float off = faceOff(c), br = faceBtnR(c) * 1.4f;
            // Every face button whose centre is within reach is pressed; the nearest one is
            // remembered for the fallback below.
            int winner = -1; float bw = Float.MAX_VALUE;
            boolean[] armed = new boolean[4];
            if (held) {
                for (int i = 0; i < 4; i++) {
                    float bx = c.cx + FD[i][0] * off, by = c.cy + FD[i][1] * off;
                    float d = (float) Math.hypot(x - bx, y - by);
                    if (d <= br) armed[i] = true;
                    if (d < bw) { bw = d; winner = i; }
                }
                boolean any = false;
                for (boolean b : armed) if (b) { any = true; break; }
                // A finger between the faces, outside the small centre dead zone, commits to the nearest.
                if (!any && winner >= 0 && Math.hypot(x - c.cx, y - c.cy) > c.r * 0.12f)
                    armed[winner] = true;
            }
            for (int i = 0; i < 4; i++) setKey(FK[i], armed[i]);
            return;
        }

        // Which stick this control drives: L or R.
        boolean ls = (c.type == T_STICK_L);

        if (c.type == T_DPAD) {
            // The D-pad is digital: a direction is on when its component exceeds 38% of the distance,
            // so diagonals press two keys; a small dead zone at the centre sends nothing.
            boolean up = false, down = false, left = false, right = false;
            if (held) {
                float dx = x - c.cx, dy = y - c.cy;
                float dist = (float) Math.hypot(dx, dy);
                // Inside 22% of the radius all four directions stay off; with r = 100 that is a 22
                // pixel circle.
                if (dist > c.r * 0.22f) {
                    // A direction is on while the finger is within about 67.7 degrees of its own
                    // axis, since 0.38 is roughly sin 22.3°. At exactly 45° each component is
                    // about 0.71 of the distance, so both neighbouring keys are down.
                    up = dy < 0 && Math.abs(dy) > dist * 0.38f;
                    down = dy > 0 && Math.abs(dy) > dist * 0.38f;
                    left = dx < 0 && Math.abs(dx) > dist * 0.38f;
                    right = dx > 0 && Math.abs(dx) > dist * 0.38f;
                }
            }
            setKey(K_UP, up); setKey(K_DOWN, down); setKey(K_LEFT, left); setKey(K_RIGHT, right);
        } else {
            // Analogue stick: send the vector as axes. Clamped to the stick radius so a finger
            // dragged off the rim does not command more than full deflection.
            float sx = 0, sy = 0;
            if (held) {
                float dx = x - c.cx, dy = y - c.cy;
                float dist = (float) Math.hypot(dx, dy);
                // With r = 100, a finger 200 to the right is pulled back to the rim, giving sx =
                // 1.
                if (dist > c.r) { dx = dx / dist * c.r; dy = dy / dist * c.r; }
                sx = dx / c.r;
                sy = dy / c.r;               // +down
            }
            // Only slots 0 and 2 are used, one for each stick.
            stickX[ls ? 0 : 2] = sx; stickY[ls ? 0 : 2] = sy;
            sendStick(ls ? LS : RS, sx, sy);
        }
    }

    private void sendStick(int[] ax, float sx, float sy) {
        if (sink == null) return;
        // The dead zone is 12% of full deflection. For example, sx = 0.5 sends 16383 on the right
        // axis and 0 on the left. A negative sy drives the up axis because screen y grows
        // downward.
        final float dz = 0.12f;
        // Four directions, so a diagonal drives two axes; each is 0..32767 outside the dead zone.
        sink.axis(ax[0], (sy < -dz) ? (int)(Math.min(1f, -sy) * 32767) : 0);
        sink.axis(ax[1], (sx > dz) ? (int)(Math.min(1f, sx) * 32767) : 0);
        sink.axis(ax[2], (sy > dz) ? (int)(Math.min(1f, sy) * 32767) : 0);
        sink.axis(ax[3], (sx < -dz) ? (int)(Math.min(1f, -sx) * 32767) : 0);
    }

    private void setKey(int k, boolean down) {
        // Only transitions reach the sink. MOVE calls apply again with the same state on every
        // event, and this check keeps repeated down events from being sent. A key never seen
        // counts as up.
        if (pressed(k) == down) return;
        keyState.put(k, down);
        if (sink != null) sink.button(k, down);
    }

    /** Release every held key and centre both sticks. Called on cancel, on hide and when editing
     *  starts, so no button is left held down. */
    public void releaseAll() {
        owner.clear();
        // Iterates a copy because setKey writes into keyState during the loop.
        for (Map.Entry<Integer, Boolean> en : new HashMap<>(keyState).entrySet())
            if (en.getValue()) setKey(en.getKey(), false);
        stickX[0] = stickY[0] = stickX[2] = stickY[2] = 0;
        sendStick(LS, 0, 0);
        sendStick(RS, 0, 0);
        invalidate();
    }
}
