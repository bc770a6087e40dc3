/*
 * The pages of the editor container: one EditorFragment per tab, in tab order, each known by the
 * tab's stableId (the item id), so that a page keeps its fragment while tabs before it close.
 */
package com.dalvero.myedit.editor

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class EditorPagerAdapter(private val container: EditorContainerFragment) : FragmentStateAdapter(container) {
    private val stableIds = mutableListOf<Int>()

    override fun getItemCount(): Int = stableIds.size

    override fun getItemId(position: Int): Long = stableIds[position].toLong()

    override fun containsItem(itemId: Long): Boolean = stableIds.contains(itemId.toInt())

    override fun createFragment(position: Int): Fragment = EditorFragment.newInstance(stableIds[position])

    fun addFragment(stableId: Int) {
        stableIds.add(stableId)
        notifyItemInserted(stableIds.size - 1)
    }

    fun removeFragment(position: Int) {
        stableIds.removeAt(position)
        notifyItemRemoved(position)
    }

    fun getFragmentAt(position: Int): EditorFragment? = stableIds.getOrNull(position)?.let { getFragmentById(it) }

    /**
     * Null until the page was first laid out (FragmentStateAdapter tags its fragments "f" + item id).
     */
    fun getFragmentById(stableId: Int): EditorFragment? =
        container.childFragmentManager.findFragmentByTag("f$stableId") as? EditorFragment
}
