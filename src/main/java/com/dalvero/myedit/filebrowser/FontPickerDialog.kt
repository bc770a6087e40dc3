/*
 * Hosts three font tabs in a pager inside a dialog and holds a pending choice, a path plus a name,
 * that starts from the constructor values. Each tab fragment is created with a reference to this
 * dialog, and setSelectedFont replaces the pending choice. OK passes whatever is pending to
 * onFontSelected and closes, while Cancel closes without calling it.
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.DialogFontPickerBinding
import com.dalvero.myedit.filebrowser.font.DefaultFontListFragment
import com.dalvero.myedit.filebrowser.font.LocalFileFontListFragment
import com.dalvero.myedit.filebrowser.font.SystemFontListFragment

/**
 * 字体选择对话框
 * 支持三个选项卡：默认字体、系统字体、文件字体
 */
class FontPickerDialog(
    val activity: AppCompatActivity,
    selectedFontPath: String?,
    currentFontName: String,
    private val onFontSelected: (fontPath: String?, fontName: String) -> Unit
) : Dialog(activity) {

    /**
     * May be null, and it is forwarded as is to onFontSelected.
     */
    private var selectedFontPath: String? = selectedFontPath
    private var selectedFontName: String = currentFontName

    private val binding = DialogFontPickerBinding.inflate(LayoutInflater.from(context))

    init {
        setContentView(binding.root)

        // 设置 ViewPager
        setupViewPager()
        
        // 设置按钮监听器（OK 和 Cancel）
        setupButtons()

        // 设置对话框大小
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        // Height is 80% of the screen, truncated to whole pixels; for example, 2000 px gives 1600.
        val height = (context.resources.displayMetrics.heightPixels * 0.8).toInt()
        window?.setLayout(width, height)
    }
    
    /**
     * 设置按钮监听器
     */
    private fun setupButtons() {
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
        
        // Reports the pending choice even if no tab ever changed it, in which case the constructor
        // values are sent.
        binding.btnOk.setOnClickListener {
            // 返回当前选中的字体
            onFontSelected(selectedFontPath, selectedFontName)
            dismiss()
        }
    }

    private fun setupViewPager() {
        val adapter = FontPagerAdapter(activity)
        binding.viewPager.adapter = adapter

        // Tab titles are keyed by the same positions as createFragment, so the two mappings must
        // stay in the same order.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> context.getString(R.string.default_fonts)
                1 -> context.getString(R.string.system_fonts)
                2 -> context.getString(R.string.local_font_files)
                else -> ""
            }
        }.attach()
    }
    
    /**
     * 设置当前选中的字体
     */
    fun setSelectedFont(selectedFontPath: String?, fontName: String) {
        // Only updates the pending values; nothing is reported until OK is pressed.
        this.selectedFontPath = selectedFontPath
        selectedFontName = fontName
    }

    private inner class FontPagerAdapter(activity: FragmentActivity) : 
        FragmentStateAdapter(activity) {

        /**
         * Must match the three titled tabs; any other position makes createFragment throw.
         */
        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> DefaultFontListFragment.newInstance(this@FontPickerDialog)
            1 -> SystemFontListFragment.newInstance(this@FontPickerDialog)
            2 -> LocalFileFontListFragment.newInstance(this@FontPickerDialog)
            else -> throw IllegalStateException("Invalid position")
        }
    }
}
