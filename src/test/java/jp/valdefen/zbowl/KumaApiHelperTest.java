package jp.valdefen.zbowl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.util.Crypto;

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
	ZbowlActivity activity;

	@Before
	public void setUp() throws Exception
	{
		activity = Robolectric.buildActivity( ZbowlActivity.class ).setup().get();
	}

	//■最後に出たダイアログ
	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	//■最後のダイアログの入力欄
	static EditText field()
	{
		return (EditText) shadowOf( dialog() ).getView();
	}

	//■最後のダイアログのボタンを押す
	static void press( int button )
	{
		dialog().getButton( button ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	//■Unity に送られたメッセージ
	static List<String> unity()
	{
		List<String> sent = new ArrayList<String>();
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) ) sent.add( item.msg );
		return sent;
	}

	//■最後のダイアログのタイトルと本文
	void assertDialog( int title, int message )
	{
		assertEquals( activity.getString( title ), shadowOf( dialog() ).getTitle().toString() );
		assertEquals( activity.getString( message ), shadowOf( dialog() ).getMessage().toString() );
	}

	@Test
	public void startInitsHelperWithLaunchedActivity()
	{
		assertSame( activity, KumaApiHelper.activity );
	}

	@Test
	public void rankingInputSendsOnlyTypedAsciiName()
	{
		KumaApiHelper.ShowRankingInputDialog();
		assertDialog( R.string.ranking_title, R.string.ranking_input_description );
		press( AlertDialog.BUTTON_POSITIVE );
		assertTrue( unity().isEmpty() );

		KumaApiHelper.ShowRankingInputDialog();
		field().append( "kuma1" );
		field().append( "x-y" );
		assertEquals( "kuma1", field().getText().toString() );
		press( AlertDialog.BUTTON_POSITIVE );
		assertEquals( List.of( "RankingController.sendDataAndUserCreate(kuma1)" ), unity() );
	}

	@Test
	public void rankingDialogButtonSendsData()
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
		assertEquals( "題", shadowOf( dialog() ).getTitle().toString() );
		assertEquals( "本文", shadowOf( dialog() ).getMessage().toString() );
		assertEquals( "はい", dialog().getButton( AlertDialog.BUTTON_POSITIVE ).getText().toString() );
		KumaApiHelper.ShowMessageDialog( "題2", "本文2", "OK" );
		assertEquals( "題2", shadowOf( dialog() ).getTitle().toString() );
		assertEquals( "本文2", shadowOf( dialog() ).getMessage().toString() );
		KumaApiHelper.ShowMessageDialog( "本文3", "OK" );
		assertEquals( activity.getString( R.string.invite_title ), shadowOf( dialog() ).getTitle().toString() );
		assertEquals( "本文3", shadowOf( dialog() ).getMessage().toString() );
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
		PreferenceManager.getDefaultSharedPreferences( activity ).edit().clear().putString( KumaApiHelper.SETTING_KEY_INVITE_CODE, "CODE" ).commit();
		shadowOf( (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE ) ).setDeviceId( "DEVICE1" );
		String deviceKey = KumaApiHelper.getUniqueId();
		assertEquals( Crypto.encrypt( "6:" + Crypto.encryptMD5( "DEVICE1:PASSCODE_SALT_PLACEHOLDER" ) ), deviceKey );
		assertNotEquals( uuidKey, deviceKey );
	}

	@Test
	public void encryptMD5GivesHexDigest() throws Exception
	{
		assertEquals( "900150983cd24fb0d6963f7d28e17f72", Crypto.encryptMD5( "abc" ) );
	}
}
