/*
 * Draws a score gauge behind a centred number. The constructor fixes the text style and the stroke
 * style of the shared paint. setScore clamps and stores the value, puts it in the text and asks
 * for a redraw. onDraw paints a full track, then a coloured arc sized by the stored score, and
 * only then lets the text view draw the number. Before any setScore call the score stays -1, so
 * only the track and the default string show.
 */
package app.evmemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * The score ring on the main screen: a ring filled in proportion to the score (0..100) with the
 * number in its centre. Until setScore is called it shows the score_default string.
 */
public class ScoreRingView extends AppCompatTextView {

    /**
     * Shared by both arcs. The stroke style is set once in the constructor, while width and colour
     * are reset on every draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /** -1 until a score is set: only the empty track is drawn. */
    private int score = -1;

    public ScoreRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(28);
        setTextColor(ContextCompat.getColor(context, R.color.text_main));
        setText(R.string.score_default);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setScore(int score) {
        // Clamping keeps the sweep between 0 and 360 degrees: 130 becomes 100 and -5 becomes 0.
        // Either value also ends the -1 "unset" state.
        this.score = Math.max(0, Math.min(100, score));
        setText(String.valueOf(this.score));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side. For a 200x300 view it is 20, and the oval
        // spans 20..180 by 20..280, so the centred stroke stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.card_border));
        canvas.drawArc(oval, 0, 360, false, paint);
        if (score >= 0) {
            // The ring takes the severity colours: green from 75, yellow from 50, red below.
            int color = score >= 75 ? R.color.ok : score >= 50 ? R.color.medium : R.color.critical;
            paint.setColor(ContextCompat.getColor(getContext(), color));
            // The arc starts at -90, the top of the circle, and sweeps clockwise. A score of 85
            // sweeps 306 degrees.
            canvas.drawArc(oval, -90, 360f * score / 100, false, paint);
        }
        // Called last so the number is painted over the ring rather than under it.
        super.onDraw(canvas);
    }
}
