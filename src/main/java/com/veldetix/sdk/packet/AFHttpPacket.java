/*
 * Base for all request packets: holds the method, URL, timeout and an elapsed-time stopwatch, and
 * tracks a lifecycle phase plus separate error and cancel flags. start moves the phase from
 * INITIATED to IN_PROGRESS and finish moves it to FINISHED, starting and stopping the stopwatch.
 * Each phase change posts an Android Message to the attached handler, with the phase ordinal in
 * what and the packet in obj. Subclasses supply the query string and response parsing, using
 * QueryString to assemble key=value text and readBytes to drain the reply.
 */
package com.veldetix.sdk.packet;

import android.os.Message;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFPhase;
import com.veldetix.sdk.etc.AFStatuses;
import com.veldetix.sdk.util.AFStopwatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public abstract class AFHttpPacket {

	public enum AFHttpMethodType {
		GET, PUT, POST,;
	}

	enum AFHttpClientType {
		HTTP_URL_CONNECTION,
		DEFAULT_HTTP_CLIENT,
	}

	/**
	 * Hashtable rejects null values, so the String put stores a null value as the text "null"; the
	 * numeric and boolean overloads store their text forms, e.g. put("req_time", 1500L) stores
	 * "1500".
	 */
	class QueryString extends Hashtable<String, String> {
		private static final long serialVersionUID = 6645626785761111368L;
		public synchronized String put(String key, String value){
			return super.put(key, value == null ? "" + value : value);
		}
		public String put(String key, long value){
			return super.put(key, Long.toString(value));
		}
		public String put(String key, int value){
			return super.put(key, Integer.toString(value));
		}
		public String put(String key, AFGlobal.OS_TYPE value){
			// A null OS type is sent as the ordinal of INVALID.
			return this.put(key, (value == null ? AFGlobal.OS_TYPE.INVALID : value).ordinal());
		}
		public String put(String key, boolean value){
			return super.put(key, Boolean.toString(value));
		}
		/**
		 * Joins entries as key=value separated by &, e.g. {a=1, b=x} gives "a=1&b=x" or "b=x&a=1",
		 * since Hashtable iteration order is not fixed; nothing is escaped here and an empty table
		 * gives "".
		 */
		public String formatQuery() {
			StringBuilder body = new StringBuilder();
			for(Iterator<Map.Entry<String, String>> it = this.entrySet().iterator(); it.hasNext();){
				Map.Entry<String, String> entry = it.next();
				if(body.length() > 0) body.append("&");
				body.append(entry.getKey());
				body.append("=");
				body.append(entry.getValue());
			}
			return body.toString();
		}
	}

	/**
	 * Flags kept apart from the phase, so a packet can be FINISHED and also in error or canceled.
	 */
	static class Statuses  extends AFStatuses<AFHttpPacket, Statuses.StatusEnum> {

		enum StatusEnum {
			ERROR,
			CANCELED,;
		}

		public Statuses(AFHttpPacket owner) {
			super(owner, EnumSet.noneOf(StatusEnum.class));
		}
		public void error() {
			this.setOn(StatusEnum.ERROR);
		}
		public boolean isError() {
			return this.isOn(StatusEnum.ERROR);
		}
		public void cancel() {
			this.setOn(StatusEnum.CANCELED);
		}
		public boolean isCanceled() {
			return this.isOn(StatusEnum.CANCELED);
		}
	}

	static class Phase extends AFPhase<AFHttpPacket, Phase.PhaseEnum> {

		enum PhaseEnum {
			INITIATED,
			IN_PROGRESS,
			FINISHED,
			;
		}
		public Phase(AFHttpPacket owner) {
			super(owner, PhaseEnum.INITIATED);
		}
		@Override
		protected void onPhaseChanged(PhaseEnum prev, PhaseEnum current) {
			super.onPhaseChanged(prev, current);

			// Once cancel has cleared the handler, later phase changes are not posted.
			if(owner.httpPacketHandler != null) {
				Message msg = new Message();
				msg.obj = this.owner;
				// The receiving handler decodes this ordinal back to the phase, e.g. FINISHED is
				// sent as 2.
				msg.what = current.ordinal();
				owner.httpPacketHandler.sendMessage(msg); // call on user's thread
			}
		}

		public void start() {
			this.setPhase(PhaseEnum.IN_PROGRESS);
		}
		public boolean isInProgress() {
			return this.isPhase(PhaseEnum.IN_PROGRESS);
		}
		public void finish() {
			this.setPhase(PhaseEnum.FINISHED);
		}
		public boolean isFinished() {
			return this.isPhase(PhaseEnum.FINISHED);
		}
	}

	private Phase phase = new Phase(this);
	private Statuses statuses = new Statuses(this);

	private boolean isConnectionError = false;

	private AFHttpMethodType httpMethodType = null;
	private String url = null;
	private long timeout;

	private AFHttpPacketHandler<?> httpPacketHandler = null;

	private AFStopwatch stopwatch = null;

	public AFHttpPacket(AFHttpMethodType httpMethodType, String url) {
		this.httpMethodType = httpMethodType;
		this.url = url;
		this.stopwatch = new AFStopwatch();
	}

	public abstract AFHttpClientType getHttpClientType();
	public abstract String getQueryString();
	
	public boolean isInitiated() {
		return this.phase.isPhase(Phase.PhaseEnum.INITIATED);
	}

	public boolean isInProgress() {
		return this.phase.isPhase(Phase.PhaseEnum.IN_PROGRESS);
	}

	public boolean isFinished() {
		return this.phase.isPhase(Phase.PhaseEnum.FINISHED);
	}

	public void start() {
		this.stopwatch.start();
		this.phase.start();
	}

	public void finish() {
		this.stopwatch.stop();
		this.phase.finish();
	}

	public boolean isPhase(Phase.PhaseEnum phaseEnum) {
		return this.phase.getPhase() == phaseEnum;
	}
	
	public Phase.PhaseEnum getPhase() {
		return this.phase.getPhase();
	}
	
	public boolean isCanceled() {
		return this.statuses.isCanceled();
	}

	public boolean isError() {
		return this.statuses.isError();
	}

	public void cancel() {
		this.statuses.cancel();
		this.setHttpPacketHandler(null);
	}

	/**
	 * Stops timing so getProcessTime reports the time up to the error.
	 */
	public void error() {
		this.stopwatch.stop();
		this.statuses.error();
	}

	public boolean isConnectionError() {
		return this.isConnectionError;
	}

	public void connectionError() {
		this.isConnectionError = true;
	}

	public AFHttpMethodType getHttpMethodType() {
		return this.httpMethodType;
	}

	public String getUrl() {
		return this.url;
	}

	public void setTimeout(long millisecond) {
		// Clamps to at least 1 ms, so 0 or -5 become 1; the timeout stays 0 until this is called.
		this.timeout = Math.max(millisecond, 1);
	}
	public long getTimeout() {
		return this.timeout;
	}

	public void setHttpPacketHandler(AFHttpPacketHandler<?> httpPacketHandler) {
		this.httpPacketHandler = httpPacketHandler;
	}

	public long getProcessTime() {
		return this.stopwatch.getElapsedTime();
	}

	/**
	 * Reads 1024-byte chunks until read returns -1 and returns all bytes; an empty stream gives a
	 * zero-length array, and the stream is left open.
	 */
	protected byte[] readBytes(InputStream inputSteam) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		while ((len = inputSteam.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

}
