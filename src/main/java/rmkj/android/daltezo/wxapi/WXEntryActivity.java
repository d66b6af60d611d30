/*
 * Declares an activity whose behavior comes entirely from the inherited WXCallbackActivity, with
 * nothing added.
 */
package rmkj.android.daltezo.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    
}
