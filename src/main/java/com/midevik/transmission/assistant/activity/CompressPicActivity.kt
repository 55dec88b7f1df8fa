/*
 * Previews a batch of pictures passed in the intent, lets two sliders set a pixel scale and a JPEG
 * quality, and compresses each picture into a new JPEG. initData reads the list and finishes at
 * once if it is missing or empty; otherwise it builds one page per picture and then wires the
 * listeners. Pressing save locks the controls and starts compressPictures, whose worker thread
 * reads the scale fields set by the slider callbacks and fills the two counters that
 * showResultDialog prints.
 */
package com.midevik.transmission.assistant.activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager2.widget.ViewPager2
import com.midevik.transmission.assistant.App
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.adapter.FragmentListStateAdapter
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.base.BaseFragment
import com.midevik.transmission.assistant.entity.MediaModel
import com.midevik.transmission.assistant.fragment.PicItemFragment
import com.midevik.transmission.assistant.media.FileUtils
import com.midevik.transmission.assistant.media.ImageUtils
import com.midevik.transmission.assistant.media.MediaUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import org.jetbrains.anko.startActivity

/**
 * 图片压缩，CompressVidActivity的图片版
 */
class CompressPicActivity : BaseActivity() {

    /**
     * Null only until initData reads the intent; later code uses !! because initData finishes the
     * screen before binding any listener when the list is null or empty.
     */
    private var pics: ArrayList<MediaModel>? = null
    /**
     * Both scales keep 0.5 until the user moves the matching slider.
     */
    private var pixelScale: Float = 0.5f
    private var qualityScale: Float = 0.5f
    /**
     * Written on the worker thread and never reset, so they count a single run; the save button is
     * disabled after its first press.
     */
    private var successCount: Int = 0
    private var failCount: Int = 0

    companion object {
        /**
         * Passes the list under the PICS key that initData reads back; a null context starts
         * nothing.
         */
        fun start(context: Context?, pics: ArrayList<MediaModel>) {
            context?.also { it.startActivity<CompressPicActivity>("PICS" to pics) }
        }
    }

    private object OkDismissListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Compresses every picture off the main thread with the settings of the moment, then shows
     * the result dialog. A picture that fails to decode or write counts as a failure.
     */
    private fun compressPictures() {
        Thread {
            for (pic in pics!!) {
                // Writes to the app's pictures folder under a generated name rather than to
                // pic.path.
                val outputPath = "${App.getInstance().picturesPath}/${FileUtils.generateDefaultName()}.jpg"
                try {
                    // Quality reaches the encoder as a whole percentage, e.g. qualityScale 0.25
                    // gives (0.25 * 100).toInt() = 25.
                    ImageUtils.compressImage(pic.path, pixelScale, Bitmap.CompressFormat.JPEG,
                        (qualityScale * 100).toInt(), outputPath)
                    MediaUtils.scanMediaFile(this, outputPath)
                    successCount++
                } catch (e: Exception) {
                    e.printStackTrace()
                    failCount++
                }
            }
            // The screen may have been left meanwhile: no dialog over a closed window.
            runOnUiThread { if (!isFinishing && !isDestroyed) showResultDialog() }
        }.start()
    }

    private fun showResultDialog() {
        QMUIDialog.MessageDialogBuilder(this).apply {
            this.setMessage("压缩结束，${successCount}个压缩成功，${failCount}压缩失败!")
            this.addAction("确定", OkDismissListener)
            this.setCancelable(false)
            this.setCanceledOnTouchOutside(false)
            this.show()
        }
    }

    /**
     * The slider's 0 maps to 10%, as on the video screen, so the scale never reaches zero.
     */
    @SuppressLint("SetTextI18n")
    private fun bindSlider(seekBarId: Int, textId: Int, setScale: (Float) -> Unit) {
        findViewById<SeekBar>(seekBarId).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Example: progress 15 gives p = 25, a scale of 0.25 and the label 25%.
                val p: Int = progress + 10
                setScale(p / 100.0f)
                findViewById<TextView>(textId).text = "$p%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    @SuppressLint("SetTextI18n")
    private fun bindListeners() {
        // Shows the size and formatted file size of the page in view; position indexes pics
        // because the pages were built from it in the same order.
        findViewById<ViewPager2>(ViewIds.pager_compress_pic).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val pic = pics!![position]
                findViewById<TextView>(ViewIds.tv_compress_pic_info).text = "${pic.width}x${pic.height}  ${pic.size}"
            }
        })

        bindSlider(ViewIds.sb_pixel, ViewIds.tv_pixel) { pixelScale = it }
        bindSlider(ViewIds.sb_quality, ViewIds.tv_quality) { qualityScale = it }

        // Locking both sliders before compressPictures starts keeps the scales fixed while the
        // worker reads them, and the disabled button keeps a second run from adding to the
        // counters.
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_save).setOnClickListener {
            findViewById<SeekBar>(ViewIds.sb_pixel).isEnabled = false
            findViewById<SeekBar>(ViewIds.sb_quality).isEnabled = false
            findViewById<QMUIAlphaImageButton>(ViewIds.qib_save).isEnabled = false
            Toast.makeText(this, "开始压缩", Toast.LENGTH_SHORT).show()
            compressPictures()
        }
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.topbar).setTitle("图片压缩")
        findViewById<QMUITopBarLayout>(ViewIds.topbar).addLeftBackImageButton().setOnClickListener { finish() }

        pics = intent.getParcelableArrayListExtra<MediaModel>("PICS")
        // An absent or empty list closes the screen with a toast and returns before the pager or
        // listeners are set up.
        if (pics == null || pics!!.isEmpty()) {
            Toast.makeText(this, "图片错误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val fragments = ArrayList<BaseFragment>()
        pics!!.forEach { fragments.add(PicItemFragment(it.path)) }
        findViewById<ViewPager2>(ViewIds.pager_compress_pic).adapter = FragmentListStateAdapter(this, fragments)
        bindListeners()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_compress_pic
    }
}
