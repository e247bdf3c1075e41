package com.veldetix.sdk.packet;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.util.AFLogger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Singleton that owns a bounded queue of packets and a dispatcher thread, started in the
 * constructor, that hands each queued packet to a pooled RequestThread.
 */
public class AFHttpPacketProcessor {
	private static AFHttpPacketProcessor instance = null;
	/**
	 * Once 20 packets are waiting, addPacket blocks until the dispatcher takes one.
	 */
	private static int PACKET_QUEUE_SIZE = 20; // 최대 패킷 버퍼 크기 20
	private BlockingQueue<AFHttpPacket> packetQueue = null; // 패킷 요청 큐
	RequestThreadExecutor requestThreadExecutor = null; // 패킷 요청 관리 쓰레드

	/**
	 * HTTP 패킷 요청 처리 컨트롤러 획득
	 * 
	 * @return HTTP 패킷 요청 처리 컨트롤러
	 */
	public static synchronized AFHttpPacketProcessor getInstance() {
		if (instance == null) {
			instance = new AFHttpPacketProcessor();
		}
		return instance;
	}

	private AFHttpPacketProcessor() {
		packetQueue = new ArrayBlockingQueue<AFHttpPacket>(PACKET_QUEUE_SIZE);
		requestThreadExecutor = new RequestThreadExecutor(packetQueue);
		requestThreadExecutor.start();
	}

