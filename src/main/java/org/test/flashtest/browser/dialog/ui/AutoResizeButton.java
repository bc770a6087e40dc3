/*
 * Shrinks a single-line button's text so it fits the width inside the padding. Size and text
 * changes only raise a dirty flag. The next layout pass then binary-searches between the minimum
 * and maximum sizes and applies the largest size that fits. The maximum starts as the text size
 * the button was inflated with. Both setters change a bound and request a new layout so the search
 * reruns. Text that does not fit even at the minimum is cut with a trailing ellipsis.
 */
package org.test.flashtest.browser.dialog.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

public class AutoResizeButton extends AppCompatButton {
    /**
     * Both bounds are kept in sp and turned into pixels with the current scaledDensity only when a
     * search runs.
     */
    private float minTextSizeSp = 10;       // Minimum text size in SP
    private float maxTextSizeSp;            // Maximum text size in SP
    /**
     * Starts true so the first layout that has a real width and some text triggers a search.
     */
    private boolean sizeDirty = true;       // Flag to redo layout

    public AutoResizeButton(Context ctx) { super(ctx); init(); }
    public AutoResizeButton(Context ctx, AttributeSet attrs) { super(ctx, attrs); init(); }
    public AutoResizeButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle); init();
    }

    // 초기화
    private void init() {
        // Runs once, after the super constructor has applied the XML attributes and style, so the
        // starting maximum is the inflated text size in sp.
        maxTextSizeSp = pxToSp(getTextSize());
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END); // 폭 초과 시 말줄임표 표시
    }

    // px을 sp로 변환
    private float pxToSp(float px) {
        return px / getResources().getDisplayMetrics().scaledDensity;
    }

    // sp를 px로 변환
    private float spToPx(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onSizeChanged runs inside the same layout pass before onLayout, so a size change made in
        // this pass is already seen here.
        if (sizeDirty) resizeText(); // 레이아웃 변경 시 글자 크기 재조정
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == oldw && h == oldh) return; // 크기 변경 없으면 패스
        sizeDirty = true; // 글자 크기 재계산 필요
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        sizeDirty = true; // 글자 내용이 변경되면 크기 재계산 필요
    }

    private void resizeText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight(); // 실제 사용 가능한 폭
        // Before the first layout the width is 0; the flag stays set, so the next layout retries.
        // The same holds for empty text below.
        if (width <= 0) return; // 폭이 0 이하이면 아무 작업도 하지 않음

        CharSequence text = getText();
        if (text == null || text.length() == 0) return; // 텍스트가 없으면 아무 작업도 하지 않음

        // Trial sizes are applied to a copy so the button's own paint is not changed while
        // measuring.
        Paint paint = new Paint(getPaint());
        float low = spToPx(minTextSizeSp);   // 최소 글자 크기 (px)
        float high = spToPx(maxTextSizeSp);  // 최대 글자 크기 (px)

        // 이진 탐색으로 최적의 글자 크기 찾기
        while (high - low > 0.5f) { // 0.5f는 탐색 정밀도
            float mid = (low + high) / 2f;
            paint.setTextSize(mid);
            if (paint.measureText(text.toString()) > width) high = mid; // 중간 크기가 너무 크면 줄임
            else low = mid; // 중간 크기가 적합하면 키움
        }

        // The size is given in pixels because low is already in pixels; passing sp here would
        // scale it twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low); // 최종 글자 크기 설정
        sizeDirty = false; // 크기 조정 완료
    }

    // 최대 글자 크기 (sp 단위) 설정
    public void setMaxTextSizeSp(float sp) {
        // No check keeps this above the minimum; a lower value makes the search skip and apply the
        // minimum.
        maxTextSizeSp = sp;
        sizeDirty = true;
        requestLayout();
    }

    // 최소 글자 크기 (sp 단위) 설정
    public void setMinTextSizeSp(float sp) {
        minTextSizeSp = sp;
        sizeDirty = true;
        requestLayout();
    }
}
