/*
 * Asks the user for a password for the first pending job of the unzip service and passes the
 * answer back over a binder interface. onCreate and onNewIntent both go through
 * scheduleServiceCheck. If the service is not running, the activity finishes. Otherwise, after a
 * short delay, it binds to the service, or reloads the job when already bound. On connection, a
 * callback is registered and loadWorkInfo picks the job id and message. The OK button sends
 * setPassword and Cancel sends cancelPassword, and both then finish. serviceBound and unZipService
 * are shared state changed under synchronized(this), and onDestroy unbinds.
 */
package org.test.flashtest.serviceback

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.dalvero.zipperplus7.R
import org.test.flashtest.customview.MyActivity
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.KeyboardUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.UIControlUtil
import org.test.flashtest.util.Util
import settings.AppSettings
import prefs.PrefUtil

class InputPasswordZ7Activity : MyActivity(), View.OnClickListener {

    private val tag = InputPasswordZ7Activity::class.java.simpleName

    private var unZipService: IUnZipService? = null
    /**
     * True from a successful bindService until disconnectService unbinds. Together with a non-null
     * unZipService, it makes isServiceReady true.
     */
    private var serviceBound = false
    /**
     * Job id sent with setPassword or cancelPassword. It is -1 until loadWorkInfo finds an active
     * job, and it is reset to -1 on every service check.
     */
    private var workId = -1
    private var messageText = ""
    private var password = ""
    private var currentWork: UnZipWork? = null

    private lateinit var containerView: ViewGroup
    private lateinit var popupTitle: TextView
    private lateinit var popupMessage: TextView
    private lateinit var popupEdit: EditText
    private lateinit var popupLeftButton: TextView
    private lateinit var popupuRightButton: TextView
    private lateinit var showPasswordChkbx: CheckBox
    private lateinit var loadingBar: View
    private lateinit var titleText: String
    private lateinit var okText: String
    private lateinit var cancelText: String