	/**
	 * HTTP 패킷 요청 추가
	 * 
	 * @param packet
	 *            패킷 요청 객체
	 * @return 패킷 요청 추가 결과
	 */
	public boolean addPacket(AFHttpPacket packet) {
		boolean result = false;
		try {
			AFLogger.i(this, "[Packet Added]\n" + packet.getHttpMethodType().toString() + " " + packet.getUrl());
			// Blocks while the queue is full. The result is false only if the caller is
			// interrupted while waiting.
			packetQueue.put(packet);
			result = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * HTTP 패킷 요청 처리
	 * 
	 * @param packet
	 *            패킷 요청 객체
	 */
	public void processPacket(AFHttpPacket packet) {
		RequestThread requestThread = new RequestThread(packet);
		// Calls run() rather than start(), so the request executes on the caller's thread and this
		// returns only after the response is handled.
		requestThread.run();
	}

	/**
	 * HTTP 패킷 요청을 수행하는 쓰레드 Pool 관리자를 얻음
	 * 
	 * @return 쓰레드 Pool
	 */
	public ExecutorService getExecutorService() {
		return requestThreadExecutor.getExecutorService();
	}

	/**
	 * HTTP 패킷 요청 쓰레드 실행기
	 */
	class RequestThreadExecutor extends Thread {
		private BlockingQueue<AFHttpPacket> packetQueue = null;	// 패킷 요청 큐
		private ExecutorService executorService = null;	// 요청 패킷 처리 쓰레드 Pool

		public RequestThreadExecutor(BlockingQueue<AFHttpPacket> packetQueue) {
			this.packetQueue = packetQueue;
			this.executorService = Executors.newCachedThreadPool();
		}

		/**
		 * 요청 쓰레드 Pool을 반환
		 * 
		 * @return 요청 쓰레드 Pool
		 */
		public ExecutorService getExecutorService() {
			return executorService;
		}

		/**
		 * 쓰레드 실행 명령문
		 */
		public void run() {
			AFHttpPacket packet = null;
			// The loop never exits. An interrupt is reported, and the loop goes on waiting with a
			// null packet that is skipped.
			while (true) {
				packet = null;
				try {
					packet = packetQueue.take();
				} catch (InterruptedException e) {
					AFGlobal.onExceptionCaught(new AFException(e));
				}
				if (packet != null) {
					// The cached pool gives each packet its own thread, so the queue only bounds
					// packets not yet handed off.
					executorService.execute(new RequestThread(packet));
				}
			}
		}
	}
	
	/**
	 * HTTP 패킷 요청 쓰레드
	 */
	class RequestThread extends Thread {
		private AFHttpPacket packet = null; // 요청 패킷

		/**
		 * HTTP 패킷 요청 쓰레드 생성자
		 * 
		 * @param packet
		 *            요청 패킷 객체
		 */
		public RequestThread(AFHttpPacket packet) {
			this.packet = packet;
		}

		/**
		 * 요청 패킷 객체에 대한 문자열 표현 반환
		 * 
		 * @return 요청 패킷 객체에 대한 문자열 표현
		 */
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{ ");
			builder.append(super.toString()).append(", packet: ").append(packet);
			builder.append(" }");
			return builder.toString();
		}

		/**
		 * 쓰레드 실행 명령문
		 */
		public void run() {
			URL url = null;
			String urlString = null;
			String queryString = null;

			HttpURLConnection httpUrlConnection = null;
			InputStream inputStream = null;
			
			DefaultHttpClient httpClient = null;
			HttpResponse response = null;
			HttpUriRequest httpRequest = null;

			try {
				// 패킷 취소인 경우 취소케이스 처리하고 종료
				if (packet.isCanceled()) {
					AFLogger.w(this, "[Canceled]" + this);
					return;
				}
				AFLogger.i(this, "[Start]" + this);
				packet.start();
				
				urlString  = packet.getUrl();
				queryString = packet.getQueryString();
				if (queryString != null) {
					urlString += "?" + queryString;
				}
				url = new URL(urlString);
				AFLogger.d(this, "[URL]\n" + url.toString());
			
				// The DEFAULT_HTTP_CLIENT branch builds its request from urlString, which already
				// includes the query string.
				switch( packet.getHttpClientType() ) {
					case HTTP_URL_CONNECTION: // Connection 요청
						AFHttpUrlConnectionPacket httpUrlConnPacket = (AFHttpUrlConnectionPacket)packet;
						httpUrlConnection = (HttpURLConnection)url.openConnection();
						httpUrlConnPacket.onSetHeader(httpUrlConnection);
						// This runs after onSetHeader, so the configured value replaces any
						// connect timeout the packet set there.
						httpUrlConnection.setConnectTimeout((int)AFConfig.getConnectionTimeoutInterval());
						// body 데이타 설정
						if (httpUrlConnection.getDoOutput()) {
							httpUrlConnPacket.onSetBody(httpUrlConnection.getOutputStream());
						} 
						// 응답 스트림 수신
						if (isGzip(httpUrlConnection)) {
							inputStream = new GZIPInputStream(httpUrlConnection.getInputStream());
						} else {
							inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
						}
						httpUrlConnPacket.onResponse(inputStream);

						break;
					case DEFAULT_HTTP_CLIENT: //DefaultHttpClient
						AFDefaultHttpClientPacket defaultHttpClientPacket = (AFDefaultHttpClientPacket)packet;
						httpClient = new DefaultHttpClient();
						switch(defaultHttpClientPacket.getHttpMethodType()) {
							case GET :
								httpRequest = new HttpGet( urlString );
								break;
							case PUT :
								httpRequest = new HttpPut( urlString );
								break;
							case POST :
								httpRequest = new HttpPost( urlString );
								break;
							default :
								throw new Exception("unknown http method type");
						}
						
						defaultHttpClientPacket.onSetHeader(httpRequest);
						defaultHttpClientPacket.onSetBody(httpRequest);
						response = httpClient.execute(httpRequest);
						if( isGzip(response) ) {
							inputStream = new GZIPInputStream( response.getEntity().getContent() );
						} else {
							inputStream = new BufferedInputStream( response.getEntity().getContent() );
						}
						defaultHttpClientPacket.onResponse(inputStream);
						break;
					default :
						throw new Exception("unknown http client type");
				}
				
			// 개발자 예외 처리
			} catch(AFException e) {
				packet.error();
				AFGlobal.onExceptionCaught(e);
				
			// 패킷 예외 처리
			} catch(Exception e) {
				packet.error();
				packet.connectionError();
				AFGlobal.onExceptionCaught(new AFException(e));
				
			} finally {
				// A close failure is ignored so that disconnect, shutdown and finish() still run.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
				}
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
				}
				if (httpClient != null) {
					// Each request creates its own client, so its connection manager is shut down
					// every time.
					httpClient.getConnectionManager().shutdown();
				}
				// Runs on every path, including cancellation and errors.
				packet.finish();
				AFLogger.i(this, "[End]" + this);
			}
		}
		
		 /**
		 * 응답이 GZIP 포맷인지 검사
		 * 
		 * @return GZIP 포맷 응답 여부
		 */
		private boolean isGzip(HttpURLConnection httpUrlConnection) {
			if( httpUrlConnection == null ) {
				return false;
			}
			String strEncodingType = httpUrlConnection.getContentEncoding();
			if( strEncodingType != null ) {
				return strEncodingType.equalsIgnoreCase("gzip");
			}
			return false;
		}

		private boolean isGzip(HttpResponse response) {
			if( response == null ) {
				return false;
			}
			Header header = response.getFirstHeader("Content-Encoding");
			if( header != null ) {
				if( header != null && header.getValue().equalsIgnoreCase("gzip") ) {
					return true;
				}
			}
			return false;
		}

	}

}
