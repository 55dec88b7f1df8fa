/*
 * Lets the user pick local images or videos from a four-column grid and hands the picks back to
 * the caller. A caller uses start or startWithMax. These put type, min and max into the Intent and
 * register a result launcher whose callback passes a non-empty "pickerMedia" list to a
 * PickCallback. initData reads those extras, builds the adapter and asks for both storage
 * permissions. If both are granted, MediaLoader fills the adapter and the empty view is refreshed.
 * The "下一步" button checks the selection against minCount and returns it under the same
 * "pickerMedia" key.
 */
package com.midevik.transmission.assistant.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.adapter.MediaPickerAdapter
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.utils.MediaLoader
import com.midevik.transmission.assistant.entity.MediaModel
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import vendor.permission.request.PermissionCallback
import vendor.permission.request.PermissionRequest

/**
 * @desc 选择本地图片或视频
 */
class PickerMediaActivity : BaseActivity() {
    /**
     * Created in initData with maxCount; it holds both the loaded media and the current selection.
     */
    private lateinit var adapter: MediaPickerAdapter
    // 1 = images, 2 = videos
    private var mediaType = 1
    /**
     * Used in the title, the empty view and the tips; initData switches it to "视频" when mediaType
     * is 2.
     */
    private var mediaLabel = "图片"
    /**
     * Passed to the adapter as its limit; only the lower bound minCount is checked in this class,
     * in confirmSelection.
     */
    private var maxCount = 1
    private var minCount = 1

    /**
     * Gets the picked list in the calling activity once the picker finishes with RESULT_OK.
     */
    interface PickCallback {
        fun onMediaPicked(mediaList: ArrayList<MediaModel>)
    }

