/*
 * Bridges a Unity game to an HTTP API for invite codes, serial-number rewards and ranking dialogs,
 * using static state set once by init. Requests go through RequestBase, which POSTs form fields to
 * the endpoint plus "controller/action" and returns the body only on HTTP 200, throwing otherwise.
 * Each request sends app_id and a user_key from getUniqueId, which hashes and encrypts a device
 * identifier kept in default SharedPreferences. Results are parsed with Gson into the small nested
 * classes, shown to the user in dialogs posted to the UI thread, and reported back to Unity
 * through UnitySendMessage. Dialog submit buttons start a worker thread before calling the
 * blocking request methods.
 */
package jp.valdefen.zbowl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.valdefen.util.Crypto;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class KumaApiHelper {
	/**
	 * Sent as app_id in every request and also prefixed to the plaintext that getUniqueId
	 * encrypts, so changing it changes every user_key.
	 */
	public static final String APP_ID				= "6";

	/**
	 * Default base for mEndpointURL; RequestBase appends "Controller/action" directly, so the
	 * trailing slash is required.
	 */
	public static final String URL_MAIN 			= "https://api.example/";
	public static final String TAG 					= "KumaApiHelper";

	/**
	 * Receiver of every UnitySendMessage call; the ranking dialogs address
	 * UNITY_GAME_OBJECT_RANKING directly instead.
	 */
	public static final String UNITY_GAME_OBJECT		= "ItemShop";
	public static final String UNITY_GAME_OBJECT_RANKING	= "RankingController";
	public static final String UNITY_METHOD_INVITATION	= "GetInvitationCode";
	
	/**
	 * Null until init runs; RequestBase concatenates it into every request URL.
	 */
	private static String						mEndpointURL;
	/**
	 * Holds the current invite code for the create dialog's mail button, which reads this field
	 * rather than its own parameter.
	 */
	static String								mInviteCode;
	public static final String SETTING_KEY_INVITE_CODE			= "KUMA_API_INVITE_CODE";
	public static final String SETTING_KEY_INVITE_LIMIT			= "KUMA_API_INVITE_LIMIT";
	public static final String SETTING_KEY_INVITE_USED			= "KUMA_API_INVITE_USED";
	/**
	 * Set to true only after the server accepts an entered code; while true, RequestInviteInput
	 * refuses further input without a request.
	 */
	public static final String SETTING_KEY_INVITE_ALREADY		= "KUMA_API_INVITED_ALREADY";
	/**
	 * Highest reward_count already reported to Unity, compared by CheckInviteOwnerStatus to avoid
	 * repeat notifications.
	 */
	public static final String SETTING_KEY_INVITE_COUNT			= "KUMA_API_INVITE_COUNT";
	/**
	 * Used for preferences, strings, system services and runOnUiThread in almost every method, so
	 * init must run first.
	 */
	static ZbowlActivity						activity;

	/**
	 * Created by LoadingStart on the UI thread and dismissed by LoadingStop, so LoadingStop needs
	 * a prior LoadingStart.
	 */
	private static ProgressDialog mProgressDialog;

	/**
	 * Gson fills these fields from JSON keys of the same names; reward_key carries the issued
	 * invite code.
	 */
	class InviteCode
	{
		String message;
		String reward_key;
		Boolean status;
	}

	class SerialNumber
	{
		String message;
		Boolean status;
	}

	class Reward
	{
		String message;
		Boolean status;
	}

	/**
	 * Response of Invite/status; reward_count is the number of rewards the server reports for this
	 * user's invite code.
	 */
	class InviteOwnerStatus
	{
		String message;
		int reward_count;
		int reward_limit;
		Boolean status;
	}

	public static void init(ZbowlActivity ac)
	{
		//デバッグ時のおまじない
		if ((ac.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// Both branches pick URL_MAIN; the system property "kuma.api.url", read next,
			// overrides it when set.
			mEndpointURL 	= URL_MAIN;
		} else {
			mEndpointURL 	= URL_MAIN;
		}
		//kuma.api.url が設定されていればそのサーバーへ向ける
		mEndpointURL	= System.getProperty( "kuma.api.url", mEndpointURL );
		// Stored last, after the endpoint is chosen; every later call depends on this reference.
		activity 		= ac;
	}
	
	//■招待コード作成	
	public static String RequestInviteCreate()
	{
		// Returns the stored code if one is saved, otherwise requests a new one from Invite/create
		// and saves it; either way it shows the share dialog. Returns null when the request fails
		// or parses to nothing. It blocks on the network when no code is stored.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
	    
		//端末に招待コードが記憶されていないか確認。なければ発行する。
		String current_invite_code = pref.getString( SETTING_KEY_INVITE_CODE, "" );
		// A code already saved on the device is reused, so the server is asked only once per
		// install.
		if ( current_invite_code != "" ) {
			//すでにある場合はそれを使う
			mInviteCode = current_invite_code;
			//招待ダイアログを出す
		    
		    ShowInviteCodeCreateDialog( mInviteCode );
		} else {
			//招待コード作成
			List<NameValuePair> post_params = new ArrayList<NameValuePair>(); 
			// getUniqueId runs while no code is stored, so it takes the UUID-based identifier and
			// saves it; later calls find that saved UUID and keep producing the same user_key.
			post_params.add(new BasicNameValuePair("app_id", APP_ID)); 
			//ユニークID取得
			post_params.add(new BasicNameValuePair("user_key", getUniqueId())); 
			//リクエスト
			try {
				// Any non-200 status or I/O failure surfaces as a RuntimeException caught below,
				// giving a null return.
				String json = RequestBase( "Invite", "create", post_params );
				Gson gson = new Gson();
				InviteCode invite_code = gson.fromJson( json, InviteCode.class );
				// Gson yields null for an empty body; in that case nothing is stored and no dialog
				// appears.
				if ( invite_code != null ) {
					//記憶
					pref.edit().putString( SETTING_KEY_INVITE_CODE, invite_code.reward_key ).commit();
					mInviteCode = invite_code.reward_key;
					//招待ダイアログを出す
					ShowInviteCodeCreateDialog( mInviteCode );
				} else {
					return null;
				}
			} catch ( Exception e ) {
				Log.d( TAG, e.toString() );
				return null;
			}
		}
		
		// Either the reused stored code or the one just issued by the server.
		return mInviteCode;	    	
	}
	
	//■招待コード入力開始	
	public static void StartInviteInput()
	{
		// Only shows the input dialog; the request itself runs later from the dialog's submit
		// handler.
		ShowInviteCodeInputDialog();
	}
	
	//■招待コード入力	
	public static boolean RequestInviteInput( String invite_code_input )
	{
		// Runs in up to three stages: stops early if a code was already accepted, makes sure this
		// user owns a code (creating one if needed), then submits the entered code to
		// Invite/input. The user sees a dialog for each outcome, and Unity is told only on
		// success.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
		//なにか入力された
		Boolean is_invited_already = pref.getBoolean( SETTING_KEY_INVITE_ALREADY, false );

		//入力済みを確認
		if ( is_invited_already == true ) {
			//入力済みなら完了
			ShowMessageDialog( activity.getString( R.string.invite_input_error_already ), "OK" );
			// The server is not contacted at all when acceptance is already recorded.
			return false;
		}
			
		//まず、そもそも招待コードがなければ作る。
		String current_invite_code = pref.getString( SETTING_KEY_INVITE_CODE, "" );
		// Ensures the user has their own code before redeeming someone else's; reuses the stored
		// one if present.
		if ( current_invite_code != "" ) {
			//すでにある場合はそれを使う
			mInviteCode = current_invite_code;
		} else {
			//招待コード作成
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			post_params.add(new BasicNameValuePair("app_id", APP_ID)); 
			//ユニークID取得
			post_params.add(new BasicNameValuePair("user_key", getUniqueId())); 
			//リクエスト
			try {
				// A failed creation request aborts the whole input with false.
				String json_result = RequestBase( "Invite", "create", post_params );
				Gson gson = new Gson();
				InviteCode invite_code = gson.fromJson( json_result, InviteCode.class );
				// A null parse skips storing but still goes on to submit the entered code.
				if ( invite_code != null ) {
					//記憶
					pref.edit().putString( SETTING_KEY_INVITE_CODE, invite_code.reward_key ).commit();
					mInviteCode = invite_code.reward_key;
				}
			} catch ( Exception e ) {
				Log.d( TAG, e.toString() );
				return false;
			}
		}
		
		//招待コードが発行済みなので、検査APIへ投げる
		List<NameValuePair> post_params = new ArrayList<NameValuePair>(); 
		//アプリID
		post_params.add(new BasicNameValuePair("app_id", APP_ID)); 
		//ユニークID
		post_params.add(new BasicNameValuePair("user_key", getUniqueId())); 
		//招待コード
		post_params.add(new BasicNameValuePair("reward_key", invite_code_input));
		
		// The submitted reward_key is the other user's code as typed; user_key identifies who
		// redeems it.
		try {
			//検査リクエスト
			String json_string = RequestBase( "Invite", "input", post_params );
			
			Gson gson = new Gson();
			Reward reward = gson.fromJson( json_string, Reward.class );
			if ( reward == null ) {
				return false;
			}
			// status false means the server rejected the code; the user sees the input error and
			// the method still returns true.
			if ( reward.status == false ) {
				//招待コード不一致エラー
				ShowMessageDialog( activity.getString( R.string.invite_input_error ), "OK" );
			} else {
				//正しいコード、記憶
				pref.edit().putBoolean( SETTING_KEY_INVITE_ALREADY, true ).commit();
				//招待コード入力からの招待完了
				ShowMessageDialog( activity.getString( R.string.invite_complete ), "OK" );
				//Unityに報酬が出そろった事を通知。
				UnitySendMessage( "InvitationSucceed", "OK" );
			}
		} catch ( Exception ex ) {
			// Network or HTTP failures show the same mismatch message as a rejected code, so the
			// user cannot tell them apart.
			ShowMessageDialog( activity.getString( R.string.invite_input_error ), "OK" );
			Log.d( TAG, ex.toString() );
			return false;
		}
		
		// True means a response was parsed, whether or not the code was accepted.
		return true;
	}

	//■招待コード入力ダイアログ
	public static void ShowInviteCodeInputDialog()
	{
		// Building and showing the dialog must happen on the UI thread, so the work is posted
		// there from any calling thread.
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				final EditText editText = new EditText( activity );
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
				alertBuilder.setTitle( R.string.invite_title );
				alertBuilder.setMessage( R.string.invite_input_description );
				alertBuilder.setView( editText );
				alertBuilder.setNegativeButton( R.string.dialog_button_cancel, null );
				alertBuilder.setPositiveButton( R.string.invite_input_submit , new DialogInterface.OnClickListener() {
					//OKボタンを押す
					public void onClick(DialogInterface dialog, int which) {
						// An empty submission closes the dialog without doing anything; otherwise
						// the text is read here on the UI thread and passed to a new thread,
						// because RequestInviteInput blocks on HTTP.
						if ( editText.getText().toString().length() > 0 ) {
							//入力されたらとりま処理へ
							//通信は UI スレッドの外で行う
							final String invite_code_input = editText.getText().toString();
							new Thread( new Runnable() {
								public void run() {
									RequestInviteInput( invite_code_input );
								}
							} ).start();
						}
					}
				} );
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );		
	}
	
	//■招待者報酬ステータスの確認
	public static void CheckInviteOwnerStatus()
	{
		//ユニークID
		String user_key = getUniqueId();

		if ( user_key == null ) return;
		
	    // Asks Invite/status for this user's reward count and reports it to Unity only when it
	    // rose since the last report; it blocks, so it should be called off the UI thread.
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
		
		//招待コードステータス取得
		List<NameValuePair> post_params = new ArrayList<NameValuePair>(); 
		//アプリID
		post_params.add(new BasicNameValuePair("app_id", APP_ID)); 
		//ユニークID
		post_params.add(new BasicNameValuePair("user_key", user_key)); 
		
		// Every failure, including HTTP errors, is silently ignored, leaving the stored count
		// unchanged.
		try {
			//ステータス取得リクエスト
			String json_string = RequestBase( "Invite", "status", post_params );
			
			Gson gson = new Gson();
			InviteOwnerStatus invite_owner = gson.fromJson( json_string, InviteOwnerStatus.class );
			//取得できた
			if ( invite_owner != null ) {
				if ( invite_owner.status ) {
					int prev_invite_count = pref.getInt( SETTING_KEY_INVITE_COUNT, 0 );
					// Example: stored 2, server reports 3 → 3 is stored and "3" is sent with
					// InvitationOwnerSucceed; server reports 2 or 3 again → nothing happens.
					if ( invite_owner.reward_count > prev_invite_count ) {
						//記憶
						pref.edit().putInt( SETTING_KEY_INVITE_COUNT, invite_owner.reward_count ).commit();
						//Unityに報酬が出そろった事を通知。
						UnitySendMessage( "InvitationOwnerSucceed", "" + invite_owner.reward_count );
					}
				}
			}
		} catch ( Exception ex ) {
		}
	}
	
	//■招待コード作成ダイアログ
	public static void ShowInviteCodeCreateDialog( final String InviteCode )
	{
		// Shows the user's own code with a button that opens a mail chooser to send it.
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				EditText editText = new EditText( activity );
				editText.setText( InviteCode );
				// Removing the key listener makes the field read-only while still displaying the
				// code.
				editText.setKeyListener( null );
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
				alertBuilder.setTitle( R.string.invite_title );
				alertBuilder.setMessage( R.string.invite_description );
				alertBuilder.setView( editText );
				alertBuilder.setNegativeButton( R.string.dialog_button_cancel, null );
				alertBuilder.setPositiveButton( R.string.invite_mail_button , new DialogInterface.OnClickListener() { //OKボタンを押す
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
						emailIntent.setType( "plain/text" );
						emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, activity.getString( R.string.invite_mail_title ) );
						// The body's format string gets the static mInviteCode, which both callers
						// set to the same code before opening this dialog.
						String mail_body = String.format( activity.getString( R.string.invite_mail_body ), mInviteCode );
						emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, mail_body );
						activity.startActivity( Intent.createChooser( emailIntent, "Mail" ) );
					}
				} );
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );
	}
	
	//■メッセージダイアログ(タイトル「招待コード」)
	public static void ShowMessageDialog(String Message, String PositiveButtonCaption) {		
		// Uses the invite title so invite flows need to pass only the message and button text.
		ShowMessageDialog( activity.getResources().getString(R.string.invite_title), Message, PositiveButtonCaption );
	}
	
	//■メッセージダイアログ(タイトル任意)
	public static void ShowMessageDialog(final String Title, final String Message, final String PositiveButtonCaption) {
		// Final parameters let the UI-thread runnable capture them; callers on worker threads can
		// use it directly.
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(Title);
				alertBuilder.setMessage(Message);
				alertBuilder.setPositiveButton(PositiveButtonCaption, null);
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		});
	}
	
	public static void UnitySendMessage( String Method, String argv )
	{
		// Sends to the ItemShop object; Method names the Unity-side handler, such as
		// InvitationSucceed.
		UnityPlayer.UnitySendMessage( UNITY_GAME_OBJECT, Method, argv );
	}
	
	//■ランキングユーザー入力ダイアログ 作成時、ユーザー名未入力状態
	public static void ShowRankingInputDialog()
	{
		// Asks for a ranking user name and hands it to the Unity ranking controller to create the
		// user and send data.
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				//ユーザー名
				final EditText editText = new EditText( activity );
				//入力フィルタ、Not全角
				InputFilter inputFilter = new InputFilter() {  
				    @Override  
				    public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) { 
				        // The whole inserted chunk is checked: typing "a" or pasting "ab12"
				        // passes, while "ab-1" is dropped entirely. A deletion passes an empty
				        // source, which fails the pattern, but returning "" still leaves the
				        // deletion in place.
				        if ( !source.toString().matches("^[0-9a-zA-Z]+$") ) {  
				            return "";  
				        }  
				        return source;  
				    }  
				};  
				InputFilter[] filters = new InputFilter[] { inputFilter };  
				
				editText.setFilters( filters );
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
				alertBuilder.setTitle( R.string.ranking_title );
				alertBuilder.setMessage( R.string.ranking_input_description );
				alertBuilder.setView( editText );
				alertBuilder.setNegativeButton( R.string.dialog_button_cancel, null );
				alertBuilder.setPositiveButton(R.string.invite_input_submit, new DialogInterface.OnClickListener() {
					//OKボタンを押す
					public void onClick(DialogInterface dialog, int which) {
						// Empty names are ignored, so Unity is called only with at least one ASCII
						// letter or digit.
						if ( editText.getText().toString().length() > 0 ) {
							//入力されたらとりま処理へ
							UnityPlayer.UnitySendMessage( UNITY_GAME_OBJECT_RANKING, "sendDataAndUserCreate", editText.getText().toString() );
						}
					}
				} );
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );		
	}
	
	//■ランキングユーザー入力ダイアログ  作成時、ユーザー名登録済み
	public static void ShowRankingDialog()
	{
		// Confirmation for a user who already has a name; pressing submit asks Unity to send data
		// without a name.
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				//ユーザー名
				final EditText editText = new EditText( activity );
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
				alertBuilder.setTitle( R.string.ranking_title );
				alertBuilder.setMessage( R.string.ranking_description );
				alertBuilder.setNegativeButton( R.string.dialog_button_cancel, null );
				alertBuilder.setPositiveButton(R.string.invite_input_submit, new DialogInterface.OnClickListener() {
					//OKボタンを押す
					public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage( UNITY_GAME_OBJECT_RANKING, "sendData", "" );
					}
				} );
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );		
	}
	
	//ランキングローディング
	public static void LoadingStart()
	{
		//プログレスダイアログを出す。
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// A non-cancelable spinner blocks back-button dismissal, so it stays until
				// LoadingStop runs.
				mProgressDialog = new ProgressDialog( activity );
				mProgressDialog.setMessage( activity.getResources().getString( R.string.ranking_loading_caption) );
				mProgressDialog.setCancelable( false );
				mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				mProgressDialog.show();
			}
		} );
	}
	
	//ローディング終了
	public static void LoadingStop()
	{
		//プログレスダイアログを消す。
		mProgressDialog.dismiss();
	}
	
	//■メッセージダイアログ(タイトル任意)
	public static void ShowMessage(final String Title, final String Message, final String PositiveButtonCaption)
	{
		// Same behavior as the three-argument ShowMessageDialog.
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(Title);
				alertBuilder.setMessage(Message);
				alertBuilder.setPositiveButton(PositiveButtonCaption, null);
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		});
	}
	
	//■シリアルナンバー入力 リクエスト
	public static boolean RequestSerialNumberInput( String SerialNumber )
	{
		//検査APIへ投げる
		List<NameValuePair> post_params = new ArrayList<NameValuePair>();
		//アプリID
		post_params.add(new BasicNameValuePair("app_id", APP_ID)); 
		//ユニークID
		post_params.add(new BasicNameValuePair("user_key", getUniqueId()));
		//シリアルナンバー
		post_params.add(new BasicNameValuePair("serial_number", SerialNumber));
		//ターゲット名
		post_params.add(new BasicNameValuePair("target_name", "famiTu")); 
		
		// Logs the raw serial number and app id at debug level.
		Log.d( TAG, "SerialNumber = " + SerialNumber );
		Log.d( TAG, "app_id = " + APP_ID );
		
		// Blocks on the network; the dialog calls this from a worker thread.
		try {
			//検査リクエスト
			String json_string = RequestBase( "Serialnumber", "input", post_params );
			
			Gson gson = new Gson();
			SerialNumber reward = gson.fromJson( json_string, SerialNumber.class );
			if ( reward == null ) {
				return false;
			}
			// On success the user sees the completion message and Unity gets SerialNumberSucceed.
			if ( reward.status == true ) {
				ShowMessageDialog( activity.getString( R.string.serialNumber_title ), activity.getString( R.string.serialNumber_complete ), "OK" );
				//Unityに正常完了を通知。
				UnitySendMessage( "SerialNumberSucceed", "OK" );
			} else {
				// Server messages are matched exactly; example: "SerialNumber is used already"
				// shows serialNumber_is_used, and any unmatched text falls through to the generic
				// incorrect-number error.
				if(reward.message.equals("distribution is not started")){			//入力受付期間前
					ShowMessageDialog( activity.getString( R.string.serialNumber_title ), activity.getString( R.string.serialNumber_is_not_started_error ), "OK" );
				}
				else if(reward.message.equals("SerialNumber is used already")){		//入力済み
					ShowMessageDialog( activity.getString( R.string.serialNumber_title ), activity.getString( R.string.serialNumber_is_used ), "OK" );
				}else if(reward.message.equals("distribution end")){		//入力受付期間後
					ShowMessageDialog( activity.getString( R.string.serialNumber_title ), activity.getString( R.string.serialNumber_end_error ), "OK" );
				}else{		//その他
					ShowMessageDialog( activity.getString( R.string.serialNumber_title ), activity.getString( R.string.serialNumber_incorrect_error ), "OK" );
				}
			}
		} catch ( Exception ex ) {
			// Transport and HTTP errors show the same generic message as an unknown serial number.
			ShowMessageDialog( activity.getString( R.string.serialNumber_title ), activity.getString( R.string.serialNumber_incorrect_error ), "OK" );
			return false;
		}
		
		// True for both accepted and rejected numbers; false only for a failed request or an empty
		// parse.
		return true;
	}
	
	//■シリアルナンバー入力ダイアログ
	public static void ShowSerialNumberInputDialog()
	{
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				final EditText editText = new EditText( activity );
				//入力フィルタ、数字以外入れさせない
				InputFilter inputFilter = new InputFilter() {  
				    @Override  
				    public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) { 
				        // Digits only: "123" passes, while "12a" is discarded as a whole;
				        // deletions behave as in the ranking filter.
				        if ( !source.toString().matches("^[0-9]+$") ) {  
				            return "";  
				        }  
				        return source;  
				    }  
				};  
				InputFilter[] filters = new InputFilter[] { inputFilter };  
				editText.setFilters( filters );
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
				alertBuilder.setTitle( R.string.serialNumber_title );
				alertBuilder.setMessage( R.string.serialNumber_input_description );
				alertBuilder.setView( editText );
				alertBuilder.setNegativeButton( R.string.dialog_button_cancel, null );
				alertBuilder.setPositiveButton( R.string.invite_input_submit, new DialogInterface.OnClickListener() {
					//OKボタンを押す
					public void onClick(DialogInterface dialog, int which) {
						// Empty input is ignored; otherwise the request runs on a new thread so
						// the UI thread never blocks on HTTP.
						if ( editText.getText().toString().length() > 0 ) {
							//入力されたらとりま処理へ
							//通信は UI スレッドの外で行う
							final String serial_number = editText.getText().toString();
							new Thread( new Runnable() {
								public void run() {
									RequestSerialNumberInput( serial_number );
								}
							} ).start();
						}
					}
				} );
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );		
	}
	
	public static void getUniqueIdOnUnity()
	{
		//ユニークID
		String user_key = getUniqueId();
		// Gives the Unity ranking controller the same encrypted key used for API requests.
		UnityPlayer.UnitySendMessage( UNITY_GAME_OBJECT_RANKING, "getUniqueId", user_key );
		
	}
	
	//■ユニークIDを取得
	public static String getUniqueId()
	{
		//暗号化したユニークID
		String user_key = "";
		//デバイスID保存キー
		String key_device_id = "KUMA_API_DEVICE_ID_UUID";
		String device_id = "";

	    // Picks a raw device id, then turns it into the request key by MD5-hashing it with a fixed
	    // suffix and encrypting it with APP_ID. Returns "" if encryption throws or the telephony
	    // service is unavailable.
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );

		//招待した人だと少しめんどくさい。。
		String current_invite_code = pref.getString( SETTING_KEY_INVITE_CODE, "" );
		//招待コードが取れなければ、未だ、招待機能にアクセスしたことないので、新しく作ったデバイスIDを使う。それがあれば、そっちを使う
		String create_id_by_uuid = pref.getString( key_device_id, "" );
		//標準機能で取得
		if ( current_invite_code != "") {
			//もし、存在するUUIDからつくられたデバイスIDがあれば、それを使う
			if ( create_id_by_uuid == "") {
				// Reached only when an invite code is stored but no UUID id has been saved yet;
				// tries hardware and SIM identifiers in order, falling back to a generated UUID.
				TelephonyManager tManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
				if (null != tManager) {
					device_id = tManager.getDeviceId();
					if (null == device_id) device_id = tManager.getSimSerialNumber();
					if (null == device_id) device_id = tManager.getSubscriberId();
					if (null == device_id) device_id = tManager.getLine1Number();
					if (null == device_id) device_id = getDeviceIdFromUUID();
				} else {
					// An empty key is returned here without hashing.
					return "";
				}
			} else {
				// A saved UUID id takes precedence over telephony identifiers, keeping the key
				// stable after an invite code is stored.
				device_id = getDeviceIdFromUUID();
			}
		} else {
			device_id = getDeviceIdFromUUID();
		}
		//暗号化
		try {
			// Example: device id "X" becomes MD5("X:" + suffix), then encrypt("6:" + hash), so the
			// same device id always yields the same key.
			String md5_user_key = Crypto.encryptMD5( device_id + ":" + "PASSCODE_SALT_PLACEHOLDER" );	
			user_key = Crypto.encrypt( APP_ID + ":" + md5_user_key );
		} catch ( Exception e ) {
			// The failure is only printed; callers receive an empty key and still send it.
			user_key = "";
			e.printStackTrace();
		}
		
		return user_key;
	}
	//■端末識別ID無き場合、UUID取得
	private static String getDeviceIdFromUUID()
	{
		// Same preference key as in getUniqueId, so both methods see the saved id.
		String key_device_id = "KUMA_API_DEVICE_ID_UUID";
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
		String device_id = pref.getString( key_device_id, "" );
		
		// Generated once, from a random UUID plus Crypto's guest seed, and persisted with commit
		// so later calls reuse it.
		if ( device_id.length() == 0 ) {
			// GuestID生成
			String guest_id = Crypto.getGuestSeed();
			// デバイスIDを作成
			device_id = UUID.randomUUID().toString() + guest_id;
			// 設定に保存
			pref.edit().putString( key_device_id, device_id ).commit();
		}
		// Same value on every call after the first for this install's preferences.
		return device_id;
	}
	
	//■リクエスト
	public static String RequestBase( 
			String controller_name, 
			String action_name, 
			List<NameValuePair> request_parameters)
	{
		// リクエストを送る
		final HttpClient httpClient = new DefaultHttpClient();
		// Example: controller "Invite", action "create" → endpoint + "Invite/create".
		final HttpPost request = new HttpPost(mEndpointURL + controller_name + "/" + action_name );

		try {
			// If encoding fails, the request goes out without a body.
			request.setEntity(new UrlEncodedFormEntity(request_parameters, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String response_body = null;
		
		try {
			// リクエスト送信
			HttpResponse response = httpClient.execute(request);
			// 状態に対する処理
			switch ( response.getStatusLine().getStatusCode() ) {
			// Only 200 yields a body; a 404 throws "NoData" and every other status throws "Error",
			// both reaching the callers' catch blocks.
			case HttpStatus.SC_OK:
				response_body = EntityUtils.toString(response.getEntity(), "UTF-8");
				break;
			case HttpStatus.SC_NOT_FOUND:
				throw new RuntimeException("NoData");
			default:
				throw new RuntimeException("Error");
			}
		} catch (ClientProtocolException e) {
			//通信の失敗も呼び出し元の例外処理へ渡す
			throw new RuntimeException( e );
		} catch (IOException e) {
			// Checked I/O exceptions are wrapped so callers need only one catch.
			throw new RuntimeException( e );
		} finally {
			// A new client is created and shut down on every call, so no connections outlive a
			// request.
			httpClient.getConnectionManager().shutdown();
		}

		// Can be null only if the 200 response has no entity; Gson then yields null for callers to
		// check.
		return response_body;
	}
	
}
