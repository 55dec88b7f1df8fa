package com.midevik.transmission.assistant.fragment

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.base.BaseFragment

/**
 *  @Description: 压缩后照片的Item
 */
class PicItemFragment() : BaseFragment() {

    // The path rides in the arguments: Android rebuilds the page with the no-argument constructor
    // (e.g. on rotation).
    constructor(pic: String) : this() { arguments = Bundle().apply { putString("pic", pic) } }

    private val pic: String get() = requireArguments().getString("pic")!!

    override fun lazyLoad() {
        // view!! throws if no view exists yet, so this must only run after the layout from
        // getLayoutId is inflated.
        Glide.with(this).load(pic).into(view!!.findViewById<ImageView>(ViewIds.picImage))
    }

    override fun getLayoutId(): Int {
        return R.layout.item_compress_pic
    }

}
