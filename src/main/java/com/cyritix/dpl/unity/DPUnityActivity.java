/*
 * Hosts the Unity player and forwards Activity lifecycle events to the DPLibrary singleton, which
 * it initializes in onCreate and disposes in onDestroy. As that library's listener, it relays each
 * sign-in, product and purchase result to the Unity object "DPL" through UnitySendMessage, with a
 * different method name for each outcome. The push token is cached so that callReceivePushToken
 * can send it again later. The other lifecycle hooks check _dpl for null because onDestroy clears
 * it.
 */
package com.cyritix.dpl.unity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyritix.dpl.DPLibrary;
import com.cyritix.dpl.DPListener;
import com.google.games.GameHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DPUnityActivity extends UnityPlayerActivity implements DPListener {
	
	static final String TAG = "DPUnityActivity";
	
	/* -----------------------------------------------------------------
	 * 멤버
	 * ----------------------------------------------------------------- */
	DPLibrary _dpl = null;
	String _push_token = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_dpl = DPLibrary.getInstance();
		// The activity is passed as both arguments; as a DPListener it can receive the callbacks
		// below.
		_dpl.init(this, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(_dpl != null)
		{
			_dpl.dispose();
			// Clearing the field makes any later lifecycle callback skip the library.
			_dpl = null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(_dpl != null)
		{
			_dpl.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(_dpl != null)
		{
			_dpl.onStop();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(_dpl != null)
		{
			_dpl.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
		// Only request code 0 is handled. grant is set whether or not the permission was given,
		// while agree is set only when the first result is PERMISSION_GRANTED.
		case 0: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GameHelper.agree = true;
			}
			GameHelper.grant = true;
			break;
		}
		}
	}
	
	// GCM 토큰 수신 (Push)
	public void callReceivePushToken()
	{
		// Nothing is sent until onGcmRegister has stored a token; after that, each call sends the
		// same cached token again.
		if(_push_token != null)
			UnityPlayer.UnitySendMessage("DPL", "ReceivePushToken", _push_token);
	}
	
	// GCM 토큰 수신 (Push)
	@Override
	public void onGcmRegister(String regID)
	{
		_push_token = regID;
		callReceivePushToken();
	}
	
	// 구글 로그인 성공
	@Override
	public void onSignInComplete(String sign_res)
	{
		UnityPlayer.UnitySendMessage("DPL", "SignInCompleted", sign_res);
	}
	
	// 구글 로그인 실패
	@Override
	public void onSignInFail(String status, boolean cancelled)
	{
		// When the user cancelled, Unity receives "Canceled" in place of the status.
		if(cancelled == false)
			UnityPlayer.UnitySendMessage("DPL", "SignInFailed", status);
		else
			UnityPlayer.UnitySendMessage("DPL", "SignInFailed", "Canceled");
	}
	
	// 상품 정보 수신
	@Override
	public void onProductsComplete(String products_json)
	{
		UnityPlayer.UnitySendMessage("DPL", "ProductsCompleted", products_json);
	}
	
	// 상품 정보 수신 실패
	@Override
	public void onProductsFail(String error)
	{
		UnityPlayer.UnitySendMessage("DPL", "ProductsFailed", error);
	}
	
	// 결제 완료
	@Override
	public void onPurchaseComplete(String purchase_json)
	{
		UnityPlayer.UnitySendMessage("DPL", "PurchaseCompleted", purchase_json);
	}
	
	// 결제 취소
	@Override
	public void onPurchaseCancel(String error)
	{
		UnityPlayer.UnitySendMessage("DPL", "PurchaseCancelled", error);
	}
	
	// 결제 실패
	@Override
	public void onPurchaseFail(String error)
	{
		UnityPlayer.UnitySendMessage("DPL", "PurchaseFailed", error);
	}
}
