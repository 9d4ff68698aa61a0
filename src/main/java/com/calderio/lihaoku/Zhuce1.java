/*
 * A registration screen with fields for phone, verification code, password and repeated password.
 * The code button checks the phone, starts a countdown and requests a code. VerifyCodeTimer's tick
 * and finish messages reach the handler, which updates the button text and enables the button
 * again. Submit validates all four fields, requires the two passwords to match, and posts mobile,
 * mobile_code and password. When the parsed result is 1, the user fields go to PrefsUtils and
 * SessionConfig.sessionId, and the activity finishes with RESULT_OK. initData must run after
 * initViews because it uses the buttons found there.
 */
package com.calderio.lihaoku;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.response.LoginParser;
import com.calderio.lihaoku.util.VerifyCodeTimer;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.common.PrefsUtils;
import com.calderio.mkh.common.RequestTask;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;
import com.calderio.mkh.cyhtbutton.ButtonStyler;
import com.calderio.mkh.cyhtbutton.CYHTButton;
import com.calderio.mkh.cyhtinput.CYHTInput;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *用户注册
 */
public class Zhuce1 extends BaseActivity implements View.OnClickListener {
    /**标题栏*/
    private Biaotilan1 titleBar;
    private CYHTInput phoneInput;
    private CYHTInput codeInput;
    private CYHTInput passwordInput;
    private CYHTInput repeatPasswordInput;
    private CYHTButton getCodeButton;
    private CYHTButton submitButton;
    /**手机号码*/
    private String phone;
    /**验证码*/
    private String code;
    /**登录密码*/
    private String password;

    /**
     * Both requests share this map, so each clears it before adding its own parameters.
     */
    private Map<String, String> requestParams = new HashMap<>();
    /**
     * Holds the parsed reply of the last registration request, which saveUserAndFinish reads.
     */
    private Map<String, Object> userData;

    private VerifyCodeTimer countDownTimer;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 更新获取验证码按钮文本倒计时显示
            if (msg.what == VerifyCodeTimer.MSG_TICK) {
                // msg.obj carries the text to show on the button for each tick.
                getCodeButton.setText(msg.obj.toString());
            } else if (msg.what == VerifyCodeTimer.MSG_FINISHED) { // 倒计时结束
                // 设置为按钮可点击，并重置获取验证码文本为默认
                getCodeButton.setEnabled(true);
                getCodeButton.setText(msg.obj.toString());
                // The timer is cancelled once it reports that it has finished.
                countDownTimer.cancel();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.zhuce1;
    }

