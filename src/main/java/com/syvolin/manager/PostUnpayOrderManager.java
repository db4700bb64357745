/*
 * Posts pay orders and order cancellations to the server as URL-encoded forms through
 * MyHttpHelper.sendPost. The two public order methods differ only in where the web token, user
 * name and openid come from. Both return the server's raw reply.
 */
package com.syvolin.manager;

import com.syvolin.goods.Goods;
import com.syvolin.https.MyHttpHelper;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.welvevia.kuaiqu.utils.L;
import com.syvolin.utils.MyConstance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PostUnpayOrderManager {
    /**
     * True only when the whole reply equals 'success' ignoring case; the empty reply from a failed
     * request gives false. The order id is sent as a plain number.
     */
    public static boolean cancelPayOrder(int orderId, String webToken) {
        String url = MyConstance.CANCEL_PAY_ORDER;
        String sb = "order_id=" + orderId + "&web_token=" + encodeParam(webToken);
        String response = MyHttpHelper.sendPost(url, sb);
        L.l("=========cancel pay order:" + response);
        if ("success".equalsIgnoreCase(response)) {
            return true;
        }
        return false;
    }

    /*SYWuser 提交订单到服务端*/
    public static String PostGoodsBySYW(Goods goods, SYWUser mSYWUser, String payMethod) {
        // System users have no openid, so an empty one is sent.
        String openid = "";
        String userName = mSYWUser.getUsername();
        return postData(goods, payMethod, mSYWUser.getWebToken(), openid, userName);
    }

    private static String postData(Goods goods, String payMethod, String webToken, String openid, String userName) {
        String url = MyConstance.POST_PRE_ORDER_TO_SERVER;
        String name = goods.getName();
        int id = goods.getId();
        int price = goods.getPrice();
        String sb = "";
        String returnString = "";
        // Without a web token no request is made and the empty string is returned. MT_ID and
        // PAY_TAG are appended as they are, without encoding.
        if (webToken != null) {
            sb = "name=" + encodeParam(name) + "&good_id=" + id + "&price=" + price
                    + "&user_openid=" + encodeParam(openid) + "&user_name=" + encodeParam(userName) + "&pay_method=" + encodeParam(payMethod) + "&web_token=" + encodeParam(webToken)
                    + "&mt_id=" + MyConstance.MT_ID + "&pay_tag=" + MyConstance.PAY_TAG;
            returnString = MyHttpHelper.sendPost(url, sb);
        }
        return returnString;
    }

    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /*weixinUser 提交订单到服务端*/
    public static String PostGoodsByWeixin(Goods goods, WeixinUser mWeixinUser, String pay_method) {
        String openid = mWeixinUser.getOpenid();
        String userName = mWeixinUser.getUsername();
        // Takes the openid and user name from the WeChat account passed in.
        return postData(goods, pay_method, mWeixinUser.getWebToken(), openid, userName);
    }
}
