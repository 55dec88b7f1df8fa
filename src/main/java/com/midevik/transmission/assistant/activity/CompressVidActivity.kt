/*
 * Lets the user preview the videos passed in the intent, choose pixel and quality percentages, and
 * then compress the videos one at a time with FFmpeg into the app's movies folder. initData reads
 * the list, binds the listeners and loads the first preview. The save button starts compressVideo
 * at compressIndex. FFmpegSubscriber reports back through onProgress, onSuccess and onError, which
 * update that adapter row, advance compressIndex and start the next video. When the success and
 * failure counts add up to the list size, a result dialog is shown. The compressing flag decides
 * whether back needs confirmation, and onDestroy disposes the running task.
 */
package com.midevik.transmission.assistant.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.midevik.transmission.assistant.App
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.adapter.CompressVideoAdapter
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.entity.MediaModel
import com.midevik.transmission.assistant.entity.RxFFmpegMediaInfo
import com.midevik.transmission.assistant.media.FFmpegSubscriber
import com.midevik.transmission.assistant.media.FileUtils
import com.midevik.transmission.assistant.media.MediaUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import org.jetbrains.anko.startActivity

class CompressVidActivity : BaseActivity(), FFmpegSubscriber.FFmpegListener {

    /**
     * Read from the "VIDS" extra in initData; a null or empty list makes the activity finish
     * before anything else runs.
     */
    private var videos: ArrayList<MediaModel>? = null
    private var adapter: CompressVideoAdapter? = null
    /**
     * True while the user drags the preview seek bar, so playback ticks do not move the thumb
     * under their finger.
     */
    private var seeking: Boolean = false
    /**
     * Set when saving starts and cleared in showResultDialog; while true, back asks for
     * confirmation first.
     */
    private var compressing: Boolean = false
    /**
     * Index of the video being compressed and of the adapter row that progress updates target;
     * onSuccess and onError increment it before starting the next video.
     */
    private var compressIndex: Int = 0
    /**
     * Subscriber of the latest FFmpeg run, kept so onDestroy can dispose it.
     */
    private var currentTask: FFmpegSubscriber? = null
    /**
     * successCount plus failCount is compared with videos.size to detect the end of the batch.
     */
    private var successCount: Int = 0
    private var failCount: Int = 0

    // Keeps the video seek bar in step with playback while the video is playing
    private val playbackHandler = @SuppressLint("HandlerLeak")
    object: Handler(Looper.getMainLooper()){

        // Delayed posts go through scheduleTick so each tick arrives as a message in
        // handleMessage.
        private val tickRunnable = Runnable { scheduleTick() }

        // Starts the tick loop and is called when the play button starts playback.
        fun scheduleTick() {
            this.sendEmptyMessage(0)
        }

