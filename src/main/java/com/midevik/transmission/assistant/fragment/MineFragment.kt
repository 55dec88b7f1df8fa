/*
 * Builds the profile screen in lazyLoad. It sets a white title on the top bar and fills a
 * RecyclerView with four icon menu rows. A tap is routed by row position to the about screen, the
 * feedback screen or one of two PrivacyActivity pages. getLayoutId returns the fragment_mine
 * layout.
 */
package com.midevik.transmission.assistant.fragment

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.activity.AboutUsActivity
import com.midevik.transmission.assistant.activity.FeedbackActivity
import com.midevik.transmission.assistant.activity.PrivacyActivity
import com.midevik.transmission.assistant.adapter.MineMenuAdapter
import com.midevik.transmission.assistant.base.BaseFragment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.support.v4.startActivity

/**
 *  @Description: 我的
 */
class MineFragment : BaseFragment() {

    override fun lazyLoad() {
        //标题
        view!!.findViewById<QMUITopBarLayout>(ViewIds.mineTopBar).setTitle("我的").setTextColor(Color.WHITE)

        // The order of these icons is the menu order, and the click handler maps positions to
        // screens by that same order. If you reorder the icons, reorder the when branches to
        // match.
        val resList = ArrayList<Int>()
        resList.add(R.mipmap.icon_set_about_us)
        resList.add(R.mipmap.icon_set_feedback)
        resList.add(R.mipmap.icon_set_privacy_policy)
        resList.add(R.mipmap.icon_set_user_agreement)
        val menuAdapter = MineMenuAdapter(resList)
        menuAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // Positions 2 and 3 both open PrivacyActivity and differ only in the integer
                // argument, 0 or 1. Any other position does nothing.
                when (i) {
                    0 -> startActivity<AboutUsActivity>()
                    1 -> startActivity<FeedbackActivity>()
                    2 -> PrivacyActivity.start(context, 0)
                    3 -> PrivacyActivity.start(context, 1)
                }
            }

        })

        // A RecyclerView without a layout manager lays out no items, so one is set here alongside
        // the adapter.
        view!!.findViewById<RecyclerView>(ViewIds.recyclerMine).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(ViewIds.recyclerMine).adapter = menuAdapter
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

}
