/*
 * Inherits all behaviour of Umeng's WeChat callback activity and adds nothing.
 */
package com.daltezo.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
