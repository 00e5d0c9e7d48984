/*
 * Bridges a Unity game to the WeChat payment SDK through a fragment with no view. A caller gets
 * the single instance from GetInstance, which attaches it to Unity's current activity. onCreate
 * then builds and registers the API client. pay turns a query-style order string into a PayReq and
 * sends it, and onResp reports the outcome to the named Unity game object: "Toast" carries "0" or
 * "1", and "Log" carries the send result.
 */
package com.obtevan.miniArmy;

import android.app.Fragment;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class WXPayEntryActivity extends Fragment implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private static final String TAG = "WXPayEntryActivity";
	
	private static WXPayEntryActivity Instance = null;
    public static WXPayEntryActivity GetInstance(String gameobjectname)
    {
    	// Only the first call stores gameobjectname and attaches the fragment; later calls return
    	// the same instance and ignore their argument.
    	if (Instance == null){
    		Instance = new WXPayEntryActivity();
    		Instance.gameobjectname = gameobjectname;
    		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, "WXPayEntryActivity").commit();//挂载到当前activity
    	}
    	return Instance;
    }
    
    private String gameobjectname;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Keeps this instance across activity re-creation, so api and gameobjectname survive it.
        setRetainInstance(true);
        api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
    }
    
	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp resp) {
		// 微信支付的回调类型
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
				//成功
				UnityPlayer.UnitySendMessage(gameobjectname, "Toast", "0");
			} else {
				//失败
				UnityPlayer.UnitySendMessage(gameobjectname, "Toast", "1");
			}
			UnityPlayer.currentActivity.finish();//关闭当前activity
		}
	}
    
	/**
	 * @param orderInfo
	 * 调微信支付
	 */
	public void pay(String orderInfo){
		String[] params = orderInfo.split("&");
		HashMap<String, String> linkedMap = new HashMap<String, String>();
        for(String param : params){
        	// Limit 2 splits at the first '=' only, so "sign=ab=" gives key "sign" and value
        	// "ab=". A pair without '=' throws ArrayIndexOutOfBoundsException, and a repeated key
        	// keeps its last value.
        	String[] keyValue = param.split("=",2);
        	linkedMap.put(keyValue[0], keyValue[1]);
        }
	          PayReq request = new PayReq();
	          request.appId = linkedMap.get("appid");
	          request.partnerId = linkedMap.get("partnerid");
	          request.prepayId= linkedMap.get("prepayid");
	          request.packageValue = linkedMap.get("package");
	          request.nonceStr= linkedMap.get("noncestr");
	          request.timeStamp= linkedMap.get("timestamp");
	          request.sign= linkedMap.get("sign");
	          // api is only set in onCreate, so pay must come after the fragment is created. Keys
	          // absent from orderInfo leave their PayReq fields null.
	          Boolean sendReqResult = api.sendReq(request);
	          UnityPlayer.UnitySendMessage(gameobjectname, "Log", sendReqResult+"");
	}
}
