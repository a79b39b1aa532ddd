/*
 * Hashes and encrypts strings repeatably: MD5 as lowercase hex, and AES under a key derived from a
 * constant seed, returned as Base64. It also makes random hex seeds.
 */
package jp.valdefen.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * ユーザーキー用の暗号化ユーティリティ。
 */
public class Crypto {
	// 暗号鍵の元になる文字列(プレースホルダ)
	private static final String KEY_SEED = "CRYPTO_KEY_PLACEHOLDER";

	//■MD5 の16進文字列
	public static String encryptMD5( String text ) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for ( byte b : md5( text ) ) {
			// %02x keeps leading zeros, so the 16-byte digest always gives 32 characters.
			hex.append( String.format( "%02x", b ) );
		}
		return hex.toString();
	}

	//■AES で暗号化し Base64 文字列にする。同じ文字列からは同じ結果になる。
	public static String encrypt( String text ) throws Exception
	{
		Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
		// The 16-byte MD5 digest serves as an AES-128 key, and ECB mode takes no IV.
		cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( md5( KEY_SEED ), "AES" ) );
		return Base64.encodeToString( cipher.doFinal( text.getBytes( "UTF-8" ) ), Base64.NO_WRAP );
	}

	//■デバイスID用のランダムな種
	public static String getGuestSeed()
	{
		// toHexString drops leading zeros, so the result has 1 to 16 characters.
		return Long.toHexString( new SecureRandom().nextLong() );
	}

	private static byte[] md5( String text ) throws Exception
	{
		return MessageDigest.getInstance( "MD5" ).digest( text.getBytes( "UTF-8" ) );
	}
}
