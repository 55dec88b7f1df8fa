package com.midevik.transmission.assistant.fragment

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.base.BaseFragment

/**
 *  @Description: 压缩后照片的Item
 */
class PicItemFragment(private val pic: String) : BaseFragment() {

    override fun lazyLoad() {
        // view!! throws if no view exists yet, so this must only run after the layout from
        // getLayoutId is inflated.
        Glide.with(this).load(pic).into(view!!.findViewById<ImageView>(ViewIds.picImage))
    }

    override fun getLayoutId(): Int {
        return R.layout.item_compress_pic
    }

}
