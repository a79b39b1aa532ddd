// ゲームサーバーの代役(スタブ)。本物の招待・シリアルナンバーサーバーはここに無いので、127.0.0.1 の
// 指定ポート(0 なら空きポート)で待ち受け、受けた要求と起動時の設定から答えを計算して JSON で返す。
package kumaserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class KumaServer {
	private final HttpServer server;
	private final int rewardLimit;
	private final Set<String> serialNumbers;
	private final long startMillis, endMillis;
	private final Map<String, String> inviteCodes = new HashMap<String, String>();		// user_key -> 招待コード
	private final Map<String, Integer> rewardCounts = new HashMap<String, Integer>();	// user_key -> 招待された数
	private final Set<String> usedSerialNumbers = new HashSet<String>();

	//■起動。serialNumbers は有効なシリアルナンバー、startMillis から endMillis までが受付期間
	public KumaServer( int port, int rewardLimit, Collection<String> serialNumbers, long startMillis, long endMillis ) throws IOException
	{
		this.rewardLimit = rewardLimit;
		this.serialNumbers = new HashSet<String>( serialNumbers );
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", this::handle );
		server.start();
	}

	//■KumaApiHelper の kuma.api.url に渡すベース URL
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop( 0 );
	}

	private synchronized void handle( HttpExchange exchange ) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for ( String pair : new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).split( "&" ) ) {
			String[] kv = pair.split( "=", 2 );
			form.put( URLDecoder.decode( kv[0], "UTF-8" ), kv.length > 1 ? URLDecoder.decode( kv[1], "UTF-8" ) : "" );
		}
		String user = form.get( "user_key" );
		Map<String, Object> reply = new HashMap<String, Object>();
		switch ( exchange.getRequestURI().getPath() ) {
		case "/Invite/create":
			// 同じ user_key には同じコードを返す
			reply.put( "reward_key", inviteCodes.computeIfAbsent( user, k -> UUID.randomUUID().toString().substring( 0, 8 ).toUpperCase() ) );
			reply( reply, true, "created" );
			break;
		case "/Invite/input":
			// 他のユーザーに発行したコードなら、その持ち主の数を増やす
			String owner = null;
			for ( Map.Entry<String, String> e : inviteCodes.entrySet() ) {
				if ( e.getValue().equals( form.get( "reward_key" ) ) && !e.getKey().equals( user ) ) owner = e.getKey();
			}
			if ( owner != null ) rewardCounts.merge( owner, 1, Integer::sum );
			reply( reply, owner != null, owner != null ? "accepted" : "reward_key is invalid" );
			break;
		case "/Invite/status":
			reply.put( "reward_count", rewardCounts.getOrDefault( user, 0 ) );
			reply.put( "reward_limit", rewardLimit );
			reply( reply, inviteCodes.containsKey( user ), inviteCodes.containsKey( user ) ? "ok" : "user_key has no invite code" );
			break;
		case "/Serialnumber/input":
			String serial = form.get( "serial_number" );
			long now = System.currentTimeMillis();
			if ( !serialNumbers.contains( serial ) ) reply( reply, false, "SerialNumber is invalid" );
			else if ( now < startMillis ) reply( reply, false, "distribution is not started" );
			else if ( now > endMillis ) reply( reply, false, "distribution end" );
			else if ( !usedSerialNumbers.add( serial ) ) reply( reply, false, "SerialNumber is used already" );
			else reply( reply, true, "accepted" );
			break;
		default:
			exchange.sendResponseHeaders( 404, -1 );
			exchange.close();
			return;
		}
		byte[] body = new Gson().toJson( reply ).getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
		exchange.sendResponseHeaders( 200, body.length );
		try ( OutputStream out = exchange.getResponseBody() ) {
			out.write( body );
		}
	}

	private static void reply( Map<String, Object> reply, boolean status, String message )
	{
		reply.put( "status", status );
		reply.put( "message", message );
	}
}