    /**
     * A null callback is allowed and turns any result into a no-op.
     */
    private class LauncherResultCallback(private val callback: PickCallback?) :
        ActivityResultCallback<ActivityResult> {

        override fun onActivityResult(result: ActivityResult) {
            // The back button calls finish without setResult, so the result is canceled and
            // nothing is delivered.
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val data = result.data!!
                val media = data.getParcelableArrayListExtra<MediaModel>("pickerMedia")
                // A missing or empty list is dropped, so onMediaPicked always gets at least one
                // item.
                if (media?.isNotEmpty() == true) {
                    callback?.onMediaPicked(media)
                }
            }
        }
    }

    companion object PickerLauncher {
        /**
         * Keeps registry keys unique per call: the first start uses "pickerMedia#0", the next
         * "pickerMedia#1".
         */
        private var requestCount = 0

        fun start(
            activity: ComponentActivity?,
            type: Int,
            min: Int,
            max: Int,
            callback: PickCallback?
        ) {
            // A null activity makes start do nothing, and the callback never fires.
            activity ?: return
            val i = Intent(activity, PickerMediaActivity::class.java)
            // These keys are read back in initData. Missing extras fall back to type 1, min 1,
            // max 1.
            i.putExtra("type", type)
            i.putExtra("max", max)
            i.putExtra("min", min)
            // Registered with the caller's registry under its own key, so start may run at any
            // point of the caller's lifecycle. Each call registers a new launcher.
            val launcher = activity.activityResultRegistry.register(
                "pickerMedia#${requestCount++}",
                ActivityResultContracts.StartActivityForResult(),
                LauncherResultCallback(callback)
            )
            launcher?.launch(i)
        }

        /**
         * Same as start with min fixed at 1. For example, startWithMax(a, 2, 9, cb) lets the user
         * pick 1 to 9 videos.
         */
        fun startWithMax(
            activity: ComponentActivity?,
            type: Int,
            max: Int,
            callback: PickCallback?
        ) {
            start(activity, type, 1, max, callback)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_picker_media

    /**
     * Overrides a BaseActivity hook. It reloads only when both storage permissions are granted;
     * otherwise the empty view stays as it is.
     */
    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        if (PermissionRequest.isGranted(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            findViewById<QMUIEmptyView>(ViewIds.emptyView).show(true, "正在加载...", null, null, null)
            // Any type other than 1 loads videos.
            if (mediaType == 1) {
                loadImages()
            } else {
                loadVideos()
            }
        }
    }

    /**
     * Called after every load, so the loading message shown in turnSystemPermissionBack does not stay
     * up.
     */
    private fun refreshEmptyView() {
        // For example, an empty image load leaves the view showing "暂无图片" with no progress
        // indicator.
        if (adapter.itemCount > 0) {
            findViewById<QMUIEmptyView>(ViewIds.emptyView).hide()
        } else {
            findViewById<QMUIEmptyView>(ViewIds.emptyView).show(false, "暂无${mediaLabel}", null, null, null)
        }
    }

    private fun loadImages() {
        MediaLoader.queryImages(this, object : MediaLoader.MediaLoadCallback {
            override fun onLoaded(list: ArrayList<MediaModel>) {
                // setMediaList comes before refreshEmptyView, so itemCount reflects the new list.
                adapter.setMediaList(list)
                refreshEmptyView()
            }
        })
    }

    private fun loadVideos() {
        MediaLoader.queryVideos(this, object : MediaLoader.MediaLoadCallback {
            override fun onLoaded(list: ArrayList<MediaModel>) {
                adapter.setMediaList(list)
                refreshEmptyView()
            }
        })
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<QMUITopBarLayout>(ViewIds.topBar)
            .addRightTextButton("下一步", R.id.top_bar_right_text).setOnClickListener { confirmSelection() }
        // Read before the title is set and before loading. An unknown value such as 3 keeps the
        // label "图片" but loads videos through the else branches.
        mediaType = intent.getIntExtra("type", mediaType)
        if (mediaType == 2) {
            mediaLabel = "视频"
        }
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle(mediaLabel)

        maxCount = intent.getIntExtra("max", maxCount)
        minCount = intent.getIntExtra("min", minCount)
        // The adapter is created here, so refreshEmptyView and confirmSelection must not run
        // before initData.
        adapter = MediaPickerAdapter(arrayListOf<MediaModel>(), maxCount)
        findViewById<RecyclerView>(ViewIds.recyclerPickerMedia)
            .layoutManager = GridLayoutManager(this, 4)
        // Change animations are turned off next, so toggling a cell's selection redraws it without
        // a crossfade.
        findViewById<RecyclerView>(ViewIds.recyclerPickerMedia).adapter = adapter
        (findViewById<RecyclerView>(ViewIds.recyclerPickerMedia).itemAnimator as SimpleItemAnimator)
            .setSupportsChangeAnimations(false)
        // A partial grant (isAll false) goes to the same settings prompt as a denial, so nothing
        // loads unless both permissions are granted.
        val requester = PermissionRequest.with(this)
        requester.permission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        requester.request(object : PermissionCallback {
            override fun onGranted(permissions: List<String>, isAll: Boolean) {
                if (isAll) {
                    if (mediaType == 1) {
                        loadImages()
                    } else {
                        loadVideos()
                    }
                } else {
                    showPermissionRequest()
                }
            }

            override fun onDenied(permissions: List<String>, isAll: Boolean) {
                showPermissionRequest()
            }
        })
    }

    /**
     * Replaces the grid with a message and a "去授权" button that opens the system settings for the
     * two storage permissions.
     */
    private fun showPermissionRequest() {
        findViewById<QMUIEmptyView>(ViewIds.emptyView).show(false,
            "未授予访问存储权限，无法访问本地$mediaLabel！", "", "去授权", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    PermissionRequest.openPermissionSettings(
                        this@PickerMediaActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                }
            })
    }

    private fun confirmSelection() {
        // The empty case is checked first so its tip just asks for a selection. With minCount 3
        // and 2 images picked, the second check shows "最少3张图片".
        if (adapter.getSelectedMedia().isEmpty()) {
            showTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "请选择${mediaLabel}")
            return
        }
        if (adapter.getSelectedMedia().size < minCount) {
            showTip(
                findViewById<QMUITopBarLayout>(ViewIds.topBar),
                "最少${minCount}${if (mediaType == 1) "张" else "个"}${mediaLabel}"
            )
            return
        }
        // The extra key must match the "pickerMedia" key read in LauncherResultCallback, or the
        // caller gets nothing.
        val i = Intent()
        i.putParcelableArrayListExtra("pickerMedia", adapter.getSelectedMedia())
        setResult(Activity.RESULT_OK, i)
        finish()
    }
}
