// Unity エンジンの代役(スタブ)。エンジンはここに無いので、UnitySendMessage は送られた内容をログに残すだけ。
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	//■ゲームオブジェクトへのメッセージ。例: ItemShop.InvitationSucceed(OK)
	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		Log.i( "Unity", gameObject + "." + methodName + "(" + message + ")" );
	}
}
