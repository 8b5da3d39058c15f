/*
 * Shows the logged-in player's account centre: account, ID and nickname read from
 * oneSDKBranchPlayerConfig, plus a set of action buttons. initView fills the text, and getButtons
 * wires every button to this listener and collects six placeholder slots. Each time the window
 * gains focus, showButtons picks the actions allowed by the login type, pay flag and product
 * state, then moves them onto those slots in order. Logout, force-bind check and unbind build a
 * signed JSON body from baseJson, encrypt it into a single "data" field and post it on a worker
 * thread, then toast or open a screen based on the reply. Screenshots draw the decor view into a
 * bitmap and insert it into the media store as a PNG.
 */
package com.taldador.onesdkbranch.view.info

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.torlalor.sdkstaging.oneSDKBranchLanguageUtils
import com.taldador.onesdkbranch.R
import com.taldador.onesdkbranch.activityManager.oneSDKBranchActivityManager
import com.taldador.onesdkbranch.always.always
import com.taldador.onesdkbranch.gameJniHelper.oneSDKBranchGameJniHelper
import com.taldador.onesdkbranch.http.oneSDKBranchHttpManager
import com.taldador.onesdkbranch.payManager.oneSDKBranchPayManager
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchRSAUtils
import com.taldador.onesdkbranch.utils.oneSDKBranchUtils
import com.taldador.onesdkbranch.view.forcebind.oneSDKBranchForceBindRewardView
import com.taldador.onesdkbranch.view.forcebind.oneSDKBranchForceBindView
import com.taldador.onesdkbranch.view.forget.oneSDKBranchForgetView
import com.taldador.onesdkbranch.view.modifynickname.oneSDKBranchModifyNickName
import com.taldador.onesdkbranch.view.oneSDKBranchBaseActivity
import com.taldador.onesdkbranch.view.tips.oneSDKBranchTipsView

import org.json.JSONException
import org.json.JSONObject

/**
 * A single instance acts as the click listener for every button and dispatches on the clicked
 * view's id.
 */
class oneSDKBranchUserInfoView: oneSDKBranchBaseActivity(), View.OnClickListener{
    companion object {
        /**
         * app is set in initView and cleared in onDestroy. Uses of app!! in between assume a
         * single live instance; the request threads use their own activity instead.
         */
        var app: oneSDKBranchUserInfoView?=null;
    }

    protected override fun getLayoutResId(): Int {
        return R.layout.activity_onesdkbranch_userinfo;
    }

    /**
     * The base context is replaced by whatever applyLanguage returns before the activity is
     * attached, so every resource lookup made through this activity goes through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(oneSDKBranchLanguageUtils.applyLanguage(newBase))
    }

    /**
     * These fields are null before getButtons runs and after onDestroy, which is why showButtons
     * adds them through ?.let.
     */
    private var deleteAccountBtn: Button?= null;
    private var logoutBtn: Button?= null;
    private var switchAccountBtn: Button?= null;
    private var modifyPasswordBtn: Button?= null;
    private var bindBtn: Button?= null;
    private var forceBindBtn: Button?= null;
    private var modifyNickNameBtn: Button?= null;
    private var H5PayBtn: Button?= null;
    private var unBindBtn: Button?= null;
    private var screenshotBtn: Button?= null;