    /**
     * Lets the keyboard open automatically only on the first resume, not each time the activity
     * comes back to the front.
     */
    private var isFirstResume = true

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            unZipService = IUnZipService.Stub.asInterface(service)
            try {
                // Unregistering first keeps the same callback from being registered twice if the
                // connection is delivered again.
                unZipService?.unregisterCallback(callback)
                unZipService?.registerCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(tag, "RemoteException", e)
            }
            loadWorkInfo()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            try {
                unZipService?.unregisterCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(tag, "RemoteException", e)
            }
            unZipService = null
        }
    }

    /**
     * Every method is empty. Progress and errors from the service are not acted on here, and the
     * dialog reacts only to its own buttons.
     */
    private val callback = object : IUnZipCallback.Stub() {
        override fun onItemChanged(workId: Int) {
        }

        override fun onFileStarted(zipFile: String, workId: Int) {
        }

        override fun onProgressUpdated(workId: Int, fileSize: Long, fileDone: Long, fileCount: Long, fileIndex: Long, percent: Int) {
        }

        override fun onFileChanged(newzipFile: String, workId: Int) {
        }

        override fun onWorkStateIgnored(workId: Int, fileNo: Int) {
        }

        override fun onWorkFinished(workId: Int, errorCode: Int, errorMsg: String) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme values 0 and 1 select the dark dialog skin and all others the light one. The theme
        // is set before super.onCreate so it applies to the window.
        val theme = AppSettings.getInstance().themeType
        if (theme == 0 || theme == 1) {
            setTheme(R.style.Theme_DialogCommonSkin_Dark)
        } else {
            setTheme(R.style.Theme_DialogCommonSkin)
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.skin_alertdialog_input)
        // Taps outside the window do not close it, so an outside tap cannot end the dialog without
        // the service being told.
        setFinishOnTouchOutside(false)
        initViews()
        scheduleServiceCheck()
    }

    /**
     * Unbinds and unregisters the callback. If the activity closes any way other than the two
     * buttons, neither a password nor a cancel is sent.
     */
    override fun onDestroy() {
        super.onDestroy()
        disconnectService(serviceConnection)
    }

    /**
     * Starts the check again, so a new request delivered to this instance clears the old job and
     * loads the current one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        scheduleServiceCheck()
    }

    override fun onResume() {
        super.onResume()
        if (isFirstResume) {
            isFirstResume = false
            showKeyboard(popupEdit, true, true)
        }
    }

    private fun initViews() {
        containerView = findViewById(R.id.containerView)
        popupTitle = findViewById(R.id.popup_title)
        popupMessage = findViewById(R.id.popup_message)
        popupEdit = findViewById(R.id.popup_edit)
        popupLeftButton = findViewById(R.id.popup_leftBtn)
        popupuRightButton = findViewById(R.id.popup_rightBtn)
        showPasswordChkbx = findViewById(R.id.showPasswordChkbx)
        loadingBar = findViewById(R.id.loadingBar)

        try {
            val d = UIControlUtil.getDialogDarkBackDrawable(this)
            containerView.background = d
        } catch (e: Exception) {
            // Any failure while loading the background is rethrown unchecked, which ends onCreate.
            throw RuntimeException(e)
        }

        titleText = getString(R.string.title_inputpassword)
        okText = getString(R.string.ok)
        cancelText = getString(R.string.cancel)

        popupTitle.text = titleText
        // messageText is still empty here. loadWorkInfo fills the message once the service
        // answers.
        popupMessage.text = messageText
        popupLeftButton.text = okText
        popupuRightButton.text = cancelText
        popupEdit.setText("")

        // The field starts visible or masked according to the saved setting. The checkbox then
        // switches it, and OK saves any change.
        if (AppSettings.getInstance().showPassword) {
            showPasswordChkbx.isChecked = true
            popupEdit.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            showPasswordChkbx.isChecked = false
            popupEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        popupLeftButton.setOnClickListener(this)
        popupuRightButton.setOnClickListener(this)
        showPasswordChkbx.setOnClickListener(this)

        // The same action code is checked below, so the keyboard's action key works like pressing
        // OK.
        popupEdit.imeOptions = 0x06

        popupEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == 0x06) {
                try {
                    popupLeftButton.performClick()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            // Returning false leaves the editor's default handling of the action in place as well.
            false
        }
    }

    /**
     * Looks only at the first entry of the service's work list. For example, an active first job
     * with id 5 sets workId to 5 and shows its name as the message. The activity finishes if the
     * list is missing or empty, if that job is canceled or completed, or if the call throws. The
     * method does nothing when unZipService is null.
     */
    private fun loadWorkInfo() {
        currentWork = null
        if (unZipService != null) {
            var serviceError = true
            try {
                synchronized(this) {
                    // A result that is not an ArrayList becomes null here, which also ends in
                    // finish.
                    val workList = unZipService?.getAllWorks() as? ArrayList<UnZipWork>
                    if (workList != null) {
                        val work = workList.getOrNull(0)
                        if (work != null) {
                            if (work.cancelled || work.finished) {
                                // ignore
                            } else {
                                workId = work.workId
                                messageText = work.name
                                popupMessage.text = messageText
                                serviceError = false
                            }
                            // currentWork is kept even for a finished job, although that case then
                            // closes the activity.
                            currentWork = work
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            if (serviceError) {
                finish()
            }
        }
    }

    private fun showKeyboard(v: EditText, show: Boolean, delayed: Boolean) {
        if (delayed) {
            // The 100 ms delay gives the window time to take focus before the keyboard is
            // requested. The request is skipped once the activity is finishing.
            v.postDelayed(
                {
                    if (isFinishing) return@postDelayed
                    KeyboardUtil.showKeyBoard(this, v, show)
                },
                100
            )
        } else {
            KeyboardUtil.showKeyBoard(this, v, show)
        }
    }

    override fun onClick(v: View) {
        if (popupLeftButton == v) {
            password = popupEdit.text.toString()
            // The service is told only when bound and connected. Either way the activity finishes.
            if (isServiceReady) {
                try {
                    unZipService?.setPassword(workId, password)
                    // The show-password choice is saved only when it differs from the setting and
                    // only after setPassword returned without an exception.
                    if (showPasswordChkbx.isChecked != AppSettings.getInstance().showPassword) {
                        AppSettings.getInstance().showPassword = showPasswordChkbx.isChecked
                        PrefUtil.putBoolean(this, "pref_show_password_key", AppSettings.getInstance().showPassword)
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            finish()
        } else if (popupuRightButton == v) {
            password = ""
            if (isServiceReady) {
                try {
                    unZipService?.clearPassword(workId)
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            finish()
        } else if (showPasswordChkbx == v) {
            val isChecked = showPasswordChkbx.isChecked
            if (isChecked) {
                popupEdit.inputType = InputType.TYPE_CLASS_TEXT
                // After the input type changes, the cursor is put back at the end of the text.
                popupEdit.setSelection(popupEdit.text.length)
            } else {
                popupEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                popupEdit.setSelection(popupEdit.text.length)
            }
        }
    }

    /**
     * Starts the service and then binds with flags 0. Without the auto-create flag, the binding
     * depends on the service already running. If already bound, the job is simply reloaded. If
     * binding fails, the activity finishes.
     */
    private fun bindUnZipService() {
        synchronized(this) {
            if (!serviceBound) {
                val intent = Intent("org.test.flashtest.serviceback.UnZipService")
                // Limits the action intent to this app's own package.
                intent.setPackage(packageName)
                val res = startService(intent)
                if (res == null) {
                    LogUtil.e(tag, "startService failed")
                }
                serviceBound = bindService(intent, serviceConnection, 0)
            } else {
                loadWorkInfo()
            }
        }
        if (!serviceBound) {
            finish()
        }
    }

    private fun disconnectService(serviceConnection: ServiceConnection) {
        synchronized(this) {
            if (serviceBound) {
                unbindService(serviceConnection)
                serviceBound = false
            }
            try {
                unZipService?.unregisterCallback(callback)
            } catch (e: Exception) {
                LogUtil.e(tag, e)
            }
            unZipService = null
        }
    }

    private fun scheduleServiceCheck() {
        // Old job data is cleared first, so a new request never shows or answers a previous job.
        workId = -1
        messageText = ""
        currentWork = null
        if (!isServiceRunning) {
            finish()
            return
        }
        loadingBar.visibility = View.VISIBLE
        // The loading bar stays visible for 300 ms while this runs. The work is skipped if the
        // activity is already finishing.
        popupEdit.postDelayed({
            if (isFinishing) return@postDelayed
            if (!isServiceReady) {
                bindUnZipService()
            } else {
                try {
                    loadWorkInfo()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            loadingBar.visibility = View.INVISIBLE
        }, 300)
    }

    private val isServiceReady: Boolean
        get() = serviceBound && unZipService != null

    private val isServiceRunning: Boolean
        get() {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Compares each running service's class name with UnZipService.
            for (rs in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (UnZipService::class.java.name == rs.service.className) {
                    return true
                }
            }
            return false
        }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Applies Util.changeLanguage again after each configuration change delivered to this
        // activity.
        Util.changeLanguage(this)
    }

    companion object
}
