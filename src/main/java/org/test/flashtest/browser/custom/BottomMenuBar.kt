/*
 * Shows a bar of menu entries that slides up from the bottom of a file browser screen, plus a
 * popup for entries that do not fit. show() stores the items, callback and activity, splits the
 * items by the list or grid width into bar entries and overflow entries, builds one view per entry
 * plus a more button, hides the activity's tab button and starts a slide-in animation. Tapping an
 * entry passes its id to the callback. The more button opens a popup that lists the overflow
 * entries followed by entries chosen from the activity's current selection. dismiss() closes the
 * popup, restores the tab button and slides the bar down, and the end of that animation clears
 * every stored item and reference.
 */
package org.test.flashtest.browser.custom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import callback.ResultCallback

import app.filelist.FileItem

import app.ui.dialog.ContextMenuItem

import org.dalvero.zipperplus7.R
import org.test.flashtest.browser.FileBrowserActivity
import org.test.flashtest.customview.CircleButton
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil

/**
 * 하단 메뉴바 커스텀 View
 * - 화면 너비에 따라 메뉴 아이템 개수 자동 결정
 * - 확장 메뉴를 클릭하면 팝업으로 표시
 */
class BottomMenuBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Receives the id of any tapped entry. It is set in show() and cleared on detach or when the
     * hide animation ends, so a late tap after that does nothing.
     */
    private var callback: ResultCallback<Any?>? = null
    /**
     * Source of the list or grid width, the tab button and the current selection. It is held only
     * while the bar is shown.
     */
    private var activity: FileBrowserActivity? = null
    private lateinit var menuContainer: LinearLayout
    /**
     * A single slot shared by the slide-in and slide-down animations, so starting either one
     * cancels whichever is running.
     */
    private var animator: ValueAnimator? = null
    private val animationDuration = 250L
    /**
     * Holds the popup only after showAtLocation succeeds. showPopupMenu uses it to toggle the
     * popup closed on a second call.
     */
    private var popupWindow: PopupWindow? = null
    
    /**
     * Chooses the light or dark drawable in selectThemed. It is overwritten by each show() call.
     */
    var lightThemeMode = false

    // 메뉴 관련 데이터
    private var allItems: List<ContextMenuItem> = emptyList()
    /**
     * Entries drawn directly in the bar. They are a prefix of allItems, set by
     * computeVisibleItems.
     */
    private var visibleItems: List<ContextMenuItem> = emptyList()
    /**
     * The rest of allItems after visibleItems. They are listed first in the popup.
     */
    private var overflowItems: List<ContextMenuItem> = emptyList()
    /**
     * When true, rebuildMenu appends the more button after the visible entries.
     */
    private var showMoreButton = false

    /** 메뉴 표시 중 상태 */
    private var menuShown = false

    /**
     * The tab button hidden by hideTabButton, kept so that dismiss() can make it visible again
     * before the references are cleared.
     */
    private var tabButton: CircleButton? = null
    private var pendingIndex = 0

    /**
     * Set from outside, and cleared on every dismiss() call, even when the bar is not shown.
     */
    var longClickedItem: FileItem? = null

    /**
     * Inflates the layout straight into this FrameLayout and starts hidden; show() makes the view
     * visible.
     */
    init {
        // XML 레이아웃 inflate
        LayoutInflater.from(context).inflate(
            R.layout.fb_view_bottom_menu_bar,
            this,
            true
        )
        findMenuContainer()
        visibility = View.GONE
    }

    /**
     * XML 레이아웃에서 메뉴 컨테이너 찾기
     */
    private fun findMenuContainer() {
        menuContainer = findViewById(R.id.menuContainer)
    }

    /**
     * Does nothing when the activity has no scrollMain or no tab button, in which case
     * showTabButton later has nothing to restore.
     */
    private fun hideTabButton(activity: FileBrowserActivity) {
        activity.scrollMain?.let { sm ->
            sm.tabButton?.let { tb ->
                tb.setVisibility(View.INVISIBLE)
                tabButton = tb
            }
        }
    }

    private fun showTabButton() {
        tabButton?.visibility = View.VISIBLE
    }

    /**
     * 화면 너비에 따라 표시될 메뉴 아이템 결정
     */
    private fun computeVisibleItems(anchorWidth: Int) {
        // Fits as many 60dp slots as the width allows, capped at 5 and never below 1. For example,
        // if 60dp converts to 180px and the width is 1080px, 6 slots fit, so maxItems becomes 5.
        // With 8 items, the first 4 go in the bar, leaving the fifth slot for the more button, and
        // the other 4 go to the overflow. A zero width or zero slot size falls back to 5.
        val itemWidthDp = 60f
        val itemWidthPx = ScreenUtil.convertDpToPixel(itemWidthDp).toInt()
        val maxItems = minOf(
            if (itemWidthPx > 0 && anchorWidth > 0) {
                (anchorWidth / itemWidthPx).coerceAtLeast(1)
            } else {
                5
            },
            5
        ).coerceAtLeast(1)

        // The split only happens when there are more items than slots. With only one slot, every
        // item moves to the overflow and the bar holds just the more button.
        if (allItems.size > maxItems && maxItems > 1) {
            showMoreButton = true
            val visibleCount = maxItems - 1
            visibleItems = allItems.take(visibleCount)
            overflowItems = allItems.drop(visibleCount)
        } else {
            showMoreButton = true
            if (maxItems > 1) {
                visibleItems = allItems
                overflowItems = emptyList()
            } else {
                visibleItems = emptyList()
                overflowItems = allItems
            }
        }
    }

    /**
     * 오버플로우 팝업 메뉴 표시
     */
    private fun showPopupMenu(anchor: View) {
        // Refuses to open on a destroyed activity or on an anchor without a window token, because
        // showAtLocation needs a live window.
        if (org.test.flashtest.util.ActivityUtil.isActivityDestroyed(activity)) {
            LogUtil.e("BottomMenuBar", "Cannot show popup: Activity is not valid")
            return
        }

        // A second call while the popup is open closes it instead of building a new one.
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
            return
        }

        if (!anchor.isAttachedToWindow || anchor.windowToken == null || !anchor.isShown) {
            LogUtil.e("BottomMenuBar", "Cannot show popup: anchor view is not attached or not shown")
            return
        }

        // Overflow entries come first, then the entries built from the current selection. When
        // nothing is selected, only the overflow is listed.
        val popupItems = overflowItems + buildMenuItems()

        val inflater = LayoutInflater.from(context)
        val popupView = inflater.inflate(R.layout.fb_popup_more_menu, null)
        val popupContainer = popupView.findViewById<LinearLayout>(R.id.popupMenuContainer)

        for (item in popupItems) {
            val itemView = createPopupItemView(item)
            popupContainer.addView(itemView)
        }

        val metrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels

        // The popup height is capped at 60% of the screen. On a 2400px screen the cap is 1440px,
        // and taller content is cut to that height. The measured width is used to place the popup
        // horizontally.
        val maxHeightPx = (screenHeight * 0.6).toInt()
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(maxHeightPx, View.MeasureSpec.AT_MOST)
        )
        val popupHeight = popupView.measuredHeight.coerceAtMost(maxHeightPx)
        val popupWidth = popupView.measuredWidth

        // The last argument makes the popup focusable.
        val popup = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            popupHeight,
            true
        )

        popup.elevation = 8f

        // 팝업 배경 적용
        var leftPadding = 0
        var topPadding = 0
        var appliedBackground: Drawable? = null
        val background = org.test.flashtest.util.UIControlUtil.getDialogDarkBackDrawable(context)
        try {
            if (background != null) {
                popup.setBackgroundDrawable(background)
                if (background is InsetDrawable) {
                    val p = Rect()
                    if (background.getPadding(p)) {
                        topPadding = p.top
                        leftPadding = p.left
                    }
                }
            }
            // This is reached only if setBackgroundDrawable did not throw, so a null or failed
            // background leads to the theme fallback below.
            appliedBackground = background
        } catch (th: Throwable) {
            LogUtil.e(th)
        }

        if (appliedBackground == null) {
            // 배경 적용 실패 시 기본값
            val typedValue = TypedValue()
            // The fallback is a plain color taken from the theme's colorBackground attribute.
            context.theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
            val bgColor = typedValue.data
            popup.setBackgroundDrawable(ColorDrawable(bgColor))
        }

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val anchorX = location[0]
        val anchorY = location[1]

        val marginPx = ScreenUtil.convertDpToPixel(3f).toInt()
        // Right-aligns the popup with the anchor, then clamps it to the screen. For example, with
        // anchorX 900, an anchor width of 180, a popup width of 400, no padding and a 1080px
        // screen, xOffset is 680, and 680+400 fits on screen.
        var xOffset = anchorX + anchor.width - popupWidth + leftPadding

        if (xOffset < leftPadding) {
            xOffset = leftPadding
        }
        if (xOffset + popupWidth > screenWidth + leftPadding) {
            xOffset = screenWidth - popupWidth + leftPadding
        }

        // The popup is placed above the anchor with a 3dp gap. For example, with anchorY 2000, a
        // popup height of 800, no padding and a 9px margin, yOffset is 1191. If that would go past
        // the top, the popup goes below the anchor instead, clamped to the bottom of the screen.
        var yOffset = anchorY - popupHeight + topPadding - marginPx

        if (yOffset < topPadding) {
            yOffset = anchorY + anchor.height - topPadding + marginPx
            if (yOffset + popupHeight > screenHeight + topPadding) {
                yOffset = screenHeight - popupHeight + topPadding
            }
        }

        try {
            // A window token can become invalid between the check above and this call. In that
            // case the failure is logged and popupWindow is left unchanged.
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset)
        } catch (e: WindowManager.BadTokenException) {
            LogUtil.e("BottomMenuBar", "Cannot show popup: ${e.message}")
            return
        }
        popupWindow = popup
    }

    /**
     * 팝업용 메뉴 아이템 View 생성
     */
    private fun createPopupItemView(item: ContextMenuItem): View {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.fb_item_popup_menu, null)

        val textView = itemView.findViewById<TextView>(R.id.popupMenuText)

        textView.text = item.title

        // Closes the popup before reporting the id, so the callback runs with the popup already
        // gone.
        itemView.setOnClickListener {
            popupWindow?.dismiss()
            callback?.run(item.id)
        }

        return itemView
    }

    /**
     * 확장 메뉴 버튼 생성 (... 버튼)
     */
    private fun createMoreButton(): View {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.fb_item_bottom_menu, menuContainer, false)

        val iconView = itemView.findViewById<ImageView>(R.id.menuIcon)
        val textView = itemView.findViewById<TextView>(R.id.menuText)

        iconView.setImageResource(selectThemed(R.drawable.ic_action_more_light, R.drawable.ic_action_more_dark))
        textView.text = context.getString(R.string.popup_menuitem_more)

        // The tapped more button itself becomes the popup anchor.
        itemView.setOnClickListener { anchor ->
            showPopupMenu(anchor)
        }

        return itemView
    }

    /**
     * View 분리 시 애니메이터, 팝업, 참조 정리
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 애니메이터 정리
        animator?.cancel()
        animator = null

        // 팝업 정리
        try {
            popupWindow?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        } catch (e: Exception) {
            LogUtil.e("BottomMenuBar", "Error dismissing popup in onDetachedFromWindow: ${e.message}")
        }
        popupWindow = null

        // 콜백 정리
        callback = null
        activity = null
        tabButton = null
        pendingIndex = 0
    }

    /**
     * 새로운 메뉴를 표시
     */
    fun show(lightTheme: Boolean, menuItems: List<ContextMenuItem>, activity: FileBrowserActivity, callback: ResultCallback<Any?>) {
        // Repeated calls while the bar is shown are ignored. The items from the first call stay in
        // place until dismiss() ends its animation.
        if (menuShown) return

        // viewMode 0 measures the list view, and any other value measures the grid view. A missing
        // view counts as width 0.
        val anchorWidth = when (activity.viewMode) {
            0 -> activity.listView?.width ?: 0
            else -> activity.gridView?.width ?: 0
        }

        lightThemeMode = lightTheme
        allItems = menuItems
        this.callback = callback
        this.activity = activity

        this.visibility = View.VISIBLE

        // With a known width, the views are built at once, and only the tab button hiding and the
        // slide-in wait for the next frame.
        if (anchorWidth > 0) {
            computeVisibleItems(anchorWidth)
            rebuildMenu()
            post {
                hideTabButton(activity)
                showMenu()
            }
        } else {
            // 너비가 0이면 레이아웃 완료 후 계산
            post {
                // Deferred until after layout, so this view's own width is measured. If the width
                // is still 0, computeVisibleItems falls back to 5 slots.
                computeVisibleItems(this.width)
                rebuildMenu()
                hideTabButton(activity)
                showMenu()
            }
        }
    }

    /**
     * 테마별 아이콘/색상 선택
     */
    private fun selectThemed(lightRes: Int, darkRes: Int): Int {
        return if (lightThemeMode) {
            lightRes
        } else {
            darkRes
        }
    }

    /**
     * 기존 메뉴 닫기
     */
    fun dismiss() {
        longClickedItem = null

        // Everything below runs only once showMenu has marked the bar as shown.
        if (!menuShown) return

        // 1. 팝업 먼저 닫기
        try {
            popupWindow?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        } catch (e: Exception) {
            LogUtil.e("BottomMenuBar", "Error dismissing popup: ${e.message}")
        }
        popupWindow = null

        // 2. 탭 버튼 표시
        showTabButton()

        // 3. View 숨기기
        hideMenu()
    }

    /**
     * View 표시 with slide-up animation
     */
    private fun showMenu() {
        // 메뉴를 아래 밖으로 이동
        menuContainer.translationY = menuContainer.height.toFloat()

        // 애니메이션
        animateIn()

        // Set as soon as the animation starts, so dismiss() can run during the slide-in. The hide
        // animation then cancels it.
        menuShown = true
    }

    /**
     * View 숨기기 (slide-down animation)
     */
    private fun hideMenu() {
        animator?.cancel()

        // Runs from 0 to 1, so translationY grows from 0 to the container height and the bar
        // slides out of view downward.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = animationDuration
        animator.interpolator = DecelerateInterpolator()

        animator.addUpdateListener { animation ->
            val proportion = animation.animatedValue as Float
            menuContainer.translationY = menuContainer.height * proportion
        }

        // The Animator API calls onAnimationEnd after a cancel as well, so this cleanup also runs
        // if the hide animation is cancelled by animateIn or by onDetachedFromWindow.
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.GONE
                menuShown = false
                menuContainer.removeAllViews()

                allItems = emptyList()
                visibleItems = emptyList()
                overflowItems = emptyList()
                callback = null
                activity = null  // Activity 참조 해제
                tabButton = null  // 탭 버튼 참조 해제
                pendingIndex = 0  // pendingIndex 초기화
            }
        })

        animator.start()
        this.animator = animator
    }

    /**
     * Slide-in 애니메이션
     */
    private fun animateIn() {
        animator?.cancel()

        // Runs from 1 to 0, the reverse of hideMenu, bringing the container from one height below
        // back to its normal position.
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = animationDuration
        animator.interpolator = DecelerateInterpolator()

        animator.addUpdateListener { animation ->
            val proportion = animation.animatedValue as Float
            menuContainer.translationY = menuContainer.height * proportion
        }

        animator.start()
        this.animator = animator
    }

    /**
     * 인플레이션된 레이아웃에 메뉴 아이템 먼저 추가 후, 추가 메뉴 버튼 추가
     */
    private fun rebuildMenu() {
        // Clears the previous entries first, so repeated builds never stack duplicates. The more
        // button is always added last.
        menuContainer.removeAllViews()

        // 표시할 메뉴 아이템 추가
        for (item in visibleItems) {
            val itemView = createMenuItemView(item)
            menuContainer.addView(itemView)
        }

        if (showMoreButton) {
            val moreButton = createMoreButton()
            menuContainer.addView(moreButton)
        }
    }

    /**
     * 메뉴 아이템 View 생성
     */
    private fun createMenuItemView(item: ContextMenuItem): View {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.fb_item_bottom_menu, menuContainer, false)

        val iconView = itemView.findViewById<ImageView>(R.id.menuIcon)
        val textView = itemView.findViewById<TextView>(R.id.menuText)

        // Uses the entry's own icon when it has one, and otherwise a themed default icon.
        if (item.icon != null) {
            iconView.setImageDrawable(item.icon)
        } else {
            iconView.setImageResource(selectThemed(R.drawable.ic_action_bar_light, R.drawable.ic_action_bar_dark))
        }

        textView.text = item.title

        // Bar entries report their id directly. There is no popup to close here.
        itemView.setOnClickListener {
            callback?.run(item.id)
        }

        return itemView
    }

    /**
     * 메뉴 항목 생성
     */
    private fun buildMenuItems(): List<ContextMenuItem> {
        val items = mutableListOf<ContextMenuItem>()

        // Returns an empty list when there is no activity or nothing is selected. The popup then
        // lists only the overflow entries.
        activity?.let { activityInstance ->
            // 선택된 항목이 있는지 확인
            val selectedItems = activityInstance.getSelectedFiles()
            if (selectedItems.isEmpty()) {
                return items
            }

            // 파일 타입별로 항목 구분
            val hasCompressed = selectedItems.any { 
                ((it.itemCount and 0xF0) == 0x50) || ((it.itemCount and 0xF0) == 0x80) || (it.itemCount == 0x23) 
            }
            
            val hasImage = selectedItems.any { (it.itemCount and 0xF0) == 0x10 }
            
            // Depth=1 체크
            val hasDepthOne = selectedItems.all { it.depth == 1 }
            
            // Depth=2 체크
            val hasDepthTwo = selectedItems.all { it.depth == 2 }

            // 1. 압축 파일용 메뉴
            if (hasCompressed) {
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_extractzip), 56, null, null))
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_see_content_zip), 81, null, null))
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_open_comic), 82, null, null))
            }

            // 2. 이미지 파일용 메뉴
            if (hasImage) {
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_imgresize), 31, null, null))
                if (!hasCompressed) items.add(ContextMenuItem(context.getString(R.string.popup_menitem_open_comic), 82, null, null))
            }

            // 3. Depth=1 메뉴
            if (hasDepthOne) {
                items.add(ContextMenuItem(context.getString(R.string.fun_text_editor), 87, null, null))
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_hexviewer), 30, null, null))
            }

            // 4. Depth=2 메뉴
            if (hasDepthTwo) {
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_bookmark), 29, null, null))
                items.add(ContextMenuItem(context.getString(R.string.tooltip_media_scan), 88, null, null))
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_prohibitmediascan), 26, null, null))
            }

            // 5. 바로가기
            items.add(ContextMenuItem(context.getString(R.string.popup_menitem_shortcut), 28, null, null))

            // 6. Depth=1 일괄 이름변경
            if (hasDepthOne) {
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_batchfilerename), 54, null, null))
                items.add(ContextMenuItem(context.getString(R.string.popup_menitem_batchfilerename2), 58, null, null))
            }

            // 7. 현재 폴더가 외부 저장소 아래에 있으면 숨김 보관함 이동 메뉴
            try {
                // A plain prefix comparison of absolute paths. If this check throws, it is logged
                // and the entries collected so far are still returned.
                activityInstance.currentFolder?.let { currentFolder ->
                    val folderPath = currentFolder.absolutePath
                    val externalStoragePath = android.os.Environment.getExternalStorageDirectory().absolutePath
                    
                    if (folderPath.startsWith(externalStoragePath)) {
                        items.add(ContextMenuItem(context.getString(R.string.to_hidden_cabinet), 62, null, null))
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }

        return items
    }

    companion object {
    }
}
