/*
 * Feedback form screen that sizes its views by the ratio of the screen size to a base design size.
 * It sends the typed message and optional user name to a feedback endpoint when submit is tapped.
 * onCreate computes the two ratios before initialView uses them. The click handler validates the
 * message, builds the request URL, makes the call and shows a toast for the outcome. On success
 * the screen closes.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class Feedback extends Activity implements View.OnClickListener {

    EditText et_uname, et_pwd, et_message;
    ImageView img_submit;
    RelativeLayout img_reg = null;
    LinearLayout ll_bug_content, ll_pasword, ll_backdown;
    ImageView leftbtn;
    /**
     * Horizontal scale, used for widths and left margins.
     */
    public float Ratio;// 比例变量
    /**
     * Vertical scale, used for heights and top margins.
     */
    public float RatioV;// 比例变量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        float width = display.getWidth(); // 屏幕宽
        float height = display.getHeight(); // 屏幕高
        // For example, if Util.baseWidth were 480, a 720-pixel-wide screen gives Ratio 1.5 and
        // img_reg gets 720 pixels of width.
        Ratio = width / Util.baseWidth;// 比例计算
        RatioV = height / Util.baseHeight;// 比例计算

        initialView();
    }

    public void initialView() {
        et_uname = (EditText) findViewById(R.id.et_uname);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_message = (EditText) findViewById(R.id.et_message);
        img_submit = (ImageView) findViewById(R.id.img_submit);
        img_reg = (RelativeLayout) findViewById(R.id.img_reg);
        ll_bug_content = (LinearLayout) findViewById(R.id.ll_bug_content);
        ll_pasword = (LinearLayout) findViewById(R.id.ll_pasword);
        ll_backdown = (LinearLayout) findViewById(R.id.ll_backdown);
        leftbtn = (ImageView) findViewById(R.id.img_leftbtn);

        img_submit.setOnClickListener(this);
        leftbtn.setOnClickListener(this);

        // 适配部分
        LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams(
                (int) (480 * Ratio), (int) (80 * RatioV));
        // New LinearLayout.LayoutParams replace whatever the layout file gave, so any weight or
        // margins from the XML are lost for this view.
        img_reg.setLayoutParams(paramsIcon);

        // 反馈内容区域大小设置
        LinearLayout.LayoutParams paramsUnane = new LinearLayout.LayoutParams(
                (int) (429 * Ratio), (int) (107 * RatioV));
        ll_bug_content.setLayoutParams(paramsUnane);

        // This cast needs ll_backdown's parent to be a LinearLayout, or a ClassCastException is
        // thrown; the margin is changed on the view's own params object.
        LinearLayout.LayoutParams paramsbtRegistin = (LinearLayout.LayoutParams) ll_backdown
                .getLayoutParams();
        paramsbtRegistin.topMargin = (int) (20 * RatioV);

        // 反馈内容框
        LinearLayout.LayoutParams paramsEt_runpwd = new LinearLayout.LayoutParams(
                (int) (409 * Ratio), (int) (87 * RatioV));
        et_message.setLayoutParams(paramsEt_runpwd);
        // getLayoutParams returns the object set just before, so the margin is written onto those
        // new params.
        LinearLayout.LayoutParams paramsEt_runpwd1 = (LinearLayout.LayoutParams) et_message
                .getLayoutParams();
        paramsEt_runpwd1.topMargin = (int) (10 * RatioV);
        // 用户框
        LinearLayout.LayoutParams paramsEt_runusername = new LinearLayout.LayoutParams(
                (int) (300 * Ratio), LinearLayout.LayoutParams.WRAP_CONTENT);
        et_uname.setLayoutParams(paramsEt_runusername);
        LinearLayout.LayoutParams pp1 = (LinearLayout.LayoutParams) et_uname
                .getLayoutParams();
        pp1.leftMargin = (int) (25 * Ratio);
        pp1.topMargin = (int) (10 * RatioV);

        // Same parent requirement as ll_backdown: the cast works only inside a LinearLayout.
        LinearLayout.LayoutParams paramsll_pasword = (LinearLayout.LayoutParams) ll_pasword
                .getLayoutParams();
        paramsll_pasword.topMargin = (int) (10 * RatioV);

        LinearLayout.LayoutParams paramsEt_runpassword = new LinearLayout.LayoutParams(
                (int) (300 * Ratio), LinearLayout.LayoutParams.WRAP_CONTENT);
        et_pwd.setLayoutParams(paramsEt_runpassword);
        LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) et_pwd
                .getLayoutParams();
        pp.leftMargin = (int) (25 * Ratio);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_leftbtn:
                finish();
                break;
            case R.id.img_submit:
                // An empty message shows a prompt and sends nothing.
                String message = et_message.getText().toString();
                if (message == null || message.length() <= 0) {
                    Toast.makeText(this, "请填写反馈信息。", Toast.LENGTH_SHORT).show();
                    break;
                }
                String url;
                String username = et_uname.getText().toString();
                // A blank user name is sent as 匿名. The uid is sent either way. Typed texts are
                // encoded as query values.
                if (username == null || username.length() <= 0) {
                    url = "http://api.ishangman.com/member/comment_controller/set_member_callback/?content="
                            + Uri.encode(message)
                            + "&username="
                            + "匿名"
                            + "&uid="
                            + Util.uid;
                } else {
                    url = "http://api.ishangman.com/member/comment_controller/set_member_callback/?content="
                            + Uri.encode(message)
                            + "&username="
                            + Uri.encode(username)
                            + "&uid=" + Util.uid;
                }
                try {
                    // The request is made synchronously inside the click handler.
                    String data = JSONProvider.getJSONData(url);
                    // Success means ":true" appears somewhere after the first character of the
                    // reply. A null reply throws and is reported by the catch below.
                    if (data.indexOf(":true")>0)
                        {
                        Toast.makeText(this, "反馈成功。", Toast.LENGTH_SHORT).show();
                        finish();

                    } else  {
                        Toast.makeText(this, "反馈失败。", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e1) {
                    // Any failure of the call or of reading its reply ends here, and the screen
                    // stays open.
                    Toast.makeText(this, "网络异常，登陆失败。", Toast.LENGTH_SHORT).show();
                    e1.printStackTrace();
                }
        }
    }
}