    /**
     * Placeholder buttons btn1 to btn6, in that order; their on-screen x and y are copied to the
     * chosen action buttons, so the list order is the order in which slots fill.
     */
    private val sixBtns: MutableList<Button> = ArrayList()
    /**
     * Passed to requestPermissions in doScreenshot and matched again in
     * onRequestPermissionsResult; results with any other request code are ignored.
     */
    val REQUEST_WRITE_EXTERNAL_STORAGE = 1

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only one permission is requested, so only the first grant result is checked; an empty
        // result array counts as a denial.
        when (requestCode) {
            REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // 检查授予结果
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限被授予，可以进行截图
                    takeScreenshot(app!!)
                } else {
                    // 权限被拒绝
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.photoAlbum));
                }
            }
        }
    }

    /**
     * The bitmap is changed in place and the same object is returned. It needs a mutable bitmap,
     * which Bitmap.createBitmap provides. Only pixels with alpha exactly 0 are replaced, so a
     * pixel with alpha 1 stays as it is. Every pixel costs one getPixel call, so a 1080x2400
     * display means 2,592,000 reads.
     */
    fun processTransparentPixels(bitmap: Bitmap, color: Int): Bitmap {
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)
                // 获取透明度
                val alpha = Color.alpha(pixel)
                if (alpha == 0) {
                    // 如果透明度为0 (完全透明), 将其设置为指定颜色
                    bitmap.setPixel(x, y, color)
                }
            }
        }
        return bitmap
    }

    /**
     * With the default color, transparent pixels become opaque black.
     */
    fun takeScreenshot(activity: Activity, color: Int = Color.BLACK) {
        val displayMetrics = activity.resources.displayMetrics
        // The bitmap is sized to the display in pixels with 4 bytes per pixel, so 1080x2400 takes
        // about 10.4 MB. A new bitmap starts fully transparent, so the next step fills all of it
        // with color before anything is drawn.
        val bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888)

        // 处理透明像素
        val newBitmap = processTransparentPixels(bitmap, color)

        val canvas = Canvas(newBitmap)
        // The window is drawn over the filled bitmap, so any area the window leaves transparent
        // keeps the fill color. Content beyond the display size is clipped.
        activity.window.decorView.draw(canvas)

        // Every screenshot is saved under the same display name.
        saveBitmapToPhoto(activity, newBitmap, "Screenshot")
    }

    /**
     * A media-store row is inserted first and the PNG is written into it. If insert returns null,
     * or no output stream can be opened, nothing is written and no toast is shown. The PNG format
     * is lossless, so the quality value of 100 has no effect.
     */
    fun saveBitmapToPhoto(activity: Activity, bitmap: Bitmap, imageName: String) {
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, imageName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.DATE_ADDED, oneSDKBranchUtils.getCurrentDate())
        }

        val imageUri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        imageUri?.let { uri ->
            activity.contentResolver.openOutputStream(uri).use { outputStream ->
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    // The success toast follows the compress call without checking its Boolean
                    // result.
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(activity, R.string.saveToAlbumScuuess));
                }
                // The stream is flushed here, and use closes it afterwards, even when compress
                // throws.
                outputStream?.flush()
            }
        }
    }

    override fun initView() {
        // The activity is registered with the activity manager, which doLogout later tells to
        // exit. app is set before any click handler can read it through app!!.
        oneSDKBranchActivityManager.getInstance().addActivity(this);
        app = this;
        TAG = "oneSDKBranchUserInfoView"
        // The window is stretched to fill the screen and centred.
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        this.window.setGravity(Gravity.CENTER);

        var accountText = findViewById<TextView>(R.id.accountPromptText);
        // The account is passed to addDotsToEnd with a limit of 15 before it is shown. ID and
        // nickname are shown unchanged.
        accountText.setText(oneSDKBranchUtils.addDotsToEnd(oneSDKBranchPlayerConfig.getInstance().account, 15));

        var idPromptText = findViewById<TextView>(R.id.idPromptText);
        idPromptText.setText(oneSDKBranchPlayerConfig.getInstance().uid);

        var namePrompttText = findViewById<TextView>(R.id.namePrompttText);
        namePrompttText.setText(oneSDKBranchPlayerConfig.getInstance().name);

        // Listeners are attached here, but the buttons are not positioned yet. The slot positions
        // are read in showButtons, after the window gains focus. A view's x and y are still 0
        // before layout.
        getButtons()
    }

    public override fun onClick(v: View?) {
        v?.let {
            // Ids with no branch here, such as the btn1 to btn6 slots, do nothing. backBtn is an
            // ImageView, which is why it is not stored in a Button field.
            when(v.id) {
                R.id.copyBtn -> doCopy();
                R.id.clearBtn -> doClear();
                R.id.exitBtn -> doLogout();
                R.id.switchBtn -> doSwitchAccount();
                R.id.modifyBtn -> doModify();
                R.id.bindBtn -> doBind();
                R.id.modifyNicknameBtn -> doModifyNickName();
                R.id.payBtn -> doH5Pay();
                R.id.screenshotBtn -> doH5Pay();
                R.id.forceBindBtn -> doGetForceBindState();
                R.id.unBindBtn -> doUnBind();
                R.id.backBtn ->finish();
            }
        }
    }

    /**
     * Each id looked up here must exist in the layout. The results are used without null checks,
     * and a missing view makes the first call on it throw. The copy and back buttons are not kept
     * in fields because showButtons never moves them.
     */
    private fun getButtons() {
        var copyBtn = findViewById<Button>(R.id.copyBtn);
        copyBtn.setOnClickListener(this);

        var clearBtn = findViewById<Button>(R.id.clearBtn);
        deleteAccountBtn = clearBtn;
        clearBtn.setOnClickListener(this);

        var exitBtn = findViewById<Button>(R.id.exitBtn);
        logoutBtn = exitBtn
        exitBtn.setOnClickListener(this);

        var switchBtn = findViewById<Button>(R.id.switchBtn);
        switchAccountBtn = switchBtn
        switchBtn.setOnClickListener(this);

        var modifyBtn = findViewById<Button>(R.id.modifyBtn);
        modifyPasswordBtn = modifyBtn
        modifyBtn.setOnClickListener(this);

        var bindBtn = findViewById<Button>(R.id.bindBtn);
        this.bindBtn = bindBtn
        bindBtn.setOnClickListener(this);

        var modifyNickNameBtn = findViewById<Button>(R.id.modifyNicknameBtn);
        this.modifyNickNameBtn = modifyNickNameBtn
        modifyNickNameBtn.setOnClickListener(this);

        var forceBindBtn = findViewById<Button>(R.id.forceBindBtn);
        this.forceBindBtn = forceBindBtn
        forceBindBtn.setOnClickListener(this);

        var payBtn = findViewById<Button>(R.id.payBtn);
        H5PayBtn = payBtn
        payBtn.setOnClickListener(this);

        var unBindBtn = findViewById<Button>(R.id.unBindBtn);
        this.unBindBtn = unBindBtn
        unBindBtn.setOnClickListener(this);

        var screenshotBtn = findViewById<Button>(R.id.screenshotBtn);
        this.screenshotBtn = screenshotBtn
        screenshotBtn.setOnClickListener(this);

        var backBtn = findViewById<ImageView>(R.id.backBtn)
        backBtn.setOnClickListener(this);

        // The slot list is cleared first, so a second call still leaves exactly six entries.
        sixBtns.clear()
        var btn1: Button = findViewById(R.id.btn1)
        var btn2: Button = findViewById(R.id.btn2)
        var btn3: Button = findViewById(R.id.btn3)
        var btn4: Button = findViewById(R.id.btn4)
        var btn5: Button = findViewById(R.id.btn5)
        var btn6: Button = findViewById(R.id.btn6)

        sixBtns.add(btn1)
        sixBtns.add(btn2)
        sixBtns.add(btn3)
        sixBtns.add(btn4)
        sixBtns.add(btn5)
        sixBtns.add(btn6)
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus);
        // This runs again every time the window regains focus, for example on returning from a
        // bind screen. The button set is rebuilt each time from the player config as it stands at
        // that moment.
        if (hasFocus) {
            showButtons()
        }
    }

    private fun doGetForceBindState() {
        // The call goes ahead only with a network connection and a non-empty endpoint name.
        // Otherwise a toast is shown and doSDKInterfaceInfo is called.
        if (!oneSDKBranchUtils.isConnectNetwork(app!!)){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
            return;
        }

        if(oneSDKBranchPlayerConfig.getInstance().checkPlayerForceBindStateFuncName.isEmpty()) {
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
            doSDKInterfaceInfo()
            return;
        }

        // The authorised-login data must be JSON with email, id, name and token. These reads sit
        // outside any try block, so a missing key makes getString throw JSONException from this
        // method on the UI thread.
        var empowerLoginJson = JSONObject(always.getEmpowerLoginData())

        var email = empowerLoginJson.getString("email")
        var id = empowerLoginJson.getString("id")
        var name = empowerLoginJson.getString("name")
        var token = empowerLoginJson.getString("token")

        oneSDKBranchLogUtils.dClose(TAG, "doGetForceBindState email is " + email + " id is " + id + " name is " + name)

        // SIGN is computed over only the fields present at this point. version and language are
        // added after signing, so they are not covered by it. Moving those puts above
        // sortAndSHA256 would change the signature the server receives.
        val json = baseJson;
        json.put("account", oneSDKBranchPlayerConfig.getInstance().account)
        json.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
        json.put("type", oneSDKBranchPlayerConfig.getInstance().loginType)
        json.put("email", email)
        json.put("token", oneSDKBranchUtils.base64Encode(token))
        json.put("name", oneSDKBranchUtils.base64Encode(name))
        json.put("id", id)

        var newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "doGetForceBindState newSign is " + newSign)

        json.put("SIGN", newSign)
        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson: JSONObject = JSONObject()
        // The whole signed body, SIGN included, is RSA-encrypted into one "data" string, and that
        // string is all that is posted.
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, json.toString()))

        // The HTTP post blocks, so it runs on a separate thread, which uses this activity as its
        // Context even after onDestroy has cleared app.
        Thread {
            var url = oneSDKBranchPlayerConfig.getInstance().checkPlayerForceBindStateFuncName;
            oneSDKBranchLogUtils.dClose(TAG, "doGetForceBindState url is "+url)
            // An empty result from post is treated as a failed request.
            var result = oneSDKBranchHttpManager.post(url, upJson)
            oneSDKBranchLogUtils.dClose(TAG, "doGetForceBindState result is "+result)
            if (!result.isEmpty()) {
                try {
                    var resultJson = JSONObject(result)
                    var code = resultJson.getString("code")
                    // Code "200" opens the reward screen and "505" the bind screen. Any other code
                    // shows the server's msg.
                    if (code.equals("200")) {
                        var intent = Intent(this@oneSDKBranchUserInfoView, oneSDKBranchForceBindRewardView::class.java)
                        startActivity(intent)
                    } else if (code.equals("505")) {
                        var intent = Intent(this@oneSDKBranchUserInfoView, oneSDKBranchForceBindView::class.java)
                        startActivity(intent)
                    } else {
                        oneSDKBranchGameJniHelper.showToastShort(resultJson.getString("msg"))
                    }
                } catch (e: JSONException) {
                    // A reply that is not JSON, or lacks a field read here, fails as an empty one does.
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchUserInfoView, R.string.exitFailed))
                }
            } else {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchUserInfoView, R.string.exitFailed))
            }
        }.start()
    }

    private fun showButtons() {
        val btns : MutableList<Button> = ArrayList()

        // The same message is written through both dClose and dOpen.
        oneSDKBranchLogUtils.dClose(TAG, "showButtons getLoginType is "+ oneSDKBranchPlayerConfig.getInstance().loginType + " isCanShow " + oneSDKBranchPlayerConfig.getInstance().forceBindBtnIsCanShow)
        oneSDKBranchLogUtils.dOpen(TAG, "showButtons getLoginType is "+ oneSDKBranchPlayerConfig.getInstance().loginType + " isCanShow " + oneSDKBranchPlayerConfig.getInstance().forceBindBtnIsCanShow)

        var loginType = oneSDKBranchPlayerConfig.getInstance().loginType
        var isCanShowForceBindBtn = oneSDKBranchPlayerConfig.getInstance().forceBindBtnIsCanShow

        // The order in which buttons are added sets the slot they land in: delete first, then
        // logout, then pay, and so on.
        deleteAccountBtn?.let { btns.add(it) }
        logoutBtn?.let { btns.add(it) }
        if (oneSDKBranchPlayerConfig.getInstance().isShowPayBtn) {
            H5PayBtn?.let { btns.add(it) }
        }
        switchAccountBtn?.let{ btns.add(it)}
        modifyNickNameBtn?.let{ btns.add(it) }

        // Login type "1" gets the bind button and "2" gets the change-password button. Any other
        // type gets neither.
        if(loginType.equals("1")) {
            bindBtn?.let{ btns.add(it) }
        } else if (loginType.equals("2")) {
            modifyPasswordBtn?.let { btns.add(it) }
        }

        // Product state "2" adds only the force-bind button. Both it and state "1" require login
        // type "3" or "4" and forceBindBtnIsCanShow equal to "0".
        if (oneSDKBranchPlayerConfig.getInstance().producteState.equals("2")) {

            if((loginType.equals("3") || loginType.equals("4")) && isCanShowForceBindBtn.equals("0")) {
                forceBindBtn?.let { btns.add(it)}
            }
        }

        // Product state "1" adds both force-bind and unbind. For example, login type "3", flag "0"
        // and the pay button shown give delete, logout, pay, switch, nickname, force-bind and
        // unbind, which is 7 buttons.
        if (oneSDKBranchPlayerConfig.getInstance().producteState.equals("1")) {

            if((loginType.equals("3") || loginType.equals("4")) && isCanShowForceBindBtn.equals("0")) {
                forceBindBtn?.let { btns.add(it)}
                unBindBtn?.let { btns.add(it)}
            }
        }

        oneSDKBranchLogUtils.dClose(TAG, "showButtons length is " + btns.size)
        // sixBtns holds exactly six placeholder slots, so only the first six buttons are laid out.
        if(btns.size > 6) {
            oneSDKBranchLogUtils.eClose(TAG, "按钮超出操作范围, 请扩增数组")
            btns.subList(6, btns.size).clear()
        }

        // showButtons is called from onWindowFocusChanged, which is already on the UI thread, so
        // runOnUiThread runs this block at once.
        app!!.runOnUiThread {
            // Buttons an earlier call showed are hidden first, so only this set stays visible.
            for (btn in listOf(deleteAccountBtn, logoutBtn, H5PayBtn, switchAccountBtn, modifyNickNameBtn, bindBtn, modifyPasswordBtn, forceBindBtn, unBindBtn)) {
                btn?.visibility = View.INVISIBLE
            }
            // With no chosen buttons the range 1..0 is empty and nothing is shown. Index 1 maps to
            // sixBtns[0] and btns[0].
            for (index in 1..btns.size) {
                var showbtn : Button = sixBtns[index-1]
                var x = showbtn.x
                var y = showbtn.y
                oneSDKBranchLogUtils.dClose(TAG, "showButtons x is " + x + " y is " + y)
                var btn = btns[index-1];
                // Each chosen button takes its slot's current x and y, which are only meaningful
                // after layout.
                btn.setX(x)
                btn.setY(y)
                btn.setVisibility(View.VISIBLE)
            }
        }
    }

    fun doCopy() {
        // This builds three lines, with no newline after the nickname, and copies the config
        // values as they are.
        var str =  "Account:" + oneSDKBranchPlayerConfig.getInstance().account + "\n"
        str += "ID:" + oneSDKBranchPlayerConfig.getInstance().uid+ "\n"
        str += "Nickname:" + oneSDKBranchPlayerConfig.getInstance().name
        oneSDKBranchUtils.copyText(app!!, str)
    }

    /**
     * This only opens the tips screen with index "2" and an empty value. What happens next is up
     * to oneSDKBranchTipsView.
     */
    fun doClear() {
        var bundle: Bundle = Bundle()
        bundle.putString("index", "2");
        bundle.putString("value", "");

        var intent = Intent(app!!, oneSDKBranchTipsView::class.java);
        intent.putExtras(bundle)
        app!!.startActivity(intent);
    }

    fun doLogout() {
        if (!oneSDKBranchUtils.isConnectNetwork(app!!)){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
            return;
        }

        if(oneSDKBranchPlayerConfig.getInstance().logoutFuncName.isEmpty()) {
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
            doSDKInterfaceInfo()
            return;
        }

        // The logout signature covers user_id, the Base64 nickname and logintime, plus whatever
        // baseJson already holds. As in doGetForceBindState, version and language are added after
        // signing.
        val json = baseJson;
        json.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
        json.put("nickName", oneSDKBranchUtils.base64Encode(oneSDKBranchPlayerConfig.getInstance().name))
        json.put("logintime", oneSDKBranchPlayerConfig.getInstance().loginTime)

        var newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "doLogout newSign is " + newSign)

        json.put("SIGN", newSign)
        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson: JSONObject = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, json.toString()))

        Thread {
            var url = oneSDKBranchPlayerConfig.getInstance().logoutFuncName;
            oneSDKBranchLogUtils.dClose(TAG, "doLogout url is "+url)
            var result = oneSDKBranchHttpManager.post(url, upJson)
            oneSDKBranchLogUtils.dClose(TAG, "doLogout result is "+result)
            if (!result.isEmpty()) {
                try {
                    var resultJson = JSONObject(result)
                    var code = resultJson.getString("code")
                    // Only code "200" clears the stored login data through always.clearSelf and
                    // then calls exit on the activity manager. Any other code shows the server's
                    // msg.
                    if (code.equals("200")) {
                        always.clearSelf();
                        oneSDKBranchActivityManager.getInstance().exit()
                    } else {
                        oneSDKBranchGameJniHelper.showToastShort(resultJson.getString("msg"))
                    }
                } catch (e: JSONException) {
                    // A reply that is not JSON, or lacks a field read here, fails as an empty one does.
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchUserInfoView, R.string.exitFailed))
                }
            } else {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchUserInfoView, R.string.exitFailed));
            }
        }.start()
    }

    private fun doSwitchAccount() {
        // 切换用户
        oneSDKBranchGameJniHelper.sendSwitchAccount("")
        finish()
    }

    private fun doModify() {
        // 跳转忘记密码（修改密码） 页面
        var intent = Intent(app!!, oneSDKBranchForgetView::class.java);
        var bundle: Bundle= Bundle()
        bundle.putString("index", "2");
        bundle.putString("email", "");
        intent.putExtras(bundle)
        app!!.startActivity(intent);
    }

    private fun doBind() {
        // 跳转游客绑定邮箱的页面
        var intent = Intent(this, oneSDKBranchForgetView::class.java);
        var bundle: Bundle= Bundle()
        bundle.putString("index", "3");
        bundle.putString("email", "");
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun doModifyNickName() {
        // 跳转修改昵称的页面
        var intent = Intent(this, oneSDKBranchModifyNickName::class.java);
        startActivity(intent)
    }

    private fun doH5Pay() {
        // Only connectivity is checked before the pay manager opens the H5 pay view.
        if (!oneSDKBranchUtils.isConnectNetwork(app!!)){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
            return;
        }
        oneSDKBranchPayManager.openH5PayInSuspension()
    }

    private fun doUnBind() {

        if (!oneSDKBranchUtils.isConnectNetwork(app!!)){
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.nonetwork))
            return;
        }

        if(oneSDKBranchPlayerConfig.getInstance().unForceBindFuncName.isEmpty()) {
            oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
            doSDKInterfaceInfo()
            return;
        }

        // The request body matches doGetForceBindState field for field. Only the endpoint,
        // unForceBindFuncName, and the handling of the reply differ.
        var empowerLoginJson = JSONObject(always.getEmpowerLoginData())

        var email = empowerLoginJson.getString("email")
        var id = empowerLoginJson.getString("id")
        var name = empowerLoginJson.getString("name")
        var token = empowerLoginJson.getString("token")

        oneSDKBranchLogUtils.dClose(TAG, "doUnBind email is " + email + " id is " + id + " name is " + name)

        val json = baseJson;
        json.put("account", oneSDKBranchPlayerConfig.getInstance().account)
        json.put("user_id", oneSDKBranchPlayerConfig.getInstance().uid)
        json.put("type", oneSDKBranchPlayerConfig.getInstance().loginType)
        json.put("email", email)
        json.put("token", oneSDKBranchUtils.base64Encode(token))
        json.put("name", oneSDKBranchUtils.base64Encode(name))
        json.put("id", id)

        var newSign = oneSDKBranchUtils.sortAndSHA256(json)
        oneSDKBranchLogUtils.dClose(TAG, "doUnBind newSign is " + newSign)

        json.put("SIGN", newSign)
        json.put("version", oneSDKBranchPlayerConfig.getInstance().version)
        json.put("language", oneSDKBranchLanguageUtils.getSavedLanguage(app!!))

        val upJson: JSONObject = JSONObject()
        upJson.put("data", oneSDKBranchRSAUtils.encryptByPublicKey(app!!, json.toString()))

        Thread {
            var url = oneSDKBranchPlayerConfig.getInstance().unForceBindFuncName;
            oneSDKBranchLogUtils.dClose(TAG, "doUnBind url is "+url)
            var result = oneSDKBranchHttpManager.post(url, upJson)
            oneSDKBranchLogUtils.dClose(TAG, "doUnBind result is "+result)
            if (!result.isEmpty()) {
                try {
                    var resultJson = JSONObject(result)
                    var code = resultJson.getString("code")
                    // The server's msg is shown whatever the code is.
                    oneSDKBranchGameJniHelper.showToastShort(resultJson.getString("msg"))
                } catch (e: JSONException) {
                    // A reply that is not JSON, or lacks a field read here, fails as an empty one does.
                    oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchUserInfoView, R.string.exitFailed))
                }
            } else {
                oneSDKBranchGameJniHelper.showToastShort(oneSDKBranchUtils.getValueFromXML(this@oneSDKBranchUserInfoView, R.string.exitFailed));
            }
        }.start()
    }

    private fun doScreenshot() {
        // When the permission is missing, the screenshot is not taken here. It happens in
        // onRequestPermissionsResult if the user grants it; otherwise a toast is shown there.
        if (ContextCompat.checkSelfPermission(app!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            ActivityCompat.requestPermissions(app!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_EXTERNAL_STORAGE)
        } else {
            // 权限已经授予，可以进行截图
            takeScreenshot(app!!)
        }
    }

    /**
     * The view references and the static app field are released so the destroyed activity is not
     * retained; app is kept when a newer account centre has already taken its place.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Once every button field is null, a later showButtons builds an empty list, so its loop
        // never reads the cleared sixBtns.
        deleteAccountBtn = null
        logoutBtn = null
        switchAccountBtn = null
        modifyPasswordBtn = null
        bindBtn = null
        forceBindBtn = null
        modifyNickNameBtn = null
        H5PayBtn = null
        unBindBtn = null
        screenshotBtn = null
        sixBtns.clear()
        if (app == this) app = null;
    }
}
