/*
 * Builds a personal-information summary as Markdown text and renders it into a TextView with
 * Markwon when the activity is created. The generator pulls account fields from the WeixinUser and
 * SYWUser singletons and device fields from Build, and adds fixed tables on data use, sharing and
 * user rights. The WeChat section appears only when a WeChat web token exists, and later section
 * numerals shift to match. The only interaction is the back button, which finishes the activity.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.welvevia.kuaiqu.utils.L;

import io.noties.markwon.Markwon;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.ImagesPlugin;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonalInfoListActivity extends Activity {
    
    private Button mBackButton;
    private TextView mMarkdownTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_black(this);
        // The layout must be set before initViews, because findViewById returns null for views
        // that are not in the content view.
        setContentView(R.layout.activity_personal_info_list);
        
        // The order matters: setListeners and loadPersonalInfoMarkdown dereference the fields
        // assigned here and would throw NullPointerException if run first.
        initViews();
        setListeners();
        loadPersonalInfoMarkdown();
    }
    
    private void initViews() {
        mBackButton = (Button) findViewById(R.id.returnback);
        mMarkdownTextView = (TextView) findViewById(R.id.markdown_content);
    }
    
    private void setListeners() {
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    /**
     * The content is rebuilt on every onCreate, so a recreated activity picks up the current user
     * state and a fresh timestamp.
     */
    private void loadPersonalInfoMarkdown() {
        // 生成个人信息Markdown内容
        String markdownContent = generatePersonalInfoMarkdown();
        
        // 创建Markwon实例 - 添加所有必要插件
        TablePlugin tablePlugin = TablePlugin.create(this);
        
        // TablePlugin is needed to render the pipe tables as tables, and HtmlPlugin is needed to
        // interpret the <small> tags appended at the end; without them both would show as raw
        // text.
        final Markwon markwon = Markwon.builder(this)
                .usePlugin(ImagesPlugin.create())
                .usePlugin(tablePlugin)
                .usePlugin(HtmlPlugin.create())
                .build();
        
        // 设置Markdown文本
        markwon.setMarkdown(mMarkdownTextView, markdownContent);
    }
    
    /**
     * 生成个人信息Markdown内容
     * 根据《个人信息保护法》要求，清晰列示个人信息清单
     */
    private String generatePersonalInfoMarkdown() {
        // Every value is appended verbatim between pipes, and each row ends with a newline so the
        // Markdown table rows stay separate.
        StringBuilder markdown = new StringBuilder();
        
        // 标题和说明
        markdown.append("# 📋 个人信息清单\n\n");
        markdown.append("根据《个人信息保护法》要求，以下为您在本应用中的个人信息汇总：\n\n");
        
        // 账户信息部分
        markdown.append("## 📌 一、账户信息\n\n");
        
        // Username and user type are resolved independently, so the name can come from WeixinUser
        // while the type label comes from SYWUser's token.
        String username = getCurrentUsername();
        String userType = getUserType();
        String vipLevel = getUserGroup();
        
        markdown.append("| 信息项 | 详细内容 |\n");
        markdown.append("|:------|:---------|\n");
        markdown.append("| **用户名** | ").append(username).append(" |\n");
        markdown.append("| **账户类型** | ").append(userType).append(" |\n");
        markdown.append("| **用户等级** | ").append(vipLevel).append(" |\n");
        markdown.append("| **注册时间** | ").append(getRegisterTime()).append(" |\n");
        markdown.append("\n");
        
        // 微信授权信息（如果是微信登录）
        if (isWeixinLogin()) {
            // The WeChat section is numbered 二 here, which shifts the device and data-use sections
            // to 三 and 四 below.
            markdown.append("## 🔗 二、微信授权信息\n\n");
            markdown.append("| 信息项 | 详细内容 |\n");
            markdown.append("|:------|:---------|\n");
            markdown.append("| **微信昵称** | ").append(getWeixinNickname()).append(" |\n");
            markdown.append("| **OpenID** | ").append(maskString(WeixinUser.Instance().getOpenid())).append(" |\n");
            markdown.append("| **性别** | ").append(getWeixinSex()).append(" |\n");
            // Country, province and city share one cell separated by spaces; each one that is
            // missing shows as 未设置 on its own.
            markdown.append("| **地区** | ").append(getWeixinCountry()).append(" ")
                   .append(getWeixinProvince()).append(" ").append(getWeixinCity()).append(" |\n");
            markdown.append("\n");
        }
        
        // 设备信息部分
        markdown.append("## 📱 ").append(isWeixinLogin() ? "三" : "二").append("、设备信息\n\n");
        
        // The device header numeral depends on isWeixinLogin, giving 三 after a WeChat section and
        // 二 otherwise.
        markdown.append("| 信息项 | 详细内容 |\n");
        markdown.append("|:------|:---------|\n");
        markdown.append("| **设备品牌** | ").append(Build.BRAND).append(" |\n");
        markdown.append("| **设备型号** | ").append(Build.MODEL).append(" |\n");
        markdown.append("| **系统版本** | Android ").append(Build.VERSION.RELEASE).append(" |\n");
        markdown.append("| **SDK版本** | API ").append(Build.VERSION.SDK_INT).append(" |\n");
        markdown.append("| **设备制造商** | ").append(Build.MANUFACTURER).append(" |\n");
        markdown.append("\n");
        
        // 数据使用说明
        markdown.append("## 📊 ").append(isWeixinLogin() ? "四" : "三").append("、数据使用说明\n\n");
        
        // The rows below are fixed text and are the same for every user and device.
        markdown.append("### 数据收集目的\n\n");
        markdown.append("| 数据类型 | 使用目的 | 存储位置 |\n");
        markdown.append("|:--------|:--------|:--------|\n");
        markdown.append("| 账户信息 | 识别用户身份，提供VIP服务 | 服务器加密存储 |\n");
        markdown.append("| 微信信息 | 微信登录和授权验证 | 服务器加密存储 |\n");
        markdown.append("| 设备信息 | 适配不同设备，优化体验 | 本地存储 |\n");
        markdown.append("\n");
        
        markdown.append("### 数据共享情况\n\n");
        markdown.append("| 共享对象 | 共享内容 | 共享目的 |\n");
        markdown.append("|:--------|:--------|:--------|\n");
        markdown.append("| 微信支付 | 订单号、金额 | 完成支付 |\n");
        markdown.append("| 支付宝 | 订单号、金额 | 完成支付 |\n");
        markdown.append("| 华为SDK | Android ID | 应用分发服务 |\n");
        markdown.append("\n");
        
        // 分隔线
        markdown.append("---\n\n");
        
        // 您的权利
        markdown.append("## ⚖️ 您的权利\n\n");
        markdown.append("| 权利类型 | 行使方式 |\n");
        markdown.append("|:--------|:--------|\n");
        markdown.append("| **查看权** | 本页面展示您的个人信息 |\n");
        markdown.append("| **更正权** | 联系客服修改错误信息 |\n");
        markdown.append("| **删除权** | 在「我的」页面申请注销账户 |\n");
        markdown.append("| **撤回授权** | 在微信中撤回对本应用的授权 |\n");
        markdown.append("| **导出权** | 联系客服导出您的数据 |\n");
        markdown.append("\n");
        
        // 更新时间
        markdown.append("---\n\n");
        // HTML inside Markdown relies on HtmlPlugin; the timestamp is the render time, not a
        // stored update date.
        markdown.append("<small>📅 更新时间：").append(getCurrentDate()).append("</small>\n\n");
        markdown.append("<small>🔒 我们严格遵守《个人信息保护法》保护您的隐私</small>\n");
        
        return markdown.toString();
    }
    
    /**
     * 获取当前用户名
     */
    private String getCurrentUsername() {
        // WeixinUser takes priority: its username is used whenever it is non-null, even if SYWUser
        // also has one.
        if (WeixinUser.Instance().getUsername() != null) {
            return WeixinUser.Instance().getUsername();
        }
        if (SYWUser.Instance().getUsername() != null) {
            return SYWUser.Instance().getUsername();
        }
        return "未登录";
    }
    
    /**
     * 获取用户类型
     */
    private String getUserType() {
        // The type follows whichever web token is non-null first, checking WeChat before SYWUser;
        // with neither token the user is shown as 访客.
        if (WeixinUser.Instance().getWebToken() != null) {
            return "微信用户";
        }
        if (SYWUser.Instance().getWebToken() != null) {
            return "系统用户";
        }
        return "访客";
    }
    
    /**
     * 获取用户组别
     */
    private String getUserGroup() {
        int groupId = SYWUser.Instance().getGroupId();
        // For example, groupId 3 yields "VIP用户(等级3)", while 0 or any negative value yields 普通用户.
        if (groupId > 0) {
            return "VIP用户(等级" + groupId + ")";
        }
        return "普通用户";
    }
    
    /**
     * 是否微信登录
     */
    private boolean isWeixinLogin() {
        // Only the token is checked, so the WeChat section can appear while the nickname and
        // region fields are still null and fall back to 未设置.
        return WeixinUser.Instance().getWebToken() != null;
    }
    
    /**
     * 获取微信昵称
     */
    private String getWeixinNickname() {
        String nickname = WeixinUser.Instance().getNickname();
        return nickname != null ? nickname : "未设置";
    }
    
    /**
     * 获取微信性别
     */
    private String getWeixinSex() {
        String sex = WeixinUser.Instance().getSex(false);
        // Both null and an empty string fall back to 未知.
        return (sex != null && !sex.isEmpty()) ? sex : "未知";
    }
    
    /**
     * 获取微信国家
     */
    private String getWeixinCountry() {
        String country = WeixinUser.Instance().getCountry();
        return country != null ? country : "未设置";
    }
    
    /**
     * 获取微信省份
     */
    private String getWeixinProvince() {
        String province = WeixinUser.Instance().getProvince();
        return province != null ? province : "未设置";
    }
    
    /**
     * 获取微信城市
     */
    private String getWeixinCity() {
        String city = WeixinUser.Instance().getCity();
        return city != null ? city : "未设置";
    }
    
    /**
     * 隐藏敏感信息
     */
    private String maskString(String str) {
        // Null input and input of four or fewer characters both return a bare "****", so nothing
        // of a short value is shown.
        if (str == null || str.length() <= 4) {
            return "****";
        }
        // The first four and last four characters are kept, so "abcdefgh12" becomes
        // "abcd****gh12". For lengths 5 to 8 the kept ends overlap, so "abcdef" becomes
        // "abcd****cdef".
        return str.substring(0, 4) + "****" + str.substring(str.length() - 4);
    }
    
    /**
     * 获取当前日期
     */
    private String getCurrentDate() {
        // A new formatter is created on each call and uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }
    
    /**
     * 获取注册时间
     */
    private String getRegisterTime() {
        // A fixed placeholder is returned and no stored registration time is read.
        return "首次登录时记录";
    }
}