    @Override
    protected void initViews() {
        titleBar = (Biaotilan1) findViewById(R.id.zhaohuimima_biaotilan);
        phoneInput = (CYHTInput) findViewById(R.id.zhaohuimima_phone);
        codeInput = (CYHTInput) findViewById(R.id.zhaohuimima_code);
        passwordInput = (CYHTInput) findViewById(R.id.zhaohuimima_password);
        repeatPasswordInput = (CYHTInput) findViewById(R.id.zhaohuimima_rpw);
        getCodeButton = (CYHTButton) findViewById(R.id.zhaohuimima_get_verficationcode);
        submitButton = (CYHTButton) findViewById(R.id.zhaohuimima_submit);

        /**标题栏的样式*/
        titleBar.setTitleStyle(getResources().getString(R.string.zhuce1_title),
                DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)),
                getResources().getColor(R.color.cyht_title_text_color));
        // Finishing here sets no result, so a caller waiting for a result gets RESULT_CANCELED.
        titleBar.setLeftIconListener(R.drawable.cyht_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /**手机输入框的样式*/
        phoneInput.refreshBackground();
        phoneInput.setHint(getResources().getString(R.string.cyht_hint_input_phone));
        phoneInput.setErrorHint(getResources().getString(R.string.cyht_toast_hint_input_phone));
        phoneInput.setTextSize(DisplayUtils.pxToSp(this, getResources()
                .getDimensionPixelSize(R.dimen.cyht_edit_content_size)));
        phoneInput.setTextColor(getResources().getColor(R.color.cyht_content_color));
        phoneInput.setType(CYHTInput.InputType.PHONE);

        /**获取验证码按钮的样式*/
        getCodeButton.setTextStyle(getResources().getString(R.string.cyht_button_send_validate_code),
                DisplayUtils.pxToSp(this, getResources()
                        .getDimensionPixelSize(R.dimen.cyht_button_text_size)),
                getResources().getColor(R.color.cyht_button_text_color));

        /**验证码输入框的样式*/
        codeInput.refreshBackground();
        codeInput.setTextSize(DisplayUtils.pxToSp(this, getResources()
                .getDimensionPixelSize(R.dimen.cyht_edit_content_size)));
        codeInput.setTextColor(getResources().getColor(R.color.cyht_content_color));
        codeInput.setHint(getResources().getString(R.string.cyht_hint_input_validate_code));
        codeInput.setErrorHint(getResources().getString(R.string.cyht_toast_hint_input_validate_code));
        codeInput.setType(CYHTInput.InputType.NUMBER);

        /**注册按钮样式*/
        ButtonStyler.getInstance().configure(submitButton,
                getResources().getColor( R.color.button_red_color),
                getResources().getColor(R.color.button_red_press_color),
                getResources().getString(R.string.cyht_button_register),
                DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_button_text_size)),
                getResources().getColor(R.color.cyht_button_text_color),5);

        /**密码输入框的样式*/
        passwordInput.refreshBackground();
        passwordInput.setHint(getResources().getString(R.string.cyht_hint_input_password));
        passwordInput.setErrorHint(getResources().getString(R.string.cyht_toast_hint_input_password));
        passwordInput.setTextSize(DisplayUtils.pxToSp(this, getResources()
                .getDimensionPixelSize(R.dimen.cyht_edit_content_size)));
        passwordInput.setTextColor(getResources().getColor(R.color.cyht_content_color));
        passwordInput.setType(CYHTInput.InputType.PASSWORD);

        /**重复密码输入框的样式*/
        repeatPasswordInput.refreshBackground();
        repeatPasswordInput.setHint(getResources().getString(R.string.cyht_hint_input_rpw));
        repeatPasswordInput.setErrorHint(getResources().getString(R.string.cyht_toast_hint_input_rpw));
        repeatPasswordInput.setTextSize(DisplayUtils.pxToSp(this, getResources()
                .getDimensionPixelSize(R.dimen.cyht_edit_content_size)));
        repeatPasswordInput.setTextColor(getResources().getColor(R.color.cyht_content_color));
        repeatPasswordInput.setType(CYHTInput.InputType.PASSWORD);
    }

    @Override
    protected void initData() {
        // Created here, with the handler as its message target, and cancelled in onDestroy.
        countDownTimer = new VerifyCodeTimer(60000, 1000, handler);
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.zhaohuimima_get_verficationcode:
                // The phone number is read and a code requested only when the phone field passes
                // validation.
                if(phoneInput.validate()){
                    phone = phoneInput.getText();
                    sendVerificationCode();
                }
                break;
            case R.id.zhaohuimima_submit:
                // The && operator short-circuits, so checking stops at the first field that fails,
                // starting with the code.
                if(codeInput.validate() &&
                        phoneInput.validate() &&
                        passwordInput.validate()&&
                        repeatPasswordInput.validate()){
                    phone = phoneInput.getText();
                    code = codeInput.getText();
                    password = passwordInput.getText();
                    String rpassword =  repeatPasswordInput.getText();
                    /**俩次密码不一致*/
                    if(!password.equals(rpassword)){
                        Toast.makeText(this,getResources().getString(R.string.passwrod_not_agreement),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    register();
                }
                break;
            default:
                break;
        }
    }

    /**用户注册*/
    private void register() {
        // Submit stays disabled until the reply arrives, which blocks duplicate registrations.
        submitButton.setEnabled(false);
        requestParams.clear();
        requestParams.put("mobile",phone);
        requestParams.put("mobile_code",code);
        requestParams.put("password",password);
        new RequestTask(this, requestParams, "",true){
            @Override
            protected void onResult(String result) {
                userData = LoginParser.getInstance().parse(result);
                // A null or empty parse shows nothing. "result" is parsed as an integer, and 1
                // means success; any other value shows the server's "message".
                if(userData != null && userData.size()>0){
                    String rs = (String)userData.get("result");
                    int res = Integer.parseInt(rs);
                    if(1 == res){
                        // This finishes the activity, and the line after the if block still
                        // enables the button again.
                        saveUserAndFinish();
                    }else{
                        String msg = (String)userData.get("message");
                        Toast.makeText(Zhuce1.this,msg, Toast.LENGTH_SHORT).show();
                    }
                }
                /**注册按钮可点*/
                submitButton.setEnabled(true);
            }
        }.execute("");
    }

    /**保存用户信息*/
    public void saveUserAndFinish(){
        /**用户id*/
        String userid = (String) userData.get("userid");
        /**用户名*/
        String username = (String) userData.get("username");
        String honame = (String) userData.get("");
        /**头像*/
        String touxiang = (String) userData.get("touxiang");
        /**会话id*/
        String sessionid = (String) userData.get("sessionid");
        /**保存当前登入用户信息*/
        PrefsUtils.putString(this, "userid", userid);
        PrefsUtils.putString(this, "username", username);
        PrefsUtils.putString(this, "", honame);
        PrefsUtils.putString(this, "touxiang", touxiang);
        PrefsUtils.putString(this, "sessionid", sessionid);
        // Other screens read this static session id; HomeFragment uses it to decide whether a
        // login is needed.
        SessionConfig.sessionId = sessionid;

        /**保存完成处理*/
        setResult(RESULT_OK);
        finish();
    }

    /**发送验证码*/
    private void sendVerificationCode(){
        // The countdown starts and the button is disabled before the request is sent, whatever
        // reply comes back. Only the handler's finish message enables the button again.
        countDownTimer.start();
        getCodeButton.setEnabled(false);
        requestParams.clear();
        requestParams.put("mobile",phone);
        new RequestTask(this, requestParams, "",true){
            @Override
            protected void onResult(String result) {
                try {
                    // A reply that cannot be parsed is only logged, and no toast is shown.
                    JSONObject jsonObject = new JSONObject(result);
                    String rs = jsonObject.getString("result");
                    int res = Integer.parseInt(rs);
                    showResultToast(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPreExecute() {
                // 不执行父类的预处理
            }
        }.execute("注册发送验证码");
    }

    private void showResultToast(int res){
        // Result 1 shows the success text. Results 0, 2 and 5 show the failure text, 3 reports
        // that the user already exists, and 4 repeats the phone input hint. Any other value shows
        // nothing.
        switch (res){
            case 1:
                Toast.makeText(this,getResources()
                        .getString(R.string.toast_code_success), Toast.LENGTH_SHORT).show();
                break;
            case 0:
                Toast.makeText(this,getResources().getString(R.string.toast_code_failure), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this,getResources().getString(R.string.toast_code_failure), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this,getResources().getString(R.string.zhuce1_user_exist), Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this,getResources().getString(R.string.cyht_toast_hint_input_phone),Toast.LENGTH_SHORT).show();
                break;
            case 5:
                Toast.makeText(this,getResources().getString(R.string.toast_code_failure), Toast.LENGTH_SHORT).show();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // Cancelling here stops further ticks after the activity is gone. The field is then
        // cleared so the timer is not used again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}
