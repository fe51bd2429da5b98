/*
 * Stand-in for a small third-party "text drawable" library that no registry serves: a round
 * badge in one colour with a text (a letter) centred on it. The app calls it by its shrunk names
 * (class d.b.a.a.a and one-letter builder steps), so those names are kept and each is explained
 * below: a.a() gives a Builder; Builder.a() starts the settings, d() bold, i(Typeface) font,
 * g(int) text colour, e(int) font size in px, h(int) width in px, f(int) height in px, b() ends
 * the settings, c(String, int) builds the round badge with that text and fill colour.
 */
package d.b.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class a extends ShapeDrawable {
    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;
    private final int fontSize;

    private a(Builder builder, String text, int color) {
        super(new OvalShape());
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        getPaint().setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.typeface);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Starts a badge: the builder. */
    public static Builder a() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        android.graphics.Rect r = getBounds();
        int w = width < 0 ? r.width() : width;
        int h = height < 0 ? r.height() : height;
        textPaint.setTextSize(fontSize < 0 ? Math.min(w, h) / 2f : fontSize);
        float baseline = r.top + r.height() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.left + r.width() / 2f, baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        private int textColor = Color.WHITE;
        private Typeface typeface = Typeface.DEFAULT;
        private boolean bold = false;
        private int fontSize = -1;
        private int width = -1;
        private int height = -1;

        /** Begins the settings. */
        public Builder a() {
            return this;
        }

        /** Bold text. */
        public Builder d() {
            bold = true;
            return this;
        }

        /** Typeface of the text. */
        public Builder i(Typeface font) {
            typeface = font;
            return this;
        }

        /** Text colour. */
        public Builder g(int color) {
            textColor = color;
            return this;
        }

        /** Font size in px (default: half the smaller side). */
        public Builder e(int size) {
            fontSize = size;
            return this;
        }

        /** Width in px (default: the bounds'). */
        public Builder h(int w) {
            width = w;
            return this;
        }

        /** Height in px (default: the bounds'). */
        public Builder f(int h) {
            height = h;
            return this;
        }

        /** Ends the settings. */
        public Builder b() {
            return this;
        }

        /** The round badge showing text on color. */
        public a c(String text, int color) {
            return new a(this, text, color);
        }
    }
}
