/*
 * Robolectric tests that drive KumaApiHelper against a KumaServer started on a free local port for
 * each test. setUp starts the server and sets kuma.api.url before building ZbowlActivity, whose
 * onCreate calls KumaApiHelper.init. The helpers read back what the code under test produced: the
 * latest AlertDialog and its text field, messages logged under the Unity tag, and
 * SharedPreferences. press clicks a button, waits for threads started by the click, then drains
 * the main looper so that results posted back become visible.
 */
package jp.valdefen.zbowl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.valdefen.util.Crypto;
import kumaserver.KumaServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class KumaApiHelperTest {
	/**
	 * One day in milliseconds (86,400,000). The long factor makes the product a long, and tests
	 * shift the serial window by this amount.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;
	ZbowlActivity activity;
	KumaServer server;

	@Before
	public void setUp() throws Exception
	{
		// The server starts first so that kuma.api.url is already set when onCreate runs init. A
		// window from 0 to Long.MAX_VALUE keeps serial input open.
		server = serve( 0, Long.MAX_VALUE );
		activity = Robolectric.buildActivity( ZbowlActivity.class ).setup().get();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	//■スタブサーバーを空きポートで起動し、kuma.api.url を向ける
	static KumaServer serve( long start, long end ) throws IOException
	{
		// Port 0 picks a free port, and only 12345678 is accepted as a serial.
		KumaServer s = new KumaServer( 0, 5, List.of( "12345678" ), start, end );
		// Tests that change this property call KumaApiHelper.init again afterwards.
		System.setProperty( "kuma.api.url", s.url() );
		return s;
	}

	//■別のユーザーとして招待 API を呼ぶ
	static String post( String action, String user_key, String reward_key )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair( "app_id", KumaApiHelper.APP_ID ) );
		params.add( new BasicNameValuePair( "user_key", user_key ) );
		params.add( new BasicNameValuePair( "reward_key", reward_key ) );
		// The other user_key makes the server see a second user, and callers parse the returned
		// text as its JSON reply.
		return KumaApiHelper.RequestBase( "Invite", action, params );
	}

	//■最後に出たダイアログ
	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	//■最後のダイアログの入力欄
	static EditText field()
	{
		// The dialog's custom view must be the EditText itself, or the cast fails.
		return (EditText) shadowOf( dialog() ).getView();
	}

	//■最後のダイアログのボタンを押す。押した時点では何も出さず(通信は UI スレッドの外)、始まったスレッドの終了を待つ
	static void press( int button ) throws InterruptedException
	{
		// Queued main-thread tasks run first, and then live threads are snapshotted, so only
		// threads started by the click get joined.
		shadowOf( Looper.getMainLooper() ).idle();
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		AlertDialog pressed = dialog();
		pressed.getButton( button ).performClick();
		// Only the click's own task runs here, and the same dialog must still be the latest, which
		// shows that the click displays nothing synchronously.
		shadowOf( Looper.getMainLooper() ).runOneTask();
		assertSame( pressed, dialog() );
		for ( Thread thread : Thread.getAllStackTraces().keySet() ) {
			// Each new thread is waited on for up to 10 seconds and no longer.
			if ( !running.contains( thread ) ) thread.join( 10000 );
		}
		// Work posted back by those threads, such as new dialogs or Unity messages, runs here.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	//■Unity に送られたメッセージ
	static List<String> unity()
	{
		List<String> sent = new ArrayList<String>();
		// Each message is logged as object.method(message), in the order it was sent.
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) ) sent.add( item.msg );
		return sent;
	}

	//■最後のダイアログのタイトルと本文
	void assertDialog( int title, int message )
	{
		assertDialog( activity.getString( title ), activity.getString( message ) );
	}

	static void assertDialog( String title, String message )
	{
		assertEquals( title, shadowOf( dialog() ).getTitle().toString() );
		assertEquals( message, shadowOf( dialog() ).getMessage().toString() );
	}

	@Test
	public void startInitsHelperWithLaunchedActivity()
	{
		assertSame( activity, KumaApiHelper.activity );
	}

	@Test
	public void rankingInputSendsOnlyTypedAsciiName() throws Exception
	{
		KumaApiHelper.ShowRankingInputDialog();
		assertDialog( R.string.ranking_title, R.string.ranking_input_description );
		// Pressing OK on an empty field must send nothing to Unity.
		press( AlertDialog.BUTTON_POSITIVE );
		assertTrue( unity().isEmpty() );

		KumaApiHelper.ShowRankingInputDialog();
		field().append( "kuma1" );
		// The whole appended chunk x-y is dropped, not just its hyphen, so the text stays kuma1.
		field().append( "x-y" );
		assertEquals( "kuma1", field().getText().toString() );
		press( AlertDialog.BUTTON_POSITIVE );
		assertEquals( List.of( "RankingController.sendDataAndUserCreate(kuma1)" ), unity() );
	}

	@Test
	public void rankingDialogButtonSendsData() throws Exception
	{
		KumaApiHelper.ShowRankingDialog();
		assertDialog( R.string.ranking_title, R.string.ranking_description );
		press( AlertDialog.BUTTON_POSITIVE );
		assertEquals( List.of( "RankingController.sendData()" ), unity() );
	}

	@Test
	public void loadingSpinnerCannotBeCancelledAndStops()
	{
		KumaApiHelper.LoadingStart();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue( spinner.isShowing() );
		assertFalse( shadowOf( spinner ).isCancelable() );
		assertEquals( activity.getString( R.string.ranking_loading_caption ), shadowOf( (AlertDialog) spinner ).getMessage().toString() );
		KumaApiHelper.LoadingStop();
		assertFalse( spinner.isShowing() );
	}

	@Test
	public void messageDialogsShowGivenTexts()
	{
		KumaApiHelper.ShowMessage( "題", "本文", "はい" );
		assertDialog( "題", "本文" );
		assertEquals( "はい", dialog().getButton( AlertDialog.BUTTON_POSITIVE ).getText().toString() );
		KumaApiHelper.ShowMessageDialog( "題2", "本文2", "OK" );
		assertDialog( "題2", "本文2" );
		// The two-argument form takes its title from R.string.invite_title.
		KumaApiHelper.ShowMessageDialog( "本文3", "OK" );
		assertDialog( activity.getString( R.string.invite_title ), "本文3" );
	}

	@Test
	public void uniqueIdIsStableAndSentToUnity()
	{
		String key = KumaApiHelper.getUniqueId();
		assertFalse( key.isEmpty() );
		KumaApiHelper.getUniqueIdOnUnity();
		assertEquals( List.of( "RankingController.getUniqueId(" + key + ")" ), unity() );
		assertEquals( key, KumaApiHelper.getUniqueId() );
	}

	@Test
	public void uniqueIdUsesTelephonyIdOnlyForStoredInviteCodeWithoutUuid() throws Exception
	{
		String uuidKey = KumaApiHelper.getUniqueId();
		// clear() removes every other preference and leaves only the invite code setting.
		PreferenceManager.getDefaultSharedPreferences( activity ).edit().clear().putString( KumaApiHelper.SETTING_KEY_INVITE_CODE, "CODE" ).commit();
		shadowOf( (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE ) ).setDeviceId( "DEVICE1" );
		String deviceKey = KumaApiHelper.getUniqueId();
		// The expected key is the device id and a salt joined by a colon, hashed with encryptMD5,
		// prefixed by APP_ID and a colon, and then passed through Crypto.encrypt.
		assertEquals( Crypto.encrypt( KumaApiHelper.APP_ID + ":" + Crypto.encryptMD5( "DEVICE1:PASSCODE_SALT_PLACEHOLDER" ) ), deviceKey );
		assertNotEquals( uuidKey, deviceKey );
	}

	@Test
	public void encryptMD5GivesHexDigest() throws Exception
	{
		assertEquals( "900150983cd24fb0d6963f7d28e17f72", Crypto.encryptMD5( "abc" ) );
	}

	@Test
	public void inviteCreateShowsAndMailsCodeThenReusesIt() throws Exception
	{
		String code = KumaApiHelper.RequestInviteCreate();
		assertNotNull( code );
		assertDialog( R.string.invite_title, R.string.invite_description );
		assertEquals( code, field().getText().toString() );
		// A null key listener means the shown code cannot be edited.
		assertNull( field().getKeyListener() );
		press( AlertDialog.BUTTON_POSITIVE );
		Intent chooser = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
		Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertTrue( send.getStringExtra( Intent.EXTRA_TEXT ).contains( code ) );

		// No path under /none/ matches a case in the server stub, so it answers 404 and requests
		// fail.
		System.setProperty( "kuma.api.url", server.url() + "none/" );
		KumaApiHelper.init( activity );
		// The code still comes back while the server fails, so it is kept locally; once
		// preferences are cleared the result is null.
		assertEquals( code, KumaApiHelper.RequestInviteCreate() );
		PreferenceManager.getDefaultSharedPreferences( activity ).edit().clear().commit();
		assertNull( KumaApiHelper.RequestInviteCreate() );
	}

	@Test
	public void inviteInputAcceptsOnlyAFriendsCodeOnce() throws Exception
	{
		String friendCode = new Gson().fromJson( post( "create", "friend", "" ), JsonObject.class ).get( "reward_key" ).getAsString();
		KumaApiHelper.StartInviteInput();
		assertDialog( R.string.invite_title, R.string.invite_input_description );
		press( AlertDialog.BUTTON_POSITIVE );
		// An empty code leaves the input dialog as the latest one, and no error dialog follows.
		assertDialog( R.string.invite_title, R.string.invite_input_description );

		KumaApiHelper.ShowInviteCodeInputDialog();
		field().append( "NOBODY00" );
		press( AlertDialog.BUTTON_POSITIVE );
		assertDialog( R.string.invite_title, R.string.invite_input_error );
		// Even the failed attempt leaves a value in the invite code setting.
		assertFalse( PreferenceManager.getDefaultSharedPreferences( activity ).getString( KumaApiHelper.SETTING_KEY_INVITE_CODE, "" ).isEmpty() );

		KumaApiHelper.ShowInviteCodeInputDialog();
		field().append( friendCode );
		press( AlertDialog.BUTTON_POSITIVE );
		assertDialog( R.string.invite_title, R.string.invite_complete );
		assertEquals( List.of( "ItemShop.InvitationSucceed(OK)" ), unity() );

		System.setProperty( "kuma.api.url", server.url() + "none/" );
		KumaApiHelper.init( activity );
		assertFalse( KumaApiHelper.RequestInviteInput( friendCode ) );
		// While requests fail, a repeat attempt shows the already-used message, so the earlier
		// success is known locally.
		assertEquals( activity.getString( R.string.invite_input_error_already ), shadowOf( dialog() ).getMessage().toString() );
		PreferenceManager.getDefaultSharedPreferences( activity ).edit().clear().commit();
		assertFalse( KumaApiHelper.RequestInviteInput( friendCode ) );
	}

	@Test
	public void ownerRewardIsSentOncePerNewCount()
	{
		String code = KumaApiHelper.RequestInviteCreate();
		KumaApiHelper.CheckInviteOwnerStatus();
		assertTrue( unity().isEmpty() );
		post( "input", "friend", code );
		KumaApiHelper.CheckInviteOwnerStatus();
		KumaApiHelper.CheckInviteOwnerStatus();
		// The second check sees the same count of 1 and sends nothing more.
		assertEquals( List.of( "ItemShop.InvitationOwnerSucceed(1)" ), unity() );
	}

	@Test
	public void serialNumberInputIsAcceptedOnceThenUsed() throws Exception
	{
		KumaApiHelper.ShowSerialNumberInputDialog();
		assertDialog( R.string.serialNumber_title, R.string.serialNumber_input_description );
		field().append( "1234" );
		field().append( "5a" );
		field().append( "5678" );
		// 5a is dropped whole, so 1234 and 5678 join into the one valid serial.
		assertEquals( "12345678", field().getText().toString() );
		press( AlertDialog.BUTTON_POSITIVE );
		assertDialog( R.string.serialNumber_title, R.string.serialNumber_complete );
		assertEquals( List.of( "ItemShop.SerialNumberSucceed(OK)" ), unity() );

		// true means the server answered, even with a refusal, and each refusal shows its own
		// dialog.
		assertTrue( KumaApiHelper.RequestSerialNumberInput( "12345678" ) );
		assertDialog( R.string.serialNumber_title, R.string.serialNumber_is_used );
		assertTrue( KumaApiHelper.RequestSerialNumberInput( "99999999" ) );
		assertDialog( R.string.serialNumber_title, R.string.serialNumber_incorrect_error );
		assertEquals( 1, unity().size() );
	}

	@Test
	public void serialNumberWindowAndFailedRequests() throws Exception
	{
		server.stop();
		// The window opens a day from now, so the server replies that distribution has not
		// started.
		server = serve( System.currentTimeMillis() + DAY, Long.MAX_VALUE );
		KumaApiHelper.init( activity );
		assertTrue( KumaApiHelper.RequestSerialNumberInput( "12345678" ) );
		assertDialog( R.string.serialNumber_title, R.string.serialNumber_is_not_started_error );

		server.stop();
		server = serve( 0, System.currentTimeMillis() - DAY );
		KumaApiHelper.init( activity );
		assertTrue( KumaApiHelper.RequestSerialNumberInput( "12345678" ) );
		assertDialog( R.string.serialNumber_title, R.string.serialNumber_end_error );

		System.setProperty( "kuma.api.url", server.url() + "none/" );
		KumaApiHelper.init( activity );
		// A failed request returns false but still shows the incorrect-serial dialog.
		assertFalse( KumaApiHelper.RequestSerialNumberInput( "12345678" ) );
		assertDialog( R.string.serialNumber_title, R.string.serialNumber_incorrect_error );

		server.stop();
		assertFalse( KumaApiHelper.RequestSerialNumberInput( "12345678" ) );
		// No failure path sends a message to Unity.
		assertTrue( unity().isEmpty() );
	}
}
