/*
 * Each call is resolved by reflection among KumaApiHelper's public methods, by name and argument
 * count only, and every argument is passed as a String. Before each call it notes the latest
 * dialog and the number of Unity log lines, so only what that call produced is printed.
 */
package jp.valdefen.zbowl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import kumaserver.KumaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity の代わりに KumaApiHelper を呼ぶ例(テストではない)。スタブサーバーを起動して ZbowlActivity を立ち上げ、
 * -Dcalls の呼び出し(「メソッド名 引数,引数」を ; で区切る)を順に実行し、戻り値・ダイアログ・Unity へのメッセージを表示する。
 */
@RunWith( RobolectricTestRunner.class )
public class KumaRun {
	@Test
	public void run() throws Exception
	{
		long now = System.currentTimeMillis();
		KumaServer server = new KumaServer( 0, 5, List.of( "12345678", "23456789", "34567890" ), now - KumaApiHelperTest.DAY, now + KumaApiHelperTest.DAY );
		System.setProperty( "kuma.api.url", server.url() );
		Robolectric.buildActivity( ZbowlActivity.class ).setup();
		// An unset calls property still gives one empty call, which matches no method and only
		// prints a notice.
		for ( String call : System.getProperty( "calls", "" ).split( ";" ) ) {
			String[] words = call.trim().split( " ", 2 );
			// Splitting on the first space only means that "m a,b" gives two arguments. A method
			// whose parameters are not String fails at invoke.
			Object[] args = words.length > 1 ? words[1].split( "," ) : new Object[0];
			Method method = null;
			for ( Method m : KumaApiHelper.class.getMethods() ) {
				// If several methods match, the last one in getMethods order is used.
				if ( m.getName().equals( words[0] ) && m.getParameterCount() == args.length ) method = m;
			}
			System.out.println( "> " + call.trim() );
			if ( method == null ) {
				System.out.println( "  no public static method " + words[0] + " with " + args.length + " arguments" );
				continue;
			}
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			int sent = ShadowLog.getLogsForTag( "Unity" ).size();
			Object result = method.invoke( null, args );
			// This runs queued main-thread tasks but does not wait for background threads.
			shadowOf( Looper.getMainLooper() ).idle();
			System.out.println( "  result: " + ( method.getReturnType() == void.class ? "(void)" : result ) );
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if ( dialog != null && dialog != before ) {
				System.out.println( "  dialog: " + shadowOf( dialog ).getTitle() + " / " + shadowOf( dialog ).getMessage() );
				if ( shadowOf( dialog ).getView() instanceof TextView ) {
					System.out.println( "  field: " + ((TextView) shadowOf( dialog ).getView()).getText() );
				}
			}
			List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag( "Unity" );
			for ( ShadowLog.LogItem item : unity.subList( sent, unity.size() ) ) {
				System.out.println( "  unity: " + item.msg );
			}
		}
		server.stop();
	}
}