        // While the video plays, each message copies currentPosition into the seek bar and reposts
        // itself after 50 ms, so the loop runs only during playback; once playback has stopped it
        // resets the play icon and posts nothing more.
        override fun handleMessage(msg: Message) {
            if (this@CompressVidActivity.findViewById<VideoView>(ViewIds.video_view)!!.isPlaying) {
                if (!this@CompressVidActivity.seeking) {
                    this@CompressVidActivity.findViewById<SeekBar>(ViewIds.sb_video)!!.progress = this@CompressVidActivity.findViewById<VideoView>(ViewIds.video_view)!!.currentPosition
                }
                this.postDelayed(tickRunnable, 50)
            } else {
                this@CompressVidActivity.findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)!!.setImageResource(R.mipmap.ic_video_play)
            }
        }
    }

    /**
     * Fraction applied to the source width and height, set from sb_pixel as (progress + 10) / 100.
     */
    private var pixelScale: Float = 0.5f
    /**
     * Multiplies both the source bit rate and the source frame rate, set from sb_quality as
     * (progress + 10) / 100.
     */
    private var qualityScale: Float = 0.5f


    private object OkDismissListener : QMUIDialogAction.ActionListener  {
        public override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }
    private object CancelDismissListener :  QMUIDialogAction.ActionListener {
        public override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Builds the FFmpeg arguments from the current scales, writes to a newly generated .mp4 name
     * and subscribes this activity as listener, so the result arrives later through onSuccess or
     * onError.
     */
    private fun compressVideo(path: String) {
        val rxFFmpegMediaInfo = RxFFmpegMediaInfo(path)
        rxFFmpegMediaInfo.print()
        val outputPath =  "${App.getInstance().moviesPath}/${FileUtils.generateDefaultName()}.mp4"
        val commandList = RxFFmpegCommandList().apply {
            append("-i")
            append(path)
            append("-vf")
            // Halving, truncating and doubling keeps both output dimensions even. For example,
            // width 1366 at 0.5 gives 683, then trunc(341.5) = 341, so the output width is 682.
            append("scale=trunc(iw*${pixelScale}/2)*2:trunc(ih*${pixelScale}/2)*2")
            append("-b")
            // For example, a bitRate of 2000 at 0.5 produces the float "1000.0" followed by " k".
            append("${rxFFmpegMediaInfo.bitRate * qualityScale} k")
            append("-r")
            // For example, 30 fps at 0.5 produces "15.0".
            append((rxFFmpegMediaInfo.frameRate * qualityScale).toString())
            append(outputPath)
        }
        try {
            currentTask = FFmpegSubscriber(this).apply {
                this.setListener(this@CompressVidActivity)
                this.setOutputPath(outputPath)
            }
            RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(currentTask)
        } catch (e: Exception) {
            e.printStackTrace()
            onError(e.message, outputPath)
        }
    }


    /**
     * Clears compressing so back exits directly again; the dialog cannot be cancelled and closes
     * only through its OK action.
     */
    private fun showResultDialog(){
        compressing = false
        QMUIDialog.MessageDialogBuilder(this@CompressVidActivity).apply {
            this.setMessage("压缩结束，${successCount}个压缩成功，${failCount}压缩失败!")
            this.addAction("确定", OkDismissListener)
            this.setCancelable(false)
            this.setCanceledOnTouchOutside(false)
            this.show()
        }
    }

    companion object {
        /**
         * Puts the list under the "VIDS" key that initData reads; a null context starts nothing.
         */
        fun start(context: Context?, pics: ArrayList<MediaModel>) {
            context?.also { it.startActivity<CompressVidActivity>("VIDS" to pics) }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindListeners() {
        // On completion, seeking to 100 ms shows a frame again and the bar and icon return to the
        // start state.
        findViewById<VideoView>(ViewIds.video_view)!!.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)!!.setImageResource(R.mipmap.ic_video_play)
            findViewById<VideoView>(ViewIds.video_view)!!.seekTo(100)
            findViewById<SeekBar>(ViewIds.sb_video)!!.progress = 0
        }

        // Toggles playback; starting also starts the tick loop that moves the seek bar.
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)!!.setOnClickListener {
            if (findViewById<VideoView>(ViewIds.video_view)!!.isPlaying) {
                findViewById<VideoView>(ViewIds.video_view)!!.pause()
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)!!.setImageResource(R.mipmap.ic_video_play)
            } else {
                findViewById<VideoView>(ViewIds.video_view)!!.start()
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)!!.setImageResource(R.mipmap.ic_video_pause)
                playbackHandler.scheduleTick()
            }
        }

        findViewById<SeekBar>(ViewIds.sb_video)!!.setOnSeekBarChangeListener(object :
                android.widget.SeekBar.OnSeekBarChangeListener {
            // Runs for both user drags and tick updates, so the elapsed-time label follows either
            // source.
            public override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(ViewIds.tv_video_time_start)!!.text = MediaUtils.formatDuration(progress.toLong())
            }

            public override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {
                seeking = true
            }

            // The video seeks only when the drag ends, not on every progress change.
            public override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {
                seeking = false
                findViewById<VideoView>(ViewIds.video_view)!!.seekTo(findViewById<SeekBar>(ViewIds.sb_video)!!.progress)
            }
        })

        findViewById<SeekBar>(ViewIds.sb_pixel)!!.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The +10 offset makes 10% the minimum; for example, progress 40 gives 50% and
                // pixelScale 0.5.
                val p: Int = progress + 10
                pixelScale = p / 100.0f
                findViewById<TextView>(ViewIds.tv_pixel)!!.text = "$p%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        findViewById<SeekBar>(ViewIds.sb_quality)!!.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same mapping as the pixel bar; for example, progress 90 gives 100% and keeps the
                // original bit rate and frame rate.
                val p: Int = progress + 10
                qualityScale = p / 100.0f
                findViewById<TextView>(ViewIds.tv_quality)!!.text = "$p%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        // Locks both sliders and the button so the same scales apply to the whole batch, then
        // starts the chain at compressIndex.
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_save)!!.setOnClickListener {
            findViewById<SeekBar>(ViewIds.sb_pixel)!!.isEnabled = false
            findViewById<SeekBar>(ViewIds.sb_pixel)!!.alpha = 0.5f
            findViewById<SeekBar>(ViewIds.sb_quality)!!.isEnabled = false
            findViewById<SeekBar>(ViewIds.sb_quality)!!.alpha = 0.5f
            findViewById<QMUIAlphaImageButton>(ViewIds.qib_save)!!.isEnabled = false
            Toast.makeText(this, "开始压缩", Toast.LENGTH_SHORT).show()
            compressing = true
            compressVideo(videos!![compressIndex].path)
        }

    }

    @SuppressLint("SetTextI18n")
    private fun loadVideo(position: Int) {
        //stop playing
        if (findViewById<VideoView>(ViewIds.video_view)!!.isPlaying) {
            findViewById<VideoView>(ViewIds.video_view)!!.pause()
        }
        val mediaModel: MediaModel = videos!![position]
        findViewById<VideoView>(ViewIds.video_view)!!.setVideoPath(mediaModel.path)
        // Seeking to 100 ms shows a frame instead of a blank view before playback.
        findViewById<VideoView>(ViewIds.video_view)!!.seekTo(100)

        findViewById<SeekBar>(ViewIds.sb_video)!!.progress = 0
        // The tick loop writes currentPosition, in milliseconds, into this bar, so its max comes
        // from durationV.
        findViewById<SeekBar>(ViewIds.sb_video)!!.max = mediaModel.durationV.toInt()
        findViewById<TextView>(ViewIds.tv_video_time_end)!!.text = mediaModel.duration
        findViewById<TextView>(ViewIds.tv_compress_vid_info)!!.text = mediaModel.width.toString()+"x"+mediaModel.height+"  "+mediaModel.size
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.topbar)!!.setTitle("视频压缩")
        findViewById<QMUITopBarLayout>(ViewIds.topbar)!!.addLeftBackImageButton().setOnClickListener { _ -> onBackPressed() }

        videos = intent.getParcelableArrayListExtra<MediaModel>("VIDS")
        if (videos == null || videos!!.isEmpty()) {
            Toast.makeText(this, "视频错误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Row clicks load that video into the preview.
        adapter = CompressVideoAdapter(videos!!)
        adapter!!.setOnItemClickListener { _, _, position -> loadVideo(position) }
        findViewById<RecyclerView>(ViewIds.recycler_compress_vid)!!.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.recycler_compress_vid)!!.adapter = adapter
        (findViewById<RecyclerView>(ViewIds.recycler_compress_vid)!!.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        bindListeners()
        // compressIndex is still 0 here, so the first video is previewed.
        loadVideo(compressIndex)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_compress_vid
    }

    /**
     * Saves the position into the seek bar before pausing, so onResume can seek back to it.
     */
    override fun onPause() {
        //pause playing
        if (findViewById<VideoView>(ViewIds.video_view)!!.isPlaying) {
            findViewById<SeekBar>(ViewIds.sb_video)!!.progress = findViewById<VideoView>(ViewIds.video_view)!!.currentPosition
            findViewById<VideoView>(ViewIds.video_view)!!.pause()
            findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)!!.setImageResource(R.mipmap.ic_video_play)
        }
        super.onPause()
    }

    /**
     * A progress of 0 means no saved position, so it seeks to 100 ms to show a frame.
     */
    override fun onResume() {
        //restore the playback position
        if (findViewById<SeekBar>(ViewIds.sb_video)!!.progress == 0) {
            findViewById<VideoView>(ViewIds.video_view)!!.seekTo(100)
        } else {
            findViewById<VideoView>(ViewIds.video_view)!!.seekTo(findViewById<SeekBar>(ViewIds.sb_video)!!.progress)
        }
        super.onResume()
    }

    /**
     * Disposing the subscriber detaches the running FFmpeg task from this activity.
     */
    override fun onDestroy() {
        currentTask?.apply {
            this.dispose()
        }
        super.onDestroy();
    }

    /**
     * Confirming exit calls finish, which leads to onDestroy disposing the running task.
     */
    override fun onBackPressed() {
        if (compressing){
            QMUIDialog.MessageDialogBuilder(this@CompressVidActivity).apply {
                this.setMessage("正在压缩视频，确定要退出吗？")
                this.addAction("取消", CancelDismissListener)
                this.addAction("确定", object : QMUIDialogAction.ActionListener {
                    public override fun onClick(dialog: QMUIDialog, index: Int) {
                        dialog.dismiss()
                        finish()
                    }
                })
                this.show()
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * For example, with 3 videos the first success makes the count 1 of 3, so compressIndex
     * becomes 1 and the next run starts; after the third result the counts total 3 and the dialog
     * appears.
     */
    override fun onSuccess(outputPath: String) {
        MediaUtils.scanMediaFile(this, outputPath)
        adapter!!.updateProgress(compressIndex, 100)
        successCount++
        if (successCount + failCount == videos!!.size) {
            //完成
            showResultDialog()
        } else {
            if (++compressIndex < videos!!.size) {
                compressVideo(videos!![compressIndex].path)
            }
        }
    }

    /**
     * Reports of 0 or less are ignored so they do not overwrite the row's shown progress.
     */
    override fun onProgress(progress: Int) {
        super.onProgress(progress)
        if (progress > 0) {
            adapter!!.updateProgress(compressIndex, progress)
        }
    }

    /**
     * Deletes the partial output and marks the row with -100 to show a failure, then advances the
     * same way onSuccess does.
     */
    override fun onError(error: String?, outputPath: String) {
        MediaUtils.deleteMediaByPath(this, outputPath)
        adapter!!.updateProgress(compressIndex, -100)
        failCount++
        if (successCount + failCount == videos!!.size) {
            //完成
            showResultDialog()
        } else {
            if (++compressIndex < videos!!.size) {
                compressVideo(videos!![compressIndex].path)
            }
        }
    }
}
