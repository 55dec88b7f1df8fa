/*
 * Builds the main screen as a two-page pager that a bottom tab segment controls. initData plays a
 * fade transition and then calls initViews. initViews adds the styled tabs first and then attaches
 * the pager. setupPager ends by binding the tab segment to the pager, so the tabs must already
 * exist when it runs.
 */
package com.midevik.transmission.assistant.activity

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.adapter.FragmentListPagerAdapter
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.base.BaseFragment
import com.midevik.transmission.assistant.fragment.HomeFragment
import com.midevik.transmission.assistant.fragment.MineFragment
import com.qmuiteam.qmui.widget.QMUIViewPager
import com.qmuiteam.qmui.widget.tab.QMUITab
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class MainActivity : BaseActivity() {

    /**
     * Every call shares and mutates one builder. Each tab is built from the builder's current
     * state: the icons and text set here plus the text size and colours set earlier in
     * setupTabSegment.
     */
    private fun createTab(
        builder: QMUITabBuilder,
        normalRes: Int,
        selectRes: Int,
        title: String
    ): QMUITab {
        builder.setNormalDrawable(ContextCompat.getDrawable(this, normalRes))
        builder.setSelectedDrawable(ContextCompat.getDrawable(this, selectRes))
        builder.setText(title)
        return builder.build(this)
    }

    private fun setupPager() {
        val fragmentList: ArrayList<BaseFragment> = ArrayList()
        fragmentList.add(HomeFragment())
        fragmentList.add(MineFragment())
        val adapter = FragmentListPagerAdapter(supportFragmentManager, fragmentList)
        findViewById<QMUIViewPager>(ViewIds.pager).adapter = adapter
        // The limit equals the page count (2), so both fragments stay alive while the user
        // switches tabs.
        findViewById<QMUIViewPager>(ViewIds.pager).offscreenPageLimit = fragmentList.size
        // Swiping is off, so pages change only through the tab segment.
        findViewById<QMUIViewPager>(ViewIds.pager).setSwipeable(false)
        // Passing false keeps the hand-built tabs instead of taking tab titles from the adapter.
        findViewById<QMUITabSegment>(ViewIds.tabSegment).setupWithViewPager(findViewById<QMUIViewPager>(ViewIds.pager), false)
    }

    private fun setupTabSegment() {
        val builder: QMUITabBuilder = findViewById<QMUITabSegment>(ViewIds.tabSegment).tabBuilder()
        // Normal and selected text use the same size, so the label does not resize when its tab is
        // selected.
        builder.setTextSize(
            QMUIDisplayHelper.sp2px(
                this@MainActivity,
                10
            ),
            QMUIDisplayHelper.sp2px(this@MainActivity, 10)
        )
        // The first colour is for unselected tabs and the second for the selected tab.
        builder.setColor(
            Color.parseColor("#999999"),
            Color.parseColor("#6950DA")
        )

        // The icon is not tinted or scaled, so only the separate normal and selected drawables
        // mark the selected tab.
        builder.setDynamicChangeIconColor(false)
        builder.skinChangeWithTintColor(false)
        builder.setSelectedIconScale(1f)

        // Tab order must match the fragment order in setupPager: tab 0 shows HomeFragment and tab
        // 1 shows MineFragment.
        findViewById<QMUITabSegment>(ViewIds.tabSegment).addTab(
            createTab(
                builder,
                R.mipmap.ic_main_home,
                R.mipmap.ic_main_home_select,
                "首页"
            )
        )
        findViewById<QMUITabSegment>(ViewIds.tabSegment).addTab(
            createTab(
                builder,
                R.mipmap.ic_main_mine,
                R.mipmap.ic_main_mine_select,
                "我的"
            )
        )

        // The segment redraws only after this call, which picks up the two tabs added above.
        findViewById<QMUITabSegment>(ViewIds.tabSegment).notifyDataChanged()
    }

    private fun initViews() {
        // The tabs come first because setupPager binds the segment to the pager.
        setupTabSegment()
        setupPager()
    }

    override fun initData() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        initViews()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun isImmersive(): Boolean {
        return false
    }
}
