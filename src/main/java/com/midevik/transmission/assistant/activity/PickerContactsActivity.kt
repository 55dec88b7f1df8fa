/*
 * Lets the user choose phone contacts and send them to another device. Once both contacts
 * permissions are granted, loadContacts reads every phone row on a background thread into two maps
 * keyed by display name, so every number starts out selected. buildGroupList then shows one
 * section per name with a checkbox row for each number, and tapping a row adds it to or removes it
 * from selectedContacts. The done button opens ScanActivity. When that activity returns an IP
 * address, sendData stores the address on FileTransfer, turns selectedContacts into JSON and sends
 * it, and a result dialog then closes the screen.
 */
package com.midevik.transmission.assistant.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.provider.ContactsContract
import android.view.View
import android.widget.CheckBox
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.entity.ContactsModel
import com.midevik.transmission.assistant.media.FileTransfer
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.google.gson.Gson
import vendor.permission.request.PermissionCallback
import vendor.permission.request.PermissionRequest
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class PickerContactsActivity : BaseActivity() {
    /**
     * Maps each display name to its numbers and feeds the list view. A model is added only if the
     * list does not already contain an equal one.
     */
    private val allContacts = HashMap<String, ArrayList<ContactsModel>>()
    /**
     * Starts as a copy of allContacts and then follows the checkboxes. Its JSON form is what gets
     * sent, and an empty map blocks launchScanner.
     */
    private val selectedContacts = HashMap<String, ArrayList<ContactsModel>>()
    /**
     * Registered in a property initializer, so the launcher exists before the activity starts. The
     * send runs only on RESULT_OK with a non-empty ipAddress extra; any other result leaves the
     * user on this screen.
     */
    private val scannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val ip = result.data!!.getStringExtra("ipAddress")
            if (!ip.isNullOrEmpty()) {
                // FileTransfer gets the target host before sendData starts the transfer.
                FileTransfer.remoteHost = ip
                sendData()
            }
        }
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("选择联系人")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addRightTextButton("完成", R.id.top_bar_right_text)
            .setOnClickListener {
                launchScanner()
            }
        // all is true only when both permissions are granted. A partial grant or a denial shows
        // the rationale view instead of loading contacts.
        val builder = PermissionRequest.with(this)
        builder.permission(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        builder.request(object : PermissionCallback {
            override fun onGranted(permissions: List<String>?, all: Boolean) {
                if (all) {
                    loadContacts()
                } else {
                    showPermissionRationale()
                }
            }

            override fun onDenied(permissions: List<String>?, never: Boolean) {
                super.onDenied(permissions, never)
                showPermissionRationale()
            }

        })
    }

    /**
     * Replaces the list with a message and a button that opens the permission settings for both
     * contacts permissions.
     */
    private fun showPermissionRationale() {
        findViewById<QMUIEmptyView>(ViewIds.emptyView).show(
            false,
            "未授予访问联系人权限，无法选择联系人",
            "",
            "去授权",
            View.OnClickListener {
                PermissionRequest.openPermissionSettings(
                    this,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS
                )
            }
        )
    }

    private fun loadContacts() {
        // The query and row parsing run off the main thread; every view update goes through
        // runOnUiThread.
        Thread {
            val projection =
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, //联系人姓名
                    ContactsContract.CommonDataKinds.Phone.NUMBER, //联系人手机号码
                    ContactsContract.CommonDataKinds.Phone.NAME_RAW_CONTACT_ID, //联系人 的 ID
                    ContactsContract.CommonDataKinds.Phone.MIMETYPE //联系人数据类型
                )
            // No selection and no sort order are given, so this returns one row per phone number.
            // A person with three numbers yields three rows with the same name.
            val phoneCursor =
                contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null,
                    null
                )
            // If the cursor is null, nothing is loaded and the empty view is left as it is.
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    val model =
                        ContactsModel()
                    model.name = phoneCursor
                        .getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    // Spaces are removed from the number, so "123 456 7890" is stored as
                    // "1234567890".
                    model.content =
                        phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            .replace(" ", "")
                    model.mimeType = phoneCursor
                        .getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE))
                    // Groups rows by name. Two rows for "Ann" with different numbers give one key
                    // holding two models, and a repeated equal model is skipped.
                    if (allContacts.containsKey(model.name)) {
                        if (!allContacts[model.name]!!.contains(model)) {
                            allContacts[model.name]?.add(model)
                        }
                    } else {
                        val modelList =
                            ArrayList<ContactsModel>()
                        modelList.add(model)
                        allContacts[model.name] = modelList
                    }
                    // The same grouping goes into selectedContacts, so every contact starts
                    // selected, matching the checked boxes in buildGroupList.
                    if (selectedContacts.containsKey(model.name)) {
                        if (!selectedContacts[model.name]!!.contains(model)) {
                            selectedContacts[model.name]?.add(model)
                        }
                    } else {
                        val modelList =
                            ArrayList<ContactsModel>()
                        modelList.add(model)
                        selectedContacts[model.name] = modelList
                    }
                }
                //关闭游标
                phoneCursor.close()
                // The empty view is hidden when at least one name was found; otherwise it shows
                // the no-contacts message.
                runOnUiThread {
                    if (allContacts.size > 0) {
                        findViewById<QMUIEmptyView>(ViewIds.emptyView).hide()
                    } else {
                        findViewById<QMUIEmptyView>(ViewIds.emptyView).show(
                            false,
                            "暂无联系人！", null, null, null
                        )
                    }
                }
                // buildGroupList runs on this worker thread and posts each finished section to the
                // UI thread.
                buildGroupList()
            }
        }.start()
    }

    private fun buildGroupList() {
        // 16dp is converted to pixels and used as the section icon width and height.
        val size = QMUIDisplayHelper.dp2px(this, 16)
        // allContacts is a HashMap, so sections come out in hash order, not sorted by name.
        for ((key, contacts) in allContacts) {
            val section = QMUIGroupListView.newSection(this)
            section.setTitle(key)
            section.setLeftIconSize(size, size)
            for (contactsModel in contacts) {
                val item = findViewById<QMUIGroupListView>(ViewIds.groupListView).createItemView(contactsModel.content)
                // custom accessory view holding the checkbox
                item.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM)
                // The checkbox starts checked to match the initial selection. It is not clickable,
                // so only the row listener toggles it and checkbox and map stay in step.
                val checkbox = CheckBox(this)
                checkbox.isChecked = true
                checkbox.isClickable = false
                checkbox.clearFocus()
                checkbox.setBackgroundColor(Color.TRANSPARENT)
                item.addAccessoryCustomView(checkbox)
                section.addItemView(item, createCheckListener(checkbox, contactsModel))
            }
            // Adding a section changes the view tree, so it runs on the UI thread.
            runOnUiThread {
                section.addTo(findViewById<QMUIGroupListView>(ViewIds.groupListView))
            }
        }
    }

    /**
     * Checking adds the model under its name, creating the list if needed. Unchecking removes the
     * model and drops the name once its list is empty, so the map's emptiness reflects whether
     * anything is still selected.
     */
    private fun createCheckListener(checkbox: CheckBox, contactsModel: ContactsModel) =
        View.OnClickListener {
            checkbox.isChecked = !checkbox.isChecked
            if (checkbox.isChecked) {
                //选中后加入
                if (!selectedContacts.containsKey(contactsModel.name)) {
                    selectedContacts[contactsModel.name] = ArrayList()
                }
                selectedContacts[contactsModel.name]!!.add(contactsModel)
            } else {
                //取消选中后删除
                selectedContacts[contactsModel.name]?.remove(contactsModel)
                // For example, if "Ann" has two numbers and the user unchecks both, the second
                // uncheck empties the list and removes the "Ann" key.
                if (selectedContacts[contactsModel.name]!!.isEmpty()) {
                    selectedContacts.remove(contactsModel.name)
                }
            }
        }

    private fun sendData() {
        // The selection is taken at send time as a JSON object that maps each name to an array of
        // its models.
        val contacts = Gson().toJson(selectedContacts)
        showTipDialog("发送中...")
        // The transfer runs on a worker thread, and both callbacks switch back to the UI thread
        // before touching dialogs.
        Thread {
            FileTransfer.sendContactsHeader(contacts, object : FileTransfer.TransferCallback {
                // On both failure and success, the progress dialog is dismissed and a
                // non-cancelable dialog is shown whose only action closes this activity.
                override fun onFailure() {
                    runOnUiThread {
                        dismissTipDialog()
                        val builder = QMUIDialog.MessageDialogBuilder(context).apply {
                            setMessage("发送失败！请检查两台设备是否在同一网络下！")
                            addAction("知道了") { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            }
                            setCancelable(false)
                            setCanceledOnTouchOutside(false)
                        }
                        builder.show()
                    }
                }

                override fun onSuccess() {
                    runOnUiThread {
                        dismissTipDialog()
                        val builder = QMUIDialog.MessageDialogBuilder(context).apply {
                            setMessage("发送完成~")
                            addAction("知道了") { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            }
                            setCancelable(false)
                            setCanceledOnTouchOutside(false)
                        }
                        builder.show()
                    }
                }
            })
        }.start()
    }

    private fun launchScanner() {
        // With nothing selected, the user gets a toast and the scanner does not open.
        if (selectedContacts.isEmpty()) {
            Toast.makeText(this@PickerContactsActivity, "请选择联系人！", Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent(this, ScanActivity::class.java)
            scannerLauncher.launch(intent)
        }
    }

    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        // Contacts reload on the return from settings only if both permissions are now granted.
        if (PermissionRequest.isGranted(
                this,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
            )
        ) {
            loadContacts()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_picker_contacts;
    }
}
