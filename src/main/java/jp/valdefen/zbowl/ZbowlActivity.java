/*
 * Launch activity that hands itself to KumaApiHelper.init once the base onCreate has run.
 */
package jp.valdefen.zbowl;

import android.app.Activity;
import android.os.Bundle;

/**
 * ゲームの起動アクティビティ。KumaApiHelper はこのアクティビティを通して動く。
 */
public class ZbowlActivity extends Activity {
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		KumaApiHelper.init( this );
	}
}
